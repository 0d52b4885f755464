/*
 * Builds key-value maps that describe terms-of-service kit events and passes them to the platform
 * logger from LogImpl. sendPlatformLog sets a fixed serviceCode plus the caller's fields and goes
 * through send, which adds the configured game code. sendNewVersionLog skips send and writes its
 * own lowercase gameCode key instead.
 */
package com.zalvovan.uiview.tos

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

internal object TosLog {

    private const val LOG_ID_PLATFORM = 401

    private const val LOG_ID_SDK_VERSION = 6

    @JvmStatic
    fun sendNewVersionLog(kitName: String, version: String, gameCode: String) {
        val map = HashMap<String, Any>().apply {
            put("kitName", kitName)
            put("version", version)
            put("gameCode", gameCode)
        }

        LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, map)
    }

    /**
     * Sends a platform log of the terms of service kit.
     */
    @JvmStatic
    @JvmOverloads
    fun sendPlatformLog(
        serviceGroupCode: String,
        eventType: String,
        value: Int? = null,
        extraValue: String? = null
    ) {
        val map = HashMap<String, Any>().apply {
            put("serviceCode", "TermsOfServiceKit")
            put("serviceGroupCode", serviceGroupCode)
            put("eventType", eventType)
            // The value is stored as text, so 3 becomes "3"; a null value or extraValue leaves its
            // key out entirely.
            if (value != null) put("value", value.toString())
            if (extraValue != null) put("extraValue", extraValue)
        }

        send(LOG_ID_PLATFORM, 1, map)
    }

    @JvmStatic
    fun send(logID: Int, logDetailID: Int, logDesc: MutableMap<String, Any>) {
        val gameCode = Configuration.getGameCode()

        // This writes into the caller's map, so any GameCode entry already in it is replaced.
        logDesc["GameCode"] = gameCode

        LogImpl.getInstance().sendPlatformLog(logID, logDetailID, logDesc)
    }
}
