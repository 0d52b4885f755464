/*
 * Runnable that forwards a fetched Result to the listener held by its LinkCallback owner.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class AuthLinkWithCredentialSpecialInlinedApiCallbackClosure8x2(
    private val owner: LinkCallback,
    private val fetchResult: Result
) : Runnable {
    override fun run() {
        owner.listener.onLink(fetchResult)
    }
}
