/*
 * Persists push notification settings, tokens, a version string and the last notification ID
 * across three private SharedPreferences files. Every setter writes with apply(), which updates
 * the in-memory values at once and writes to disk in the background, so a read right after a set
 * sees the new value. Reads return fixed defaults when a key was never written.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.content.SharedPreferences

class PushNotificationDataManager(context: Context) {
    companion object {
        private const val KEY_AUTO_ENABLED = "autoEnabled"
        private const val KEY_CALL_REGISTER = "callRegister"
        private const val KEY_FOREGROUND_NOTICE_NOTIFICATION = "enabledForegroundNoticeNotification"
        private const val KEY_FOREGROUND_GAME_NOTIFICATION = "enabledForegroundGameNotification"
        private const val KEY_FOREGROUND_LOCAL_NOTIFICATION = "enabledForegroundLocalNotification"
        private const val KEY_PUSH_INFO = "pushInfo"
        private const val KEY_REGISTRATION_TOKEN = "gcmRegistrationId"
        private const val KEY_PUSH_ALLOW_FLAG = "pushAllowFlag"
        private const val KEY_NOTIFICATION_ID = "notificationId"
    }

    /**
     * Holds every setting except the version string and the notification ID, which are kept in
     * their own files below.
     */
    private val preference: SharedPreferences = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
    private val versionPreference: SharedPreferences = context.getSharedPreferences("ZalvovanS.PN", Context.MODE_PRIVATE)
    private val notificationPreference: SharedPreferences = context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE)

    /**
     * Defaults to true when never set, unlike callRegister and the three foreground flags, which
     * default to false.
     */
    fun autoEnabled(): Boolean = preference.getBoolean(KEY_AUTO_ENABLED, true)

    fun setAutoEnabled(autoEnabled: Boolean) {
        preference.edit().putBoolean(KEY_AUTO_ENABLED, autoEnabled).apply()
    }

    fun callRegister(): Boolean = preference.getBoolean(KEY_CALL_REGISTER, false)

    fun setCallRegister(callRegister: Boolean) {
        preference.edit().putBoolean(KEY_CALL_REGISTER, callRegister).apply()
    }

    fun enabledForegroundNoticeNotification(): Boolean = preference.getBoolean(KEY_FOREGROUND_NOTICE_NOTIFICATION, false)

    fun setEnabledForegroundNoticeNotification(enable: Boolean) {
        preference.edit().putBoolean(KEY_FOREGROUND_NOTICE_NOTIFICATION, enable).apply()
    }

    fun enabledForegroundGameNotification(): Boolean = preference.getBoolean(KEY_FOREGROUND_GAME_NOTIFICATION, false)

    fun setEnabledForegroundGameNotification(enable: Boolean) {
        preference.edit().putBoolean(KEY_FOREGROUND_GAME_NOTIFICATION, enable).apply()
    }

    fun enabledForegroundLocalNotification(): Boolean = preference.getBoolean(KEY_FOREGROUND_LOCAL_NOTIFICATION, false)

    fun setEnabledForegroundLocalNotification(enable: Boolean) {
        preference.edit().putBoolean(KEY_FOREGROUND_LOCAL_NOTIFICATION, enable).apply()
    }

    fun loadPushInfo(): String? = preference.getString(KEY_PUSH_INFO, null)

    fun savePushInfo(pushInfo: String) {
        preference.edit().putString(KEY_PUSH_INFO, pushInfo).apply()
    }

    fun loadRegistrationId(): String? = preference.getString(KEY_REGISTRATION_TOKEN, null)

    fun saveRegistrationId(registrationId: String?) {
        preference.edit().putString(KEY_REGISTRATION_TOKEN, registrationId).apply()
    }

    /**
     * Reads the shared key first. If it is absent, it falls back to the per-player key
     * pushAllowFlag_<playerID>, copies that value into the shared key and returns it; otherwise it
     * returns defaultValue without storing it. Example: with the shared key missing and
     * pushAllowFlag_p1 = 3, the call returns 3 and stores 3, so the next call reads 3 straight
     * from the shared key. A stored value of -1 counts as absent.
     */
    fun loadPushAllowFlag(playerID: String, defaultValue: Int): Int {
        var result = preference.getInt(KEY_PUSH_ALLOW_FLAG, -1)
        if (result == -1) {
            result = preference.getInt(KEY_PUSH_ALLOW_FLAG + "_" + playerID, -1)
            if (result != -1) {
                preference.edit().putInt(KEY_PUSH_ALLOW_FLAG, result).apply()
            } else {
                result = defaultValue
            }
        }

        return result
    }

    fun savePushAllowFlag(pushAllowFlag: Int) {
        preference.edit().putInt(KEY_PUSH_ALLOW_FLAG, pushAllowFlag).apply()
    }

    fun setVersion(version: String?) {
        versionPreference.edit().putString("ZalvovanS.PNVersion", version).apply()
    }

    /**
     * Returns 1.0.0.4000 when no version was stored, and the elvis repeats that default so the
     * result is never null.
     */
    fun getVersion(): String = versionPreference.getString("ZalvovanS.PNVersion", "1.0.0.4000") ?: "1.0.0.4000"

    fun getNotificationID(): Int = notificationPreference.getInt(KEY_NOTIFICATION_ID, 0)

    /**
     * Stores the given value as it is, so the caller chooses the next ID; getNotificationID
     * returns 0 until this is first called.
     */
    fun setNextNotificationID(notificationID: Int) {
        notificationPreference.edit().putInt(KEY_NOTIFICATION_ID, notificationID).apply()
    }
}
