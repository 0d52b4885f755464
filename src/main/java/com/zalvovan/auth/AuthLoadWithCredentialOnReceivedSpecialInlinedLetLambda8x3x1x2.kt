/*
 * Delivers the held Result to the load listener reached through
 * receivedCallback.signInCallback.callback when run.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x2(
    private val result: Result,
    private val receivedCallback: LoadReceivedCallback
) : Runnable {
    override fun run() {
        receivedCallback.signInCallback.callback.listener.onLoad(result)
    }
}
