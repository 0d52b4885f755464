package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.internal.util.Continuation

/**
 * A class serves as a wrapper class of the callback function.
 *
 * @property context A [Context].
 *
 */
internal class TermsOfServiceManagerGetTermsDataSyncAgreementResponseClosure(
    private val context: Context
) : (Continuation<Pair<Pair<Int, String>, Map<String, Boolean>?>>) -> Unit {
    /**
     * Requests the agreement list, which also saves it, and submits the result pair with the
     * agreements to cont.
     */
    override fun invoke(cont: Continuation<Pair<Pair<Int, String>, Map<String, Boolean>?>>) {
        // Network and server failures are shifted by -200 before the result is submitted to the continuation
        TermsOfServiceManager.requestAgreementListAndSave(context) { result: Pair<Int, String>, agreements: Map<String, Boolean>? ->
            val newResult = if (result.first == TermsListener.RESULT_FAILED_NETWORK_ERROR.first
                || result.first == TermsListener.RESULT_FAILED_SERVER_FAILED.first
            ) {
                // Only the code changes, for example 1 becoming -199; the message is kept
                // unchanged.
                result.first - 200 to result.second
            } else result

            cont.submit(newResult to agreements)
        }
    }

}
