/*
 * Stores the store kit's version string and per-key SKU lists with their revision numbers in one
 * private SharedPreferences file. Every method ignores a null context, returning null or 0 for
 * reads. The preferences are opened on first use, and later calls reuse that same instance. SKU
 * lists and revisions are saved under the given key appended to fixed prefixes, and each write is
 * committed at once.
 */
package com.zalvovan.onestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

public class OnestoreDataManager {

    public static final String SETTING_FILENAME = "Onestore";
    public static final String KEY_VERSION = "ZalvovanS.OnestoreVersion";
    public static final String KEY_SKULIST = "ZalvovanS.OnestoreSkuList";

    /**
     * Cached after the first non-null context; contexts passed later are not used to reopen it.
     */
    private static SharedPreferences preferences;

    private static final String TAG = OnestoreDataManager.class.getSimpleName();

    private static final String PREFIX_SKU_REVISION = "ZalvovanS.OnestoreSkuList_rev_";

    private static void createPreference(Context context) {
        if (preferences == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            preferences = context.getSharedPreferences(SETTING_FILENAME, 0);
        }
    }
    
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // An empty version removes the entry, so getVersion falls back to "1.0.0".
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
        return preferences.getString(OnestoreDataManager.KEY_VERSION, "1.0.0");
    }

    public static void setSkuList(Context context, String key, String skuList, long revision) {
        if (context == null) {
            return;
        }
        // An empty list is ignored, leaving any earlier list and revision in place.
        if (TextUtils.isEmpty(skuList)) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // For key "kr" the list is stored under "ZalvovanS.OnestoreSkuList_kr" and its revision
        // under "ZalvovanS.OnestoreSkuList_rev_kr".
        editor.putString(OnestoreDataManager.KEY_SKULIST + "_" + key, skuList);
        // A revision of 0 is not written, so any previously stored revision for this key stays.
        if (revision != 0) {
            editor.putLong(PREFIX_SKU_REVISION + key, revision);
        } else {
            Log.d(TAG, "iapUseRevision is false. revision is not saved.");
        }
        editor.commit();
    }

    public static String getSkuList(Context context, String key) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(OnestoreDataManager.KEY_SKULIST + "_" + key, "");
    }

    public static long loadSkuListRevision(Context context, String key) {
        if (context == null) {
            return 0;
        }
        createPreference(context);
        // A return of 0 also means no revision is stored for this key.
        return preferences.getLong(PREFIX_SKU_REVISION + key, 0);
    }

    public static void removeRevision(Context context, String key) {
        if (context == null) {
            return;
        }
        createPreference(context);
        if (preferences.contains(PREFIX_SKU_REVISION + key)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PREFIX_SKU_REVISION + key);
            editor.commit();
        }
    }
}
