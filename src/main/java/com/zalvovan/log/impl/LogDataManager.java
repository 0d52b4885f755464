/*
 * Stores a log version string and two running counters in a private SharedPreferences file: one
 * counter for game logs and one for platform logs. Every method opens that file on first use
 * through createPreference, so callers need no separate setup call. With a null Context, each
 * method returns early, returns null, or returns an empty map. The counter methods read and write
 * inside the shared lock, so an increment cannot interleave with a read-and-reset. clearLogCount
 * hands back the values it removed. Every write uses commit, which blocks until the file is
 * written.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LogDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Log";
    public static final String KEY_VERSION = "ZalvovanS.LogVersion";
    public static final String KEY_GAMELOG_COUNT = "ZalvovanS.GameLogCount";
    public static final String KEY_PLATFORMLOG_COUNT = "ZalvovanS.PlatformLogCount";

    /**
     * Opened once and reused by every method; it stays null until the first call that passes a
     * non-null Context.
     */
    private static SharedPreferences preferences;
    /**
     * Package-visible monitor that serialises the read-modify-write sequences on both counters.
     */
    static final Object lock = new Object();

    /**
     * Only the first Context reaches getSharedPreferences; later calls keep the instance already
     * opened, whatever Context they pass.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context == null)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // A null or empty version removes the key, so getVersion falls back to 1.0.0 again.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

    public static String getVersion(Context context) {
        if (context == null)
            return null;

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    /**
     * Reads both counts, treating a missing key as 0, then deletes both keys in one commit. For
     * example, stored values 5 and 2 return {gameLogCount=5, platformLogCount=2} and leave both
     * counters reading 0.
     */
    public static Map<String, Integer> clearLogCount(Context context) {
        Map<String, Integer> logCount = new HashMap<String, Integer>();

        if (context == null) {
            return logCount;
        }

        synchronized (lock) {
            createPreference(context);
            int gameLogCount = preferences.getInt(KEY_GAMELOG_COUNT, 0);
            int platformLogCount = preferences.getInt(KEY_PLATFORMLOG_COUNT, 0);

            logCount.put("gameLogCount", gameLogCount);
            logCount.put("platformLogCount", platformLogCount);

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(KEY_GAMELOG_COUNT);
            editor.remove(KEY_PLATFORMLOG_COUNT);
            editor.commit();
        }

        return logCount;
    }

	public static void addGameLogCount(Context context) {
        if (context == null)
            return;

        synchronized (lock) {
            createPreference(context);
            // The read and the write sit in one synchronized block, so two concurrent increments
            // starting from 3 end at 5 rather than 4.
            int gameLogCount = preferences.getInt(KEY_GAMELOG_COUNT, 0);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_GAMELOG_COUNT, (gameLogCount + 1));
            editor.commit();
        }
	}

    public static void addPlatformLogCount(Context context) {
        if (context == null)
            return;

        synchronized (lock) {
            createPreference(context);
            int platformLogCount = preferences.getInt(KEY_PLATFORMLOG_COUNT, 0);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_PLATFORMLOG_COUNT, (platformLogCount + 1));
            editor.commit();
        }
    }

    /**
     * Read-only snapshot taken under the lock, so it cannot observe a half-finished clear.
     */
    public static Map<String, Integer> getLogCount(Context context) {
        Map<String, Integer> logCount = new HashMap<String, Integer>();

        if (context == null) {
            return logCount;
        }

        synchronized (lock) {
            createPreference(context);
            int gameLogCount = preferences.getInt(KEY_GAMELOG_COUNT, 0);
            int platformLogCount = preferences.getInt(KEY_PLATFORMLOG_COUNT, 0);

            logCount.put("gameLogCount", gameLogCount);
            logCount.put("platformLogCount", platformLogCount);
        }

        return logCount;
    }

}
