/*
 * Passes the stored sign-in Result to the load listener reached through
 * receivedCallback.signInCallback.callback when run.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLoadWithCredentialOnReceivedSpecialInlinedApiCallbackClosure8x3x1x5(
    private val receivedCallback: LoadReceivedCallback,
    private val signInResult: Result
) : Runnable {
    override fun run() {
        receivedCallback.signInCallback.callback.listener.onLoad(signInResult)
    }
}
