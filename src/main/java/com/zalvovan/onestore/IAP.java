/*
 * Wraps the ONE store in-app billing client in one shared instance, with static entry points for
 * store setup, product listing, purchase, pending-purchase lookup, consumption, login, store
 * update and a fraud check. A request method such as purchase or consumeItems checks its inputs,
 * stores the caller's listener on the instance and hands off to a private method. That method
 * builds a Runnable, which runs at once when connected or waits for connectOnestore to report how
 * the connection went. Outcomes come back through the static on* methods, which log and then call
 * the stored listener. Shared state links the steps: getRemainTransactions, purchase and
 * consumeItems refuse to run until createIAP sets storeType; skuList fills savedSkus with price
 * data; and purchases and remain queries fill remainPurchaseDataMap, which consumeItems needs in
 * order to find what it consumes.
 */
package com.zalvovan.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.onestore.data.ConsumeData;
import com.zalvovan.onestore.data.IAPSku;
import com.zalvovan.onestore.data.Purchase;
import com.zalvovan.onestore.data.SkuData;
import com.zalvovan.onestore.data.TransactionData;
import com.zalvovan.onestore.fraud.FraudView;
import com.zalvovan.onestore.listener.OnConsumeItemsListener;
import com.zalvovan.onestore.listener.OnFraudListener;
import com.zalvovan.onestore.listener.OnGetRemainTransactionsListener;
import com.zalvovan.onestore.listener.OnLaunchLoginListsener;
import com.zalvovan.onestore.listener.OnPurchaseListener;
import com.zalvovan.onestore.listener.OnSkuListener;
import com.zalvovan.onestore.logger.Logger;
import com.zalvovan.plugin.IRequest;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Implements IRequest so the host plug-in layer can forward session and activity lifecycle events,
 * of which onCreatedSession, onDestroy and onActivityResult do work here. All state lives on the
 * single instance and the request methods are not synchronized, so a second call of the same kind
 * replaces the listener stored by the first.
 */
public class IAP implements IRequest
{
    public static final String TAG = "OnestoreIAP";

    /**
     * Printed in the startup log, sent once per new value through onCreatedSession, and returned
     * by getVersion.
     */
    private static final String VERSION = "4.8.0.2.1";

    /**
     * Request codes handed to the purchase and login flows; onActivityResult switches on them to
     * pass the returned Intent to the matching PurchaseClient handler, so the host activity must
     * not use them for anything else.
     */
    private static final int PURCHASE_REQUEST_CODE = 8701;
    private static final int LOGIN_REQUEST_CODE = 8702;

    /**
     * Holder idiom: the JVM initializes IAPHolder, and so builds the single IAP, on the first
     * getInstance call.
     */
    private static class IAPHolder
    {
        static final IAP instance = new IAP();
    }

    /**
     * Created by connectOnestore whenever a request finds isConnected false, and released by
     * onDestroy; it stays null until the first request needs the store.
     */
    private PurchaseClient mPurchaseClient;
    /**
     * One listener slot per kind of request, set by the public method just before the work starts
     * and read by the matching on* method when the outcome arrives; they are never cleared, so a
     * late outcome reaches whichever listener was stored last.
     */
    private OnPurchaseListener purchaseListener = null;
    private OnGetRemainTransactionsListener getRemainTransactionListener = null;
    private OnConsumeItemsListener consumeListener = null;
    private OnSkuListener skuListListener = null;
    private OnFraudListener fraudListener = null;
    private OnLaunchLoginListsener launchLoginListsener = null;

    /**
     * The ConsumeData of the latest consumeItems call, passed to the consume log in
     * onConsumeItems.
     */
    private ConsumeData consumeData;
    /**
     * Empty until createIAP accepts "onestore"; getRemainTransactions, purchase and consumeItems
     * treat an empty value as not initialized, and antiFraud builds a default TransactionData from
     * it.
     */
    private String storeType = "";

    /**
     * Cache for getApiVersion; -1 means not yet read, and only a positive value skips later
     * manifest lookups.
     */
    private int API_VERSION = -1;

    /**
     * Purchases consumed so far in the current consumeItems run; cleared when the run starts and
     * handed to onConsumeItems, even when the run fails part way, so the consume log sees which
     * items did succeed.
     */
    private List<Purchase> consumeDataList = new ArrayList<>();

    /**
     * Values for connectError, recorded when the service disconnects or demands an update so the
     * queued Runnable can choose between its two not-connected results.
     */
    private static final int DISCONNECT = 1;
    private static final int NEED_UPDATE = 2;
    /**
     * isConnected gates every store request: false starts a fresh connectOnestore, and remote or
     * update errors from the client set it back to false so the next call reconnects. connectError
     * keeps its last failure value after a later successful connect, but it is only read while
     * isConnected is false.
     */
    private boolean isConnected = false;
    private int connectError = -1;

    /**
     * Store purchase records keyed by developer payload, which purchase sets to the caller's
     * transaction id. Successful purchases and remain queries add entries and successful consumes
     * remove them; consumeToMarket needs an entry here to consume an item, so consuming with no
     * prior purchase or getRemainTransactions in this process skips the item.
     */
    private Map<String, PurchaseData> remainPurchaseDataMap = new HashMap<>();

    /**
     * Server SKU definitions by product id, rebuilt by each skuList call. queryProductsAsync
     * writes store prices into them, and purchase, remain and consume results use them to attach
     * currency code and amount to a Purchase; a product missing here yields a Purchase built from
     * the store data alone.
     */
    private Map<String, IAPSku> savedSkus = new HashMap<>();

    public static IAP getInstance()
    {
        return IAPHolder.instance;
    }

    /**
     * Private so getInstance is the only way in; logs the plug-in version and calls
     * Logger.getCommonParams once, on first access.
     */
    private IAP()
    {
        Log.i(TAG, "[Plug-in Version] Onestore : " + VERSION);
        Logger.getCommonParams();
    }

    /**
     * Starts binding to the store service and returns at once; the outcome arrives later through
     * the listener. It returns false only when the session has no onestorePublicKey, in which case
     * no client is built and each caller reports its own "publicKey is null" result. On true, the
     * runnable is called on each of the three listener events, including a disconnect that follows
     * a successful connect, so it must read isConnected itself rather than assume success.
     */
    private boolean connectOnestore(final Context context, final Runnable runnable)
    {
        if(TextUtils.isEmpty(SessionImpl.getInstance().getUrl("onestorePublicKey")))
        {
            com.zalvovan.Log.e(TAG, "public key is null");
            return false;
        }

        // The public key read from the session goes to the client; each call builds a new client
        // and the field keeps only the newest.
        mPurchaseClient = new PurchaseClient(context, SessionImpl.getInstance().getUrl("onestorePublicKey"));
        mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                isConnected = true;
                com.zalvovan.Log.d(TAG, "Service connected");
                if (runnable != null)
                {
                    runnable.run();
                }
            }

