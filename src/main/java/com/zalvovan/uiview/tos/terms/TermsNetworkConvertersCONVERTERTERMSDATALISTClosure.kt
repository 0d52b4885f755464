/*
 * Builds a TermsResult from a terms-list response: the parsed JSON, resultCode (Int.MIN_VALUE when
 * absent), resultMessage and the list returned by parseTermsDataList.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

internal object TermsNetworkConvertersCONVERTERTERMSDATALISTClosure : (ByteArray) -> TermsNetwork.TermsResult<List<TermsData>> {
    override fun invoke(bytes: ByteArray): TermsNetwork.TermsResult<List<TermsData>> {
        val json = NetworkHelper.CONVERTER_JSON_OBJECT(bytes)

        return TermsNetwork.TermsResult(
            json,
            json.optInt("resultCode", Int.MIN_VALUE),
            json.optString("resultMessage") ?: "",
            TermsNetwork.Converters.parseTermsDataList(json)
        )
    }
}
