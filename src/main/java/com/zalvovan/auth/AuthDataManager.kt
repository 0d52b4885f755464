/*
 * Keeps authentication state behind string keys. Some of it lives in a private preferences file
 * that survives restarts, and the game token, cipher key list and channel map live only in memory
 * fields. The public setters go through the batch set, which reads each key's old value, writes
 * the new one with the private per-key set, and then passes the changed keys and both value maps
 * to every change listener. Terms-of-service flags are kept apart, in the default preferences,
 * with one entry per player.
 */
package com.zalvovan.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.Vector
import org.json.JSONArray

object AuthDataManager {
    /**
     * These codes are handed unchanged to the session listener by sendSessionEvent; nothing in
     * this object sends them by itself.
     */
    const val SESSION_EVENT_SIGNIN = 1
    const val SESSION_EVENT_CREATE = 2
    const val SESSION_EVENT_LOAD = 3
    const val SESSION_EVENT_CONNECT = 4

    /**
     * Keys that have no case in get and set, such as KEY_CHARACTER_ID, are read and written as
     * strings under their own name in the private preferences file.
     */
    const val KEY_SHOWN_TERMS_OF_SERVICE = "shownTermsOfService"
    const val KEY_CREATED_SESSION_COUNT = "createdSessionCount"
    const val KEY_PLAYER_ID = "playerID"
    const val KEY_DEVICE_KEY = "deviceKey"
    const val KEY_GAME_TOKEN = "gameToken"
    const val KEY_REGION = "region"
    const val KEY_JOINED_COUNTRY_CODE = "joinedCountryCode"
    const val KEY_WORLD_ID = "worldID"
    const val KEY_CHARACTER_ID = "characterID"
    const val KEY_CIPHER_KEY_LIST = "cipherKeyList"
    const val KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER = "connectedChannelsByAuthServer"

    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val PREFERENCE_KEY_PLAYER_ID = "ZalvovanS.PlayerID"
    private const val PREFERENCE_KEY_DEVICE_KEY = "ZalvovanS.DeviceKey"
    private const val PREFERENCE_KEY_REGION = "ZalvovanS.Region"
    private const val PREFERENCE_KEY_WORLD_ID = "ZalvovanS.World"
    private const val PREFERENCE_KEY_JOINED_COUNTRY_CODE = "ZalvovanS.JoinedCountryCode"

