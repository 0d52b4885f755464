/*
 * Builds a TermsResult from an agreement response: the parsed JSON, errorCode (Int.MIN_VALUE when
 * absent), an empty message and the flags map from parseAgreementMap.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

internal object TermsNetworkConvertersCONVERTERAGREEMENTMAPClosure : (ByteArray) -> TermsNetwork.TermsResult<Map<String, Boolean>> {
    override fun invoke(bytes: ByteArray): TermsNetwork.TermsResult<Map<String, Boolean>> {
        val json = NetworkHelper.CONVERTER_JSON_OBJECT(bytes)

        return TermsNetwork.TermsResult(
            json,
            json.optInt("errorCode", Int.MIN_VALUE),
            "",
            TermsNetwork.Converters.parseAgreementMap(json)
        )
    }
}
