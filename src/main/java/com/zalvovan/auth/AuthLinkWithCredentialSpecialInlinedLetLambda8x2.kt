/*
 * Runnable that hands its Result to the owning LinkCallback's listener through onLink.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLinkWithCredentialSpecialInlinedLetLambda8x2(
    private val result: Result,
    private val owner: LinkCallback
) : Runnable {
    override fun run() {
        owner.listener.onLink(result)
    }
}
