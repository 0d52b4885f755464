/*
 * Reads channel-connect settings from the session and builds the channel reward page URL. The flag
 * and count getters parse the "channelViewConf" JSON on each call. When that JSON is absent or
 * malformed, they return their defaults: false, false and 3. The URL combines the session domain,
 * game and player data, the character ID from the log cache, and the connected channels.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.cache.LogExtensionCache
import com.zalvovan.core.SessionImpl
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal object ChannelConnectConfig {

    fun isDefaultLocationEnabled(): Boolean {
        return getChannelConnectConfig("defaultPopupEnable", false)
    }

    fun isGuestLocationEnabled(): Boolean {
        return getChannelConnectConfig("guestPopupEnable", false)
    }

    fun getMaxDefaultLocationCount(): Int {
        return getChannelConnectConfig("maxDefaultPopupCount", 3)
    }

    fun getChannelConnectDomain() = SessionImpl.getInstance()?.getUrl("channel_connect_url") ?: ""

    /**
     * An empty domain gives an empty URL. Values are appended without URL encoding, and the locale
     * appears as Locale.toString, for example "en_US".
     */
    fun getChannelConnectUrl(): String {
        if (getChannelConnectDomain().isEmpty()) {
            return ""
        }

        return buildString {
            append(getChannelConnectDomain())
            append("/channelreward") // route
            append("?gameCode=").append(Configuration.getGameCode()) // gameCode
            append("&playerId=").append(SessionImpl.getInstance().playerID) // playerId
            append("&localeCode=").append(Locale.getDefault()) // localeCode
            append("&os=").append("AOS") // os

            // characterId is left out when null or empty, and channels is left out when no channel
            // is connected.
            val characterId = characterId
            if (!characterId.isNullOrEmpty()) {
                append("&characterId=").append(characterId) // characterId
            }

            val channels = ChannelConnectChannelManager.getConnectedChannels()
            if (channels.isNotEmpty()) {
                append("&channels=").append(channels)
            }
        }
    }

    val characterId: String?
        get() = LogExtensionCache.getInstance().get("I_NMCharacterID")

    private fun getChannelConnectConfig(key: String, defValue: Int): Int {
        val json = getChannelConnectConfig()

        // Applies the default both when the JSON is null and when the key is missing or not
        // convertible.
        return json?.optInt(key, defValue) ?: defValue
    }

    private fun getChannelConnectConfig(key: String, defValue: Boolean): Boolean {
        val json = getChannelConnectConfig()

        return json?.optBoolean(key, defValue) ?: defValue
    }

    private fun getChannelConnectConfig(): JSONObject? {
        val channelConnectConfig = SessionImpl.getInstance()?.getUrl("channelViewConf")
        if (channelConnectConfig != null) {
            try {
                return JSONObject(channelConnectConfig)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return null
    }
}
