/*
 * Stores string values in a private SharedPreferences file and notifies registered listeners when
 * set changes a value. set reads the old value, writes the new one with apply, and calls the
 * listeners only if the two differ. Each listener receives the context, key, new value and old
 * value.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import java.util.Vector

object GameDetails {
    private const val GAME_SHARED_PREFERENCES_NAME = "ZalvovanS.Game"

    const val KEY_LANGUAGE = "language"

    fun get(context: Context, key: String): String? {
        return try {
            // A non-string value stored under the key makes getString throw, and that case is
            // reported as null, the same as a missing key.
            getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).getString(key, null)
        } catch (e: ClassCastException) {
            null
        }
    }

    fun set(context: Context, key: String, value: String?) {
        val oldValue = get(context, key)
        // putString with null removes the key.
        getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).edit().putString(key, value).apply()
        // Because get maps missing and wrong-type values to null, setting null on a missing key
        // triggers no notification.
        if(oldValue != value)
            notify(context, key, value, oldValue)
    }

    private fun getSharedPreferences(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private fun notify(context: Context, key: String, value: String?, oldValue: String?) {
        // The listeners are snapshotted under the lock, so adding or removing a listener during
        // notification does not affect this round.
        val cache = synchronized(this) {
            listeners.toTypedArray()
        }
        // Listeners run newest-first, in reverse order of registration.
        for (i in cache.indices.reversed()) {
            cache[i].invoke(context, key, value, oldValue)
        }
    }

    private val listeners = Vector<(Context, String, String?, String?) -> Unit>()

    fun addListener(listener: (Context, String, String?, String?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Context, String, String?, String?) -> Unit) {
        // Removal matches by equality, so the same lambda instance that was added must be passed.
        listeners.remove(listener)
    }
}
