/*
 * Keeps billing state in the "Preference" file as JSON strings. It stores one list of
 * transactions, subscription status per market key, excluded subscriptions per market key keyed by
 * token, and pending in-app purchases as a map from token to transaction id. Most methods first
 * reassign the shared static preference field through createPreference and then read or edit
 * through that field. Transaction changes follow a load, modify, save cycle: saveTransaction and
 * removeTransactions read the whole list with loadTransactions, change it in memory, and rewrite
 * it whole through saveTransactions. The class lock guards the transaction read and write and the
 * writes of subscription status and exclusions.
 */
package net.zalvovan.m.billing.raven.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    private static final String TAG = "DataManager";
    private static final String SETTING_FILENAME = "Preference";
    /**
     * Reassigned by each createPreference call and used by the calling method straight after.
     */
    private static SharedPreferences preference;
    private static final String TRANSACTIONS = "transactions";
    private static final String SUBSCRIPTIONS_STATUS = "subscriptionStatus";

    private static final String PENDING_PURCHASE = "pendingPurchases";
    /**
     * Exclusion keys join this prefix directly to the market key with no underscore, unlike the
     * subscription-status key.
     */
    private static final String PREFIX_EXCLUDE_SUBSCRIPTIONS = "excludeSubsriptions_";

    private static void createPreference(Context context) {
        preference = PreferencesManager.create(context, SETTING_FILENAME);
    }

    /**
     * 트랜젝션을 디바이스에 저장합니다.
     *
     * @param purchase
     */
    public static void saveTransaction(Context context, Purchase purchase) {
        if (context == null) {
            return;
        }

        // The list is reloaded every time, so the new purchase is appended to what is on the
        // device rather than to a copy held in memory.
        createPreference(context);
        List<Purchase> transactions = loadTransactions(context);

        // A null result covers both "nothing stored" and "unreadable text". In either case the
        // list starts fresh, so unreadable stored data is overwritten.
        if (transactions == null) {
            transactions = new ArrayList<Purchase>();
        }

        transactions.add(purchase);

        saveTransactions(context, transactions);
    }

    /**
     * Matches by transaction id and returns copies of the removed entries, made by a JSON round
     * trip. Ids that are not found are skipped, and each occurrence of an id in removeTrans
     * removes one stored entry. Returns null without writing for a null context or an empty or
     * missing stored list.
     */
    public static List<Purchase> removeTransactions(Context context, List<Purchase> removeTrans) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        List<Purchase> transactions = loadTransactions(context);

        if (transactions == null || transactions.size() == 0) {
            return null;
        }

        List<Purchase> removedPurchases = new ArrayList<Purchase>();
        // copy of the last matched transaction; kept across iterations
        PurchaseImpl copied = null;

        for (Purchase purchase : removeTrans) {
            long transId = purchase.getTransactionId();

            Purchase p = null;
            for (Purchase trans : transactions) {
                if (trans.getTransactionId() == transId) {
                    p = trans;
                    break;
                }
            }

            if (p != null) {
                try {
                    copied = new PurchaseImpl(PurchaseImpl.getJSONObject(p));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                transactions.remove(p);
                removedPurchases.add(copied);
            }

        }
        // The remaining list is written back even when nothing matched.
        saveTransactions(context, transactions);

        return removedPurchases;
    }

    /**
     * 트랜젝션 정보를 저장함.
     *
     * @param context
     * @param purchases
     */
    public static void saveTransactions(Context context, List<Purchase> purchases) {
        if (context == null) {
            return;
        }

        if (purchases == null) {
            return;
        }

        // 디바이스에 트랜잭션 저장
        JSONArray purchasesArray = new JSONArray();
        for (Purchase purchase : purchases) {
            // A purchase whose JSON conversion fails is dropped from the saved array instead of
            // aborting the whole save.
            try {
                purchasesArray.put(PurchaseImpl.getJSONObject(purchase));
            } catch (JSONException e) {
                continue;
            }
        }

        // Serialised before taking the lock, so only the preference edit runs inside it.
        String purchasesStr = purchasesArray.toString();

        synchronized (DataManager.class) {
            createPreference(context);
            SharedPreferences.Editor edit = preference.edit();
            edit.putString(TRANSACTIONS, purchasesStr);
            // commit is synchronous, so a loadTransactions call that follows sees the new list.
            edit.commit();
        }
    }

    /**
     * 트랜젝션 정보를 가져옴.
     *
     * @param context
     * @return
     */
    public static List<Purchase> loadTransactions(Context context) {
        // Returns null both when nothing is stored and when any element fails to parse, so one bad
        // element discards the whole list. A stored empty array gives an empty list.
        String pursStr;
        synchronized (DataManager.class) {
            createPreference(context);
            pursStr = preference.getString(TRANSACTIONS, "");
        }

        if (pursStr.length() == 0) {
            return null;
        }

        List<Purchase> purchases;
        try {
            purchases = new ArrayList<Purchase>();

            JSONArray transactionsArray = new JSONArray(pursStr);
            for (int i = 0; i < transactionsArray.length(); i++) {
                JSONObject object = transactionsArray.getJSONObject(i);
                Purchase purchase = new PurchaseImpl(object);
                purchases.add(purchase);
            }
        } catch (JSONException je) {
            purchases = null;
        }
        return purchases;

    }

    /**
     * 구독 상태를 디바이스에 저장합니다.
     *
     * @param context
     * @param marketKey
     * @param list
     */
    @SuppressLint("ApplySharedPref")
    public static void saveSubscriptionStatus(Context context, String marketKey, List<Map<String, Object>> list) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(marketKey)) {
            return;
        }

        // For example, market key "m1" gives the key "subscriptionStatus_m1".
        String subscriptionsStatusKey = SUBSCRIPTIONS_STATUS + "_" + marketKey;

        // A null list removes this market's stored status, while an empty list instead stores
        // "[]".
        if (list == null) {
            synchronized (DataManager.class) {
                createPreference(context);
                SharedPreferences.Editor edit = preference.edit();
                edit.remove(subscriptionsStatusKey);
                edit.apply();
            }
            return;
        }

        JSONArray datas = new JSONArray();
        for (Map<String, Object> map : list) {
            try {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Each map becomes one JSON object. A map holding a value that JSONObject.put
                    // rejects is skipped after the error is printed.
                    data.put(entry.getKey(), entry.getValue());
                }
                datas.put(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String dataStr = datas.toString();

        synchronized (DataManager.class) {
            createPreference(context);
            SharedPreferences.Editor edit = preference.edit();
            edit.putString(subscriptionsStatusKey, dataStr);
            // apply writes in the background, unlike the commit used for transactions.
            edit.apply();
        }
    }

    /**
     * 구독 상태를 불러옵니다.
     *
     * @param context
     * @param marketKey
     * @return
     */
    public static List<JSONObject> loadSubscriptionStatus(Context context, String marketKey) {

        if (context == null) {
            return null;
        }

        if (TextUtils.isEmpty(marketKey)) {
            return null;
        }

        // Reuses the handle an earlier call left in the field and only creates one when none
        // exists yet.
        if (preference == null) {
            createPreference(context);
        }

        String subscriptionsStatusKey = SUBSCRIPTIONS_STATUS + "_" + marketKey;

        String dataStr = preference.getString(subscriptionsStatusKey, "");

        // Returns null when nothing is stored, but an empty list when the stored text is not a
        // valid array. Elements that are not objects are skipped.
        if (TextUtils.isEmpty(dataStr)) {
            return null;
        }

        List<JSONObject> datas = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(dataStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.optJSONObject(i);
                if (data != null) {
                    datas.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * Merges the given entries, each a token mapped to a purchase, into this market's stored
     * object: existing tokens are overwritten and other tokens are kept. Unreadable stored text is
     * treated as empty and is therefore replaced.
     */
    public static void saveExcludeSubscriptions(Context context, String marketKey, Map<String, Purchase> exclusions) {
        if (context == null) {
            return;
        }

        createPreference(context);
        String excludeStr = preference.getString(PREFIX_EXCLUDE_SUBSCRIPTIONS + marketKey, "");

        JSONObject jsonObject = new JSONObject();

        if (excludeStr.length() > 0) {
            try {
                jsonObject = new JSONObject(excludeStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (Map.Entry<String, Purchase> entry : exclusions.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), PurchaseImpl.getJSONObject(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String purchasesStr = jsonObject.toString();

        synchronized (DataManager.class) {
            SharedPreferences.Editor edit = preference.edit();
            edit.putString(PREFIX_EXCLUDE_SUBSCRIPTIONS + marketKey, purchasesStr);
            edit.commit();
        }
    }

    /**
     * Returns null for a null context or when nothing is stored. Otherwise it rebuilds a map from
     * each non-empty key and skips entries that fail to parse; unreadable stored text yields an
     * empty map.
     */
    public static Map<String, Purchase> loadExcludeSubscriptions(Context context, String marketKey) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        String excludeStr = preference.getString(PREFIX_EXCLUDE_SUBSCRIPTIONS + marketKey, "");

        if (TextUtils.isEmpty(excludeStr)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(excludeStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Purchase> exclusions = new HashMap<>();

        Iterator<String> purchasesToken = jsonObject.keys();
        while (purchasesToken.hasNext()) {
            String token = purchasesToken.next();

            if (TextUtils.isEmpty(token)) {
                continue;
            }

            try {
                // getString turns the nested object back into text, which is then parsed again, so
                // plain string values holding object JSON also load.
                exclusions.put(token, new PurchaseImpl(new JSONObject(jsonObject.getString(token))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return exclusions;
    }

    /**
     * Removes every exclusion whose nested object has this productId, whatever its token key;
     * values that are not objects are left alone. The object is written back even when nothing
     * matched.
     */
    public static void removeExcludeSubscription(Context context, String marketKey, String productId) {
        if (context == null || TextUtils.isEmpty(productId) || TextUtils.isEmpty(marketKey)) {
            return;
        }

        createPreference(context);
        String excludeStr = preference.getString(PREFIX_EXCLUDE_SUBSCRIPTIONS + marketKey, "");

        JSONObject jsonObject = new JSONObject();

        if (excludeStr.length() > 0) {
            try {
                jsonObject = new JSONObject(excludeStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Iterator<String> purchasesToken = jsonObject.keys();

        // Tokens are collected first and removed afterwards, so the object is not changed while
        // its keys are being iterated.
        List<String> exclude_token = new ArrayList<>();

        while (purchasesToken.hasNext()) {
            String token = purchasesToken.next();
            try {
                if (jsonObject.get(token) instanceof JSONObject) {
                    if (jsonObject.getJSONObject(token).optString("productId").equals(productId)) {
                        exclude_token.add(token);
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage() + " (removeExcludeSubscription)");
            }
        }

        for (String token : exclude_token) {
            jsonObject.remove(token);
        }

        String purchasesStr = jsonObject.toString();

        synchronized (DataManager.class) {
            SharedPreferences.Editor edit = preference.edit();
            edit.putString(PREFIX_EXCLUDE_SUBSCRIPTIONS + marketKey, purchasesStr);
            edit.apply();
        }
    }


    /**
     * Adds one entry mapping the token to its transaction id, overwriting the id for a repeated
     * token. Nothing is written when the stored text cannot be parsed.
     */
    @SuppressLint("ApplySharedPref")
    public static void addInappPendingPurchase(Context context, Purchase purchase) {
        if (context == null) {
            return;
        }

        if (purchase == null) {
            return;
        }

        createPreference(context);
        JSONObject pendingObj = loadInappPendingPurchase(context);
        if (pendingObj != null) {
            try {
                pendingObj.put(purchase.getToken(), purchase.getTransactionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(PENDING_PURCHASE, pendingObj.toString());
            editor.apply();
        }

    }

    /**
     * Replaces the whole pending map with the given one; an empty map stores "{}" and so clears
     * every pending entry.
     */
    @SuppressLint("ApplySharedPref")
    public static void saveInappPendingPurchases(Context context, Map<String, Long> pendings) {
        if (context == null) {
            return;
        }
        if (pendings == null) {
            return;
        }

        createPreference(context);
        JSONObject pendingObj = new JSONObject();
        for (Map.Entry<String, Long> pending : pendings.entrySet()) {
            try {
                pendingObj.put(pending.getKey(), pending.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putString(PENDING_PURCHASE, pendingObj.toString());
        editor.apply();

    }

    /**
     * Returns the stored transaction id for the token. It returns 0 for a null context, an empty
     * or unknown token, or unreadable stored text.
     */
    public static long findInappPendingPurchase(Context context, String purchaseToken) {
        if (context == null) {
            return 0;
        }

        if (TextUtils.isEmpty(purchaseToken)) {
            return 0;
        }

        createPreference(context);
        JSONObject pendingObj = loadInappPendingPurchase(context);
        if (pendingObj != null) {
            return pendingObj.optLong(purchaseToken, 0);
        }

        return 0;
    }

    private static JSONObject loadInappPendingPurchase(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // The "{}" default makes a missing key give an empty object, so null comes only from a
        // null context or text that cannot be parsed.
        String pendigStr = preference.getString(PENDING_PURCHASE, "{}");

        try {
            return new JSONObject(pendigStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
