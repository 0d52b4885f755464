/*
 * Runnable that reports its stored Result to the fetch listener, always with LinkedState.NONE and
 * no player.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthFetchLinkedStateWithCredentialInlinedLetLambda4(
    private val result: Result,
    private val auth: Auth,
    private val methodName: String,
    private val listener: Auth.FetchLinkedStateListener
) : Runnable {
    override fun run() {
        listener.onFetch(result, LinkedState.NONE, null)
    }
}
