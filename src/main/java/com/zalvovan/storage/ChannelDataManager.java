/*
 * Keeps a channel ID and a channel token for each bundle ID in a private preferences file, under
 * keys made of a fixed prefix followed directly by the bundle ID. A getter that finds nothing in
 * the current file reads the same key from the older "ZalvovanS.Auth" file, which deletes it
 * there, and then writes the result into the current file, so a value moves across at most once.
 * Both files are opened on first use and cached in static fields.
 */
package com.zalvovan.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

public class ChannelDataManager {

    private static final String TAG = ChannelDataManager.class.getCanonicalName();

    public static final String SETTING_FILENAME = "ZalvovanS.Channel";
    public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_CHANNEL_ID = "ZalvovanS.ChannelID";
    public static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken";

    /**
     * Opened from the first Context passed in and reused afterwards; later calls with other
     * contexts do not reopen it.
     */
    private static SharedPreferences preferences;
    /**
     * Points at the same file name that SessionDataManager uses as its main store.
     */
    private static SharedPreferences v3Preferences;

    /**
     * Callers must check the context for null first, because the first call dereferences it.
     */
    static void createPreference(Context context) {
        if (null == preferences) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Activity.MODE_PRIVATE);
        }
    }

    static void createV3Preference(Context context) {
        if (null == v3Preferences) {
            v3Preferences = context.getSharedPreferences(V3_SETTING_FILENAME, Activity.MODE_PRIVATE);
        }
    }

    /**
     * A null or empty channel ID removes the key instead of storing an empty string, so a later
     * read sees null; commit writes synchronously.
     */
    public static void setConnectedChannelID(Context context, String bundleID, String channelID) {
        if (null == context) { return; }
        if (null == bundleID) { return; }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        if (TextUtils.isEmpty(channelID)) {
            // For bundle ID "abc" the key is "ZalvovanS.ChannelIDabc"; there is no separator
            // between prefix and bundle ID.
            editor.remove(new StringBuilder().append(KEY_CHANNEL_ID).append(bundleID).toString());
        } else {
            editor.putString(new StringBuilder().append(KEY_CHANNEL_ID).append(bundleID).toString(), channelID);
        }

        editor.commit();
    }

    public static String getConnectedChannelID(Context context, String bundleID) {
        if (null == context) { return null; }
        if (null == bundleID) { return null; }
        createPreference(context);

        String channelID = preferences.getString(new StringBuilder().append(KEY_CHANNEL_ID).append(bundleID).toString(), null);
        Log.d(TAG, "v4 " + bundleID + ", channelID : " + channelID);

        // When the older file has no value either, the set call receives null and only issues a
        // remove, so every read of an unset ID repeats this lookup and a commit.
        if (null == channelID) {
            // v3 storage 에서 확인.
            channelID = getV3ChannelID(context, bundleID);
            // 현재 storage 로 옮겨 저장.
            setConnectedChannelID(context, bundleID, channelID);
        }

        return channelID;
    }

    public static void setChannelToken(Context context, String bundleID, String token) {
        if (null == context) { return; }
        if (null == bundleID) {
            return;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        if (TextUtils.isEmpty(token)) {
            editor.remove(new StringBuilder().append(KEY_CHANNEL_TOKEN).append(bundleID).toString());
        } else {
            editor.putString(new StringBuilder().append(KEY_CHANNEL_TOKEN).append(bundleID).toString(), token);
        }
        editor.commit();
    }

    /**
     * Follows the same fallback-and-copy path as getConnectedChannelID, for the token key.
     */
    public static String getChannelToken(Context context, String bundleID) {
        if (null == context) { return null; }
        if (null == bundleID) { return null; }
        createPreference(context);

        String channelToken = preferences.getString(new StringBuilder().append(KEY_CHANNEL_TOKEN).append(bundleID).toString(), null);
        if(channelToken == null) {
            channelToken = getV3ChannelToken(context, bundleID);
            // 현재 storage 로 옮겨 저장.
            setChannelToken(context, bundleID, channelToken);
        }
        return channelToken;
    }

    /**
     * Reads and then deletes the value, so a second call for the same bundle ID returns null; the
     * caller must keep the result.
     */
    public static String getV3ChannelID(Context context, String bundleID) {
        if (null == context) { return null; }
        createV3Preference(context);

        String key = new StringBuilder().append(KEY_CHANNEL_ID).append(bundleID).toString();
        String channelID =  v3Preferences.getString(key, null);
        if(channelID != null) {
            Log.d(TAG, "v3 " + bundleID + ", channelID : " + channelID);
            // Removal happens only when a value was found, so absent keys cause no commit.
            v3Preferences.edit().remove(key).commit();
        }
        return channelID;
    }

    /**
     * Like getV3ChannelID, this consumes the token: it is removed from the older file once
     * returned.
     */
    public static String getV3ChannelToken(Context context, String bundleID) {
        if (null == context) { return null; }
        createV3Preference(context);

        String key = new StringBuilder().append(KEY_CHANNEL_TOKEN).append(bundleID).toString();
        String channelToken =  v3Preferences.getString(key, null);
        if(channelToken != null) {
            v3Preferences.edit().remove(key).commit();
        }

        return channelToken;
    }
}
