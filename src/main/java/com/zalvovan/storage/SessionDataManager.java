/*
 * Persists session and device data in the private "ZalvovanS.Auth" preferences file: player ID,
 * device key, tracking ID, location fields, client IP, region, world and core version, plus JSON
 * constant lists keyed by bundle, category and app, and a checksum over them. Terms-of-service
 * agreement flags live separately in the app's default preferences. Setters differ on empty input:
 * some remove the key, some ignore the call, and two also refuse to overwrite a stored value with
 * "A1". ChannelDataManager and ConfigurationDataManager read and delete entries from this same
 * file name as their older storage.
 */
package com.zalvovan.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDataManager {
    static final String TAG = "SessionDataManager";

    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
    public static final String KEY_DEVICEKEY = "ZalvovanS.DeviceKey";
    public static final String KEY_COUNTRYCODE = "ZalvovanS.CountryCode";
    public static final String KEY_CITY = "ZalvovanS.City";
    public static final String KEY_JOINED_COUNTRYCODE = "ZalvovanS.JoinedCountryCode";
    public static final String KEY_CLIENT_IP = "ZalvovanS.ClientIP";
    public static final String KEY_REGION = "ZalvovanS.Region";
    public static final String KEY_WORLD = "ZalvovanS.World";
    public static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
    public static final String KEY_CORE_VERSION = "ZalvovanS.CoreVersion";

    /**
     * Prefix for terms keys; the terms ID is appended directly, so ID "7" gives
     * "TERMS_OF_SERVICE7".
     */
    private static final String TERMS_OF_SERVICE = "TERMS_OF_SERVICE";

    /**
     * Opened from the first Context passed to any method here and reused for all later calls.
     */
    private static SharedPreferences preferences;
    
    /**
     * Dereferences the context on first use; loadConstants, saveConstants and loadChecksum reach
     * it without their own null check.
     */
    static void createPreference(Context context) {
        if ( null == preferences ) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Activity.MODE_PRIVATE);
        }
    }
    /**
     * Set player ID
     *
     * @param context
     * @param playerID
     */
    public static void setPlayerID(Context context, String playerID) {
        if ( null == context ) { return; }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // A null or empty player ID removes the stored one, so getPlayerID then returns null.
        if ( TextUtils.isEmpty(playerID) ) {
            editor.remove(KEY_PLAYER_ID);
        } else {
            editor.putString(KEY_PLAYER_ID, playerID);
        }
        editor.commit();
    }
    
    public static String getPlayerID(Context context) {

    	if ( null == context ) { return null; }

        createPreference(context);
        
        if(preferences.contains(KEY_PLAYER_ID)) {
            return preferences.getString(KEY_PLAYER_ID, null);
        }
        
        return null;
    }    
    
    /**
     * Set devicekey
     *
     * @param context
     * @param devicekey
     */
    public static void setDeviceKey(Context context, String devicekey) {
        if ( null == context ) { return; }
        // Null or empty input is ignored rather than removing the stored key, so this setter
        // cannot clear the device key.
        if (TextUtils.isEmpty(devicekey)) {
            return;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICEKEY, devicekey);
        editor.commit();
    }

    /**
     * Get device key
     * 
     * @param context
     */
    public static String getDeviceKey(Context context) {

        if ( null == context ) { return null; }

        createPreference(context);
        return preferences.getString(KEY_DEVICEKEY, null);
    }

    /**
     * Set TrackingID
     *
     * @param context
     * @param trackingID
     */
    public static void setTrackingID(Context context, String trackingID) {
        if ( null == context ) { return; }
        // As with the device key, empty input leaves any stored tracking ID untouched.
        if (TextUtils.isEmpty(trackingID)) {
            return;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TRACKING_ID, trackingID);
        editor.commit();
    }

    /**
     * Get TrackingID
     *
     * @param context
     */
    public static String getTrackingID(Context context) {

        if ( null == context ) { return null; }

        createPreference(context);
        return preferences.getString(KEY_TRACKING_ID, null);
    }

    /**
     * Set Countrycode
     *
     * @param context
     * @param countryCode
     */
    public static void setCountryCode(Context context, String countryCode) {
        if ( null == context ) { return; }
        if (TextUtils.isEmpty(countryCode)) {
            return;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // A value equal to "A1", in any case, does not overwrite a non-empty stored country code;
        // with nothing stored it is written like any other code. The editor opened above is
        // discarded on the early return.
        if (countryCode.equalsIgnoreCase("A1")) {
            String tmpCountryCode = preferences.getString(KEY_COUNTRYCODE, null);
            if (!TextUtils.isEmpty(tmpCountryCode)) {
                Log.w(TAG, "countryCode is A1. keep " + tmpCountryCode);
                return;
            }
        }

        editor.putString(KEY_COUNTRYCODE, countryCode);
        editor.commit();
    }
    
    /**
     * Get country code
     * 
     * @param context
     */
    public static String getCountryCode(Context context) {

        if ( null == context ) { return null; }

        createPreference(context);
        return preferences.getString(KEY_COUNTRYCODE, null);
    }


    /**
     * Set city
     *
     * @param context
     * @param city
     */
    public static void setCity(Context context, String city) {
        if ( null == context ) { return; }
        if (TextUtils.isEmpty(city)) {
            return;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // Same rule as setCountryCode: "A1" is written only when no city is stored yet.
        if (city.equalsIgnoreCase("A1")) {
            String tmpCity = preferences.getString(KEY_CITY, null);
            if (!TextUtils.isEmpty(tmpCity)) {
                Log.w(TAG, "city is A1. keep " + tmpCity);
                return;
            }
        }

        editor.putString(KEY_CITY, city);
        editor.commit();
    }

    /**
     * Get city
     *
     * @param context
     */
    public static String getCity(Context context) {

        if ( null == context ) { return null; }

        createPreference(context);
        return preferences.getString(KEY_CITY, null);
    }

    /**
     * Set Joinedcountrycode
     * 
     * @param context
     * @param countryCode
     */
    public static void setJoinedCountryCode(Context context, String countryCode) {
        if ( null == context ) { return; }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // There is no empty check here, so an empty string is written as is rather than ignored or
        // removed.
        editor.putString(KEY_JOINED_COUNTRYCODE, countryCode);
        editor.commit();
    }
    
    /**
     * Get join country code
     * 
     * @param context
     */
    public static String getJoinedCountryCode(Context context) {
        if ( null == context ) { return null; }

        createPreference(context);
        return preferences.getString(KEY_JOINED_COUNTRYCODE, null);
    }
    
    /**
     * Set ClientIP
     *
     * @param context
     * @param clientIP
     */
    public static void setClientIP(Context context, String clientIP) {
        if ( null == context ) { return; }
        // Empty input is ignored, leaving the last stored client IP.
        if (TextUtils.isEmpty(clientIP)) {
            return;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_CLIENT_IP, clientIP);
        editor.commit();
    }
    
    /**
     * Get client ip
     * 
     * @param context
     */
    public static String getClientIP(Context context) {
        if ( null == context ) { return null; }

        createPreference(context);
        return preferences.getString(KEY_CLIENT_IP, null);
    }

    /**
     * Set Region
     * 
     * @param context
     */
    public static void setRegion(Context context, String region) {
        if ( null == context ) { return; }

        createPreference(context);
        
        SharedPreferences.Editor editor = preferences.edit();
        
        // Unlike the location fields, region is cleared by empty input; the verbose log records
        // which branch ran.
        if ( TextUtils.isEmpty(region) ) {
            editor.remove(KEY_REGION);
            Log.v(TAG, "region is removed");
        } else {
            editor.putString(KEY_REGION, region);
            Log.v(TAG, "region was set : " + region);
        }
        
        editor.commit();
    }
    
    /**
     * Get region
     * 
     * @param context
     */
    public static String getRegion(Context context) {
        
        if ( null == context ) { return null; }
        
        createPreference(context);
        return preferences.getString(KEY_REGION, null);
    }
    
    /**
     * Set World
     * 
     * @param context
     */
    public static void setWorld(Context context, String world) {
        if ( null == context ) { return; }
        
        createPreference(context);
        
        SharedPreferences.Editor editor = preferences.edit();
        
        // Same clearing rule as setRegion, for the world key.
        if ( TextUtils.isEmpty(world) ) {
            editor.remove(KEY_WORLD);
            Log.v(TAG, "world is removed");
        } else {
            editor.putString(KEY_WORLD, world);
            Log.v(TAG, "world was set : " + world);
        }
        
        editor.commit();
    }
    
    /**
     * Get world
     * 
     * @param context
     */
    public static String getWorld(Context context) {
        
        if ( null == context ) { return null; }
        
        createPreference(context);
        return preferences.getString(KEY_WORLD, null);
    }
    
    /**
     * Set terms of service for termsID
     * 
     * @param context
     * @param termsID
     */
    public static void setAgreeTermsOfService(Context context, String termsID) {
        // Uses the app's default preferences rather than the session file, with no null check on
        // the context. The literal "TRUE" is stored, but only its non-emptiness is read back.
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String key = TERMS_OF_SERVICE + termsID;

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, "TRUE");
        editor.commit();
    }

    public static boolean getAgreeTermsOfService(Context context, String termsID) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String key = TERMS_OF_SERVICE + termsID;

        // Any non-empty string under the key counts as agreed and a missing key yields false;
        // nothing in this class removes the key.
        return !TextUtils.isEmpty(pref.getString(key, null));
    }

    /**
     * Set CoreVersion
     *
     * @param context
     */
    public static void setCoreVersion(Context context, String version) {
        if ( null == context ) { return; }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // Empty input removes the key, after which getCoreVersion returns its default.
        if ( TextUtils.isEmpty(version) ) {
            editor.remove(KEY_CORE_VERSION);
        } else {
            editor.putString(KEY_CORE_VERSION, version);
        }
        editor.commit();
    }

    /**
     * Get CoreVersion
     *
     * @param context
     */
    public static String getCoreVersion(Context context) {
        if ( null == context ) { return null; }
        createPreference(context);
        // Returns "4.0.0" when nothing is stored, including after an empty version was set.
        return preferences.getString(KEY_CORE_VERSION, "4.0.0");
    }

    /**
     * The key is the three arguments concatenated without separators, so bundle "b", category "c"
     * and app "1" give "bc1"; an absent key yields an empty string.
     */
    private static String loadConstantsJSONString(Context context, String bundleID, String category, String appID) {

        createPreference(context);

        return preferences.getString(bundleID+category+appID, "");
    }

    public static Map<String, String> loadConstants(Context context, String bundleID, String category, String appID) {

        createPreference(context);

        Map<String, String> constants = new HashMap<String, String>();

        String infomation = loadConstantsJSONString(context, bundleID, category, appID);
        // Nothing stored, or an empty string stored, returns an empty map rather than null.
        if(TextUtils.isEmpty(infomation)) {
            return constants;
        }

        try {
            // Expects a JSON array of objects: [{"key":"a","value":"1"},{"value":"2"}] yields
            // {a=1}. Entries with a missing or empty key are skipped, a missing value becomes "",
            // and a repeated key keeps the last value.
            JSONArray infoArray = new JSONArray(infomation);
            for(int i=0; i< infoArray.length(); i++){
                JSONObject infoObject = infoArray.getJSONObject(i);
                String key   = infoObject.optString("key", "");
                if(key.length() != 0) {
                    String value = infoObject.optString("value", "");
                    constants.put(key, value);
                }
            }
        } catch (JSONException e) {
            // A malformed string or a non-object element stops parsing; entries read before the
            // failure stay in the returned map.
            e.printStackTrace();
        }

        return constants;
    }

    public static void saveConstants(Context context, String bundleID, String category, String appID, String jsonData) {

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // jsonData is stored unparsed; loadConstants checks its shape only when it is read back.
        editor.putString(bundleID + category + appID, jsonData);

        editor.commit();
    }

    /**
     * Appends a fixed suffix, hashes the UTF-8 bytes with SHA-256 and returns 64 lowercase hex
     * characters, or null if either caught exception occurs.
     */
    private static String makeChecksum(String jsonData) {
        String checksumKey = jsonData + "CheckSumGenerate";

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            byte[] checksum = md.digest(checksumKey.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();
            // Adding 0x100 forces three hex digits, so dropping the first leaves a zero-padded
            // pair: byte 0x0a gives 266, "10a", "0a"; byte -1 gives 511, "1ff", "ff".
            for (int i = 0; i < checksum.length; i++)
                hexString.append(Integer.toString((checksum[i] & 0xff) + 0x100, 16)
                        .substring(1));

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hashes the stored string for the combined key; with nothing stored the hash is taken over
     * the suffix alone, so absent data still produces a checksum.
     */
    public static String loadChecksum(Context context, String bundleID, String category, String appID) {

        String information = loadConstantsJSONString(context,bundleID, category, appID);
        String checksumInfo = makeChecksum(information);

        return checksumInfo;
    }

}
