/*
 * Runnable that hands the stored fetch Result to the LoadWithCredentialCallback listener's onLoad.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class AuthLoadWithCredentialSpecialInlinedApiCallbackClosure8x2(
    private val callback: LoadWithCredentialCallback,
    private val fetchResult: Result
) : Runnable {
    override fun run() {
        callback.listener.onLoad(fetchResult)
    }
}
