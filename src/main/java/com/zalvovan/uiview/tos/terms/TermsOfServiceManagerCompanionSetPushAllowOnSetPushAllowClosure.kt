/*
 * Logs the outcome of setting the push-allow flag. A success is logged at info level, and a
 * failure is logged at error level with its code, detail code and message.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.Result

internal object TermsOfServiceManagerCompanionSetPushAllowOnSetPushAllowClosure : (Result?) -> Unit {
    override fun invoke(result: Result?) {
        // A null result is logged as a failure and not thrown, and nothing more is checked.
        if (result == null) {
            Log.e(TermsOfServiceManager.TAG, "push set allow failed: result is null")
            return
        }

        if (result.isSuccess) {
            Log.i(TermsOfServiceManager.TAG, "push set allow success")
        } else {
            Log.e(
                TermsOfServiceManager.TAG,
                "push set allow failed: ${result.code}, " +
                        "detail: ${result.detailCode}, " +
                        "message: ${result.message}"
            )
        }
    }
}
