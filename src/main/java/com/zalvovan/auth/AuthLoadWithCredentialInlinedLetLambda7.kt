/*
 * Holds a Result and passes it to the LoadListener's onLoad when a Handler runs it.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLoadWithCredentialInlinedLetLambda7(
    private val result: Result,
    private val auth: Auth,
    private val methodName: String,
    private val listener: Auth.LoadListener
) : Runnable {
    override fun run() {
        listener.onLoad(result)
    }
}
