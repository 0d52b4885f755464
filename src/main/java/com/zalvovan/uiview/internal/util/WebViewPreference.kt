/*
 * Stores key-value settings in a private SharedPreferences file named by a Config. A second file
 * with the ".NotShowToday" suffix records, per key, the day a "not show today" choice was made.
 * Instances come from the companion's with, which caches one per file name. Reads turn any stored
 * value into a string and parse it back, so an Int or Long can be read by any getter.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class WebViewPreference private constructor(context: Context, private val config: Config) {
    private val pref: SharedPreferences =
        context.applicationContext.getSharedPreferences(config.fileName, Context.MODE_PRIVATE)
    private val notShowTodayPref: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            config.fileName + NOT_SHOW_TODAY_PREF_POSTFIX,
            Context.MODE_PRIVATE
        )

    /**
     * Reads from the full map rather than getString, so a value stored with putInt or putLong
     * comes back as its string, for example 5 becomes "5".
     */
    operator fun get(key: String, defValue: String): String {
        return pref.all[key]?.toString() ?: defValue
    }

    operator fun get(key: String, defValue: Int): Int {
        // A stored value that is not a valid integer, such as "abc" or a Long beyond Int range,
        // falls back to defValue.
        return try {
            get(key, defValue.toString()).toInt()
        } catch (e: NumberFormatException) {
            defValue
        }
    }

    fun getLong(key: String, defValue: Long): Long {
        return try {
            get(key, defValue.toString()).toLong()
        } catch (e: NumberFormatException) {
            defValue
        }
    }

    fun put(key: String, value: String) {
        pref.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Int) {
        pref.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        pref.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        pref.edit().remove(key).apply()
    }

    /**
     * Stale days are pruned first, so the file holds only the current day's marks; a null key
     * still triggers the pruning.
     */
    fun saveNotShowToday(key: String?) {
        removeNotUse()
        if (key != null) {
            notShowTodayPref.edit().putString(key, today).apply()
        }
    }

    fun isNotShowToday(key: String): Boolean {
        // A missing key yields "", which never equals the eight-digit date, so it reads as false.
        val result = notShowTodayPref.getString(key, "")
        return today == result
    }

    private fun removeNotUse() {
        val datas = notShowTodayPref.all
        for (data in datas.entries) {
            val key = data.key
            val value = data.value
            if (value is String && value != today) {
                println("Delete not use data")
                notShowTodayPref.edit().remove(key).apply()
            }
        }
    }

    /**
     * The entry key joins the configured prefix and the id with an underscore, for example "skip"
     * and "p1" give "skip_p1"; without a prefix or id nothing is written.
     */
    fun setSkipCount(playerId: String?, count: Long) {
        val skipCountKey = this.config.skipCountKey
        if (skipCountKey.isNullOrEmpty()) {
            Log.w(TAG, "skipCountKey is empty")
            return
        }
        if (playerId.isNullOrEmpty()) {
            Log.w(TAG, "playerId is empty")
            return
        }

        val editor = pref.edit()
        if (playerId.isEmpty())
            editor.remove("${skipCountKey}_$playerId").apply()
        else
            editor.putLong("${skipCountKey}_$playerId", count).apply()
    }

    fun getSkipCount(playerId: String?): Long {
        val skipCountKey = this.config.skipCountKey
        if (skipCountKey.isNullOrEmpty()) {
            Log.w(TAG, "skipCountKey is empty")
            return 0
        }
        if (playerId.isNullOrEmpty()) {
            Log.w(TAG, "playerId is empty")
            return 0
        }

        return pref.getLong("${skipCountKey}_$playerId", 0)
    }

    data class Config(val fileName: String, val skipCountKey: String? = null)

    companion object {
        private val TAG = WebViewPreference::class.java.name
        private const val FILE_NAME: String = "ZalvovanS.WebView"
        private const val NOT_SHOW_TODAY_PREF_POSTFIX: String = ".NotShowToday"
        private const val KEY_VERSION: String = "ZalvovanS.WebViewVersion"

        private val instanceMap: MutableMap<String, WebViewPreference> = HashMap()

        fun saveKitVersion(context: Context, version: String) {
            val preference = with(context, Config(FILE_NAME))

            if (version.isEmpty())
                preference.remove(KEY_VERSION)
            else
                preference.put(KEY_VERSION, version)
        }

        fun getKitVersion(context: Context): String {
            val preference = with(context, Config(FILE_NAME))
            // Falls back to "1.0.0" when nothing is saved, including after saveKitVersion with an
            // empty string.
            return preference.get(KEY_VERSION, "1.0.0")
        }

        /**
         * The cache is keyed only by fileName, so a later Config with the same file name but
         * another skipCountKey gets the first instance and its config.
         */
        fun with(context: Context, preferenceConfig: Config): WebViewPreference {
            if (instanceMap[preferenceConfig.fileName] == null) {
                instanceMap[preferenceConfig.fileName] = WebViewPreference(context, preferenceConfig)
            }
            return instanceMap[preferenceConfig.fileName]!!
        }

        /**
         * Formatted anew on each access as yyyyMMdd, so a mark saved before midnight no longer
         * matches after it.
         */
        private val today: String
            get() = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    }
}
