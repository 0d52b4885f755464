/*
 * Handles the reply to an agreement-list request. Transport and server failures go to the listener
 * with a null map. On success the returned map overwrites both the local and the server agreement
 * copies, and then the listener gets it.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.uiview.TermsListener

internal class TermsOfServiceManagerCompanionRequestAgreementListAndSaveClosure(
    private val listener: (Pair<Int, String>, Map<String, Boolean>?) -> Unit,
    private val context: Context
) : (Result, TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit {
    override fun invoke(result: Result, termsResult: TermsNetwork.TermsResult<Map<String, Boolean>>) {
        // This keeps the error code and adds the request result and the response JSON to the
        // message for diagnosis.
        fun Pair<Int, String>.toRequestAgreementError(): Pair<Int, String> {
            return Pair(first, "requestAgreement ${second}\n" +
                    "$result\n" + "${termsResult.json}")
        }

        if (!result.isSuccess) {
            val resultInfo: Pair<Int, String>
            // An empty-URL failure keeps its own detail code and message. Every other transport
            // failure becomes the generic network error.
            if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                resultInfo = Pair(result.detailCode, result.message)
            } else {
                resultInfo = TermsListener.RESULT_FAILED_NETWORK_ERROR.toRequestAgreementError()
            }
            listener(resultInfo, null)
            return
        }
        // Result code 30001 is accepted in the same way as 0.
        if (termsResult.resultCode != 0 && termsResult.resultCode != 30001) {
            listener(TermsListener.RESULT_FAILED_SERVER_FAILED.toRequestAgreementError(), null)
            return
        }

        val agreement = termsResult.resultData
        // The local copy is overwritten here as well, so any choices not yet posted are lost.
        TermsDataManager.with(context).run {
            updateLocalAgreement(agreement)
            updateServerAgreement(agreement)
        }
        listener(TermsListener.RESULT_CLOSED_SUCCESS, agreement)
    }
}
