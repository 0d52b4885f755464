/*
 * Exposes the in-app billing API of a Google Play store plug-in and reacts to session and
 * deep-link events from the host framework. Each public static call checks its listener, then the
 * current activity or context and its input data, and reports a failed check synchronously through
 * the listener. Otherwise it passes the work to GooglePlayIAPImpl, SkuManager, FraudProxy or
 * PayTransaction and relays the asynchronous result back, usually on the UI thread. Deep links
 * walk a chain of path handlers: they may forward to terms-of-service screens and end in one
 * guarded purchase. A static in-progress flag and loading dialog make sure only one deep-link
 * purchase runs at a time.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.IAPDeepLinkManager;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that receives session lifecycle and deep-link callbacks as an IRequest
 * and IDeepLink plug-in. Most of its billing entry points are static and do not touch instance
 * state. The private deep-link helpers run on the singleton and share the static progress flag
 * declared below.
 */
public class IAP implements IDeepLink, IRequest {
    public static final String TAG = "IAP";
    private static final String VERSION = "4.8.0.1.4";

    /**
     * Set by flagStartProgress and cleared by flagEndProgress. Both are synchronized on the class,
     * so a second deep-link purchase that starts before the first one's callback ends is refused.
     * Because the field is static, the guard applies across the whole process, not per activity.
     */
    private static boolean mInProgress = false;
    /**
     * Loading dialog shown while a deep-link purchase is in progress. It is replaced on each
     * successful flagStartProgress and dismissed, but not cleared, by flagEndProgress.
     */
    private static ProgressDialog mLoading = null;
    // 딥링크 구매 실패 알림에 추가 안내 문구를 붙이는 결과 코드
    private static int DEEPLINK_PURCHASE_NOT_RECEIVE = 97;
    private static int DEEPLINK_PURCHASE_MAX_NUMBER = 98;
    private static int DEEPLINK_PURCHASE_AMOUNT_LIMIT = 99;
    private static int DEEPLINK_PURCHASE_INSPECTION = 100;
    private static int DEEPLINK_PURCHASE_UNAVAILABLE_TIME = 102;
    private static int DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE = 103;

    // singleton pattern
    private static class IAPImpl {
        /**
         * The JVM initializes this holder class only on the first getInstance call. That makes
         * creation of the singleton lazy and thread-safe without explicit locking.
         */
        static final IAP instance = new IAP();
    }

    /**
     * Private so the holder is the only way to build an instance. It logs the plug-in version and
     * sets the logger's market context once per process.
     */
    private IAP() {
        Log.i(TAG, "[Plug-in Version] IAP : " + VERSION);
        Logger.setMarketContext();
    }

    public static IAP getInstance() {
        return IAPImpl.instance;
    }

    /**
     * Fixed store identifier. onCreatedSession uses it as the suffix of the second version log
     * tag, which gives "IAP_googleplay".
     */
    public static String getStoreType() {
        return "googleplay";
    }
    
    public static String getVersion() {
        return VERSION;
    }

