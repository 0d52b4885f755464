/*
 * Sends channel-connect platform logs under log ID 102. Detail 30 records a close with its
 * location, and detail 31 records a channel link with its type and user ID.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

internal object ChannelConnectLog {

    private const val LOG_ID = 102

    fun sendClosedLog(location: Int) {
        val params = hashMapOf<String, Any>(
            Pair("GameCode", Configuration.getGameCode()),
            Pair("Location", location)
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 30, params)
    }

    fun sendChannelConnectedLog(gameCode: String, channelCode: String, channelID: String) {
        val params = hashMapOf<String, Any>(
            Pair("GameCode", gameCode),
            Pair("ActionChannelType", channelCode),
            Pair("ActionChannelUserId", channelID)
        )
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 31, params)
    }
}
