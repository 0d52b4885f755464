/*
 * Caches SKU lists as JSON in a named preferences file, keyed by market key, and keeps a revision
 * number for each store beside them. saveSkuList wraps a JSON array string in an object under
 * "list" and writes it. loadSkuList reads it back through loadSkuArray and turns each element into
 * an IAPSku, while isSkuList only checks that a plain list exists. A store type of "ALL" in any
 * case switches the list key to the "skulist_signIn" prefix, while the revision key always uses
 * the store type itself.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static final String TAG = "CacheManager";

    /**
     * Field that wraps the stored array, so each saved value looks like {"list":[...]} rather than
     * a bare array.
     */
    private static final String LIST = "list";
    private static final String SKULIST_SIGNIN = "skulist_signIn";
    private static final String SKULIST = "skulist";

    /**
     * Revision keys are this prefix plus store type, an underscore and market key; for example,
     * store "X" with market key "m1" gives "skulist_revision_X_m1".
     */
    private static final String PREFIX_SKU_REVISION = "skulist_revision_";

    private static SharedPreferences createPreference(Context context, String fileName) {
        return PreferencesManager.create(context, fileName);
    }

    /**
     * Returns the array under "list", or null when the key is missing or empty or the text is not
     * an object with an array under "list". Parse errors are printed, not thrown.
     */
    private static JSONArray loadSkuArray(Context context, String key, String fileName) {
        String str;
        JSONObject skuObject = null;
        JSONArray skuArray = null;
        // Only the read happens under the class lock; parsing runs outside it.
        synchronized (CacheManager.class) {
            SharedPreferences preferences = createPreference(context, fileName);
            str = preferences.getString(key, "");
        }

        if (str.length() == 0) {
            return null;
        }

        try {
            skuObject = new JSONObject(str);
            skuArray = skuObject.getJSONArray(LIST);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return skuArray;
    }

    /**
     * Does nothing when context is null, fileName or storeType is empty, or str does not parse as
     * a JSON array, so an older stored list stays in place.
     */
    public static void saveSkuList(final Context context, final String marketKey, final String fileName, final String storeType, final String str, final long iapUseRevision) {

        if (context == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(storeType)) {
            return;
        }

        JSONObject skuObject = new JSONObject();

        try {
            JSONArray skuArray = new JSONArray(str);
            skuObject.put(LIST, skuArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String keyPrefix = SKULIST;
        // For example, store type "all" with market key "m1" writes key "skulist_signIn_m1", and
        // any other store type writes "skulist_m1".
        if (storeType.equalsIgnoreCase("ALL")) {
            keyPrefix = SKULIST_SIGNIN;
        }
        SharedPreferences preferences = createPreference(context, fileName);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(keyPrefix + "_" + marketKey, skuObject.toString());
        // A revision of 0 means none: the list is saved, and any revision stored earlier is left
        // unchanged.
        if (iapUseRevision != 0) {
            edit.putLong(PREFIX_SKU_REVISION + storeType + "_" + marketKey, iapUseRevision);
        } else {
            Log.d(TAG, "iapUseRevision is false. revision is not saved.");
        }
        edit.commit();
    }

    /**
     * Returns an empty list when nothing is stored or the text is unreadable, and null when
     * building any element throws JSONException. storeType must be non-null here.
     */
    public static List<IAPSku> loadSkuList(Context context, String marketkey, String fileName, String storeType) {
        try {
            List<IAPSku> list = new ArrayList<IAPSku>();

            String keyPrefix = SKULIST;
            if (storeType.equalsIgnoreCase("ALL")) {
                keyPrefix = SKULIST_SIGNIN;
            }
            JSONArray skuArray = loadSkuArray(context, keyPrefix + "_" + marketkey, fileName);
            if (skuArray == null) {
                return list;
            }

            for (int nCount = 0; nCount < skuArray.length(); nCount++) {
                JSONObject obj = null;
                obj = skuArray.getJSONObject(nCount);
                IAPSku sku = new IAPSku(obj);
                list.add(sku);
            }
            return list;
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }
    }

    /**
     * Looks only under the plain "skulist" key, so a list saved with store type "ALL" is not seen.
     * A stored empty array still counts as true.
     */
    public static boolean isSkuList(Context context, String marketKey, String fileName) {
        JSONArray skuArray = loadSkuArray(context, SKULIST + "_" + marketKey, fileName);
        if (skuArray != null) {
            return true;
        }
        return false;
    }

    public static long loadSkuListRevision(Context context, String marketKey, String fileName, String storeType) {
        // A null context, an empty fileName or storeType, or a missing key all give 0, the same
        // value as "no revision".
        if (context != null && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(storeType)) {
            SharedPreferences preferences = createPreference(context, fileName);
            return preferences.getLong(PREFIX_SKU_REVISION + storeType + "_" + marketKey, 0);
        }

        return 0;
    }

    public static void removeRevision(Context context, String marketKey, String fileName, String storeType) {
        if (context == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(storeType)) {
            return;
        }

        SharedPreferences preferences = createPreference(context, fileName);
        // The contains check avoids committing an edit when there is nothing to remove.
        if (preferences.contains(PREFIX_SKU_REVISION + storeType + "_" + marketKey)) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove(PREFIX_SKU_REVISION + storeType + "_" + marketKey);
            edit.commit();
        }
    }
}
