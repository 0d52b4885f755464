/*
 * Builds and sends platform log entries for the store billing kit. These cover the kit version,
 * purchase requests and responses, and one entry per purchase for remaining and consumed
 * purchases. Each entry is a map of named values passed to LogImpl's sendPlatformLog together with
 * a log ID and a detail ID. Remaining and consumed purchase entries are sent from a new background
 * thread, so the caller returns at once. Failed results for those two calls are sent instead to a
 * crash reporter that is looked up by reflection.
 */
package com.zalvovan.onestore;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.onestore.data.ConsumeData;
import com.zalvovan.onestore.data.Purchase;
import com.zalvovan.onestore.data.PurchaseData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public class OnestoreLog {

    private static final String TAG = OnestoreLog.class.getSimpleName();

    /**
     * Log ID and detail ID pair identifying the kit version entry.
     */
    private static final int NMS_LOG_VERSION_ID = 6;
    private static final int NMS_DETAIL_ID__VERSION = 1;

    /**
     * Log ID shared by all purchase entries; the detail IDs below tell request, response,
     * remaining and consume entries apart.
     */
    private static final int NMS_LOG_IAP_ID = 500;
    private static final int NMS_DETAIL_ID__PURCHASE_REQUEST = 30;
    private static final int NMS_DETAIL_ID__PURCHASE_RESPONSE = 31;
    private static final int NMS_DETAIL_ID__REMAIN = 40;
    private static final int NMS_DETAIL_ID__CONSUME = 50;
    private static Map<String, Boolean> isSent = new HashMap<String, Boolean>();

    /**
     * Sends the kit name, version and game code as given; nothing is sent without a context.
     */
    public static void sendVersionLog(Context context, String kitName, String kitVersion, String gameCode) {
        if (context == null) {
            return;
        }
        Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("kitName", kitName);
        datas.put("version", kitVersion);
        datas.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(NMS_LOG_VERSION_ID, NMS_DETAIL_ID__VERSION, datas);
        return;
    }

    /**
     * Calls CrashReporter.reportPlatformLog through reflection, so the crash library is needed
     * only at runtime. If the class or method is absent or the call throws, the exception is
     * swallowed and nothing is reported. The domain argument is always "IAP_DOMAIN".
     */
    public static void sendCrashreportPlatformLog(String query, int responseCode, String responseMessage) {
        try {
            Method report;
            Class<?> crashInit = Class.forName("net.zalvovan.crash.CrashReporter");
            report = crashInit.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            report.invoke(null, query, "IAP_DOMAIN", responseCode, responseMessage);
        } catch (Exception e) {
        }
    }

    public static void sendPurchaseRequestLog(Context context, final PurchaseData data) {
        if (context == null) {
            return;
        }
        Map<String, Object> datas = new HashMap<String, Object>();
        Log.d(TAG, data.toJSONString());
        try {
            // The purchase data is parsed again from its JSON form to read currency, amount,
            // product type and item ID, which default to "" or 0 when absent.
            JSONObject json = new JSONObject(data.toJSONString());
            datas.put("payOrderNo", data.getTransactionId());
            datas.put("marketProductCode", data.getProductId());
            datas.put("payCurrency", json.optString("currencyUnit",""));
            datas.put("payAmount", json.optInt("amount",0));
            datas.put("productType", json.optString("productTypeCd",""));
            datas.put("productCode", json.optString("itemId",""));
            datas.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        } catch (JSONException e) {
            // If parsing fails, the stack trace is printed and the map stays empty, so an entry
            // without fields is still sent.
            e.printStackTrace();
        }
        LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE_REQUEST, datas);
    }

    /**
     * Records the store's result code, message and detail code together with the order and market
     * fields of the purchase.
     */
    public static void sendPurchaseResponseLog(Context context, final IAPResult result, Purchase purchase, PurchaseData data) {
        if (context == null) {
            return;
        }
        Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("resultCode", result.getResponse());
        datas.put("resultMessage", result.getMessage());
        datas.put("resultDetailCode", result.getDetailCode());
        datas.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        // A null purchase is replaced by an empty Purchase so the market getters below can still
        // be called.
        if (purchase == null) {
            Log.i(TAG, "purchase is null");
            purchase = new Purchase();
        } else {
            Log.i(TAG, purchase.toJSONString());
        }
        // When request data is present, the order number, product ID and item ID come from it and
        // only the market fields come from the purchase. Without it, all fields come from the
        // purchase and productCode is empty.
        if (data != null) {
            datas.put("payOrderNo", data.getTransactionId());
            datas.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            datas.put("marketProductCode", data.getProductId());
            datas.put("marketName", purchase.getStoreType());
            datas.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            datas.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
            datas.put("productCode", data.getItemId());
        } else {
            datas.put("payOrderNo", purchase.getTransactionId());
            datas.put("marketOrderNo", purchase.getTransactionIdOnMarket());
            datas.put("marketProductCode", purchase.getProductId());
            datas.put("marketName", purchase.getStoreType());
            datas.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
            datas.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
            datas.put("productCode", "");
        }
        LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE_RESPONSE, datas);
    }

    /**
     * Only a successful result with at least one purchase produces entries. A successful result
     * with an empty or null list sends nothing, and a failure goes to the crash reporter instead.
     */
    public static void sendGetRemainLog(Context context, IAPResult result, final List<Purchase> purchases) {
        if (result.isSuccess()) {
            if (purchases != null && purchases.size() > 0) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Lowers this thread's priority so the per-purchase logging competes less
                        // with the app's foreground work.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        for (Purchase purchase : purchases) {
                            Map<String, Object> datas = new HashMap<String, Object>();
                            datas.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                            if (purchase == null) {
                                Log.i(TAG, "purchase is null");
                                // The loop variable is replaced with an empty Purchase so a null
                                // element still yields an entry.
                                purchase = new Purchase();
                            } else {
                                Log.i(TAG, purchase.toJSONString());
                            }
                            datas.put("payOrderNo", purchase.getTransactionId());
                            datas.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                            datas.put("marketProductCode", purchase.getProductId());
                            datas.put("marketName", purchase.getStoreType());
                            datas.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                            datas.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
                            LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__REMAIN, datas);
                        }

                    }
                };
                // The thread is started and not joined, so the method returns before any entry is
                // sent.
                Thread thread = new Thread(runnable);
                thread.start();
            }
        } else {
            sendCrashreportPlatformLog("getRemainTransactions", result.getResponse(), result.getMessage());
        }
        return;
    }

    /**
     * Works like sendGetRemainLog but also attaches the server verification results from
     * consumeData to each purchase's entry. Unlike sendGetRemainLog, it sends nothing without a
     * context.
     */
    public static void sendConsumeLog(Context context, IAPResult result, final List<Purchase> purchases, final ConsumeData consumeData) {
        if (context == null) {
            return;
        }
        if (result.isSuccess()) {
            if (purchases != null && purchases.size() > 0) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // Per-transaction results are indexed by transaction ID; if an ID repeats,
                        // the later result overwrites the earlier one.
                        List<ConsumeData.Result> verifyResults = new ArrayList<ConsumeData.Result>();
                        if (consumeData != null) {
                            verifyResults = consumeData.getResults();
                        }
                        Map<String, Object> hashVerifyResult = new HashMap<String, Object>();
                        for (ConsumeData.Result eResult : verifyResults) {
                            hashVerifyResult.put(eResult.transactionId, eResult.result);
                        }
                        for (Purchase purchase : purchases) {
                            Map<String, Object> datas = new HashMap<String, Object>();
                            datas.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                            if (purchase == null) {
                                Log.i(TAG, "purchase is null");
                                purchase = new Purchase();
                            } else {
                                Log.i(TAG, purchase.toJSONString());
                            }
                            datas.put("payOrderNo", purchase.getTransactionId());
                            datas.put("marketOrderNo", purchase.getTransactionIdOnMarket());
                            datas.put("marketProductCode", purchase.getProductId());
                            datas.put("marketName", purchase.getStoreType());
                            datas.put("marketAmountMicros", purchase.getAmountMicrosOnMarket());
                            datas.put("marketCurrency", purchase.getCurrencyCodeOnMarket());
                            // Each entry gets the overall verification result, plus a detail code
                            // only when its transaction ID matches one in consumeData. For
                            // example, with results for transaction "A" only, a purchase with ID
                            // "A" gets both fields while one with ID "B" gets just
                            // verifyResultCode.
                            if (consumeData != null) {
                                datas.put("verifyResultCode", consumeData.getResult());
                                if (hashVerifyResult.containsKey(purchase.getTransactionId())) {
                                    datas.put("verifyDetailCode", hashVerifyResult.get(purchase.getTransactionId()));
                                }
                            }
                            LogImpl.getInstance().sendPlatformLog(NMS_LOG_IAP_ID, NMS_DETAIL_ID__CONSUME, datas);
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
        } else {
            // A failed consume is reported under the same "getRemainTransactions" query name used
            // for failed remaining-purchase lookups.
            sendCrashreportPlatformLog("getRemainTransactions", result.getResponse(), result.getMessage());
        }
        return;
    }
}
