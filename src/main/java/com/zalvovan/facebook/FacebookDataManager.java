/*
 * Stores one version string in a private `SharedPreferences` file. The file is opened on first use
 * and cached in a static field that every later call shares.
 */
package com.zalvovan.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class FacebookDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.Facebook";
    public static final String KEY_VERSION = "ZalvovanS.FacebookVersion";


    private static SharedPreferences preferences;

    public static void createPreference(Context context) {
        if (FacebookDataManager.preferences == null)
        {
            // Mode 0 is `MODE_PRIVATE`. The cached instance is reused for any later context.
            FacebookDataManager.preferences = context.getSharedPreferences(SETTING_FILENAME, 0);
        }
    }

    public static void setVersion(Context context, String version)
    {
        if ( context == null )
            return;

        createPreference(context);

        SharedPreferences.Editor editor = FacebookDataManager.preferences.edit();

        if (TextUtils.isEmpty(version)) {
            // A null or empty version removes the key, so `getVersion` then returns the default
            // "1.0.0".
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        // `commit` writes synchronously before returning.
        editor.commit();
    }

    public static String getVersion(Context context)
    {
        if ( context == null )
            return null;

        createPreference(context);

        return FacebookDataManager.preferences.getString(KEY_VERSION, "1.0.0");
    }

}
