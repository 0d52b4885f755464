/*
 * Reads and writes game review counters and a version string in one private SharedPreferences
 * file, which is opened lazily and cached in a static field. Status and count keys are built from
 * a prefix, the zone from Configuration and the pin ID. The version is appended only when it is
 * not 0, so version 0 and the overloads without a version share one key. Missing entries read as
 * 0, and every write uses commit, which writes synchronously.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;

/**
 * Stores and loads game review settings on the device.
 *
 * This class use SharedPreferences to store data.
 */
public class GameReviewDataManager {

    /**
     * Defined SharedPreference Name
     */
    public static final String SETTING_FILENAME = "customerSupport";
    public static final String REVIEW_STATUS = "reviewStatus";
    public static final String REVIEW_COUNT = "reviewCount";
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";

    /**
     * SharedPreference Object
     */
    private static SharedPreferences preferences = null;

    /**
     * Create SharedPreference
     * 
     * @param context : context;
     */
    public static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Save data
     * @param context : Context
     * @param pinId : unique id per game
     * @param status : review status
     */
    public static void saveReviewStatus(Context context, String pinId, int status) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The key has the form reviewStatus.<zone>.<pinId>.
        editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, status);
        editor.commit();
    }
    
    public static void saveReviewStatus(Context context, String pinID, long version, int status) {
    	if (context == null) {
    		return;
    	}
    	createPreference(context);
    	SharedPreferences.Editor editor = preferences.edit();
		// Version 0 falls back to the unversioned key; for example, pin abc with version 3 writes
		// reviewStatus.<zone>.abc.3.
		if (version == 0) {
			editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinID, status);
		} else {
			editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinID + "." + version, status);
		}
    	editor.commit();
    }

    /**
     * load data
     * @param context : Context
     * @param pinId : unique id per game
     */
    public static int loadReviewStatus(Context context, String pinId) {
        if (context == null) {
            return 0;
        }
        createPreference(context);
        // Returns 0 when nothing was stored under the key.
        return preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, 0);
    }

    public static int loadReviewStatus(Context context, String pinID, long version) {
    	if (context == null) {
    		return 0;
    	}
    	createPreference(context);
		if (version == 0) {
			return preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinID, 0);
		} else {
	    	return preferences.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinID + "." + version, 0);
		}
    }
    
    /**
     * Uses the same key scheme as the status, under the reviewCount prefix.
     */
    public static void saveReviewCount(Context context, String pinID, long version, int count) {
    	if (context == null) {
    		return;
    	}
    	createPreference(context);
    	SharedPreferences.Editor editor = preferences.edit();
		if (version == 0) {
			editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinID, count);
		} else {
			editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinID + "." + version, count);
		}
    	editor.commit();
    }

    public static int loadReviewCount(Context context, String pinID, long version) {
    	if (context == null) {
    		return 0;
    	}
    	createPreference(context);
		if (version == 0) {
			return preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinID, 0);
		} else {
			return preferences.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + pinID + "." + version, 0);
		}
    }
    
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();

        // An empty or null version removes the key, so getVersion returns its default afterwards.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_VERSION, "1.0.0.4000");
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        }
        // Opens a separate preference file on each call, without using the cached object; an
        // absent value gives an empty string.
        SharedPreferences preferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        return preferences.getString("ZalvovanS.CommonWebViewVersion", "");
    }
}
