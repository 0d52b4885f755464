/*
 * Builds a TermsResult from a single-terms response: the parsed JSON, resultCode (Int.MIN_VALUE
 * when absent), resultMessage and the TermsData from parseTermsData.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

internal object TermsNetworkConvertersCONVERTERTERMSDATAClosure : (ByteArray) -> TermsNetwork.TermsResult<TermsData> {
    override fun invoke(bytes: ByteArray): TermsNetwork.TermsResult<TermsData> {
        val json = NetworkHelper.CONVERTER_JSON_OBJECT(bytes)

        return TermsNetwork.TermsResult(
            json,
            json.optInt("resultCode", Int.MIN_VALUE),
            json.optString("resultMessage") ?: "",
            TermsNetwork.Converters.parseTermsData(json)
        )
    }
}
