/*
 * Logs a debug message saying the channel user id did not match.
 */
package com.zalvovan.googlesignin

import com.zalvovan.Log

internal object GoogleSignInImplAutoSignInClosure2x1x2x1 : () -> Unit {
    override fun invoke() {
        Log.d("GoogleSignInImpl", "Channel user id is not matched.")
    }
}
