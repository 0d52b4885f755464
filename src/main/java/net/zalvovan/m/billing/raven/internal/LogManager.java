/*
 * Builds parameter maps for billing events and passes them to LogImpl.sendPlatformLog under fixed
 * log and detail ids; failed results go to a crash reporter class looked up by name through
 * reflection. The version log goes out only when the stored version for a kit differs from the
 * current one, and the isSent map stops repeat checks for a kit name within the process. Purchase,
 * replace and response logs run on the calling thread. Remain and consume logs send one entry per
 * purchase from a newly started thread, and a null purchase is logged with the fields of an empty
 * PurchaseImpl.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.os.Process;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    private static final String TAG = "LogManager";
    /**
     * Log id shared by the purchase, replace, remain and consume logs; the detail ids below tell
     * them apart.
     */
    private static final int NMS_LOG_IAP_ID = 500;
    private static final int NMS_DETAIL_ID__VERSION = 1;
    private static final int NMS_DETAIL_ID__PURCHASE_REQUEST = 30;
    private static final int NMS_DETAIL_ID__PURCHASE_RESPONSE = 31;
    private static final int NMS_DETAIL_ID__REPLACE_REQUEST = 33;
    private static final int NMS_DETAIL_ID__REMAIN = 40;
    private static final int NMS_DETAIL_ID__CONSUME = 50;
    /**
     * Log id used only by the version log.
     */
    private static final int NMS_LOG_VERSION_ID = 6;
    ///Privates Constants
    private static final String VERSION_STORE_NAME = "iapversions";

    /**
     * Kit names already handled in this process, whether a log was sent or the stored version
     * matched. Entries are only ever added.
     */
    private static Map<String, Boolean> isSent = new HashMap<String, Boolean>();

    public static void sendVersionLog(Context context, String kitName, String currentVersion, String gameCode) {

        // Checked before the context, so a kit that is already recorded returns early even with a
        // null context.
        if (isSent.containsKey(kitName)) {
            return;
        }

        if (context == null) {
            return;
        }

        // Check to save and gamekit version.
        try {
            String lastVersion = PreferencesManager.read(context, VERSION_STORE_NAME, kitName);
            if (lastVersion != null) {
                // The comparison ignores case, so versions that differ only in letter case count
                // as unchanged. A failure while reading is printed, and the log is then sent as if
                // no version were stored.
                if (lastVersion.equalsIgnoreCase(currentVersion)) {
                    Log.d(TAG, "sdk version not changed : " + kitName + " > " + currentVersion);
                    isSent.put(kitName, true);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("kitName", kitName);
        params.put("version", currentVersion);
        params.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(NMS_LOG_VERSION_ID, NMS_DETAIL_ID__VERSION, params);

        Log.d(TAG, "version stored : " + kitName + " > " + currentVersion);
        // The version is stored only after sending, so a later run with the same version skips the
        // log.
        PreferencesManager.update(context, VERSION_STORE_NAME, kitName, currentVersion);
        isSent.put(kitName, true);
    }

    /**
     * Calls a static reportPlatformLog(String, String, int, String) on a class found by name. If
     * the class or method is absent or the call throws, the exception is swallowed and nothing
     * else happens.
     */
    public static void sendCrashreportPlatformLog(String from, int responseCode, String responseMessage) {
        try {
            String cls = "net.zalvovan.crash.CrashReporter";
            Class<?> clz = Class.forName(cls);
            Method m = clz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            m.invoke(null, from, "IAP_DOMAIN", responseCode, responseMessage);
        } catch (Exception e) {

        }
    }

    public static void sendPurchaseRequestLog(Context context, PurchaseData purchaseData, String purchaseType) {
        if (context == null) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();

        String json = purchaseData.toJSONString();
        Log.d(TAG, json);

        // get throws when a field is missing, and the keys after it are left out while the partial
        // map is still sent. For example, a missing "amount" also drops productType, productCode,
        // GameCode and purchaseType.
        try {
            JSONObject jsonObject = new JSONObject(purchaseData.toJSONString());
            params.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            params.put("marketProductCode", purchaseData.getProductId());
            params.put("payCurrency", jsonObject.get("currencyUnit"));
            params.put("payAmount", jsonObject.get("amount"));
            params.put("productType", jsonObject.get("productTypeCd"));
            params.put("productCode", jsonObject.get("itemId"));
            params.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
            params.put("purchaseType", purchaseType);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE_REQUEST, params);
    }

    public static void sendReplaceSubscriptionsRequestLog(Context context, String payOrderNo, String oldProductCode, String newProductCode) {
        if (context == null) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("payOrderNo", payOrderNo);
        params.put("marketProductCode", newProductCode);
        params.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("oldMarketProductCode", oldProductCode);

        LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__REPLACE_REQUEST, params);
    }

    /**
     * When purchaseData is given, the order number, product id and item id come from it and the
     * store-side fields come from purchase. Otherwise every field comes from purchase, and
     * productCode is empty.
     */
    public static void sendPurchaseResponseLog(Context context, IAPResult result, Purchase purchase, PurchaseData purchaseData) {
        if (context == null) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("resultCode", result.getResponse());
        params.put("resultMessage", result.getMessage());
        params.put("resultDetailCode", result.getDetailCode());
        params.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

        if (purchase == null) {
            Log.i(TAG, "purchase is null");
            // A placeholder lets the getter calls below run; its values are whatever an empty
            // PurchaseImpl returns.
            purchase = new PurchaseImpl();
        } else {
            Log.i(TAG, purchase.toJSONString());
        }

        if (purchaseData != null) {
            params.put("payOrderNo", Long.toString(purchaseData.getTransactionId()));
            params.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            params.put("marketProductCode", purchaseData.getProductId());
            params.put("marketName", purchase.getStoreType());
            params.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            params.put("marketCurrency", purchase.getCurrencyCodeOnMarket());

            JSONObject pd;
            try {
                pd = new JSONObject(purchaseData.toJSONString());
                // If itemId is missing, only productCode is left out.
                params.put("productCode", pd.get("itemId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            params.put("payOrderNo", Long.toString(purchase.getTransactionId()));
            params.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            params.put("marketProductCode", purchase.getProductId());
            params.put("marketName", purchase.getStoreType());
            params.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            params.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
            params.put("productCode", "");
        }

        LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE_RESPONSE, params);
    }

    public static void sendGetRemainLog(Context context, IAPResult result, final List<Purchase> purchases) {
        // A failed result is reported to the crash reporter as "getRemainTransactions", and
        // nothing goes to the platform log. result must be non-null, while context is not checked.
        if (!result.isSuccess()) {
            try {
                String cls = "net.zalvovan.crash.CrashReporter";
                Class<?> clz = Class.forName(cls);
                Method m = clz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                m.invoke(null, "getRemainTransactions", "IAP_DOMAIN", result.getResponse(), result.getMessage());
            } catch (Exception e) {

            }
            return;
        }

        if (purchases == null || purchases.size() <= 0) {
            return;
        }

        // Sending happens on a new thread, so one log per purchase does not hold up the caller;
        // the list is iterated there after this method has returned.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchases) {

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

                    if (purchase == null) {
                        Log.i(TAG, "purchase is null");
                        purchase = new PurchaseImpl();
                    } else {
                        Log.i(TAG, purchase.toJSONString());
                    }

                    params.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                    params.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                    params.put("marketProductCode", purchase.getProductId());
                    params.put("marketName", purchase.getStoreType());
                    params.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                    params.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
                    params.put("marketPurchaseState", purchase.getPurchaseState());

                    LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__REMAIN, params);
                }

            }
        });

        thread.start();
    }

    public static void sendConsumeLog(Context context, IAPResult result, final List<Purchase> purchases, final ConsumeData consumeData) {
        if (context == null) {
            return;
        }
        // A failed result is reported to the crash reporter under the name
        // "getRemainTransactions", and no consume log is sent.
        if (!result.isSuccess()) {
            try {
                String cls = "net.zalvovan.crash.CrashReporter";
                Class<?> clz = Class.forName(cls);
                Method m = clz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                m.invoke(null, "getRemainTransactions", "IAP_DOMAIN", result.getResponse(), result.getMessage());
            } catch (Exception e) {

            }
            return;
        }

        if (purchases == null || purchases.size() <= 0) {
            return;
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Lowers the worker thread's priority so that logging competes less with
                // foreground work.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                List<ConsumeData.Result> dataResults = new ArrayList<ConsumeData.Result>();

                if (consumeData != null) {
                    dataResults = consumeData.getResults();
                }

                // Indexes the per-transaction results by id; for example, a result with
                // transactionId 7 and result 0 gives purchase 7 a verifyDetailCode of 0. A later
                // duplicate id overwrites the earlier one.
                Map<Long, Integer> consumedResults = new HashMap<Long, Integer>();
                for (ConsumeData.Result returnVal : dataResults) {
                    consumedResults.put(returnVal.transactionId, returnVal.result);
                }

                for (Purchase purchase : purchases) {

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

                    if (purchase == null) {
                        Log.i(TAG, "purchase is null");
                        purchase = new PurchaseImpl();
                    } else {
                        Log.i(TAG, purchase.toJSONString());
                    }

                    params.put("payOrderNo", Long.toString(purchase.getTransactionId()));
                    params.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                    params.put("marketProductCode", purchase.getProductId());
                    params.put("marketName", purchase.getStoreType());
                    params.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                    params.put("marketCurrency", purchase.getCurrencyCodeOnMarket());

                    // verifyResultCode, the overall result, is added for every purchase whenever
                    // consumeData exists. verifyDetailCode is added only for purchases with a
                    // matching id.
                    if (consumeData != null) {
                        params.put("verifyResultCode", consumeData.getResult());

                        if (consumedResults.containsKey(purchase.getTransactionId())) {
                            params.put("verifyDetailCode", consumedResults.get(purchase.getTransactionId()));
                        }
                    }

                    LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__CONSUME, params);
                }
            }

        });

        thread.start();
    }


}
