/*
 * Runnable that delivers its Result through onLink to the listener of its inner callback's owner.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLinkWithCredentialSpecialInlinedLetLambda8x3x1(
    private val result: Result,
    private val owner: LinkCallbackInner
) : Runnable {
    override fun run() {
        owner.owner.listener.onLink(result)
    }
}
