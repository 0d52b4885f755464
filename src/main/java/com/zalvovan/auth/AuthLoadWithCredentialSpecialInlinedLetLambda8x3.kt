/*
 * Runnable that passes the held Result to the callback listener's onLoad method.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLoadWithCredentialSpecialInlinedLetLambda8x3(
    private val result: Result,
    private val callback: LoadWithCredentialCallback
) : Runnable {
    override fun run() {
        callback.listener.onLoad(result)
    }
}
