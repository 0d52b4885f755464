/*
 * Creates the GoogleSignInAuth instance from the current activity and GoogleSignInImpl.clientId.
 */
package com.zalvovan.googlesignin

import com.zalvovan.core.ActivityManager

internal object GoogleSignInImplGoogleSignInAuthClosure2 : () -> GoogleSignInAuth {
    override fun invoke(): GoogleSignInAuth {
        return GoogleSignInAuth(ActivityManager.getInstance().activity, GoogleSignInImpl.clientId)
    }
}
