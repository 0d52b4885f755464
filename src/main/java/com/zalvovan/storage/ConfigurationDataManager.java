/*
 * Stores three string settings, a custom configuration, a language and a default language, under
 * fixed keys in a private preferences file. Each getter that finds no value falls back to the same
 * key in the older "ZalvovanS.Auth" file, which deletes it there, and writes whatever it got back
 * into the current file. Setters treat null or empty input as removal. Both SharedPreferences
 * handles are opened on first use and cached statically, so the first Context supplied determines
 * them.
 */
package com.zalvovan.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ConfigurationDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Configuration";
    public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_LANGUAGE = "ZalvovanS.Language";
    public static final String KEY_DEFAULT_LANGUAGE = "ZalvovanS.DefaultLanguage";
    public static final String KEY_CUSTOM_CONFIGURATION = "ZalvovanS.Custom.Configuration";

    private static SharedPreferences preferences;
    /**
     * Same file name as SessionDataManager.SETTING_FILENAME, so the v3 reads below delete entries
     * from that shared file.
     */
    private static SharedPreferences v3Preferences;

    /**
     * Requires a non-null context on first use; every public caller in this class checks for null
     * beforehand.
     */
    static void createPreference(Context context) {
        if ( null == preferences ) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Activity.MODE_PRIVATE);
        }
    }

    static void createV3Preference(Context context) {
        if ( null == v3Preferences ) {
            v3Preferences = context.getSharedPreferences(V3_SETTING_FILENAME, Activity.MODE_PRIVATE);
        }
    }

    /**
     * Null or empty input removes the key; otherwise the string is stored as given and committed
     * synchronously.
     */
    public static void setCustomConfiguration(Context context, String configuration) {
        if ( null == context ) { return; }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        if ( TextUtils.isEmpty(configuration) ) {
            editor.remove(KEY_CUSTOM_CONFIGURATION);
        } else {
            editor.putString(KEY_CUSTOM_CONFIGURATION, configuration);
        }

        editor.commit();
    }

    public static String getCustomConfiguration(Context context) {
        if ( null == context ) { return null; }
        createPreference(context);

        String configuration = preferences.getString(KEY_CUSTOM_CONFIGURATION, null);
        // If the older file held a value it is copied here; if not, the set call receives null and
        // only removes an absent key, so this branch runs again on each read until something is
        // stored.
        if(configuration == null) {
            configuration = getV3CustomConfiguration(context);
            setCustomConfiguration(context, configuration);
        }

        return configuration;
    }

    public static void setLanguage(Context context, String language) {
        if ( null == context ) { return; }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        if ( TextUtils.isEmpty(language) ) {
            editor.remove(KEY_LANGUAGE);
        } else {
            editor.putString(KEY_LANGUAGE, language);
        }
        editor.commit();
    }

    /**
     * Same fallback-and-copy path as getCustomConfiguration, for the language key.
     */
    public static String getLanguage(Context context) {
        if ( null == context ) { return null; }
        createPreference(context);

        String language = preferences.getString(KEY_LANGUAGE, null);
        if(language == null) {
            language = getV3Language(context);
            setLanguage(context, language);
        }
        return language;
    }

    public static void setDefaultLanguage(Context context, String defaultLanguage) {
        if ( null == context ) { return; }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        if ( TextUtils.isEmpty(defaultLanguage) ) {
            editor.remove(KEY_DEFAULT_LANGUAGE);
        } else {
            editor.putString(KEY_DEFAULT_LANGUAGE, defaultLanguage);
        }

        editor.commit();
    }

    /**
     * Same fallback-and-copy path, for the default language key.
     */
    public static String getDefaultLanguage(Context context) {
        if ( null == context ) { return null; }
        createPreference(context);

        String defaultLanguage = preferences.getString(KEY_DEFAULT_LANGUAGE, null);
        if(defaultLanguage == null) {
            defaultLanguage = getV3DefaultLanguage(context);

            setDefaultLanguage(context, defaultLanguage);
        }

        return defaultLanguage;
    }

    /**
     * One-shot read: a found value is removed from the older file before returning, so only the
     * first caller gets it.
     */
    public static String getV3CustomConfiguration(Context context) {
        if (null == context) { return null; }
        createV3Preference(context);

        String configuration = v3Preferences.getString(KEY_CUSTOM_CONFIGURATION, null);
        if(configuration != null) {
            v3Preferences.edit().remove(KEY_CUSTOM_CONFIGURATION).commit();
        }

        return configuration;
    }

    /**
     * One-shot read of the language key from the older file; it is deleted once found.
     */
    public static String getV3Language(Context context) {
        if (null == context) { return null; }
        createV3Preference(context);

        String language = v3Preferences.getString(KEY_LANGUAGE, null);
        if(language != null) {
            v3Preferences.edit().remove(KEY_LANGUAGE).commit();
        }

        return language;
    }

    /**
     * One-shot read of the default language key; it is deleted from the older file once found.
     */
    public static String getV3DefaultLanguage(Context context) {
        if (null == context) { return null; }
        createV3Preference(context);

        String defaultLanguage = v3Preferences.getString(KEY_DEFAULT_LANGUAGE, null);
        if(defaultLanguage != null) {
            v3Preferences.edit().remove(KEY_DEFAULT_LANGUAGE).commit();
        }

        return defaultLanguage;
    }

}