            @Override
            public void onDisconnected() {
                com.zalvovan.Log.d(TAG, "Service disconnected");
                isConnected = false;
                connectError = DISCONNECT;
                if (runnable != null)
                {
                    runnable.run();
                }
            }

            @Override
            public void onErrorNeedUpdateException() {
                com.zalvovan.Log.e(TAG, "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                isConnected = false;
                connectError = NEED_UPDATE;
                if (runnable != null)
                {
                    runnable.run();
                }
            }
        });
        return true;
    }

    /**
     * Registers the store type; it does not connect, since that waits for the first request. It
     * returns false and leaves storeType unchanged when there is no application context, the type
     * is empty or is not "onestore" in any letter case, or the session lacks onestorePublicKey.
     * Example: "OneStore" passes and is stored as given, and later checks only test storeType for
     * emptiness.
     */
    public static boolean createIAP(String storeType)
    {
        com.zalvovan.Log.APICalled("boolean createIAP(String storeType)", "Parameters\nstoreType : " + storeType);

        if (ActivityManager.getInstance().getApplicationContext() == null)
        {
            return false;
        }

        if(TextUtils.isEmpty(storeType))
        {
            return false;
        }

        if(!storeType.equalsIgnoreCase("onestore"))
        {
            return false;
        }

        if(TextUtils.isEmpty(SessionImpl.getInstance().getUrl("onestorePublicKey")))
        {
            com.zalvovan.Log.e(TAG, "public key is null");
            return false;
        }

        com.zalvovan.onestore.IAP.getInstance().storeType = storeType;

        return true;
    }

    /**
     * Public entry for listing unconsumed store purchases. A null listener only logs and returns
     * PARAMETER_INVALIDATE with no callback; a missing context or an uninitialized store calls the
     * listener synchronously before returning. On RESPONSE_OK the result arrives later through
     * onGetRemainTransactions on the main thread.
     */
    public static int getRemainTransactions(OnGetRemainTransactionsListener listener)
    {
        com.zalvovan.Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)", "Parameters\nlistener : " + listener);

        if (listener == null)
        {
            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.").toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null)
        {
            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", iapResult.toString());
            listener.onGetRemainTransactions(iapResult, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAP iap = IAP.getInstance();
        if(TextUtils.isEmpty(iap.storeType))
        {
            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Initialize failed");
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", iapResult.toString());
            listener.onGetRemainTransactions(iapResult, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The listener is stored before the private call because failures such as a missing public
        // key are reported from inside that call, and onGetRemainTransactions reads this field.
        iap.getRemainTransactionListener = listener;
        iap.getRemainTransactions(context);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Queries the store for unconsumed in-app purchases, connecting first when needed; every path,
     * connection failure included, ends in an onGetRemainTransactions call.
     */
    private void getRemainTransactions(final Context context)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // connectError picks the result here: NEED_UPDATE gives the update message, while
                // DISCONNECT or the initial -1 give the generic connection message.
                if (!isConnected)
                {
                    if (connectError == NEED_UPDATE)
                    {
                        IAP.onGetRemainTransactions(new IAPResult(-8711102, "Onestore service app needs to be updated"), null);
                    }
                    else
                    {
                        IAP.onGetRemainTransactions(new IAPResult(-8711100, "Unable to connect to onestore service"), null);
                    }

                    return;
                }

                // API version from the manifest meta-data, 5 when it is not set
                int apiVersion = getApiVersion();
                if (apiVersion < 0)
                {
                    apiVersion = 5;
                }

                // Purchase, product and pending-purchase queries in this class all pass IN_APP as
                // the product type.
                String productType = IapEnum.ProductType.IN_APP.getType();
                // The query is asynchronous; each of the listener methods below forwards its
                // outcome to onGetRemainTransactions.
                mPurchaseClient.queryPurchasesAsync(apiVersion, productType, new PurchaseClient.QueryPurchaseListener() {
                    @Override
                    public void onSuccess(List<PurchaseData> purchaseList, String productType) {
                        com.zalvovan.Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchaseList.toString());
                        com.zalvovan.Log.d(TAG, "purchaseList size : " + purchaseList.size());
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        List<Purchase> dataList = new ArrayList<>();
                        // An empty store list still yields RESPONSE_OK with an empty list rather
                        // than null, so the caller can tell nothing pending apart from a failure,
                        // which passes null.
                        if (purchaseList != null && purchaseList.size() > 0)
                        {
                            for (PurchaseData data : purchaseList)
                            {
                                Purchase p = new Purchase(data);

                                // When skuList has loaded this product, the Purchase carries its
                                // currency code and amount; otherwise it is built from the store
                                // data alone. Example: a store record for "gem_100" with a saved
                                // SKU in KRW at 1100 gives a Purchase with those two values
                                // attached.
                                if(savedSkus.get(data.getProductId()) != null)
                                {
                                    IAPSku sku = savedSkus.get(data.getProductId());
                                    p = new Purchase(data, sku.getCurrencyCd(), sku.getAmount());
                                }

                                dataList.add(p);
                                Logger.INSTANCE.d("queryPurchasesAsync: " + p.toJSONString());

                                // Each pending purchase is kept under its developer payload so a
                                // later consumeItems can find the store object that consumeAsync
                                // needs; a repeated payload overwrites the earlier entry.
                                remainPurchaseDataMap.put(data.getDeveloperPayload(), data);
                            }
                        }

                        IAP.onGetRemainTransactions(iapResult, dataList);
                    }

                    // A store-side error is sent to the remote logger with its code and message,
                    // then reported as MARKET_ERROR carrying the store's own code.
                    @Override
                    public void onError(IapResult result) {
                        HashMap<String, Object> remainFailMap = new HashMap<>();
                        remainFailMap.put("resultCode", Integer.toString(result.getCode()));
                        remainFailMap.put("resultMessage", result.getDescription());
                        Logger.INSTANCE.e("market queryPurchases fail - " + result.getCode(), "ONESTORE_REMAIN_MARKET_ERROR", remainFailMap);

                        com.zalvovan.Log.e(TAG, "queryPurchasesAsync onError, " + result.toString());

                        IAP.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getCode(), result.getDescription()), null);
                    }

                    // A remote exception means the binding is gone, so the flag is cleared and the
                    // next request reconnects; a security error leaves the connection state as it
                    // is.
                    @Override
                    public void onErrorRemoteException() {
                        com.zalvovan.Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                        isConnected = false;
                        connectError = DISCONNECT;
                        IAP.onGetRemainTransactions(new IAPResult(-8711100, "Unable to connect to onestore service"), null);
                    }

                    @Override
                    public void onErrorSecurityException() {
                        com.zalvovan.Log.e(TAG, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                        IAP.onGetRemainTransactions(new IAPResult(-8711101, "Security exception has occurred"), null);
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        com.zalvovan.Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                        isConnected = false;
                        connectError = NEED_UPDATE;
                        IAP.onGetRemainTransactions(new IAPResult(-8711102, "Onestore service app needs to be updated"), null);
                    }
                });

            }
        };

        // The runnable either runs now or is handed to connectOnestore to run once the connection
        // outcome is known; a false return means no connection attempt began, so the error is
        // reported here instead.
        if (!isConnected)
        {
            if (!connectOnestore(context, runnable))
            {
                onGetRemainTransactions(new IAPResult(-8711110, "Onestore publicKey is null"), null);
            }
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Public entry for starting a purchase. Checks run in a fixed order: listener, storeType,
     * activity, purchaseData, then purchaseData's parsed result. Every failing check after the
     * first calls the listener synchronously; only a null listener returns with no callback.
     */
    public static int purchase(com.zalvovan.onestore.data.PurchaseData purchaseData, OnPurchaseListener listener)
    {
        String log = "Parameters\nlistener : " + listener;
        // Generic PARAMETER_INVALIDATE kept as a fallback: if getResult returns a nonzero code
        // that the switch below does not list, for example -1, this plain result is what the
        // listener receives.
        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        com.zalvovan.Log.APICalled("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", log);

        Activity activity = ActivityManager.getInstance().getActivity();

        if (listener == null)
        {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.").toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAP iap = IAP.getInstance();
        if(TextUtils.isEmpty(iap.storeType))
        {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Initialize failed");
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", result.toString());
            listener.onPurchase(result, null);
            return IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
        }

        if (activity == null)
        {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", iapResult.toString());
            listener.onPurchase(iapResult, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        if (purchaseData == null)
        {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", result.toString());
            listener.onPurchase(result, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // A nonzero getResult stops the request before any store call; the switch turns the listed
        // codes into specific messages.
        if (purchaseData.getResult() != 0)
        {
            com.zalvovan.Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            switch (purchaseData.getResult())
            {
                case -9006:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productTypeCd is invalid.");
                    break;
                case -9005:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid.");
                    break;
                case -9003:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid.");
                    break;
                case -9001:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null.");
                    break;
                case -9000:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null.");
                    break;
                case -9999:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occurred (PurchaseData.serverResponse).");
                    break;
            }

            com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", iapResult.toString());
            listener.onPurchase(iapResult, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        // The request log is sent before the flow starts, so it is recorded even when connecting
        // or launching fails later.
        OnestoreLog.sendPurchaseRequestLog(context, purchaseData);

        com.zalvovan.Log.d(TAG, "purchase : " + purchaseData.toJSONString());
        Logger.INSTANCE.d("[purchase] purchaseJson: " + purchaseData.toJSONString());

        // Stored before the private call because connection and launch failures are reported from
        // inside it through onPurchase, which reads this field.
        iap.purchaseListener = listener;
        iap.purchase(context, purchaseData);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Launches the store purchase screen, connecting first when needed. Every failure path passes
     * the caller's PurchaseData to onPurchase so the response log can pair result and request;
     * success arrives asynchronously in the flow listener, which the client reaches after
     * onActivityResult passes the PURCHASE_REQUEST_CODE result to handlePurchaseData.
     */
    private void purchase(final Context context, final com.zalvovan.onestore.data.PurchaseData purchaseData)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!isConnected)
                {
                    if (connectError == NEED_UPDATE)
                    {
                        IAP.onPurchase(new IAPResult(-8710102, "Onestore service app needs to be updated"), null, purchaseData);
                    }
                    else
                    {
                        IAP.onPurchase(new IAPResult(-8710100, "Unable to connect to onestore service"), null, purchaseData);
                    }

                    return;
                }

                PurchaseClient.PurchaseFlowListener iapFlowListener = new PurchaseClient.PurchaseFlowListener() {
                    @Override
                    public void onSuccess(PurchaseData data) {
                        com.zalvovan.Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
                        Logger.INSTANCE.d("PurchaseFlowListener: " + data.toString());

                        // The new store record is kept under its developer payload, the caller's
                        // transaction id, so a following consumeItems can consume it without first
                        // calling getRemainTransactions.
                        remainPurchaseDataMap.put(data.getDeveloperPayload(), data);

                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK.getResponse());
                        Purchase p = new Purchase(data);
                        if(savedSkus.get(data.getProductId()) != null)
                        {
                            IAPSku sku = savedSkus.get(data.getProductId());
                            p = new Purchase(data, sku.getCurrencyCd(), sku.getAmount());
                        }

                        IAP.onPurchase(iapResult, p, purchaseData);
                    }

                    @Override
                    public void onError(IapResult result) {
                        // A user cancel is not sent to the remote logger, though the caller still
                        // receives it as MARKET_ERROR with the store's cancel code.
                        if(result.getCode() != com.onestore.iap.api.IapResult.RESULT_USER_CANCELED.getCode())
                        {
                            HashMap<String, Object> purchaseFailMap = new HashMap<>();
                            purchaseFailMap.put("resultCode", Integer.toString(result.getCode()));
                            purchaseFailMap.put("resultMessage", result.getDescription());
                            purchaseFailMap.put("transactionId", purchaseData.getTransactionId());
                            purchaseFailMap.put("proudctId", purchaseData.getProductId());
                            Logger.INSTANCE.e("market launchPurchaseFlow fail - " + result.getCode(), "ONESTORE_PURCHASE_MARKET_ERROR", purchaseFailMap);
                        }

                        com.zalvovan.Log.e(TAG, "launchPurchaseFlowAsync onError, " + result.toString());
                        IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getCode(), result.getDescription()), null, purchaseData);
                    }

                    @Override
                    public void onErrorRemoteException() {
                        com.zalvovan.Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                        isConnected = false;
                        connectError = DISCONNECT;
                        IAP.onPurchase(new IAPResult(-8710100, "Unable to connect to onestore service"), null, purchaseData);
                    }

                    @Override
                    public void onErrorSecurityException() {
                        com.zalvovan.Log.e(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                        IAP.onPurchase(new IAPResult(-8710101, "Security exception has occurred"), null, purchaseData);
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        com.zalvovan.Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                        isConnected = false;
                        connectError = NEED_UPDATE;
                        IAP.onPurchase(new IAPResult(-8710102, "Onestore service app needs to be updated"), null, purchaseData);
                    }
                };

                String productId = purchaseData.getProductId();
                String productType = IapEnum.ProductType.IN_APP.getType();
                // The caller's transaction id travels as the developer payload and comes back
                // through getDeveloperPayload; it is the key of remainPurchaseDataMap, which ties
                // a purchase to a later consume.
                String  developerPayload = purchaseData.getTransactionId();
                int apiVersion = getApiVersion();
                if (apiVersion < 0)
                {
                    apiVersion = 5;
                }
                // The current activity is passed rather than the context because the flow opens a
                // new screen whose result comes back to onActivityResult under
                // PURCHASE_REQUEST_CODE.
                boolean result = mPurchaseClient.launchPurchaseFlowAsync(apiVersion, ActivityManager.getInstance().getActivity(), PURCHASE_REQUEST_CODE, productId, "", productType, developerPayload, "", false, iapFlowListener);
                // A false return means the client did not start the flow, so -8710103 is reported
                // here right away.
                if (!result)
                {
                    com.zalvovan.Log.d(TAG, "launchPurchaseFlowAsync false");
                    IAP.onPurchase(new IAPResult(-8710103, "Request information is invalid"), null, purchaseData);
                }
                else
                {
                    com.zalvovan.Log.d(TAG, "launchPurchaseFlowAsync true");
                }
            }
        };

        if (!isConnected)
        {
            if (!connectOnestore(context, runnable))
            {
                onPurchase(new IAPResult(-8710110, "Onestore publicKey is null"), null, purchaseData);
            }
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Public entry for consuming purchases. Checks run in order: listener, storeType, context,
     * consumeData, then its parsed result; a null or empty consume list succeeds at once. Only a
     * null listener returns with no callback.
     */
    public static int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)
    {
        com.zalvovan.Log.APICalled("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", "Parameters\nlistener : " + listener);

        Context context = ActivityManager.getInstance().getApplicationContext();
        // Fallback result: a nonzero getResult not listed in the switch below, for example -1,
        // reaches the listener as this plain PARAMETER_INVALIDATE.
        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage());

        if (listener == null)
        {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.").toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAP iap = IAP.getInstance();
        if(TextUtils.isEmpty(iap.storeType))
        {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Initialize failed");
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", result.toString());
            listener.onConsumeItems(result);
            return IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
        }

        if (context == null)
        {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", iapResult.toString());
            listener.onConsumeItems(iapResult);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        if (consumeData == null)
        {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null.");
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", iapResult.toString());
            listener.onConsumeItems(iapResult);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The parsed result is checked only when isPurchase() is true; otherwise the list from
        // getConsumeData alone decides what happens next.
        if(consumeData.isPurchase() && consumeData.getResult() != 0)
        {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            switch (consumeData.getResult())
            {
                case -9999:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occurred (ConsumeData.serverResponse).");
                    break;
                case -9000:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null.");
                    break;
                // Both -8 and -7 fall through to the same "Nothing to consume" message.
                case -8:
                case -7:
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume");
                    break;
            }

            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", iapResult.toString());
            listener.onConsumeItems(iapResult);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Nothing to consume counts as success: the listener is called directly and synchronously,
        // with no connection and no pass through onConsumeItems, so no consume log is sent in this
        // case.
        if (consumeData.getConsumeData() == null || consumeData.getConsumeData().size() <= 0)
        {
            iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", iapResult.toString());
            listener.onConsumeItems(iapResult);
            return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
        }

        // Both fields are set before the work starts, since onConsumeItems reads consumeListener
        // for the callback and consumeData for the consume log.
        iap.consumeListener = listener;
        iap.consumeData = consumeData;
        iap.consumeItems(context, consumeData);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Runs consumeToMarket over the ConsumeData's list once the client is connected; a missing
     * public key is reported with a null list, so no consume log is sent.
     */
    private void consumeItems(Context context, final ConsumeData consumeData)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Clearing inside the runnable resets the success list at the start of each run,
                // so items from an earlier consumeItems call are not reported again.
                consumeDataList.clear();
                consumeToMarket(consumeData.getConsumeData());
            }
        };

        if (!isConnected)
        {
            if (!connectOnestore(context, runnable))
            {
                onConsumeItems(new IAPResult(-8712110, "Onestore publicKey is null"), null);
            }
        }
        else
        {
            runnable.run();
        }
    }

    // Consumes the purchases one after another; each success continues with the rest of the list
    private void consumeToMarket(final List<Purchase> purchaseDataList)
    {
        // An empty list ends the run, and the successes gathered in consumeDataList are reported
        // as RESPONSE_OK. Example: for [A, B, C] where B has no stored record, A and C are
        // consumed, B is skipped, and this branch reports A and C.
        if (purchaseDataList.size() <= 0)
        {
            onConsumeItems(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), consumeDataList);
            return;
        }

        // Losing the connection between items ends the run; unlike the store errors below, this
        // passes no list, so the consume log is not sent.
        if (!isConnected)
        {
            if (connectError == NEED_UPDATE)
            {
                onConsumeItems(new IAPResult(-8712102, "Onestore service app needs to be updated"), null);
            }
            else
            {
                onConsumeItems(new IAPResult(-8712100, "Unable to connect to onestore service"), null);
            }

            return;
        }

        // remove(0) shortens the list from getConsumeData in place, so each recursive call sees
        // only the items still to do.
        final Purchase consumeData = purchaseDataList.remove(0);
        // The item is matched by its transaction id against the developer payloads stored by
        // purchase and getRemainTransactions; null means this process holds no store record for
        // it.
        final PurchaseData onestorePurchaseData = remainPurchaseDataMap.get(consumeData.getTransactionId());

        if(onestorePurchaseData != null)
        {
            int apiVersion = getApiVersion();
            if (apiVersion < 0)
            {
                apiVersion = 5;
            }
            mPurchaseClient.consumeAsync(apiVersion, onestorePurchaseData, new PurchaseClient.ConsumeListener() {
                @Override
                public void onSuccess(PurchaseData data) {
                    // The consumed item is reported with the saved SKU's currency and amount when
                    // skuList has loaded that product.
                    if(savedSkus.get(onestorePurchaseData.getProductId()) != null)
                    {
                        IAPSku sku = savedSkus.get(onestorePurchaseData.getProductId());
                        consumeDataList.add(new Purchase(onestorePurchaseData, sku.getCurrencyCd(), sku.getAmount()));
                    }
                    else
                    {
                        consumeDataList.add(new Purchase(onestorePurchaseData));
                    }

                    // Removing the entry keeps a consumed purchase from being matched again by a
                    // later consumeItems.
                    remainPurchaseDataMap.remove(data.getDeveloperPayload());

                    // Recursion continues from the store callback, so items are consumed one at a
                    // time and in list order.
                    consumeToMarket(purchaseDataList);
                }

                // A store error stops the run: the remaining items stay unconsumed, and only the
                // earlier successes are reported with MARKET_ERROR.
                @Override
                public void onError(IapResult result) {
                    HashMap<String, Object> consumeFailMap = new HashMap<>();
                    consumeFailMap.put("resultCode", Integer.toString(result.getCode()));
                    consumeFailMap.put("resultMessage", result.getDescription());
                    consumeFailMap.put("transactionId", consumeData.getTransactionId());
                    consumeFailMap.put("marketOrderId", onestorePurchaseData.getOrderId());
                    Logger.INSTANCE.e("market consume fail - " + result.getCode(), "ONESTORE_CONSUME_MARKET_ERROR", consumeFailMap);

                    onConsumeItems(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getCode(), result.getDescription()), consumeDataList);
                }

                @Override
                public void onErrorRemoteException() {
                    isConnected = false;
                    connectError = DISCONNECT;
                    onConsumeItems(new IAPResult(-8712100, "Cannot connect onestore service"), consumeDataList);
                }

                @Override
                public void onErrorSecurityException() {
                    onConsumeItems(new IAPResult(-8712101, "Security exception has occurred"), consumeDataList);
                }

                @Override
                public void onErrorNeedUpdateException() {
                    isConnected = false;
                    connectError = NEED_UPDATE;
                    onConsumeItems(new IAPResult(-8712102, "Onestore service app needs to be updated"), consumeDataList);
                }
            });
        }
        else
        {
            // An item with no store record is skipped without a message; it is neither consumed
            // nor added to the reported list.
            consumeToMarket(purchaseDataList);
        }
    }

    /**
     * Public entry for the product list; unlike purchase it does not check storeType. A null
     * listener returns with no callback, and a missing context or null SkuData is reported to the
     * listener at once. The final list comes through onSkuList, which calls the listener on the
     * thread that delivers the result.
     */
    public static int skuList(SkuData skuData, OnSkuListener listener)
    {
        com.zalvovan.Log.APICalled("int skuList(SkuData skuData, OnSkuListener listener)", "Parameters\nlistener : " + listener);
        Context context = ActivityManager.getInstance().getApplicationContext();

        if(listener == null)
        {
            com.zalvovan.Log.e(TAG, "int skuList(SkuData skuData, OnSkuListener listener) not called");
            com.zalvovan.Log.APICallback("int skuList(SkuData skuData, OnSkuListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.").toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        if (context == null)
        {
            com.zalvovan.Log.e(TAG, "int skuList(SkuData skuData, OnSkuListener listener) not called");
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
            com.zalvovan.Log.APICallback("int skuList(SkuData skuData, OnSkuListener listener)", iapResult.toString());
            listener.onSkuList(iapResult, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        if(skuData == null)
        {
            com.zalvovan.Log.e(TAG, "int skuList(SkuData skuData, OnSkuListener listener) not called");
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - SkuData is null.");
            com.zalvovan.Log.APICallback("int skuList(SkuData skuData, OnSkuListener listener)", iapResult.toString());
            listener.onSkuList(iapResult, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        com.zalvovan.Log.d(TAG, "skuList :" + skuData.toJSONString());
        Logger.INSTANCE.d("[skuList] querySkuList: " + skuData.toJSONString());

        IAP iap = IAP.getInstance();
        iap.skuListListener = listener;
        iap.skuList(skuData);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Fetches SKU definitions from the billing server, falls back to the cached copy when that
     * fails, and then asks the store for live prices of those products through queryProductsAsync.
     * The revision sent with the request comes from the saved cache unless the session turns
     * revisions off.
     */
    private void skuList(SkuData skuData)
    {
        // Cleared first so products dropped from the server list stop adding data to purchase
        // results; the map stays empty until the new response is parsed.
        savedSkus.clear();

        Context context = ActivityManager.getInstance().getApplicationContext();

        String gameCode = ConfigurationImpl.getInstance().getZone();
        boolean purchaseUseRevision = true;

        // Revisions stay on unless the session value is "false" in any letter case; a missing
        // value keeps them on.
        String revisionFlag = SessionImpl.getInstance().getUrl("onestoreUseRevision");
        if(revisionFlag != null && revisionFlag.equalsIgnoreCase("false"))
        {
            purchaseUseRevision = false;
        }

        if (purchaseUseRevision)
        {
            // The revision stored with the last cached list goes into the request.
            long revision = OnestoreDataManager.loadSkuListRevision(context, gameCode);
            skuData.setRevision(revision);
        }
        else
        {
            com.zalvovan.Log.d(TAG, "onestoreUseRevision is false. remove saved revision.");
            // Turning revisions off also drops the stored revision and sends 0, and new lists are
            // then cached with revision 0.
            OnestoreDataManager.removeRevision(context, gameCode);
            skuData.setRevision(0L);
        }

        final boolean useRevision = purchaseUseRevision;

        IAPNetwork.requestSkuList(skuData.toJSONString(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Logger.INSTANCE.d("/iap/product/v1/product_list_select: " + result.getCode() + ", response: " + response);

                String data = response;

                // true when the server answer is unusable and the cached SKU list is used instead
                boolean isLoadCache = false;

                // Three paths lead to a list: a fresh server answer with RESULTCODE 0, the cache
                // after a nonzero RESULTCODE, or the cache after a transport failure or an empty
                // body. Only the first path writes the cache.
                if (result.isSuccess() && !TextUtils.isEmpty(data))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(data);
                        int resultCode = jsonObject.getInt("RESULTCODE");

                        if (resultCode != 0)
                        {
                            isLoadCache = true;
                            // On a server error the cached list is tried before failing; when
                            // there is none, the server's own RESULTCODE and RESULTMESSAGE go to
                            // the caller.
                            data = OnestoreDataManager.getSkuList(ActivityManager.getInstance().getApplicationContext(), gameCode);
                            if (TextUtils.isEmpty(data))
                            {
                                IAP.onSkuList(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), resultCode, jsonObject.optString("RESULTMESSAGE", IAPResult.IAPResponse.BILL_SERVER_ERROR.getMessage())), new ArrayList<>());
                                return;
                            }

                            com.zalvovan.Log.d(TAG, "use cached sku list.");
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        IAP.onSkuList(new IAPResult(-8702005, "Json parsing fail"), new ArrayList<>());
                        return;
                    }
                }
                else
                {
                    isLoadCache = true;
                    data = OnestoreDataManager.getSkuList(ActivityManager.getInstance().getApplicationContext(), gameCode);
                    if (TextUtils.isEmpty(data))
                    {
                        // The error takes the most specific source: the HTTP status when one was
                        // received, otherwise the result code, with 65540 and 65539 given fixed
                        // messages. Example: status 0 and code 65540 yield a result with code
                        // 65540 and message "network timeout".
                        IAP.onSkuList(result.getHttpStatusCode() != 0 ? new IAPResult(result.getHttpStatusCode(), result.getMessage()) :
                                        result.getCode() == 65540 ? new IAPResult(result.getCode(), "network timeout") :
                                                result.getCode() == 65539 ? new IAPResult(result.getCode(), "network unavailable") : new IAPResult(result.getCode(), result.getMessage()),
                                new ArrayList<>());
                        return;
                    }

                    com.zalvovan.Log.d(TAG, "network error, use cached sku list.");
                }

                com.zalvovan.Log.d(TAG, data);

                JSONObject dataObject;
                try
                {
                    // The same parsing runs for fresh and cached data, so a cached list must have
                    // the RESULTCODE, REVISION and DATA layout of a server answer.
                    dataObject = new JSONObject(data);
                    int resultCode = dataObject.getInt("RESULTCODE");
                    if (resultCode == 0)
                    {
                        // optLong gives 0 when REVISION is missing.
                        long revisionResult = dataObject.optLong("REVISION");
                        JSONArray skuArray = new JSONArray(dataObject.getString("DATA"));

                        ArrayList<String> idList = new ArrayList<String>();
                        for (int i = 0; i < skuArray.length(); i++)
                        {
                            // Each SKU is saved by product id and its id collected for the store
                            // query; a repeated id keeps the later entry in savedSkus but appears
                            // twice in idList.
                            IAPSku item = new IAPSku(skuArray.getJSONObject(i));
                            savedSkus.put(item.getProductId(), item);
                            idList.add(item.getProductId());
                        }

                        if (!isLoadCache)
                        {
                            // Only fresh data is cached, with its revision when revisions are on
                            // and 0 when they are off.
                            OnestoreDataManager.setSkuList(ActivityManager.getInstance().getApplicationContext(), gameCode, data, (useRevision) ? revisionResult : 0);
                        }

                        // Prices come from the store rather than from the server list, so the
                        // caller hears back only after queryProductsAsync.
                        queryProductsAsync(idList);
                    }
                    else
                    {
                        IAP.onSkuList(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), resultCode, dataObject.optString("RESULTMESSAGE", IAPResult.IAPResponse.BILL_SERVER_ERROR.getMessage())), new ArrayList<>());
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    IAP.onSkuList(new IAPResult(-8702005, "Json parsing fail"), new ArrayList<>());
                }
            }
        });
    }

    /**
     * Asks the store for details of the given product ids and reports through onSkuList only the
     * saved SKUs the store priced; every failure reports an empty list rather than null.
     */
    private void queryProductsAsync(final ArrayList<String> productIdList)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!isConnected)
                {
                    if (connectError == NEED_UPDATE)
                    {
                        IAP.onSkuList(new IAPResult(-8702102, "Onestore service app needs to be updated"), new ArrayList<>());
                    }
                    else
                    {
                        IAP.onSkuList(new IAPResult(-8702100, "Unable to connect to onestore service"), new ArrayList<>());
                    }

                    return;
                }

                int apiVersion = getApiVersion();
                if (apiVersion < 0)
                {
                    apiVersion = 5;
                }
                String productType = IapEnum.ProductType.IN_APP.getType();
                mPurchaseClient.queryProductsAsync(apiVersion, productIdList, productType, new PurchaseClient.QueryProductsListener() {
                    @Override
                    public void onSuccess(List<ProductDetail> productDetails) {
                        com.zalvovan.Log.d(TAG, "queryProductsAsync onSuccess, " + productDetails.toString());
                        List<IAPSku> skuList = new ArrayList<>();

                        for (ProductDetail detail : productDetails)
                        {
                            // A detail with no product id or no price is dropped, as is any
                            // product the server list did not contain. Example: the server lists
                            // a, b and c, the store returns a and c with prices, and the result
                            // holds a and c only.
                            if (detail != null && !TextUtils.isEmpty(detail.getProductId())
                                    && !TextUtils.isEmpty(detail.getPrice()))
                            {
                                if(savedSkus.containsKey(detail.getProductId()))
                                {
                                    IAPSku item = savedSkus.get(detail.getProductId());
                                    if(item != null)
                                    {
                                        item.setCurrencyCd(detail.getPriceCurrencyCode());
                                        // The currency symbol and display text are fixed to the
                                        // won sign, while the currency code comes from the store;
                                        // a price of "1100" gives the display amount "₩1100".
                                        item.setCurrencySymbol("₩");
                                        item.setAmount(detail.getPrice());
                                        item.setDispAmount("₩" + detail.getPrice());
                                        item.setSource("store");
                                        skuList.add(item);
                                    }
                                }
                            }
                        }

                        // The listed SKUs are the same objects held in savedSkus, so these store
                        // prices also apply when later purchases attach currency and amount.
                        IAP.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), skuList);
                    }

                    @Override
                    public void onError(IapResult result) {
                        HashMap<String, Object> skuFailMap = new HashMap<>();
                        skuFailMap.put("resultCode", Integer.toString(result.getCode()));
                        skuFailMap.put("resultMessage", result.getDescription());
                        skuFailMap.put("skus", TextUtils.join(",", productIdList));
                        Logger.INSTANCE.e("market queryProducts fail - " + result.getCode(), "ONESTORE_SKU_MARKET_ERROR", skuFailMap);

                        com.zalvovan.Log.e(TAG, "queryProductsAsync onError, " + result.toString());
                        IAP.onSkuList(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getCode(), result.getDescription()), new ArrayList<>());
                    }

                    @Override
                    public void onErrorRemoteException() {
                        com.zalvovan.Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                        isConnected = false;
                        connectError = DISCONNECT;
                        IAP.onSkuList(new IAPResult(-8702100, "Unable to connect to onestore service"), new ArrayList<>());
                    }

                    @Override
                    public void onErrorSecurityException() {
                        com.zalvovan.Log.e(TAG, "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                        IAP.onSkuList(new IAPResult(-8702101, "Security exception has occurred"), new ArrayList<>());
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        com.zalvovan.Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                        isConnected = false;
                        connectError = NEED_UPDATE;
                        IAP.onSkuList(new IAPResult(-8702102, "Onestore service app needs to be updated"), new ArrayList<>());
                    }
                });
            }
        };

        if (!isConnected)
        {
            if (!connectOnestore(ActivityManager.getInstance().getApplicationContext(), runnable))
            {
                onSkuList(new IAPResult(-8702110, "Onestore publicKey is null"), new ArrayList<>());
            }
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Public entry for the fraud check; it does not check storeType. A null TransactionData is
     * replaced by one built from storeType, which is empty if createIAP never succeeded. The
     * outcome is delivered through onAntiFraud.
     */
    public static int antiFraud(TransactionData transactionData, OnFraudListener listener)
    {
        com.zalvovan.Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)", "Parameters\nlistener : " + listener);

        Activity activity = ActivityManager.getInstance().getActivity();

        if(listener == null)
        {
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.").toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        if(activity == null)
        {
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", iapResult.toString());
            listener.onFraud(iapResult);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAP iap = IAP.getInstance();

        if (transactionData == null)
        {
            transactionData = new TransactionData(iap.storeType);
        }
        iap.fraudListener = listener;
        iap.antiFraud(transactionData);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Hands the transaction to FraudView.startSelfPay; this path does not connect to the store.
     */
    private void antiFraud(TransactionData transactionData)
    {
        FraudView.startSelfPay(transactionData);
    }

    /**
     * Public entry for the store login screen. A null listener returns with no callback, and a
     * missing activity is reported at once. Unlike the other flows, the login outcome goes
     * straight to the listener from the client or connection callbacks, not through a static on*
     * method, and it is not posted to the main thread.
     */
    public static int launchLoginFlowAsync(OnLaunchLoginListsener listener)
    {
        com.zalvovan.Log.APICalled("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", "Parameters\nlistener : " + listener);

        Activity activity = ActivityManager.getInstance().getActivity();

        if (listener == null)
        {
            com.zalvovan.Log.e(TAG, "int launchLoginFlowAsync(OnLaunchLoginListsener listener) not called");
            com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.").toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        if (activity == null)
        {
            com.zalvovan.Log.e(TAG, "int launchLoginFlowAsync(OnLaunchLoginListsener listener) not called");
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
            com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
            listener.onLaunchLogin(iapResult);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAP iap = IAP.getInstance();
        iap.launchLoginListsener = listener;
        iap.launchLoginFlowAsync();

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Opens the store login screen once connected; the result comes back to onActivityResult under
     * LOGIN_REQUEST_CODE, which passes it to handleLoginData so the client can call the flow
     * listener below.
     */
    private void launchLoginFlowAsync()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!isConnected)
                {
                    IAPResult iapResult;
                    if (connectError == NEED_UPDATE)
                    {
                        iapResult = new IAPResult(-8790102, "Onestore service app needs to be updated");
                        com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
                        launchLoginListsener.onLaunchLogin(iapResult);
                    }
                    else
                    {
                        iapResult = new IAPResult(-8790100, "Unable to connect to onestore service");
                        com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
                        launchLoginListsener.onLaunchLogin(iapResult);
                    }

                    return;
                }

                PurchaseClient.LoginFlowListener iapFlowListener = new PurchaseClient.LoginFlowListener() {
                    @Override
                    public void onSuccess() {
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
                        launchLoginListsener.onLaunchLogin(iapResult);
                    }

                    @Override
                    public void onError(IapResult result) {
                        com.zalvovan.Log.e(TAG, "launchLoginFlowAsync onError, " + result.toString());
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getCode(), result.getDescription());
                        com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
                        launchLoginListsener.onLaunchLogin(iapResult);
                    }

                    @Override
                    public void onErrorRemoteException() {
                        com.zalvovan.Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                        IAP.getInstance().isConnected = false;
                        IAP.getInstance().connectError = DISCONNECT;
                        IAPResult iapResult = new IAPResult(-8790100, "Cannot connect onestore service");
                        com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
                        launchLoginListsener.onLaunchLogin(iapResult);
                    }

                    @Override
                    public void onErrorSecurityException() {
                        com.zalvovan.Log.e(TAG, "launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                        IAPResult iapResult = new IAPResult(-8790101, "Security exception has occurred");
                        com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
                        launchLoginListsener.onLaunchLogin(iapResult);
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        com.zalvovan.Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                        IAP.getInstance().isConnected = false;
                        IAP.getInstance().connectError = NEED_UPDATE;
                        IAPResult iapResult = new IAPResult(-8790102, "Onestore service app needs to be updated");
                        com.zalvovan.Log.APICallback("int launchLoginFlowAsync(OnLaunchLoginListsener listener)", iapResult.toString());
                        launchLoginListsener.onLaunchLogin(iapResult);
                    }
                };

                int apiVersion = getApiVersion();
                if (apiVersion < 0)
                {
                    apiVersion = 5;
                }

                mPurchaseClient.launchLoginFlowAsync(apiVersion, ActivityManager.getInstance().getActivity(), LOGIN_REQUEST_CODE, iapFlowListener);
            }
        };

        if (!isConnected)
        {
            if (!connectOnestore(ActivityManager.getInstance().getApplicationContext(), runnable))
            {
                IAPResult iapResult = new IAPResult(-8790110, "Onestore publicKey is null");
                // Reported straight to the stored listener, without the API callback log the other
                // branches write.
                launchLoginListsener.onLaunchLogin(iapResult);
            }
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Asks the client to open the store app's update or install screen. It needs only a current
     * activity, not createIAP or a connection, and no result is delivered; the return value only
     * says whether the launch was attempted.
     */
    public static int launchUpdateOrInstallFlow()
    {
        com.zalvovan.Log.APICalled("int launchUpdateOrInstallFlow()", "");

        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null)
        {
            com.zalvovan.Log.e(TAG, "int launchUpdateOrInstallFlow() not called");
            com.zalvovan.Log.APICallback("int launchUpdateOrInstallFlow()", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.").toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        PurchaseClient.launchUpdateOrInstallFlow(activity);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Delivers a purchase outcome: logs it, sends the response log with the original request, and
     * posts the listener call to the main looper so the caller runs on the UI thread whatever
     * thread produced the result. purchaseData is null when the outcome comes from
     * onActivityResult.
     */
    public static void onPurchase(final IAPResult result, final Purchase purchase, final com.zalvovan.onestore.data.PurchaseData purchaseData)
    {
        com.zalvovan.Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", (result != null) ? result.toString() : "");
        Logger.INSTANCE.d("[purchase] result: " + result.toString());
        Context context = ActivityManager.getInstance().getApplicationContext();
        final IAP iap = getInstance();

        // The response log is sent even when no listener is stored.
        OnestoreLog.sendPurchaseResponseLog(context, result, purchase, purchaseData);

        if (iap.purchaseListener != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    iap.purchaseListener.onPurchase(result, purchase);
                }
            });
        }
    }

    /**
     * Delivers the pending-purchase result: logs it, sends the remain log and posts the listener
     * call to the main thread. purchases is null on failure and a list, possibly empty, on
     * success.
     */
    public static void onGetRemainTransactions(final IAPResult result, final List<Purchase> purchases)
    {
        com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", (result != null) ? result.toString() : "");
        OnestoreLog.sendGetRemainLog(ActivityManager.getInstance().getApplicationContext(), result, purchases);

        final IAP iap = getInstance();

        if (iap.getRemainTransactionListener != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    iap.getRemainTransactionListener.onGetRemainTransactions(result, purchases);
                }
            });
        }
    }

    /**
     * Delivers a consume outcome. The consume log is sent only when consumeDataList is not null,
     * using a copy taken before the listener call is posted; the listener itself receives only the
     * result, not the consumed purchases.
     */
    public static void onConsumeItems(final IAPResult result, List<Purchase> consumeDataList)
    {
        com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", (result != null) ? result.toString() : "");
        Context context = ActivityManager.getInstance().getApplicationContext();
        final IAP iap = getInstance();

        // Callers pass null for failures before any item was tried, such as a missing public key
        // or a lost connection, so those skip the log.
        if(consumeDataList != null)
        {
            List<Purchase> purchases = new ArrayList<>();
            try
            {
                if (consumeDataList != null && consumeDataList.size() > 0)
                {
                    purchases.addAll(consumeDataList);
                }

            }
            catch (Exception e)
            {
                com.zalvovan.Log.d("IAP", "Exception : " + e.toString());
                com.zalvovan.Log.d("IAP", "Parse Error : " + consumeDataList.toString());
            }
            OnestoreLog.sendConsumeLog(context, result, purchases, iap.consumeData);
        }

        if (iap != null && iap.consumeListener != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    iap.consumeListener.onConsumeItems(result);
                }
            });
        }
    }

    /**
     * Calls the SKU listener synchronously on the current thread; unlike the other on* methods it
     * does not post to the main looper.
     */
    public static void onSkuList(final IAPResult result, List<IAPSku> skuList)
    {
        com.zalvovan.Log.APICallback("public static int skuList(SkuData skuData, OnSkuListener listener)", (result != null) ? result.toString() : "");
        Logger.INSTANCE.d("[skuList] result: " + result.toString());
        IAP iap = getInstance();
        if (iap.skuListListener != null)
        {
            iap.skuListListener.onSkuList(result, skuList);
        }
    }

    /**
     * Posts a fraud-check result to the stored listener on the main thread; nothing is posted when
     * no listener is stored.
     */
    public static void onAntiFraud(final IAPResult result)
    {
        com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", (result != null) ? result.toString() : "");
        final IAP iap = getInstance();

        if (iap.fraudListener != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    iap.fraudListener.onFraud(result);
                }
            });
        }
    }

    /**
     * Compares the stored plug-in version with VERSION and, when they differ, stores VERSION and
     * returns true, so the caller acts once per version change.
     */
    private boolean isNewVersion(Context context)
    {
        boolean isNew = false;
        String version = OnestoreDataManager.getVersion(context);
        if (!version.equals(VERSION))
        {
            OnestoreDataManager.setVersion(context, VERSION);
            isNew = true;
        }
        return isNew;
    }

    /**
     * Session creation sends the version log only on the first run after the plug-in version
     * changes, because isNewVersion records the new version before returning true.
     */
    @Override
    public void onCreatedSession()
    {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null)
        {
            return;
        }

        if (isNewVersion(context))
        {
            OnestoreLog.sendVersionLog(context, "IAP_onestore", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * The remaining lifecycle events need no handling: the connection opens when a request first
     * needs it and closes only in onDestroy.
     */
    @Override
    public void onInitializedSession()
    {

    }

    @Override
    public void onUpdatedSession(int result)
    {

    }

    @Override
    public void onSignedSession()
    {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onStop()
    {

    }

    /**
     * Clears the flag first so any later request reconnects with a new client, then terminates the
     * client if one was ever created.
     */
    @Override
    public void onDestroy()
    {
        isConnected = false;
        if (mPurchaseClient == null)
        {
            com.zalvovan.Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }
        mPurchaseClient.terminate();
    }

    /**
     * The host activity must forward its results here for purchases and logins to finish, since
     * their results reach the client through handlePurchaseData and handleLoginData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PURCHASE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The code treats a false return as a missing flow listener and reports
                    // EXCEPTION_OCCURE itself; purchaseData is null because the original request
                    // is not available here.
                    if(!mPurchaseClient.handlePurchaseData(data))
                    {
                        com.zalvovan.Log.e(TAG, "onActivityResult handlePurchaseData false ");
                        onPurchase(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), "launchPurchaseFlowAsync listener is null"), null, null);
                    }
                }
                else
                {
                    com.zalvovan.Log.e(TAG, "onActivityResult user canceled");
                    // Any result code other than RESULT_OK is reported as a user cancel, using the
                    // store's cancel code and description.
                    onPurchase(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), IapResult.RESULT_USER_CANCELED.getCode(), IapResult.RESULT_USER_CANCELED.getDescription()), null, null);
                }
                break;
            // For login, a false return or a cancel is only logged; the listener is not called
            // from this method.
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    if(!mPurchaseClient.handleLoginData(data))
                    {
                        com.zalvovan.Log.e(TAG, "onActivityResult handleLoginData false ");
                    }
                }
                else
                {
                    com.zalvovan.Log.e(TAG, "onActivityResult user canceled");
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

    }

    public static String getVersion()
    {
        return VERSION;
    }

    /**
     * Reads iap:api_version from the application's manifest meta-data and caches a positive value.
     * Bundle.getInt gives 0 when the key is absent, so the result is -1 only when the lookup
     * throws or there is no meta-data; callers turn a negative value into 5. A 0 is not cached, so
     * the manifest is read again on the next call.
     */
    private int getApiVersion()
    {
        if (API_VERSION > 0)
        {
            return API_VERSION;
        }

        try
        {
            final String packageName = ActivityManager.getInstance().getApplicationContext().getPackageName();

            Bundle bundle = null;
            ApplicationInfo appInfo = ActivityManager.getInstance().getApplicationContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            bundle = appInfo.metaData;
            if (bundle != null)
            {
                API_VERSION = bundle.getInt("iap:api_version");
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing application context or a package lookup error, is
            // logged and leaves API_VERSION as it was.
            com.zalvovan.Log.d(TAG, "Caught non-fatal exception while retrieving apiKey: " + e);
        }

        return API_VERSION;
    }
}
