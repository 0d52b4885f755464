/*
 * Keeps the plug-in version string in a private SharedPreferences file so
 * FacebookImpl.isNewVersion can tell whether the running version differs from the last stored one.
 * Both methods open the same preferences object lazily and do nothing when the context is null.
 */
package com.zalvovan.unity.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

class FacebookDataManager {

    private static final String SETTING_FILENAME = "ZalvovanS.FacebookForUnity";
    private static final String KEY_VERSION = "ZalvovanS.FacebookVersion";

    /**
     * Shared by both methods and set once, from the first non-null context.
     */
    private static SharedPreferences preferences;


    private static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }


    /**
     * Sets version.
     *
     * @param context the context
     * @param version the version
     */
    static void setVersion(Context context, String version) {

        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // A null or empty version deletes the key, so the next getVersion falls back to "1.0.0".
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }

        editor.commit();
    }

    /**
     * Gets version.
     *
     * @param context the context
     * @return the version
     */
    static String getVersion(Context context) {

        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0");
    }
}
