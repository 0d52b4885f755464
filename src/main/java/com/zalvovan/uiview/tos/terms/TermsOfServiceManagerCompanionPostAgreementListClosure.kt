/*
 * Handles the server's reply to posting an agreement map. A confirmed success caches the map as
 * the server's agreement state. The two communication-failure codes schedule a retry on the shared
 * thread pool after one minute. Every other outcome is only logged.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import org.json.JSONObject

internal class TermsOfServiceManagerCompanionPostAgreementListClosure(
    private val context: Context,
    private val agreementMap: Map<String, Boolean>,
    private val pid: String
) : (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, payload: JSONObject) {
        if (!result.isSuccess) {
            // Retry later only on communication failures
            if (result.code == 65540
                || result.code == 65539
            ) {
                // The retry runs on the pool, so the one-minute wait blocks a pool thread and not
                // the caller.
                TermsOfServiceManager.threadPool.execute(object : Runnable {
                    override fun run() {
                        try {
                            Thread.sleep(1000 * 60)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                        val s = SessionImpl.getInstance()
                        // The player may have changed during the wait, and then the old map must
                        // not be posted for the new session.
                        if(s.playerID != pid) {
                            Log.w(TermsOfServiceManager.TAG, "retry postAgreementList stopped")
                            return
                        }

                        Log.d(TermsOfServiceManager.TAG, "retry postAgreementList")
                        // This reposts through the same path, so a retry can schedule another
                        // retry each minute while these failures continue.
                        TermsOfServiceManager.postAgreementList(context, agreementMap)
                    }
                })
            }

            // Other transport failures are dropped without a retry.
            return
        }

        // A missing errorCode defaults to -1 and is logged as a failure.
        val errorCode = payload.optInt("errorCode", -1)
        if (errorCode == 0) {
            TermsDataManager.with(context).updateServerAgreement(agreementMap)
        } else {
            val errorMessage = payload.optString("errorMessage")
            val errorCause = payload.optString("errorCause")
            Log.e(
                TermsOfServiceManager.TAG,
                "postAgreementList failed : [$errorCode] $errorMessage\n$errorCause"
            )
        }
    }
}
