/*
 * Turns a callback that receives the whole agreement map into one about a single terms code. It
 * looks up that code, logs the value, and forwards the result re-tagged through `from` with the
 * single-terms-status API code.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsListener.Companion.from

internal class TermsOfServiceManagerCompanionGetAgreementClosure(
    private val termsCode: String,
    private val onGetAgreement: (result: Pair<Int, String>, isAgree: Boolean?) -> Unit
) : (Pair<Int, String>, Map<String, Boolean>?) -> Unit {
    override fun invoke(result: Pair<Int, String>, agreementMap: Map<String, Boolean>?) {
        // A null map and a missing key both give null, so the callback cannot tell them apart.
        val isAgree = agreementMap?.get(termsCode)
        Log.d(TermsOfServiceManager.TAG, "[ServerAgreement] $termsCode : $isAgree")

        onGetAgreement(result.from(TermsListener.API_CODE_GET_SINGLE_TERMS_STATUS), isAgree)
    }
}
