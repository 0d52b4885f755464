/*
 * Runnable that passes its stored Result unchanged to a LinkListener through onLink when it runs.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLinkWithCredentialInlinedLetLambda1(
    private val result: Result,
    private val auth: Auth,
    private val methodName: String,
    private val listener: Auth.LinkListener
) : Runnable {
    override fun run() {
        listener.onLink(result)
    }
}
