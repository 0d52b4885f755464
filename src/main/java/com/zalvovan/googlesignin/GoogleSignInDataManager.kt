/*
 * Stores a version string and a Google player ID in a private SharedPreferences file. Each call
 * reopens the file from the given context. The setters use apply, so the new value is readable at
 * once while the disk write happens later.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.content.SharedPreferences

class GoogleSignInDataManager {

    private val SETTING_FILENAME = "ZalvovanS.GoogleSignIn"

    private val KEY_VERSION = "ZalvovanS.GoogleSignInVersion"
    private val KEY_GOOGLE_PLAYER_ID = "GoogleSignIn.PLAYER_ID"

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    fun setVersion(context: Context, version: String) {
        getSharedPreferences(context).edit().putString(KEY_VERSION, version).apply()
    }

    fun getVersion(context: Context): String {
        // Returns "1.0.0" when no version has been stored.
        return getSharedPreferences(context).getString(KEY_VERSION, "1.0.0") ?: "1.0.0"
    }

    fun setPlayerId(context: Context, playerId: String) {
        getSharedPreferences(context).edit().putString(KEY_GOOGLE_PLAYER_ID, playerId).apply()
    }

    fun getPlayerId(context: Context): String {
        // Returns an empty string when no player ID has been stored.
        return getSharedPreferences(context).getString(KEY_GOOGLE_PLAYER_ID, "") ?: ""
    }
}