    @Override
    public void onCreatedSession() {
        // Creates the store-side IAP first, so the billing implementation exists before any
        // purchase call. The ADID, app-set-id and version logging steps that follow need a
        // foreground activity and are skipped entirely when there is none.
        GooglePlayIAPImpl.getInstance().createIAP();

        // Utility 관련 로직
        Activity activity =  ActivityManager.getInstance().getActivity();
        if(activity != null) {
            Utility.initADID(activity);
            Utility.initAppSetId(activity);
            // Sends two version logs: this plug-in's version under the plain tag, and the
            // underlying store SDK version under the tag with the store suffix. Both are keyed by
            // the configured game code.
            LogManager.sendVersionLog(activity, TAG, getVersion(), ConfigurationImpl.getInstance().getGameCode());
            LogManager.sendVersionLog(activity, TAG + "_" + getStoreType(), GooglePlayIAPImpl.getInstance().getIapSdkVersion(), ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onUpdatedSession(int eventType) {
    }

    /**
     * Runs after sign-in and refreshes the cached product list. It queries every kind of SKU,
     * scoped to the current world and character when those are known, and stores the result in
     * preferences under NM_IAP_SKU_LIST. Nothing is cached when no application context is
     * available.
     */
    @Override
    public void onSignedSession() {
        String world = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

        SkuData skuData = new SkuData();
        // "ALL" asks for every kind of product. World and character are only set when they are
        // non-empty, so an unknown value is left out of the query rather than sent as an empty
        // string.
        skuData.setKindType("ALL");

        if (!TextUtils.isEmpty(world)) {
            skuData.setWorldId(world);
        }

        if (!TextUtils.isEmpty(characterId)) {
            skuData.setCharacterId(characterId);
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();

        if (context != null) {
            Logger.INSTANCE.d("[onSignedSession] querySkuList: " + skuData.toJSONString());

            new SkuManager(context).querySkuList(skuData, new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult result, List<IAPSku> skuList) {
                    com.zalvovan.Log.d(TAG,"onSkuList-" +  result.getResponse());
                    Logger.INSTANCE.d("[onSignedSession] result: " + result.toString());
                    if(skuList != null) {
                        com.zalvovan.Log.d(TAG, "skulist count-" + skuList.size());
                    }

                    // On success with items, each SKU becomes one object holding only productCode
                    // and dispAmount. For example, two SKUs A and B become a two-element JSON
                    // array string, and that string replaces the cached list. A JSONException
                    // stops the build and leaves the previous cache unchanged.
                    if (result.isSuccess() && skuList != null && skuList.size() > 0) {

                        try {
                            JSONArray objArr = new JSONArray();
                            for (IAPSku sku : skuList) {
                                JSONObject obj = new JSONObject();
                                obj.put("productCode", sku.getItemId());
                                obj.put("dispAmount", sku.getDispAmount());

                                objArr.put(obj);

                                com.zalvovan.Log.d(TAG, sku.getItemId() + " : " + sku.getDispAmount());
                            }

                            if (objArr.length() > 0) {
                                PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", objArr.toString());
                                com.zalvovan.Log.d(TAG,"new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (result.getResponse() == 1000 || (result.isSuccess() && (skuList == null || skuList.size() == 0))) {
                        PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", "");
                        com.zalvovan.Log.d(TAG,"new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
                    }
                }
            });
        } else {
            com.zalvovan.Log.i(TAG, "onSignedSession skuList" + " : Context is null");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Deprecated
    public static boolean setZone(String zone) {
        return true;
    }

    @Deprecated
    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    @Deprecated
    public static void setUseSkuAlert(boolean outShowAlert) { }

    @Deprecated
    public static boolean createIAP(String storeType, boolean useProxy) {
        return createIAP(storeType);
    }

    @Deprecated
    public static boolean createIAP(String storeType) {
        com.zalvovan.Log.APICalled("boolean createIAP(String storeType)",
                "Parameters" + "\n" +
                "storeType" + " : " + storeType);
        return true;
    }

    @Deprecated
    public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
        getRemainTransactions(listener);
    }

    /**
     * The returned int only says whether the request was accepted. The transactions arrive later
     * through the listener. A null listener returns PARAMETER_INVALIDATE with no callback at all.
     * A null context calls the listener synchronously with a null list before returning the same
     * code. On RESPONSE_OK the listener is called from the callback below.
     */
    public static int getRemainTransactions(OnGetRemainTransactionsListener listener) {
        com.zalvovan.Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                "Parameters" + "\n" +
                "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result.toString());
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");

            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result.toString());
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", result.toString());

            listener.onGetRemainTransactions(result, null);

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl.getInstance().getRemainTransactions(context, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(final IAPResult result, final List<Purchase> purchases) {
                // The activity is looked up when the store answers, not when the request was made.
                // The listener runs on that activity's UI thread, and it is only called if an
                // activity exists at that moment.
                final Activity activity = ActivityManager.getInstance().getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + result.toString());
                            com.zalvovan.Log.d(TAG, "purchases: " + (purchases == null ? "null" : purchases.size()));
                            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", result.toString());

                            // The remaining purchases are logged before the listener runs, so the
                            // log records exactly what the caller receives.
                            LogManager.sendGetRemainLog(ActivityManager.getInstance().getApplicationContext(), result, purchases);
                            listener.onGetRemainTransactions(result, purchases);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) {
        purchase(purchaseData, listener);
    }

    /**
     * The checks run in a fixed order: listener, activity, purchaseData null, purchaseData's own
     * result code, then transactionId. The first failure wins. For example, purchaseData carrying
     * result -9005 fails with PARAMETER_INVALIDATE plus " - productId is invalid.". The listener
     * then gets (result, null) at once and that code is returned. A null listener returns without
     * any callback.
     */
    public static int purchase(PurchaseData purchaseData, OnPurchaseListener listener) {
        com.zalvovan.Log.APICalled("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                "Parameters" + "\n" +
                "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + result.toString());
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        final Activity activity = ActivityManager.getInstance().getActivity();
        IAPResult result = null;

        if( activity == null ) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else if( purchaseData == null ) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
        } else if( purchaseData != null && purchaseData.getResult() != 0 ) {
            switch (purchaseData.getResult()) {
                case -9999:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (PurchaseData.serverResponse).");
                    break;
                case -9000:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null.");
                    break;
                case -9001:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null.");
                    break;
                case -9003:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid.");
                    break;
                case -9005:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid.");
                    break;
                case -9006:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - group info is empty.");
                    break;
                default:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        } else if( purchaseData.getTransactionId() == 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - transactionId is empty(0).");
        }

        // Synchronous failure path: the listener is called on the caller's thread before the
        // method returns, and the result's own response code is returned.
        if (result != null) {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + result.toString());
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", result.toString());
            listener.onPurchase(result, null);
            return result.getResponse();
        }

        // The request log is sent before the store flow starts, so a request is recorded even if
        // the purchase never calls back.
        LogManager.sendPurchaseRequestLog(activity, purchaseData,"purchase");

        com.zalvovan.Log.d(TAG, "purchase : " + purchaseData.toJSONString());
        Logger.INSTANCE.d("[purchase] purchaseJson: " + purchaseData.toJSONString());

        // The transaction id is passed separately even though purchaseData carries it. It was
        // already checked above to be non-zero.
        GooglePlayIAPImpl.getInstance().purchase(activity, purchaseData, purchaseData.getTransactionId(), new OnPurchaseListener() {
            @Override
            public void onPurchase(final IAPResult result, final Purchase purchase) {
                Activity activity = ActivityManager.getInstance().getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "purchase_callback " + result.toString());
                            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", result.toString());
                            Logger.INSTANCE.d("[purchase] result: " + result.toString());

                            // The response log is sent only when a Purchase object came back. The
                            // listener is called either way, with a null purchase on failure.
                            if( purchase != null ) {
                                com.zalvovan.Log.i(TAG, Long.toString(purchase.getTransactionId()));
                                LogManager.sendPurchaseResponseLog(activity, result, purchase, purchaseData);
                            }

                            listener.onPurchase(result, purchase);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener) {
        consumeItems(consumeData, listener);
    }

    /**
     * consumeData's result code is checked only when isPurchase() is true, so a non-purchase
     * ConsumeData with a non-zero code passes through. Codes -7 and -8 both map to "Nothing to
     * consume". Any other unlisted non-zero code gives plain PARAMETER_INVALIDATE.
     */
    public static int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) {
        com.zalvovan.Log.APICalled("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                "Parameters" + "\n" +
                "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result.toString());
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();
        IAPResult result = null;

        if (context == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
        } else if(consumeData == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null.");
        } else if(consumeData.isPurchase() && consumeData.getResult() != 0) {
            switch (consumeData.getResult()) {
                case -9000:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null.");
                    break;
                case -9999:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (ConsumeData.serverResponse).");
                    break;
                case -7:
                case -8:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume");
                    break;
                default:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + result.toString());
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", result.toString());
            listener.onConsumeItems(result);
            return result.getResponse();
        }

        com.zalvovan.Log.d(TAG, "consumeItems");

        // Unlike purchase, this callback is not posted to the UI thread, so the listener runs on
        // the thread that delivers the store callback. The consumed purchases go only to the log;
        // the caller receives just the result.
        GooglePlayIAPImpl.getInstance().consumeItems(context, consumeData, new GooglePlayIAPImpl.OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult result, List<Purchase> purchases) {
                com.zalvovan.Log.d(TAG, "consumeItems_callback " + result.toString());
                com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", result.toString());
                LogManager.sendConsumeLog(ActivityManager.getInstance().getApplicationContext(), result, purchases, consumeData);
                listener.onConsumeItems(result);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void skuList(Context context, SkuData skuData, OnSkuListener listener) {
        skuList(skuData, listener);
    }

    /**
     * The SkuData argument is ignored. The query below always uses a fresh, default SkuData.
     */
    @Deprecated
    public static int skuList(SkuData skuData, OnSkuListener listener) {
        return skuList(listener);
    }

    /**
     * Same listener and context checks as getRemainTransactions. The query uses a default SkuData
     * with no kind, world or character set, unlike onSignedSession. The list is handed to the
     * caller on the UI thread and is not written to the preference cache.
     */
    public static int skuList(OnSkuListener listener) {
        com.zalvovan.Log.APICalled("int skuList(OnSkuListener listener)",
                "Parameters" + "\n" +
                "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG, "skuList_callback " + result.toString());
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");

            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG, "skuList_callback " + result.toString());
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());

            listener.onSkuList(result, null);

            return result.getResponse();
        }

        SkuData skuData = new SkuData();

        Logger.INSTANCE.d("[skuList] querySkuList: " + skuData.toJSONString());

        new SkuManager(context).querySkuList(skuData, new OnSkuListener() {
            @Override
            public void onSkuList(final IAPResult result, final List<IAPSku> skuList) {
                Activity activity = ActivityManager.getInstance().getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "skuList_callback " + result.toString());
                            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", result.toString());
                            Logger.INSTANCE.d("[skuList] result: " + result.toString());
                            listener.onSkuList(result, skuList);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void antiFraud(Activity activity, TransactionData transactionData, OnFraudListener listener) {
        antiFraud(transactionData, listener);
    }

    @Deprecated
    public static int antiFraud(TransactionData transactionData, OnFraudListener listener) {
        return antiFraud(listener);
    }

    /**
     * Launches the fraud view on the current activity with a new, empty TransactionData. A null
     * activity calls the listener synchronously with PARAMETER_INVALIDATE. The later callback is
     * forwarded directly, without switching threads.
     */
    public static int antiFraud(OnFraudListener listener) {
        com.zalvovan.Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                "Parameters" + "\n" +
                "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result.toString());
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + result.toString());
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", result.toString());
            listener.onFraud(result);
            return result.getResponse();
        }

        TransactionData transactionData = new TransactionData();

        FraudProxy.newInstance().launchFraudView(activity, transactionData, new OnFraudListener() {
            @Override
            public void onFraud(IAPResult result) {
                String resultStr = result.toString();
                com.zalvovan.Log.d(TAG, "antiFraud_callback " + resultStr);
                com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", resultStr);
                listener.onFraud(result);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Map-based replacement is not supported. The listener, when present, always gets
     * NO_SUPPORTED_API with a null purchase, and that code is returned.
     */
    @Deprecated
    public static int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener) {
        com.zalvovan.Log.APICalled("int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener)",
                "Parameters" + "\n" +
                "skus" + " : " + skus + ", " +
                "listener" + " : " + listener);

        IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);

        if (listener != null) {
            listener.onReplaceSubscriptions(result, null);
        }

        return IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse();
    }

    /**
     * Returns nothing, so every outcome, including a failed check, reaches the caller only through
     * the listener. A null listener therefore produces no signal at all. Any non-zero PurchaseData
     * result is appended as a number. For example, result -9005 gives a message ending " - -9005".
     * There is no transactionId check here.
     */
    public static void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) {
        com.zalvovan.Log.APICalled("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                "Parameters" + "\n" +
                "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", result.toString());
            return;
        }

        final Activity activity = ActivityManager.getInstance().getActivity();

        IAPResult result = null;

        if( activity == null ) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else if( purchaseData == null ) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
        } else if( purchaseData != null && purchaseData.getResult() != 0 ) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - " + purchaseData.getResult());
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", result.toString());
            listener.onReplaceSubscriptions(result, null);
            return;
        }

        com.zalvovan.Log.d(TAG, "replaceSubscriptions : " + purchaseData.toJSONString());

        LogManager.sendPurchaseRequestLog(activity, purchaseData,"replace");

        GooglePlayIAPImpl.getInstance().replaceSubscriptions(activity, purchaseData, purchaseData.getTransactionId(), new OnReplaceSubscriptionsListener() {
            @Override
            public void onReplaceSubscriptions(final IAPResult result, final Purchase purchase) {
                Activity activity = ActivityManager.getInstance().getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
                            com.zalvovan.Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", result.toString());

                            if( purchase != null ) {
                                com.zalvovan.Log.i(TAG, Long.toString(purchase.getTransactionId()));
                                // Unlike purchase, the response log here is sent with the
                                // application context rather than the activity.
                                LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchase, purchaseData);
                            }

                            listener.onReplaceSubscriptions(result, purchase);
                        }
                    });
                }
            }
        });
    }

    @Deprecated
    public static boolean registerGooglePromoListener(Context appContext, OnIabBroadcastListener listener) {
        return registerGooglePromoListener(listener);
    }

    @Deprecated
    public static boolean registerGooglePromoListener(OnIabBroadcastListener listener) {
        return true;
    }

    @Deprecated
    public static void unregisterGooglePromoListener(Context appContext) {
        unregisterGooglePromoListener();
    }

    @Deprecated
    public static boolean unregisterGooglePromoListener() { return true; }

    /**
     * Uses its own codes in the result given to the listener: -8622003 when there is no activity
     * and -8622001 when the game token is empty. The return value is PARAMETER_INVALIDATE for
     * both. Failures pass an empty list rather than null, so callers can iterate it without a null
     * check.
     */
    public static int restoreSubscriptions(OnRestoreSubscriptionsListener listener) {
        com.zalvovan.Log.APICalled("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                "Parameters" + "\n" +
                "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAPResult result = null;

        if( ActivityManager.getInstance().getActivity() == null ) {
            result = new IAPResult(-8622003, "Activity is null.");
        } else if( TextUtils.isEmpty(SessionImpl.getInstance().getGameToken()) ) {
            result = new IAPResult(-8622001, "Not signed in.");
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
            com.zalvovan.Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", result.toString());
            listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl.getInstance().restoreSubscriptions(new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(final IAPResult result, final List<Map<String, Object>> subscriptionStatusList) {
                Activity activity = ActivityManager.getInstance().getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
                            com.zalvovan.Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", result.toString());
                            listener.onRestoreSubscriptions(result, subscriptionStatusList);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Mirrors restoreSubscriptions with codes -8621003 and -8621001. The success callback is
     * forwarded directly rather than posted to the UI thread.
     */
    public static int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) {
        com.zalvovan.Log.APICalled("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                "Parameters" + "\n" +
                        "listener" + " : " + listener);

        if (listener == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
            com.zalvovan.Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", result.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAPResult result = null;

        if (ActivityManager.getInstance().getActivity() == null) {
            result = new IAPResult(-8621003, "Activity is null.");
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            result = new IAPResult(-8621001, "Not signed in.");
        }

        if (result != null) {
            com.zalvovan.Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
            com.zalvovan.Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", result.toString());
            listener.onGetSubscriptionStatus(result, new ArrayList<Map<String, Object>>());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl.getInstance().getSubscriptionStatus(new OnGetSubscriptionStatusListener() {
            @Override
            public void onGetSubscriptionStatus(IAPResult result, List<Map<String, Object>> subscriptionStatusList) {
                com.zalvovan.Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", result.toString());
                com.zalvovan.Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
                listener.onGetSubscriptionStatus(result, subscriptionStatusList);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Dispatches on the URI path: /purchase to 0, /buylimit/isshow to 1, /buylimit/level to 2,
     * /showResult to 3, anything else to -1. A null URI, empty path or missing context ends the
     * call with only a warning.
     */
    @Override
    public void onDeepLink(Uri uri) {
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

        if (uri == null) {
            com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        String path = uri.getPath();

        if (TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            com.zalvovan.Log.w(TAG, "context is null");
            return;
        }

        int type;

        // Each failure branch below follows the same pattern. It sends a crash-report log with its
        // own code, shows the failure alert, and deep-links back to purchaseResult only when
        // productCode and purchaseResult are both present.
        switch (path) {
            case "/purchase": type = 0; break;
            case "/buylimit/isshow": type = 1; break;
            case "/buylimit/level": type = 2; break;
            case "/showResult": type = 3; break;
            default: type = -1; break;
        }

        switch (type) {
            case 0: {
                final String productCode = uri.getQueryParameter("productCode");
                final String purchaseResult = uri.getQueryParameter("purchaseResult");

                final Activity activity = ActivityManager.getInstance().getActivity();

                String modeFlag = uri.getQueryParameter("type");

                // This branch needs a foreground activity and returns silently without one.
                // deeplinkPurchase relies on the activity for its progress dialog and pay flow.
                if (activity == null) {
                    com.zalvovan.Log.w(TAG, "deeplink purfchase fail. activity is null");
                    return;
                }

                // Both productCode and the "type" mode flag are required. On failure, only
                // purchaseResult is checked before deep-linking back, so productCode may be empty
                // in the result URI.
                if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(modeFlag)) {
                    int errorCode = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
                    showPurchaseFailAlert(errorCode);

                    if (!TextUtils.isEmpty(purchaseResult)) {
                        IAPResult purchaseResultObj = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                        Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                        IAPDeepLinkManager.startDeepLink(resultUri);
                    }

                    return;
                }

                // When a stored terms-of-service version has a major part of 2 or more, the
                // purchase is handed to the terms-of-service buy-limit screen instead of starting
                // here. For example, "2.1.0" splits to ["2","1","0"] and parses to 2, so it
                // forwards. "1.9" parses to 1, and a non-numeric major parses to
                // Integer.MIN_VALUE; both go straight to deeplinkPurchase.
                String tosVersion = PreferencesManager.read(context, "ZalvovanS.Tos", "ZalvovanS.TosVersion");

                if (!TextUtils.isEmpty(tosVersion)) {
                    com.zalvovan.Log.d(TAG, "TosVersion : " + tosVersion);

                    String[] tosVersions = tosVersion.split("\\.");
                    if (tosVersions != null) {
                        if (parseIntOrMin(tosVersions[0]) >= 2) {
                            // The original query is kept and host=iap is appended for the
                            // receiving handler.
                            String query = uri.getQuery() + "&host=iap";
                            IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/isshow", query, null);
                            return;
                        } else {
                            com.zalvovan.Log.i(TAG, "TosVersion is less than 2.0.0.");
                        }
                    }
                }

                deeplinkPurchase(context, uri);
                break;
            }

            case 1: {
                String result = uri.getQueryParameter("result");

                if (TextUtils.isEmpty(result)) {
                    com.zalvovan.Log.i(TAG, "[/buylimit/isshow] result is null or empty.");
                    String msg = "[/buylimit/isshow] result is null or empty.";
                    LogManager.sendCrashreportPlatformLog("deeplink", -8630001, msg);

                    int errorCode = -8630001;
                    showPurchaseFailAlert(errorCode);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                        Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                        IAPDeepLinkManager.startDeepLink(resultUri);
                    }

                    return;
                }

                // "true" (any case) forwards to the buy-limit level screen, with "result" placed
                // in the pockets set passed to the deep-link manager. Any other non-empty value,
                // for example "false", purchases at once without a level.
                if (result.equalsIgnoreCase("true")) {
                    String query = uri.getQuery() + "&host=iap";
                    Set<String> pockets = new HashSet<>();
                    pockets.add("result");
                    IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/level", query, pockets);
                } else {
                    com.zalvovan.Log.i(TAG, "[/buylimit/isshow] start deeplinkPurchase");
                    deeplinkPurchase(context, uri);
                }

                break;
            }

            case 2: {
                String result = uri.getQueryParameter("result");

                if (TextUtils.isEmpty(result)) {
                    com.zalvovan.Log.i(TAG, "[/buylimit/level] result is null or empty.");
                    String msg = "[/buylimit/level] result is null or empty.";
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631001, msg);

                    int errorCode = -8631001;
                    showPurchaseFailAlert(errorCode);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                        Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                        IAPDeepLinkManager.startDeepLink(resultUri);
                    }

                    return;
                }

                // Non-numeric text parses to Integer.MIN_VALUE and so lands in the invalid branch.
                // -1 forwards to the "show" screen with location=11004, which is the location the
                // /showResult branch accepts. Any other negative value is an error. A value of 0
                // or more, for example "3", is appended as level=3, and deeplinkPurchase turns it
                // into the userLevel parameter.
                int resultValue = parseIntOrMin(result);

                if (resultValue == -1) {
                    final String query = uri.getQuery() + "&location=11004&showResult=iap";
                    Set<String> pockets = new HashSet<>();
                    pockets.add("result");
                    IAPDeepLinkManager.startDeepLink("termsofservice", "show", query, pockets);
                } else if (resultValue < 0) {
                    com.zalvovan.Log.i(TAG, "[/buylimit/level] result is invalid.");
                    String msg ="[/buylimit/level] result is invalid.";
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631002, msg);

                    int errorCode = -8631002;
                    showPurchaseFailAlert(errorCode);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                        Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                        IAPDeepLinkManager.startDeepLink(resultUri);
                    }

                    return;
                } else {
                    Uri.Builder urlBuilder = uri.buildUpon();
                    urlBuilder.appendQueryParameter("level", result);
                    com.zalvovan.Log.i(TAG, "[/buylimit/level] start deeplinkPurchase");
                    deeplinkPurchase(context, urlBuilder.build());
                }

                break;
            }

            case 3: {
                String location = uri.getQueryParameter("location");

                if (TextUtils.isEmpty(location)) {
                    com.zalvovan.Log.i(TAG, "[/showResult] location is null or empty.");
                    String msg = "[/showResult] location is null or empty.";
                    LogManager.sendCrashreportPlatformLog("deeplink", -8632001, msg);

                    int errorCode = -8632001;
                    showPurchaseFailAlert(errorCode);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                        Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                        IAPDeepLinkManager.startDeepLink(resultUri);
                    }

                    return;
                }

                // 11004 is the only accepted location. It matches the value appended in the
                // /buylimit/level branch above.
                switch (location) {
                    case "11004": {
                        String viewState = uri.getQueryParameter("viewState");

                        if (TextUtils.isEmpty(viewState)) {
                            com.zalvovan.Log.i(TAG, "[/showResult] viewState is null or empty.");
                            String msg = "[/showResult] viewState is null or empty.";
                            LogManager.sendCrashreportPlatformLog("deeplink", -8632002, msg);

                            int errorCode = -8632002;
                            showPurchaseFailAlert(errorCode);

                            String productCode = uri.getQueryParameter("productCode");
                            String purchaseResult = uri.getQueryParameter("purchaseResult");

                            if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                                Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                                IAPDeepLinkManager.startDeepLink(resultUri);
                            }

                            return;
                        }

                        // viewState "1" continues to purchase only with a level of 0 or more. Any
                        // other non-empty viewState is reported back as -8632100, "User cancelled
                        // buylimit.", without an alert.
                        if (viewState.equalsIgnoreCase("1")) {
                            String level = uri.getQueryParameter("level");
                            if (TextUtils.isEmpty(level)) {
                                com.zalvovan.Log.i(TAG, "[/showResult] level is null or empty.");
                                String msg = "[/showResult] level is null or empty.";
                                LogManager.sendCrashreportPlatformLog("deeplink", -8632003, msg);

                                int errorCode = -8632003;
                                showPurchaseFailAlert(errorCode);

                                String productCode = uri.getQueryParameter("productCode");
                                String purchaseResult = uri.getQueryParameter("purchaseResult");

                                if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                    IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                                    Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                                    IAPDeepLinkManager.startDeepLink(resultUri);
                                }

                                return;
                            }

                            if (parseIntOrMin(level) < 0) {
                                com.zalvovan.Log.i(TAG, "[/showResult] level is invalid.");
                                String msg = "[/showResult] level is invalid.";
                                LogManager.sendCrashreportPlatformLog("deeplink", -8632004, msg);

                                int errorCode = -8632004;
                                showPurchaseFailAlert(errorCode);

                                String productCode = uri.getQueryParameter("productCode");
                                String purchaseResult = uri.getQueryParameter("purchaseResult");

                                if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                    IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                                    Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                                    IAPDeepLinkManager.startDeepLink(resultUri);
                                }

                                return;
                            }

                            com.zalvovan.Log.i(TAG, "[/showResult] start deeplinkPurchase");
                            deeplinkPurchase(context, uri);
                        } else {
                            String productCode = uri.getQueryParameter("productCode");
                            String purchaseResult = uri.getQueryParameter("purchaseResult");

                            if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                IAPResult purchaseResultObj = new IAPResult(-8632100, "User cancelled buylimit.");
                                Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                                IAPDeepLinkManager.startDeepLink(resultUri);
                            }
                        }

                        break;
                    }

                    // Unlike the other failures, an unknown location shows no alert. It is only
                    // logged and, when possible, reported through the result deep link.
                    default: {
                        com.zalvovan.Log.i(TAG, "[showResult] location is invalid.");
                        String msg ="[showResult] location is invalid.";
                        LogManager.sendCrashreportPlatformLog("deeplink", -8632005, msg);

                        int errorCode = -8632005;

                        String productCode = uri.getQueryParameter("productCode");
                        String purchaseResult = uri.getQueryParameter("purchaseResult");

                        if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                            IAPResult purchaseResultObj = new IAPResult(errorCode, msg);
                            Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                            IAPDeepLinkManager.startDeepLink(resultUri);
                        }

                        break;
                    }
                }

                break;
            }

            default:
                com.zalvovan.Log.w(TAG, "undefined path.");
                break;
        }
    }

    /**
     * Final purchase step shared by all deep-link paths. It re-checks productCode and type, takes
     * the in-progress guard, and builds a TransactionData from the URI and session. It then runs
     * the pay flow and reports through the purchaseResult deep link and a reward deep link. Once
     * the guard is taken, each callback branch and the catch clause clear it.
     */
    private void deeplinkPurchase(final Context context, Uri uri) {
        final String productCode = uri.getQueryParameter("productCode");
        String type = uri.getQueryParameter("type");
        final String purchaseResult = uri.getQueryParameter("purchaseResult");
        Set<String> queryParameterNames = uri.getQueryParameterNames();

        final Activity activity = ActivityManager.getInstance().getActivity();

        String level = uri.getQueryParameter("level");

        if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
            final int errorCode = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
            showPurchaseFailAlert(errorCode);

            if (!TextUtils.isEmpty(purchaseResult)) {
                IAPResult purchaseResultObj = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                IAPDeepLinkManager.startDeepLink(resultUri);
            }

            return;
        }

        // A refusal means another deep-link purchase still holds the flag. This request fails with
        // INITIALIZE_FAIL, and the running purchase is left untouched.
        if (!IAP.flagStartProgress(activity)) {
            com.zalvovan.Log.w(TAG, "deeplink purfchase fail. still in progress some purchase request.");

            int errorCode = IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
            showPurchaseFailAlert(errorCode);

            if (!TextUtils.isEmpty(purchaseResult) && !TextUtils.isEmpty(productCode)) {
                IAPResult purchaseResultObj = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
                Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                IAPDeepLinkManager.startDeepLink(resultUri);
            }

            return;
        }

        String worldId = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

        final TransactionData transactionData = new TransactionData();
        transactionData.setItemId(productCode);
        transactionData.setModeFlag(type);

        if (!TextUtils.isEmpty(worldId)) {
            transactionData.setWorldId(worldId);
        }

        // Set only when the /buylimit/level or /showResult path supplied a level. A direct
        // /purchase link carries no userLevel.
        if (!TextUtils.isEmpty(level)) {
            transactionData.addParam("userLevel", level);
        }

        // The character ID is put first, so a query parameter with the same name overwrites it.
        // Every query parameter is copied by first value. For example,
        // productCode=A&type=B&level=3 gives NMCharacterID plus productCode, type and level
        // entries. Because productCode was checked as non-empty, the query is never empty here and
        // "reserved" is always added.
        Map<String, String> reservedData = new HashMap<>();

        if (!TextUtils.isEmpty(characterId)) {
            reservedData.put("NMCharacterID", characterId);
        }

        if (queryParameterNames != null && !queryParameterNames.isEmpty()) {
            for (String name : queryParameterNames) {
                reservedData.put(name, uri.getQueryParameter(name));
            }

            transactionData.addParam("reserved", Utility.mapToJsonString(reservedData));
        }

        final PayTransaction payTransaction = PayTransaction.newInstance();

        try {
            payTransaction.startPayFlow(activity, transactionData, '6', new OnPayCallback() {
                @Override
                public void onPay(final IAPResult result, int payCode, String jsonStr) {
                    // On success, the progress flag is released before the deep links start, so a
                    // purchase triggered by them is not refused.
                    if (payCode == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
                        flagEndProgress();

                        if (!TextUtils.isEmpty(purchaseResult)) {
                            Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode);
                            IAPDeepLinkManager.startDeepLink(resultUri);
                        }

                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());
                    } else {
                        // A bill-verify error keeps the progress flag held and runs the remain
                        // flow for the same transaction. The flag is released only in that flow's
                        // callback.
                        if (payCode == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                            payTransaction.startRemainFlow(activity, transactionData, '6', new OnPayCallback() {
                                @Override
                                public void onPay(IAPResult remainResult, int remainCode, String remainJson) {
                                    flagEndProgress();

                                    if (remainResult.isSuccess()) {
                                        if (!TextUtils.isEmpty(purchaseResult)) {
                                            Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, remainResult, productCode);
                                            IAPDeepLinkManager.startDeepLink(resultUri);
                                        }

                                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());
                                    } else {
                                        // 실패 시에는 최초 결제 결과를 전달
                                        showPurchaseFailAlert(result.getResponse());

                                        if (!TextUtils.isEmpty(purchaseResult)) {
                                            Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode);
                                            IAPDeepLinkManager.startDeepLink(resultUri);
                                        }
                                    }
                                }
                            });
                        } else {
                            flagEndProgress();

                            // The alert is skipped only for MARKET_ERROR with detail code 1. Every
                            // other failure shows its pay code. The result deep link is sent in
                            // both cases.
                            if (payCode != IAPResult.IAPResponse.MARKET_ERROR.getResponse() || result.getDetailCode() != 1) {
                                showPurchaseFailAlert(payCode);
                            }

                            if (!TextUtils.isEmpty(purchaseResult)) {
                                Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode);
                                IAPDeepLinkManager.startDeepLink(resultUri);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // If starting the flow throws, the flag is released here, because no callback will do
            // it. The caller gets EXCEPTION_OCCURE by alert and by result deep link.
            e.printStackTrace();

            flagEndProgress();

            int errorCode = IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse();
            showPurchaseFailAlert(errorCode);

            if (!TextUtils.isEmpty(purchaseResult)) {
                IAPResult purchaseResultObj = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                Uri resultUri = IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, purchaseResultObj, productCode);
                IAPDeepLinkManager.startDeepLink(resultUri);
            }
        }
    }

