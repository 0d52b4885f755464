/*
 * Runs after Google sign-out. It clears the stored connected channel ID and token for this
 * channel, then reports a Success result to the disconnect listener, if one is set.
 */
package com.zalvovan.googlesignin

import android.app.Activity
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.storage.ChannelDataManager

internal class GoogleSignInImplSignOutClosure2(
    private val activity: Activity,
    private val listener: Session.DisconnectFromChannelListener?
) : () -> Unit {
    override fun invoke() {
        ChannelDataManager.setConnectedChannelID(activity, GoogleSignInImpl.name, null)
        ChannelDataManager.setChannelToken(activity, GoogleSignInImpl.name, null)

        val result = Result(0, "Success")
        listener?.onDisconnect(result)
    }
}
