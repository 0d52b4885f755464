/*
 * Stores the channel-connect exposure date and count in the WebView preference store. Each key is
 * suffixed with the player ID, so every player has separate values. Exposure counting works by
 * reading the stored count and then writing it back.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import android.content.Context
import com.zalvovan.uiview.internal.util.WebViewPreference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object ChannelConnectPreference {
    private const val KEY_EXPOSED_DATE = "ZalvovanS.ChannelConnect.ExposedDate"
    private const val KEY_EXPOSED_COUNT = "ZalvovanS.ChannelConnect.ExposedCount"

    internal val CONFIG = WebViewPreference.Config(
        "ZalvovanS.ChannelConnect"
    )

    fun get(context: Context) = WebViewPreference.with(context, CONFIG)

    fun saveExposeDate(context: Context, playerID: String) {
        // The date is saved as an eight-digit year-month-day string in US locale digits, using the
        // device's current date.
        val currentDate = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        get(context).put("$KEY_EXPOSED_DATE.$playerID", currentDate)
    }

    fun addExposedCount(context: Context, playerID: String) {
        // The read and the write are separate calls, so the first call for a player stores 1,
        // since the count defaults to 0.
        saveExposedCount(context, playerID, getExposedCount(context, playerID)+1)
    }

    fun saveExposedCount(context: Context, playerID: String, exposedCount: Int) {
        get(context).put("$KEY_EXPOSED_COUNT.$playerID", exposedCount)
    }

    fun getExposedCount(context: Context, playerID: String): Int {
        return get(context).get("$KEY_EXPOSED_COUNT.$playerID", 0)
    }

    fun getExposedDate(context: Context, playerID: String): String {
        // Returns the given default when no date has been saved for this player.
        return get(context).get("$KEY_EXPOSED_DATE.$playerID", "")
    }
}
