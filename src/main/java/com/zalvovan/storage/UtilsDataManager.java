/*
 * Stores advertising-related identifiers and flags in the private "ZalvovanS.Utils" preferences
 * file. Most accessors route through private helpers: the string put removes the key on empty
 * input, the string get returns "" rather than null when the key or context is missing, and the
 * boolean helpers fall back to a default supplied by the caller. Helper writes use apply and are
 * queued asynchronously, while the limit-ad-tracking setter uses commit. The file handle is opened
 * on first use and cached statically.
 */
package com.zalvovan.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UtilsDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Utils";
    public static final String KEY_IS_LIMIT_ADTRAKING_ENABLED = "ZalvovanS.isLimitAdTrackingEnabled";
    public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingId";
    public static final String KEY_ADVERTISING_ID_ENABLED = "ZalvovanS.AdvertisingIdEnabled";
    public static final String KEY_APP_SET_ID = "ZalvovanS.AppSetId";
    public static final String KEY_OAID = "ZalvovanS.OAID";

    /**
     * Opened from the first Context any method receives and reused afterwards.
     */
    private static SharedPreferences preferences;
    
    static void createPreference(Context context) {
        if ( null == preferences ) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Activity.MODE_PRIVATE);
        }
    }

    /**
     * A null or empty ID removes the stored one through put.
     */
    public static void setAdvertisingId(Context context, String adId) {
        put(context, KEY_ADVERTISING_ID, adId);
    }

    /**
     * Get Advertising Id(ADID)
     * 
     * @param context
     */
    public static String getAdvertisingId(Context context) {
        // Returns "" rather than null when the ID is unset or the context is null.
        return getString(context, KEY_ADVERTISING_ID);
    }
    
    
    /**
     * Set IsLimitAdTrackingEnabled
     * 
     * @param context
     */
    public static void setIsLimitAdTrackingEnabled(Context context, boolean isLimitAdTracking) {
        if ( null == context ) { return; }
        
        createPreference(context);
        
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.putBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, isLimitAdTracking);
        editor.commit();
    }
    
    /**
     * Get IsLimitAdTrackingEnabled
     * 
     * @param context
     */
    public static boolean getIsLimitAdTrackingEnabled(Context context) {
        // A null context and an unset key both read as false.
        if ( null == context ) {
            return false; 
        }
        
        createPreference(context);
        return preferences.getBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, false);
    }

    /**
     * Set OAID
     *
     * @param context
     */
    public static void setOaid(Context context, String oaid) {
        put(context, KEY_OAID, oaid);
    }

    /**
     * Get OAID
     *
     * @param context
     */
    public static String getOaid(Context context) {
        return getString(context, KEY_OAID);
    }

    public static void setAppSetId(Context context, String appSetId) {
        put(context, KEY_APP_SET_ID, appSetId);
    }

    public static String getAppSetId(Context context) {
        return getString(context, KEY_APP_SET_ID);
    }

    public static void setAdvertisingIdEnabled(Context context, String vendor, boolean isAdvertisingIdEnabled) {
        // Each vendor gets its own flag: vendor "x" is stored under
        // "ZalvovanS.AdvertisingIdEnabled_x".
        put(context, KEY_ADVERTISING_ID_ENABLED + "_" + vendor, isAdvertisingIdEnabled);
    }

    public static boolean getAdvertisingIdEnabled(Context context, String vendor, boolean defVal) {
        // defVal is returned for a null context or for a vendor whose flag was never set.
        return getBoolean(context, KEY_ADVERTISING_ID_ENABLED + "_" + vendor, defVal);
    }

    private static String getString(Context context, String key) {
        if ( null == context ) {
            return "";
        }

        createPreference(context);
        // The contains check makes an absent key return "" just like a null context.
        if(!preferences.contains(key)) {
            return "";
        }

        return preferences.getString(key, "");
    }

    private static Boolean getBoolean(Context context, String key, boolean defVal) {
        if ( null == context ) {
            return defVal;
        }

        createPreference(context);
        if(!preferences.contains(key)) {
            return defVal;
        }

        return preferences.getBoolean(key, defVal);
    }

    private static void put(Context context, String key, String value) {
        if ( null == context ) { return; }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }

        // apply updates the in-memory values at once and writes the file in the background, so an
        // immediate read sees the new value even if the file is not yet written.
        editor.apply();
    }

    private static void put(Context context, String key, boolean value) {
        if ( null == context ) { return; }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // Uses the same asynchronous apply as the string put; booleans are always written, since
        // there is no removal branch.
        editor.apply();
    }
}