    /**
     * Builds the alert text on the calling thread and shows the dialog on the UI thread. Without
     * an activity nothing is shown. RESPONSE_PENDING gets its own message with no code. Any other
     * code gives the failure text followed by the code in parentheses.
     */
    private void showPurchaseFailAlert(int errorCode) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            return;
        }

        String message = "";

        if( errorCode == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse()) {
            message = activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_pending_purchase"));
        } else {
            message = activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_failed_to_purchase")) + "(" + errorCode + ")";
        }

        final StringBuilder msgBuilder = new StringBuilder(message);

        // The six deep-link constants add a second line of guidance. For example, 99 gives
        // "<failed text>(99)", a newline, then the amount-limit text. Codes outside that set, such
        // as 101, get no extra line.
        if (errorCode == DEEPLINK_PURCHASE_NOT_RECEIVE) {
            msgBuilder.append("\n");
            msgBuilder.append(activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_purchase_not_receive")));
        } else if (errorCode == DEEPLINK_PURCHASE_MAX_NUMBER) {
            msgBuilder.append("\n");
            msgBuilder.append(activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_purchase_max_number")));
        } else if (errorCode == DEEPLINK_PURCHASE_AMOUNT_LIMIT) {
            msgBuilder.append("\n");
            msgBuilder.append(activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_purchase_amount_limit")));
        } else if (errorCode == DEEPLINK_PURCHASE_INSPECTION) {
            msgBuilder.append("\n");
            msgBuilder.append(activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_purchase_inspection")));
        }else if (errorCode == DEEPLINK_PURCHASE_UNAVAILABLE_TIME) {
            msgBuilder.append("\n");
            msgBuilder.append(activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_purchase_unavailable_time")));
        }else if (errorCode == DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE) {
            msgBuilder.append("\n");
            msgBuilder.append(activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_purchase_max_number_purchase")));
        }

        final String resultMessage = msgBuilder.toString();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String okStr = activity.getString(Utils.getStringId(activity,"nm_iap_deeplink_ok"));

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                dialogBuilder.setMessage(resultMessage);
                dialogBuilder.show();
            }
        });
    }

    /**
     * Check-and-set under the class lock, so only one caller can get true while the flag is held.
     * If the dialog fails to show, for example with a null or finishing activity, the exception is
     * swallowed and true is still returned. The flag then stays set until flagEndProgress.
     */
    private static synchronized boolean flagStartProgress(Activity activity) {
        // 이미 진행되고 있으면 구매를 할 수 없음
        if( mInProgress == true ) {
            return false;
        } else {
            mInProgress = true;
        }

        try {
            mLoading = new ProgressDialog(activity);
            mLoading.setTitle(null);
            mLoading.setMessage("Loading...");
            mLoading.setIndeterminate(true);
            mLoading.setCancelable(false);
            mLoading.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Integer.MIN_VALUE is the sentinel for null or non-numeric input. It keeps such input inside
     * the callers' "less than zero" and "less than 2" checks instead of throwing.
     */
    private static int parseIntOrMin(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Clears the guard before touching the dialog. The dialog reference is kept after dismissal
     * and replaced on the next successful flagStartProgress.
     */
    private static synchronized void flagEndProgress() {
        mInProgress = false;

        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }
}
