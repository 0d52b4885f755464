/*
 * Registers the channel-connect contents with the shared Contents.Global code. It supplies the
 * contents code, name and preference config. It empties the set of channels connected through
 * channel connect when a session is initialized or signed in. It turns a show deep link into a
 * ChannelConnect.Link when the link's location matches.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.util.WebViewPreference

object ChannelConnectGlobal : Contents.Global() {
    override val contentsCode: Int
        get() = 5
    override val contentsName: String
        get() = "channelconnect"
    override val preferenceConfig: WebViewPreference.Config
        get() = ChannelConnectPreference.CONFIG

    private val TAG = javaClass.name

    internal const val LOCATION_DEFAULT        = 22001
    internal const val LOCATION_GUEST            = 22002
    internal const val LOCATION_LINK            = 22003

    /**
     * Clearing the connected-channel set here keeps channels recorded in an earlier session out of
     * the new one.
     */
    override fun onInitializedSession() {
        ChannelConnectChannelManager.connectedChannelsByChannelConnect.clear()
    }

    override fun onSignedSession() {
        super.onSignedSession()

        ChannelConnectChannelManager.connectedChannelsByChannelConnect.clear()
    }

    /**
     * Only LOCATION_LINK yields contents. Every other location, including LOCATION_DEFAULT and
     * LOCATION_GUEST, goes to onInvalidLocation and returns null.
     */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        when (val location = getLocation(showPathUri)) {
            LOCATION_LINK -> {
                return ChannelConnect.Link()
            }
            else -> {
                onInvalidLocation(activity, location)
                return null
            }
        }
    }
}