    interface SessionEventListener {
        fun onSessionChanged(sessionEvent: Int)
    }

    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)

    /**
     * Persisted keys return null when absent, except the session count, which defaults to 0L. The
     * token, cipher list and channel map come from memory fields. The terms-of-service key has no
     * case here, so it is looked up as a plain string under its own name.
     */
    private fun get(context: Context, key: String): Any? {
        return when(key) {
            KEY_PLAYER_ID -> getSharedPreferences(context).getString(PREFERENCE_KEY_PLAYER_ID, null)
            KEY_DEVICE_KEY -> getSharedPreferences(context).getString(PREFERENCE_KEY_DEVICE_KEY, null)
            KEY_GAME_TOKEN -> gameToken
            KEY_REGION -> getSharedPreferences(context).getString(PREFERENCE_KEY_REGION, null)
            KEY_CREATED_SESSION_COUNT -> getSharedPreferences(context).getLong(key, 0L)
            KEY_JOINED_COUNTRY_CODE -> getSharedPreferences(context).getString(PREFERENCE_KEY_JOINED_COUNTRY_CODE, null)
            KEY_WORLD_ID -> getSharedPreferences(context).getString(PREFERENCE_KEY_WORLD_ID, null)
            KEY_CIPHER_KEY_LIST -> cipherKeyList
            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> connectedChannelsByAuthServer
            else -> getSharedPreferences(context).getString(key, null)
        }
    }

    /**
     * Writes one key and notifies no one. String keys store value as? String, so a null or
     * non-string value removes the stored entry. apply() writes to disk later but updates the
     * in-memory preferences at once, so the next get already sees the new value.
     */
    private fun set(context: Context, key: String, value: Any?) {
        when(key) {
            KEY_CIPHER_KEY_LIST -> {
                cipherKeyList = value as? JSONArray
            }
            KEY_PLAYER_ID -> {
                getSharedPreferences(context).edit().putString(PREFERENCE_KEY_PLAYER_ID, value as? String).apply()
            }
            KEY_DEVICE_KEY -> {
                getSharedPreferences(context).edit().putString(PREFERENCE_KEY_DEVICE_KEY, value as? String).apply()
            }
            KEY_GAME_TOKEN -> {
                gameToken = value as? String
            }
            KEY_REGION -> {
                getSharedPreferences(context).edit().putString(PREFERENCE_KEY_REGION, value as? String).apply()
            }
            KEY_JOINED_COUNTRY_CODE -> {
                getSharedPreferences(context).edit().putString(PREFERENCE_KEY_JOINED_COUNTRY_CODE, value as? String).apply()
            }
            KEY_WORLD_ID -> {
                getSharedPreferences(context).edit().putString(PREFERENCE_KEY_WORLD_ID, value as? String).apply()
            }
            // A value that is not a Long, including an Int, leaves the stored count unchanged.
            KEY_CREATED_SESSION_COUNT -> {
                (value as? Long)?.let {
                    getSharedPreferences(context).edit().putLong(key, it).apply()
                }
            }
            // A value that is not a Map sets the field to null. A map is copied into a fresh
            // HashMap, so later changes to the caller's map do not reach the stored one.
            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> {
                (value as? Map<*, *>)?.let {
                    // Only String to String entries are kept
                    val map = HashMap<String, String>()
                    for (entry in it) {
                        val k = entry.key
                        val v = entry.value
                        if (k is String && v is String) {
                            map[k] = v
                        }
                    }
                    connectedChannelsByAuthServer = map
                } ?: run {
                    connectedChannelsByAuthServer = null
                }
            }
            else -> {
                getSharedPreferences(context).edit().putString(key, value as? String).apply()
            }
        }
    }

    private var sessionEventListener: SessionEventListener? = null
    private var cipherKeyList: JSONArray? = null
    private var gameToken: String? = null
    private var connectedChannelsByAuthServer: Map<String, String>? = null

    /**
     * Each listener receives the changed keys, the new values and the old values, in that order.
     */
    private val listeners = Vector<Function3<Set<String>, Map<String, Any?>, Map<String, Any?>, Unit>>()

    /**
     * Entries are applied in map order. A key counts as changed when its new value is not equal to
     * what get returned before the write. For example, setting region "eu" when "eu" is already
     * stored writes again but notifies no one, while going from null to "eu" reports old null and
     * new "eu". Listeners run once per call, on the calling thread, after all writes.
     */
    fun set(context: Context, values: Map<String, Any?>) {
        val oldValues = hashMapOf<String, Any?>()
        val newValues = hashMapOf<String, Any?>()
        val changedKeys = hashSetOf<String>()

        for ((key, value) in values) {
            val oldValue = get(context, key)

            // Terms of service are stored per player, using the given or the stored player ID
            if (key == KEY_SHOWN_TERMS_OF_SERVICE) {
                // The value passed for this key is never stored. Any entry marks the player, and
                // if no player ID string is found, nothing is written.
                val playerID = if (values.containsKey(KEY_PLAYER_ID)) {
                    values[KEY_PLAYER_ID]
                } else {
                    get(context, KEY_PLAYER_ID)
                }
                (playerID as? String)?.let { playerID ->
                    setShownTermsOfService(context, playerID)
                }
            } else {
                set(context, key, value)
            }

            if (value != oldValue) {
                newValues[key] = value
                oldValues[key] = oldValue
                changedKeys.add(key)
            }
        }

        // oldValues and changedKeys are filled together, so this check skips notification when
        // nothing changed.
        if (oldValues.isNotEmpty()) {
            notify(changedKeys, newValues, oldValues)
        }
    }

    fun getPlayerID(context: Context): String? = get(context, KEY_PLAYER_ID) as? String

    fun setPlayerID(context: Context, playerID: String?) {
        set(context, mapOf(KEY_PLAYER_ID to playerID))
    }

    fun getDeviceKey(context: Context): String? = get(context, KEY_DEVICE_KEY) as? String

    fun setDeviceKey(context: Context, deviceKey: String?) {
        set(context, mapOf(KEY_DEVICE_KEY to deviceKey))
    }

    fun getGameToken(context: Context): String? = get(context, KEY_GAME_TOKEN) as? String

    fun setGameToken(context: Context, gameToken: String?) {
        set(context, mapOf(KEY_GAME_TOKEN to gameToken))
    }

    fun getRegion(context: Context): String? = get(context, KEY_REGION) as? String

    fun setRegion(context: Context, region: String?) {
        set(context, mapOf(KEY_REGION to region))
    }

    fun getCharacterID(context: Context): String? = get(context, KEY_CHARACTER_ID) as? String

    fun setCharacterID(context: Context, characterID: String?) {
        set(context, mapOf(KEY_CHARACTER_ID to characterID))
    }

    fun getJoinedCountryCode(context: Context): String? = get(context, KEY_JOINED_COUNTRY_CODE) as? String

    fun setJoinedCountryCode(context: Context, joinedCountryCode: String?) {
        set(context, mapOf(KEY_JOINED_COUNTRY_CODE to joinedCountryCode))
    }

    fun getWorldID(context: Context): String? = get(context, KEY_WORLD_ID) as? String

    fun setWorldID(context: Context, worldID: String?) {
        set(context, mapOf(KEY_WORLD_ID to worldID))
    }

    fun getCreatedSessionCount(context: Context): Long = get(context, KEY_CREATED_SESSION_COUNT) as Long

    fun setCreatedSessionCount(context: Context, sessionCount: Long) {
        set(context, mapOf(KEY_CREATED_SESSION_COUNT to sessionCount))
    }

    /**
     * A stored count of 4 becomes 5, and listeners see old 4 and new 5. With nothing stored, the
     * count goes from 0 to 1.
     */
    fun addCreatedSessionCount(context: Context) {
        val sessionCount = getCreatedSessionCount(context)
        setCreatedSessionCount(context, sessionCount + 1)
    }

    /**
     * Only the presence of the per-player entry matters, and this object never removes these
     * entries.
     */
    fun getShownTermsOfService(context: Context, playerID: String): Boolean {
        val value = PreferenceManager.getDefaultSharedPreferences(context).getString("TERMS_OF_SERVICE$playerID", null)
        return value != null
    }

    fun setShownTermsOfService(context: Context, playerID: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TERMS_OF_SERVICE$playerID", "TRUE").apply()
    }

    /**
     * Returns a copy, so callers cannot change the stored map through it.
     */
    fun getConnectedChannelsByAuthServer(context: Context): Map<String, String>? =
        connectedChannelsByAuthServer?.toMap()

    fun setConnectedChannelsByAuthServer(context: Context, value: Map<String, String>?) {
        set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to value))
    }

    /**
     * A channelKey that does not contain the substring "Key" is ignored. Otherwise the pair is
     * added to a copy of the current map, or to a new map, and the whole map goes through the
     * batch set so listeners see the old and new maps.
     */
    fun addConnectedChannelsByAuthServer(context: Context, channelKey: String, channelUserID: String) {
        if (!channelKey.contains("Key")) {
            return
        }

        val map = connectedChannelsByAuthServer?.toMutableMap() ?: HashMap()
        map[channelKey] = channelUserID
        set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to map))
    }

    fun getCipherKeyList(context: Context): JSONArray? = get(context, KEY_CIPHER_KEY_LIST) as? JSONArray

    /**
     * This setter calls the private per-key set directly, so unlike the other setters it notifies
     * no listeners.
     */
    fun setCipherKeyList(context: Context, value: JSONArray?) {
        set(context, KEY_CIPHER_KEY_LIST, value)
    }

    fun setSessionEventListener(value: SessionEventListener?) {
        sessionEventListener = value
    }

    fun sendSessionEvent(sessionEvent: Int) {
        sessionEventListener?.onSessionChanged(sessionEvent)
    }

    /**
     * Copying the listeners to an array lets a listener add or remove listeners during the loop
     * without affecting this pass.
     */
    private fun notify(keys: Set<String>, newValues: Map<String, Any?>, oldValues: Map<String, Any?>) {
        // Listeners are called outside the lock, most recently added first
        val ls = synchronized(this) {
            listeners.toTypedArray()
        }
        for (i in ls.indices.reversed()) {
            ls[i].invoke(keys, newValues, oldValues)
        }
    }

    fun addListener(listener: Function3<Set<String>, Map<String, Any?>, Map<String, Any?>, Unit>) {
        listeners.add(listener)
    }

    fun removeListener(listener: Function3<Set<String>, Map<String, Any?>, Map<String, Any?>, Unit>) {
        listeners.remove(listener)
    }
}
