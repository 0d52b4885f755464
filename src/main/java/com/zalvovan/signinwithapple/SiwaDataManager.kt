/*
 * Stores the kit's values. The SDK version and the auth code live in a private SharedPreferences
 * file, while the channel ID and token go through ChannelDataManager under "SignInWithApple". The
 * preferences handle is a static field opened by the first instance built with a non-null context,
 * and every later instance shares it. Setters given an empty string remove the key, so the getter
 * falls back to its default.
 */
package com.zalvovan.signinwithapple

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.storage.ChannelDataManager

class SiwaDataManager private constructor(context: Context?) {
    private val context: Context?

    companion object {
        const val PREF_FILE_NAME = "ZalvovanS.SignInWithApple"

        private const val KEY_VERSION = PREF_FILE_NAME + "Version"

        private const val KEY_AUTH_CODE = PREF_FILE_NAME + "AuthCode"

        @JvmStatic
        private var instance: SiwaDataManager? = null

        private var preferences: SharedPreferences? = null

        // Only an instance built from a non-null context is cached. With a null context and no
        // cached instance, the call returns a fresh uncached instance whose preference reads give
        // defaults and whose writes do nothing, since no file has been opened yet.
        fun with(context: Context?): SiwaDataManager {
            if (instance == null) {
                if (null == context) {
                    return SiwaDataManager(context)
                }
                instance = SiwaDataManager(context)
            }
            return instance!!
        }
    }

    fun getSdkVersion(): String {
        // Returns "1.0.0" whenever no version has been stored.
        return get(KEY_VERSION, "1.0.0")
    }

    fun setSdkVersion(value: String) {
        if (value.isEmpty()) {
            remove(KEY_VERSION)
        } else {
            put(KEY_VERSION, value)
        }
    }

    fun getConnectedChannelID() =
        ChannelDataManager.getConnectedChannelID(context, "SignInWithApple") ?: ""

    fun setConnectedChannelID(connectedChannelID: String) {
        ChannelDataManager.setConnectedChannelID(context, "SignInWithApple", connectedChannelID)
    }

    fun getChannelToken() =
        ChannelDataManager.getChannelToken(context, "SignInWithApple") ?: ""

    fun setChannelToken(channelToken: String) {
        ChannelDataManager.setChannelToken(context, "SignInWithApple", channelToken)
    }

    fun getAuthCode(): String {
        return get(KEY_AUTH_CODE, "")
    }

    fun setAuthCode(authCode: String) {
        if (authCode.isEmpty()) {
            remove(KEY_AUTH_CODE)
        } else {
            put(KEY_AUTH_CODE, authCode)
        }
    }

    init {
        this.context = context
        if (preferences == null && context != null) {
            preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        }
    }

    fun get(key: String, defValue: String): String {
        // Reads through the all map and toString, so a non-string value stored under the key comes
        // back as text. A missing key or unopened preferences gives defValue.
        return preferences?.all?.get(key)?.toString() ?: defValue
    }

    fun put(key: String, value: String) {
        // apply writes asynchronously, and nothing happens while preferences is null.
        preferences?.edit()?.putString(key, value)?.apply()
    }

    fun remove(key: String) {
        preferences?.edit()?.remove(key)?.apply()
    }
}
