package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener so that the client built in the constructor delivers every
 * billing-flow result, and also purchases the market pushes without a request, to
 * onPurchasesUpdated. The state between launching a flow and receiving its result lives in the
 * three flow fields below, so only one purchase or replacement flow can be tracked at a time.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    private BillingClient mBillingClient = null;
    /**
     * Product details keyed by product ID, filled by skuList and by the lookup inside purchase,
     * and read through getSkuDetails to price purchases; a later fetch of the same ID overwrites
     * the earlier entry. Purchases whose product was never fetched get no market price, and
     * saveExtraPurchase skips them altogether.
     */
    private Map<String, ProductDetails> mSkuMap = new HashMap<>();
    /**
     * Response code of the last setup attempt, or -1 after a disconnect; request tasks report it
     * as the detail code when they find the client not ready. Before any setup callback has run it
     * holds the int default 0.
     */
    private int mConnectErrorCode;

    /**
     * purchaseListener, replaceSubscriptionsListener and purchaseInfo together describe the flow
     * in progress: purchase or replaceSubscriptions set them before querying the market,
     * onPurchasesUpdated reads them to decide whom to notify, and resetPurchase or a failed flow
     * result clears them.
     */
    private PurchaseListener purchaseListener = null;
    private ReplaceSubscriptionsListener replaceSubscriptionsListener = null;
    /**
     * The caller's request JSON as a string, carrying transactionId, productId and kindType ("P"
     * marks a subscription), plus oldSku, oldPurchaseToken and prorationMode for a replacement. An
     * empty string means no request is pending, and onPurchasesUpdated then routes nothing to the
     * handlers.
     */
    private String purchaseInfo = "";

    /**
     * Builds the client with pending purchases enabled and this object as its purchase listener,
     * then starts connecting with no follow-up task. A request made before setup finishes still
     * works, because executeServiceRequest sees the client not ready and starts a connection with
     * that request as its follow-up.
     */
    public BillingManager(Context context) {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        if (!mBillingClient.isReady()) {
            startServiceConnection(null);
        }
    }

    public void endConnection() {
        mBillingClient.endConnection();
    }

    /**
     * Drops the pending-flow state so later market results are not routed to an old caller. With
     * purchaseInfo empty, successful results skip responsePurchase and responseReplaceSubs, and an
     * error result fails to parse the empty JSON, so no listener is notified.
     */
    public void resetPurchase() {
        Log.d(TAG, "resetPurchase");

        purchaseListener = null;
        purchaseInfo = "";
        replaceSubscriptionsListener = null;
    }

    /**
     * Callback for skuList; the map is keyed by product ID and is null only when the client was
     * not ready, while a failed market query gives an empty map.
     */
    public interface SkuListener {
        void onSku(IAPResult iapResult, Map<String, ProductDetails> skuMap);
    }

    /**
     * Callback for purchase; the purchase argument is a placeholder holding only the request's
     * transactionId and productId on errors before or after launch, the processed purchase on
     * success or pending, and null when itemInfo is not valid JSON or the market returned no
     * purchases.
     */
    public interface PurchaseListener {
        void onPurchase(IAPResult iapResult, net.zalvovan.m.billing.raven.Purchase purchase);
    }

    /**
     * Callback for getRemainTransactions and the per-type queries it runs; the list is null when
     * the query failed or found nothing, so callers must handle null as well as an empty list.
     */
    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IAPResult iapResult, List<net.zalvovan.m.billing.raven.Purchase> purchases);
    }

    /**
     * Callback for restoreSubscriptions; the array holds one object with productId and
     * purchaseToken per subscription purchase and is empty, never null, when nothing was found or
     * the client was unavailable.
     */
    public interface QuerySubscriptionsFinishedListener {
        void onQuerySubscriptionsFinished(IAPResult iapResult, JSONArray subscriptions);
    }

    /**
     * Callback for replaceSubscriptions; on market or item errors it receives a placeholder
     * purchase built from the request, and null when subscriptions are unsupported or the request
     * JSON cannot be parsed.
     */
    public interface ReplaceSubscriptionsListener {
        void onReplaceSubscriptions(IAPResult iapResult, net.zalvovan.m.billing.raven.Purchase purchase);
    }

    /**
     * ConsumeListener and AcknowledgeListener are called once per attempt whatever the outcome,
     * success, failure or skipped, so the ConcurrentWork wrapping them can always call finish().
     */
    private interface ConsumeListener {
        void onConsumed();
    }

    private interface AcknowledgeListener {
        void onAcknowledged();
    }

    /**
     * Receives the result of a flow started by purchase or replaceSubscriptions, as well as
     * unrequested purchases. An OK result with no purchases is turned into an error for each
     * listener that is set, each with its own fixed code. Otherwise every purchase is routed
     * separately; a non-OK result carries no purchase, so a placeholder is rebuilt from
     * purchaseInfo for the error report.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // When neither listener is set, an empty OK result is dropped without any callback.
            if (purchases == null || purchases.size() == 0) {
                if (purchaseListener != null) {
                    IAPResult iapResult = new IAPResult(-8610104, "PurchaseResult is null.");
                    purchaseListener.onPurchase(iapResult, null);
                }
                if (replaceSubscriptionsListener != null) {
                    IAPResult iapResult = new IAPResult(-8623104, "ReplaceResult is null.");
                    replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, null);
                }
            } else {
                Log.d(TAG, "purchases.size : " + purchases.size());

                for (final Purchase purchase : purchases) {
                    // A purchase without an order ID is never credited to the pending request:
                    // saveExtraPurchase stores and finishes it on its own, and the loop moves on
                    // without calling either listener for it.
                    if (TextUtils.isEmpty(purchase.getOrderId())) { // Google promo
                        Log.d(TAG, "Google Promo - There is no orderId");
                        saveExtraPurchase(purchase);
                        continue;
                    }

                    // When both listeners are set, both handlers run on the same purchase; each
                    // performs its own product-ID check against purchaseInfo and hands
                    // non-matching purchases to saveExtraPurchase. The result code passed here is
                    // always OK, since this branch runs only for OK results.
                    if (replaceSubscriptionsListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                        responseReplaceSubs(billingResult.getResponseCode(), purchase);
                    }
                    if (purchaseListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                        responsePurchase(billingResult.getResponseCode(), purchase);
                    }

                }

            }
        } else {
            Log.d(TAG, "purchases.size : null");
            try {
                // The request JSON is parsed only to build a placeholder carrying the caller's
                // transactionId and productId, because the market returns no purchase on failure;
                // optLong gives 0 and optString an empty string for missing keys.
                JSONObject jsonObject = new JSONObject(purchaseInfo);
                final PurchaseImpl purchase = new PurchaseImpl(jsonObject.optLong("transactionId"), jsonObject.optString("productId"));

                // user cancellation is not reported as an error
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Any other failure code, including ITEM_ALREADY_OWNED, is logged through
                    // Logger under IAP_PURCHASE_MARKET_ERROR together with the request
                    // identifiers.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    params.put("resultMessage", billingResult.getDebugMessage());
                    params.put("transactionId", Long.toString(purchase.getTransactionId()));
                    params.put("productId", purchase.getProductId());
                    Logger.INSTANCE.e("[purchase] launchBillingFlow fail - " + billingResult.getResponseCode(), "IAP_PURCHASE_MARKET_ERROR", params);
                }

                if (purchaseListener != null) {
                    Log.d(TAG, "purchase product - fail");

                    // Cancellation also reaches the listener as MARKET_ERROR, with the market code
                    // as detail code, so callers tell a user cancel apart by that detail code. The
                    // message prefers the market's debug text and falls back to the fixed table in
                    // getErrorMessageFromGoogle.
                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    purchaseListener.onPurchase(iapResult, purchase);
                    // Clearing the listener and purchaseInfo after an error means a later
                    // unrequested purchase cannot be reported to this caller as the result of its
                    // finished request.
                    purchaseListener = null;
                    purchaseInfo = "";
                }

                if (replaceSubscriptionsListener != null) {
                    Log.d(TAG, "replace subscriptions - fail");

                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, purchase);
                    replaceSubscriptionsListener = null;
                    purchaseInfo = "";
                }

            } catch (JSONException e) {
                // If purchaseInfo is empty or not JSON, parsing fails here and neither listener
                // hears of the failure.
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a market purchase for the pending request into a PurchaseImpl, stores it, finishes it
     * with the market and reports it. It returns null when the product differs from the request or
     * the request JSON cannot be read, and the built purchase otherwise. The request's
     * transactionId overrides whatever ID the purchase carried, and kindType decides both the
     * recorded item type and whether the purchase is consumed or acknowledged.
     */
    private PurchaseImpl responsePurchase(int resultCode, final Purchase purchase) {
        PurchaseImpl returnedPurchase = null;
        try {
            JSONObject jsonObject = new JSONObject(purchaseInfo);

            String productId = "";
            // Only the first product of a purchase is considered; a purchase with no products gets
            // an empty ID, which matches only a request that also has no productId.
            if (purchase.getProducts().size() > 0) productId = purchase.getProducts().get(0);

            if (!jsonObject.optString("productId").equals(productId)) {
                Log.d(TAG, "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
                return returnedPurchase;
            }

            Log.d(TAG, "purchase product");
            final PurchaseImpl impl = new PurchaseImpl(purchase);
            returnedPurchase = impl;

            impl.setTransactionId(jsonObject.optLong("transactionId"));
            // kindType defaults to "D" when absent, so any value except "P" is recorded as inapp;
            // for example {"kindType":"P"} gives subs and {} gives inapp.
            impl.setItemType(jsonObject.optString("kindType", "D").equals("P") ? "subs" : "inapp");

            // Price comes from the cached details: the one-time offer for inapp products,
            // otherwise the first pricing phase of the first subscription offer. Amounts are in
            // micros, so a price of 1.99 is stored as 1990000; with nothing cached, currency and
            // amount stay unset.
            ProductDetails skuDetails = getSkuDetails(productId);
            if (skuDetails != null) {
                if (skuDetails.getProductType().equalsIgnoreCase("inapp")) {
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();
                    if (oneTimePurchaseOfferDetails != null) {
                        String currencyCodeOnMarket = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                        long amountMicrosOnMarket = oneTimePurchaseOfferDetails.getPriceAmountMicros();

                        impl.setCurrencyCodeOnMarket(currencyCodeOnMarket);
                        impl.setAmountMicrosOnMarket(amountMicrosOnMarket);
                    }
                } else {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = skuDetails.getSubscriptionOfferDetails();
                    if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail = subscriptionOfferDetails.get(0);
                        if (subscriptionOfferDetail != null) {
                            List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                            if (pricingPhaseList.size() > 0) {
                                ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                                String currencyCodeOnMarket = pricingPhase.getPriceCurrencyCode();
                                long amountMicrosOnMarket = pricingPhase.getPriceAmountMicros();

                                impl.setCurrencyCodeOnMarket(currencyCodeOnMarket);
                                impl.setAmountMicrosOnMarket(amountMicrosOnMarket);
                            }
                        }
                    }
                }
            }

            Logger.INSTANCE.d("responsePurchase: " + impl.toJSONString());

            switch (purchase.getPurchaseState()) {
                // Purchase is Paid
                case Purchase.PurchaseState.PURCHASED:
                    // A paid purchase is stored first; a consume (one-time) or acknowledge
                    // (subscription) is queued only if saveTransaction returns true. The listener
                    // hears RESPONSE_OK once the queued work has finished, whether the market call
                    // itself succeeded or failed, because the work reports completion on every
                    // outcome.
                    List<ConcurrentWork> consumeWorks = new ArrayList<>();
                    if (!jsonObject.optString("kindType").equals("P")) { // Inapp consume
                        if (saveTransaction(impl)) consumeWorks.add(getConsumeWork(impl));
                    } else { // Subscription acknowledge
                        if (saveTransaction(impl)) consumeWorks.add(getAcknowledgeWork(impl));
                    }

                    ConcurrentWorkHelper.waitForAllDone(consumeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "purchase consumes/acknowledge done.");

                            if (purchaseListener != null) {
                                IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                                purchaseListener.onPurchase(iapResult, impl);
                            }
                        }
                    });

                    break;

                // Purchase is pending
                case Purchase.PurchaseState.PENDING:
                    // A pending one-time purchase is recorded through DataManager so that a later
                    // queryPurchasesInapp or retriveTransactionID can recover its transactionId by
                    // token; IDs that are 0 or whose decimal form starts with 9 are not recorded.
                    // Nothing is consumed or acknowledged while pending.
                    if (!jsonObject.optString("kindType").equals("P")) { // Inapp only
                        long transactionId = impl.getTransactionId();
                        if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                            DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), impl);
                        }
                    }
                    IAPResult iapResultPending = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_PENDING);
                    purchaseListener.onPurchase(iapResultPending, impl);

                    break;
                // Purchase is Unspecified or others.
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    // Any other purchase state is reported to the caller as MARKET_ERROR along
                    // with the processed purchase.
                    IAPResult iapResultMarketError = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR);
                    purchaseListener.onPurchase(iapResultMarketError, impl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnedPurchase;
    }

    /**
     * Handles the purchase returned by a subscription replacement flow. It always records the item
     * type as subs, applies the request's transactionId, and prices the purchase from the first
     * pricing phase of the first cached subscription offer. Returns null when the product matches
     * neither side of the replacement or the request JSON cannot be read.
     */
    private PurchaseImpl responseReplaceSubs(int resultCode, final Purchase purchase) {
        PurchaseImpl replaceSubscriptions = null;
        try {
            JSONObject jsonObject = new JSONObject(purchaseInfo);

            String productId = "";
            if (purchase.getProducts().size() > 0) productId = purchase.getProducts().get(0);

            // A purchase is accepted when its product equals either the new productId or the
            // oldSku of the request: for {productId:"gold", oldSku:"silver"}, a purchase of "gold"
            // or "silver" is handled here, while "bronze" goes to saveExtraPurchase and the method
            // returns null.
            if (!productId.equals(jsonObject.optString("productId")) && !productId.equals(jsonObject.optString("oldSku"))) {
                Log.d(TAG, "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
                return replaceSubscriptions;
            }

            Log.d(TAG, "replace subscription");
            final PurchaseImpl impl = new PurchaseImpl(purchase);
            replaceSubscriptions = impl;
            impl.setTransactionId(jsonObject.optLong("transactionId"));
            impl.setItemType("subs");

            ProductDetails skuDetails = getSkuDetails(productId);
            if (skuDetails != null) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = skuDetails.getSubscriptionOfferDetails();
                if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail = subscriptionOfferDetails.get(0);
                    if (subscriptionOfferDetail != null) {
                        List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                        if (pricingPhaseList.size() > 0) {
                            ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                            String currencyCodeOnMarket = pricingPhase.getPriceCurrencyCode();
                            long amountMicrosOnMarket = pricingPhase.getPriceAmountMicros();

                            impl.setCurrencyCodeOnMarket(currencyCodeOnMarket);
                            impl.setAmountMicrosOnMarket(amountMicrosOnMarket);
                        }
                    }
                }
            }

            // State handling mirrors responsePurchase, except that a paid purchase is always
            // acknowledged rather than consumed and a pending one is only reported, with no
            // pending record kept.
            switch (purchase.getPurchaseState()) {
                // Purchase is Paid
                case Purchase.PurchaseState.PURCHASED:
                    List<ConcurrentWork> acknowledgeWorks = new ArrayList<>();
                    if (saveTransaction(impl)) acknowledgeWorks.add(getAcknowledgeWork(impl));

                    ConcurrentWorkHelper.waitForAllDone(acknowledgeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "replaceSubs acknowledge done.");

                            if (replaceSubscriptionsListener != null) {
                                IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                                replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, impl);
                            }
                        }
                    });

                    break;
                // Purchase is pending
                case Purchase.PurchaseState.PENDING:
                    IAPResult iapResultPending = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_PENDING);
                    replaceSubscriptionsListener.onReplaceSubscriptions(iapResultPending, impl);

                    break;
                // Purchase is Unspecified or others.
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    IAPResult iapResultMarketError = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR);
                    replaceSubscriptionsListener.onReplaceSubscriptions(iapResultMarketError, impl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return replaceSubscriptions;
    }

    /**
     * Handles purchases not tied to the pending request by storing them and finishing them with
     * the market, without telling any listener. Nothing happens unless the product's details are
     * already cached, since both the item type and the price are taken from them.
     */
    private void saveExtraPurchase(final Purchase purchase) {
        String productId = "";
        if (purchase.getProducts().size() > 0) productId = purchase.getProducts().get(0);

        Log.d(TAG, productId);
        ProductDetails skuDetails = getSkuDetails(productId);
        if (skuDetails != null) {
            final PurchaseImpl impl = new PurchaseImpl(purchase);
            // A purchase may already carry a transaction ID; only 0 is replaced, by the developer
            // payload, a stored pending record or a generated ID, in that order.
            if (impl.getTransactionId() == 0) {
                impl.setTransactionId(this.retriveTransactionID(impl));
            }

            String itemType = "inapp";
            if (skuDetails.getProductType().equalsIgnoreCase("inapp")) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    String currencyCodeOnMarket = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                    long amountMicrosOnMarket = oneTimePurchaseOfferDetails.getPriceAmountMicros();

                    impl.setCurrencyCodeOnMarket(currencyCodeOnMarket);
                    impl.setAmountMicrosOnMarket(amountMicrosOnMarket);
                }
            } else {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = skuDetails.getSubscriptionOfferDetails();
                if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail = subscriptionOfferDetails.get(0);
                    if (subscriptionOfferDetail != null) {
                        List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                        if (pricingPhaseList.size() > 0) {
                            ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                            String currencyCodeOnMarket = pricingPhase.getPriceCurrencyCode();
                            long amountMicrosOnMarket = pricingPhase.getPriceAmountMicros();

                            impl.setCurrencyCodeOnMarket(currencyCodeOnMarket);
                            impl.setAmountMicrosOnMarket(amountMicrosOnMarket);
                        }
                    }
                }
            }

            // The recorded item type follows the cached product type: SUBS gives subs, and
            // anything else, including an empty type, keeps inapp.
            if (!TextUtils.isEmpty(skuDetails.getProductType()) && skuDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                itemType = "subs";
            }
            impl.setItemType(itemType);

            Logger.INSTANCE.d("saveExtraPurchase: " + impl.toJSONString());

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    List<ConcurrentWork> consumeWorks = new ArrayList<>();
                    if (!itemType.equals("subs")) { // Inapp consume
                        // For one-time items, the kindType in the cached SKU list decides
                        // handling. Items with kindType "Y" are never saved: they are consumed
                        // only when the market already reports them acknowledged, their
                        // transaction ID is set to 0 and a response log with RESPONSE_OK is sent.
                        // Other one-time items are saved and then consumed.
                        Map<String, String> skuTypeMap = getSkuTypeMap();
                        String kindType = skuTypeMap.get(productId);
                        if (kindType != null && kindType.equals("Y")) { // is Youtube Reward Item?
                            Log.d(TAG, "YoutubeReward item is skipped.");

                            if (purchase.isAcknowledged()) { // YoutubeReward item market consume.
                                Log.d(TAG, "YoutubeReward item market consume.");
                                consumeWorks.add(getConsumeWork(impl));
                            }

                            impl.setTransactionId(0); // don't need transactionId
                            IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                            LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), iapResult, impl, null);
                        } else if (saveTransaction(impl)) {
                            consumeWorks.add(getConsumeWork(impl));
                        }
                    } else { // Subscription acknowledge
                        if (saveTransaction(impl)) consumeWorks.add(getAcknowledgeWork(impl));
                    }

                    // The completion callback only logs, since no caller is waiting on extra
                    // purchases.
                    ConcurrentWorkHelper.waitForAllDone(consumeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "saveExtraPurchase consume/acknowledge done.");
                        }
                    });

                    break;
                case Purchase.PurchaseState.PENDING:
                    // Pending purchases follow the same recording rule as in responsePurchase and
                    // are otherwise left for a later queryPurchasesInapp pass to pick up.
                    if (!itemType.equals("subs")) { // Inapp only
                        long transactionId = impl.getTransactionId();
                        if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                            DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), impl);
                        }
                    }

                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE: // Purchase has an unknown state.
                default:
            }
        }
    }

    /**
     * Asks the client whether a feature such as SUBSCRIPTIONS is available; any code other than OK
     * counts as unsupported and is logged at info level.
     */
    private boolean isSupported(String feature) {
        BillingResult billingResult = mBillingClient.isFeatureSupported(feature);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "isSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Starts connecting and runs the follow-up task after setup finishes with any code, and also
     * on a disconnect, storing the code in mConnectErrorCode first. Because the task runs on
     * failure too, every request task begins by checking isReady and reports mConnectErrorCode
     * when the client is still not ready.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        Log.d(TAG, "[BillingManager] startServiceConnection");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mConnectErrorCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished - Success");
                } else {
                    Log.d(TAG, "onBillingSetupFinished - " + billingResult);
                }

                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // -1 is the SERVICE_DISCONNECTED code, so getErrorMessageFromGoogle returns its
                // disconnected message for failures reported after this.
                mConnectErrorCode = -1;
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }
        });
    }

    /**
     * Runs the task on the calling thread when the client is ready; otherwise the task runs later
     * from the connection callback, so listeners may be called from either path.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Fetches details for a batch of product IDs of one type and caches each returned product.
     * Even when the market query fails, the failure is only logged and the listener receives
     * RESPONSE_OK with an empty map, so callers detect unavailable products by absent keys rather
     * than by the result code.
     */
    public void skuList(List<String> skuProductIds, String skuType, SkuListener skuListener) {
        final List<String> skusList = skuProductIds;
        final String type = skuType;
        final SkuListener listener = skuListener;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Check Service Connection
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                    listener.onSku(iapResult, null);
                } else {
                    // Only the exact value "subs" selects subscriptions; "inapp", "P" or any other
                    // value queries one-time products.
                    final String skuType = (type.equals("subs")) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for (String productId : skusList) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(skuType)
                                .build());
                    }
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "onProductDetailsResponse fail");

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                                params.put("resultMessage", billingResult.getDebugMessage());
                                params.put("skuType", skuType);
                                params.put("skus", TextUtils.join(",", skusList));
                                Logger.INSTANCE.e("[skuList] onProductDetailsResponse fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", params);
                            }

                            // Only products the market returned appear in the map; an unknown ID
                            // is simply absent rather than reported as an error.
                            Map<String, ProductDetails> skuDetailsMap = new HashMap<String, ProductDetails>();
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    Log.d(TAG, "[skuList] " + productDetails.toString());
                                    addSkuDetails(productDetails);

                                    skuDetailsMap.put(productDetails.getProductId(), productDetails);
                                }
                            }
                            IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                            listener.onSku(iapResult, skuDetailsMap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a single-product billing flow described by the itemInfo JSON. After the readiness and
     * subscription-support checks it stores the listener and itemInfo in fields, queries the
     * product's details, caches them and launches the flow on the UI thread; the purchase outcome
     * then arrives in onPurchasesUpdated rather than here. Failures found before launch are
     * reported straight to the listener passed in.
     */
    public void purchase(final Activity activity, final String itemInfo, final PurchaseListener purchaseListener) {
        Log.d(TAG, "[BillingManager] purchase");

        final PurchaseListener listener = purchaseListener;
        Runnable purchaseRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run purchaseRunnable");

                // Check Service Connection
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    try {
                        // Even when the client is unavailable, the listener gets a placeholder
                        // purchase built from itemInfo, or null when itemInfo is not JSON, with
                        // mConnectErrorCode as the detail code.
                        JSONObject jsonObject = new JSONObject(itemInfo);
                        PurchaseImpl purchase = new PurchaseImpl(jsonObject.optLong("transactionId"), jsonObject.optString("productId"));
                        IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                        listener.onPurchase(iapResult, purchase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                        listener.onPurchase(iapResult, null);
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(itemInfo);
                        final JSONObject purchaseJson = jsonObject;

                        final String skuType;
                        // getString throws when kindType is missing, which ends in the
                        // EXCEPTION_OCCURE branch below; "P" selects subscriptions and every other
                        // value one-time products.
                        if (jsonObject.getString("kindType").equals("P")) {
                            skuType = BillingClient.ProductType.SUBS;
                            // Check Subscriptions supported on Current Device
                            if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                                Log.e(TAG, "not supported subscriptions");
                                PurchaseImpl purchase = new PurchaseImpl(jsonObject.optLong("transactionId"), jsonObject.optString("productId"));
                                // The unsupported-subscriptions case returns before any field is
                                // set, so an earlier flow's state is left as it was.
                                IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                                listener.onPurchase(iapResult, purchase);
                                return;
                            }
                        } else {
                            skuType = BillingClient.ProductType.INAPP;
                        }

                        // The fields are set before the product query so that onPurchasesUpdated
                        // can match the flow's result; the query targets only this product and
                        // type.
                        BillingManager.this.purchaseListener = listener;
                        purchaseInfo = itemInfo;

                        final String productId = jsonObject.getString("productId");
                        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(skuType)
                                .build());
                        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                // A placeholder purchase is built first so each failure path can
                                // hand the caller its own transactionId and productId.
                                PurchaseImpl purchase = new PurchaseImpl(purchaseJson.optLong("transactionId"), purchaseJson.optString("productId"));
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.e(TAG, "querySkuDetailsAsync fail");
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                                    params.put("resultMessage", billingResult.getDebugMessage());
                                    params.put("skuType", skuType);
                                    params.put("skus", productId);
                                    Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", params);

                                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode()));
                                    listener.onPurchase(iapResult, purchase);
                                    return;
                                }

                                if (productDetailsList.size() > 0) {
                                    for (ProductDetails productDetails : productDetailsList) {
                                        Log.d(TAG, "[purchase] " + productDetails.toString());
                                        addSkuDetails(productDetails);

                                        // Every returned detail is cached even if it is not the
                                        // requested one; the first whose ID matches launches the
                                        // flow and ends the callback.
                                        if (productDetails.getProductId().equals(productId)) {
                                            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails);
                                            // A subscription needs an offer token; the first
                                            // offer's token is used, so the order in which the
                                            // market returns offers decides which plan is bought.
                                            if (productDetails.getProductType().equalsIgnoreCase("subs") && productDetails.getSubscriptionOfferDetails() != null) {
                                                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                                productDetailsParamsBuilder.setOfferToken(offerToken);
                                            }
                                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                            productDetailsParamsList.add(productDetailsParamsBuilder.build());

                                            final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(productDetailsParamsList);

                                            // The account ID sent with the flow is the Base64 AES
                                            // ciphertext of the player ID, attached only when
                                            // shorter than 65 characters. With 16-byte blocks, a
                                            // player ID of up to 47 bytes pads to at most 48 bytes
                                            // and encodes to 64 characters, so it is kept; 48
                                            // bytes pads to 64 and encodes to 88 characters, so it
                                            // is left off.
                                            String accountId = encrypt(SessionImpl.getInstance().getPlayerID());
                                            if (!TextUtils.isEmpty(accountId) && accountId.length() < 65) {
                                                builder.setObfuscatedAccountId(accountId);
                                            }
                                            // The profile ID is the SHA-256 hex of the cached
                                            // character ID, always 64 characters, so the length
                                            // check passes whenever hashing succeeds.
                                            String characterID = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                            if (!TextUtils.isEmpty(characterID)) {
                                                String profileId = digestSha256(characterID);
                                                if (!TextUtils.isEmpty(profileId) && profileId.length() < 65) {
                                                    builder.setObfuscatedProfileId(profileId);
                                                }
                                            }

                                            // launchBillingFlow is posted to the activity's UI
                                            // thread instead of being called from the query
                                            // callback.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mBillingClient.launchBillingFlow(activity, builder.build());
                                                }
                                            });

                                            return;
                                        }
                                    }
                                }

                                // Reached when the market returned no details or none matched the
                                // requested ID: the request is logged as an invalid product and
                                // reported as ITEM_INVALIDATE with the placeholder purchase.
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                                params.put("resultMessage", billingResult.getDebugMessage());
                                params.put("transactionId", Long.toString(purchase.getTransactionId()));
                                params.put("productId", purchase.getProductId());
                                Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_PURCHASE_INVALID_PRODUCT_ERROR", params);
                                IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                                listener.onPurchase(iapResult, purchase);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error reports EXCEPTION_OCCURE with no purchase.
                        IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.EXCEPTION_OCCURE);
                        listener.onPurchase(iapResult, null);
                    }
                }
            }
        };

        executeServiceRequest(purchaseRunnable);
    }

    /**
     * Collects purchases the market still holds for both types, storing and finishing each with
     * the market, and returns them in one list. The two type queries run as parallel
     * ConcurrentWork items sharing the same output list; each calls finish() once its query
     * reports. sendRemainLog is passed down as pendingResult: false sends purchases not yet
     * PURCHASED to the remain log and skips them, true includes them.
     */
    public void getRemainTransactions(final boolean sendRemainLog, final QueryPurchasesFinishedListener queryPurchasesFinishedListener) {
        final QueryPurchasesFinishedListener listener = queryPurchasesFinishedListener;
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (!mBillingClient.isReady()) {
                    // The connection error code is set as the detail code separately, and the
                    // listener receives a null list.
                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), getErrorMessageFromGoogle(mConnectErrorCode));
                    iapResult.setDetailCode(mConnectErrorCode);
                    Log.e(TAG, "Can not connect service.");
                    listener.onQueryPurchasesFinished(iapResult, null);
                } else {
                    final List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                    List<ConcurrentWork> concurrentWorks = new ArrayList<>();
                    concurrentWorks.add(new ConcurrentWork() {
                        @Override
                        public void run() {
                            queryPurchasesSubscriptions(sendRemainLog, new QueryPurchasesFinishedListener() {
                                @Override
                                public void onQueryPurchasesFinished(IAPResult iapResult, List<net.zalvovan.m.billing.raven.Purchase> subscriptionPurchases) {
                                    // A failed type query delivers null and is skipped here, so
                                    // the final result is still RESPONSE_OK carrying only the
                                    // other type's purchases.
                                    if (subscriptionPurchases != null && !subscriptionPurchases.isEmpty()) {
                                        purchases.addAll(subscriptionPurchases);
                                    }
                                    finish();
                                }
                            });
                        }
                    });
                    concurrentWorks.add(new ConcurrentWork() {
                        @Override
                        public void run() {
                            queryPurchasesInapp(sendRemainLog, new QueryPurchasesFinishedListener() {
                                @Override
                                public void onQueryPurchasesFinished(IAPResult iapResult, List<net.zalvovan.m.billing.raven.Purchase> inAppPurchases) {
                                    if (inAppPurchases != null && !inAppPurchases.isEmpty()) {
                                        purchases.addAll(inAppPurchases);
                                    }
                                    finish();
                                }
                            });
                        }
                    });

                    // The final listener fires when both works have finished or when the limit of
                    // 30 given to waitForAllDone is reached, with whatever the shared list holds
                    // by then.
                    ConcurrentWorkHelper.waitForAllDone(concurrentWorks, 30, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "queryPurchases subs/inapp done.");
                            if (listener != null) {
                                IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                                listener.onQueryPurchasesFinished(iapResult, purchases);
                            }
                        }
                    });
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Lists owned subscriptions, drops those whose token is in the stored subscription status or
     * in the stored exclusion map, then stores and acknowledges the rest. Only purchases that
     * saveTransaction accepted are returned, after all queued acknowledgements have reported. An
     * empty list at any stage returns RESPONSE_OK with null instead of an empty list.
     */
    private void queryPurchasesSubscriptions(final boolean pendingResult, final QueryPurchasesFinishedListener queryPurchasesFinishedListener) {
        final QueryPurchasesFinishedListener listener = queryPurchasesFinishedListener;
        // t1 is captured by the callback only to log how long the query took.
        long t1 = System.currentTimeMillis();
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                long t2 = System.currentTimeMillis();
                Log.i(TAG, "Querying purchases (type:" + "SUBS" + ") elapsed time: " + (t2 - t1) + "ms");

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "queryPurchasesAsync(type:" + "SUBS" + ") fail");

                    HashMap params = new HashMap<>();
                    params.put("resultCode", billingResult.getResponseCode());
                    params.put("resultMessage", billingResult.getDebugMessage());
                    params.put("skuType", "subs");
                    Logger.INSTANCE.e("market queryPurchasesAsync(type:" + "SUBS" + ") fail - " + billingResult.getResponseCode(), "IAP_REMAIN_MARKET_ERROR", params);

                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                    listener.onQueryPurchasesFinished(iapResult, null);
                } else {
                    if (purchases.isEmpty()) {
                        IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onQueryPurchasesFinished(iapResult, null);
                    } else {
                        // exclude transactions by "SubscriptionsStatus"
                        List<Purchase> itemFiltered = excludeSubscriptionsStatus(purchases);
                        if (itemFiltered == null || itemFiltered.isEmpty()) {
                            listener.onQueryPurchasesFinished(new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK), null);
                            return;
                        }

                        // exclude transactions by "ExcludeSubsciptions" (change Plan)
                        List<Purchase> purchaseList = excludeVerifyPU(itemFiltered);
                        if (purchaseList == null || purchaseList.isEmpty()) {
                            listener.onQueryPurchasesFinished(new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK), null);
                            return;
                        }

                        final List<net.zalvovan.m.billing.raven.Purchase> purchaseListReturned = new ArrayList<>();
                        final List<ConcurrentWork> acknowledgeWorks = new ArrayList<>();
                        for (Purchase purchaseItem : purchaseList) {
                            String productId = "";
                            if (purchaseItem.getProducts().size() > 0) productId = purchaseItem.getProducts().get(0);

                            Log.d(TAG, productId);
                            Log.d(TAG, purchaseItem.getOriginalJson());

                            final PurchaseImpl impl = new PurchaseImpl(purchaseItem);
                            impl.setItemType("subs");

                            ProductDetails skuDetails = getSkuDetails(productId);
                            if (skuDetails != null) {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = skuDetails.getSubscriptionOfferDetails();
                                if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail = subscriptionOfferDetails.get(0);
                                    if (subscriptionOfferDetail != null) {
                                        List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                                        if (pricingPhaseList.size() > 0) {
                                            ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                                            String currencyCodeOnMarket = pricingPhase.getPriceCurrencyCode();
                                            long amountMicrosOnMarket = pricingPhase.getPriceAmountMicros();

                                            impl.setCurrencyCodeOnMarket(currencyCodeOnMarket);
                                            impl.setAmountMicrosOnMarket(amountMicrosOnMarket);
                                        }
                                    }
                                }
                            }

                            // A purchase not yet PURCHASED is sent to the remain log and skipped
                            // when pendingResult is false; when true it is saved like the others,
                            // and acknowledge later skips the market call because its state is not
                            // PURCHASED.
                            if (purchaseItem.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                Log.d(TAG, "purchaseState is not PURCHASED. state: " + purchaseItem.getPurchaseState());
                                if (!pendingResult) {
                                    Log.d(TAG, "Pending transaction is skipped.");
                                    Context context = ActivityManager.getInstance().getApplicationContext();

                                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                                    List<net.zalvovan.m.billing.raven.Purchase> remainPurchases = new ArrayList<>();
                                    remainPurchases.add(impl);
                                    LogManager.sendGetRemainLog(context, iapResult, remainPurchases);
                                    continue;
                                }
                            }


                            // A subscription with no transaction ID gets a generated one;
                            // saveTransaction may still replace it with the ID of an earlier
                            // stored record for the same token.
                            if (impl.getTransactionId() == 0) {
                                impl.setTransactionId(Utility.generateTransactionId(9));
                            }

                            if (saveTransaction(impl)) {
                                acknowledgeWorks.add(getAcknowledgeWork(impl));
                                purchaseListReturned.add(impl);
                            }
                        }

                        // The listener fires once every queued acknowledgement has reported, with
                        // only the purchases that were saved.
                        ConcurrentWorkHelper.waitForAllDone(acknowledgeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                            @Override
                            public void onFinishAll() {
                                Log.d(TAG, "queryPurchases:subs consumes done.");
                                if (listener != null) {
                                    listener.onQueryPurchasesFinished(new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK), purchaseListReturned);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns a copy of the input minus purchases whose token appears in the subscription status
     * stored for the current player; status entries without a purchaseToken are ignored. Removal
     * acts on the copy while the input is iterated, so the input list is left unchanged. For
     * example, input [A, B] with a status entry holding B's token returns [A].
     */
    private List<Purchase> excludeSubscriptionsStatus(List<Purchase> inputPurchases) {
        List<Purchase> purchases = new ArrayList<>(inputPurchases);

        List<JSONObject> subStatus = DataManager.loadSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (subStatus != null && subStatus.size() > 0) {
            Map<String, JSONObject> subStatusMap = new HashMap<>();
            for (JSONObject subItem : subStatus) {
                String purchaseToken = subItem.optString("purchaseToken");
                if (!TextUtils.isEmpty(purchaseToken)) {
                    subStatusMap.put(purchaseToken, subItem);
                }
            }

            if (subStatusMap.size() > 0) {
                Iterator<Purchase> purchaseIterator = inputPurchases.iterator();
                while (purchaseIterator.hasNext()) {
                    Purchase purchase = purchaseIterator.next();
                    if (subStatusMap.containsKey(purchase.getPurchaseToken())) {
                        Log.v(TAG, "subStatusMap.containsKey : " + purchase.getOriginalJson());
                        purchases.remove(purchase);
                    }
                }
            }
        }
        return purchases;
    }

    /**
     * Same filter as excludeSubscriptionsStatus, but the tokens compared are the keys of the
     * current player's stored exclusion map; the input list is left unchanged.
     */
    private List<Purchase> excludeVerifyPU(List<Purchase> inputPurchases) {
        List<Purchase> purchases = new ArrayList<>(inputPurchases);

        Map<String, net.zalvovan.m.billing.raven.Purchase> verifyPUMap = DataManager.loadExcludeSubscriptions(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (verifyPUMap != null && verifyPUMap.size() > 0) {
            Iterator<Purchase> purchaseIterator = inputPurchases.iterator();
            while (purchaseIterator.hasNext()) {
                Purchase purchase = purchaseIterator.next();
                if (verifyPUMap.containsKey(purchase.getPurchaseToken())) {
                    Log.v(TAG, "verifyMap.containsKey : " + purchase.getOriginalJson());
                    purchases.remove(purchase);
                }
            }
        }
        return purchases;
    }

    /**
     * Lists one-time purchases still owned, stores and consumes the eligible ones and returns
     * those stored. For purchases not yet PURCHASED it looks up the stored pending record by token
     * to recover the transaction ID. Items whose cached kindType is "Y" are logged and consumed
     * only if already acknowledged, and are never returned.
     */
    private void queryPurchasesInapp(final boolean pendingResult, final QueryPurchasesFinishedListener queryPurchasesFinishedListener) {
        final QueryPurchasesFinishedListener listener = queryPurchasesFinishedListener;
        long t1 = System.currentTimeMillis();
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {

                long t2 = System.currentTimeMillis();
                Log.i(TAG, "Querying purchases (type:" + "INAPP" + ") elapsed time: " + (t2 - t1) + "ms");

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "queryPurchasesAsync(type:" + "INAPP" + ") fail");

                    HashMap params = new HashMap<>();
                    params.put("resultCode", billingResult.getResponseCode());
                    params.put("resultMessage", billingResult.getDebugMessage());
                    params.put("skuType", "inapp");
                    Logger.INSTANCE.e("market queryPurchasesAsync(type:" + "INAPP" + ") fail - " + billingResult.getResponseCode(), "IAP_REMAIN_MARKET_ERROR", params);

                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                    listener.onQueryPurchasesFinished(iapResult, null);
                } else {
                    if (purchaseList.isEmpty()) {
                        Log.d(TAG, "purchaseList is null or empty.");
                        listener.onQueryPurchasesFinished(new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK), null);
                    } else {
                        Log.d(TAG, "purchaseList size : " + purchaseList.size());

                        Context context = ActivityManager.getInstance().getApplicationContext();

                        final List<net.zalvovan.m.billing.raven.Purchase> listPurchase = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                        final List<ConcurrentWork> consumeWorks = new ArrayList<>();
                        final Map<String, Long> iapPendingPurchaseMap = new HashMap<>();
                        for (Purchase purchase : purchaseList) {
                            Log.d(TAG, purchase.getOriginalJson());

                            final PurchaseImpl impl = new PurchaseImpl(purchase);
                            impl.setItemType("inapp");

                            String productId = "";
                            if (purchase.getProducts().size() > 0) productId = purchase.getProducts().get(0);

                            ProductDetails skuDetails = getSkuDetails(productId);
                            if (skuDetails != null) {
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();
                                if (oneTimePurchaseOfferDetails != null) {
                                    String currencyCodeOnMarket = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                    long amountMicrosOnMarket = oneTimePurchaseOfferDetails.getPriceAmountMicros();

                                    impl.setCurrencyCodeOnMarket(currencyCodeOnMarket);
                                    impl.setAmountMicrosOnMarket(amountMicrosOnMarket);
                                }
                            }

                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                Log.d(TAG, "purchaseState is not PURCHASED. state: " + purchase.getPurchaseState());
                                // The map collects only pending purchases seen in this query whose
                                // stored ID was found; it is written once through
                                // saveInappPendingPurchases after the loop.
                                long transactionId = DataManager.findInappPendingPurchase(context, impl.getToken());
                                if (transactionId != 0) iapPendingPurchaseMap.put(impl.getToken(), transactionId);

                                if (!pendingResult) {
                                    Log.d(TAG, "Pending transaction is skipped.");

                                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                                    List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<>();
                                    purchases.add(impl);
                                    LogManager.sendGetRemainLog(context, iapResult, purchases);
                                    continue;
                                }
                            }


                            boolean isSkip = false;
                            // kindType is null for products missing from the cached SKU list, so
                            // they are handled as ordinary items.
                            Map<String, String> skuTypeMap = getSkuTypeMap();
                            String kindType = skuTypeMap.get(productId);
                            if (kindType != null && kindType.equals("Y")) { // is Youtube Reward Item?
                                Log.d(TAG, "YoutubeReward item is skipped.");

                                // YoutubeReward item market consume.
                                if (purchase.isAcknowledged()) {
                                    Log.d(TAG, "YoutubeReward item market consume.");
                                    consumeWorks.add(getConsumeWork(impl));
                                }

                                isSkip = true;
                            }

                            if (isSkip) {
                                IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                                List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<>();
                                purchases.add(impl);
                                LogManager.sendGetRemainLog(context, iapResult, purchases);
                            } else {
                                // ID fallback order is developer payload, stored pending record,
                                // then a generated ID; saveTransaction may then substitute the ID
                                // from an earlier stored record with the same token.
                                if (impl.getTransactionId() == 0) {
                                    impl.setTransactionId(retriveTransactionID(impl));
                                }

                                Logger.INSTANCE.d("queryPurchasesInapp: " + impl.toJSONString());

                                // A pending purchase kept because pendingResult is true is saved
                                // and gets a consume work, but consume skips the market call for
                                // any state other than PURCHASED.
                                if (saveTransaction(impl)) {
                                    listPurchase.add(impl);
                                    consumeWorks.add(getConsumeWork(impl));
                                }
                            }

                        }

                        DataManager.saveInappPendingPurchases(context, iapPendingPurchaseMap);

                        // The listener gets the stored purchases once every queued consume,
                        // including those for kindType "Y" items, has reported.
                        ConcurrentWorkHelper.waitForAllDone(consumeWorks, new ConcurrentWorkHelper.FinishAllListener() {
                            @Override
                            public void onFinishAll() {
                                Log.d(TAG, "queryPurchases:inapp consumes done.");
                                if (listener != null) {
                                    listener.onQueryPurchasesFinished(new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK), listPurchase);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns productId and purchaseToken pairs for every subscription the market reports, without
     * the exclusion filters, saving or acknowledgement that queryPurchasesSubscriptions applies.
     * Items are built before the response code is checked, so a failed query still passes whatever
     * list came back, under MARKET_ERROR.
     */
    public void restoreSubscriptions(final QuerySubscriptionsFinishedListener querySubscriptionsFinishedListener) {
        final QuerySubscriptionsFinishedListener listener = querySubscriptionsFinishedListener;
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                    listener.onQuerySubscriptionsFinished(iapResult, new JSONArray());
                } else {
                    if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                        IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(mConnectErrorCode));
                        listener.onQuerySubscriptionsFinished(iapResult, new JSONArray());
                    } else {
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                JSONArray items = new JSONArray();
                                if (purchases != null && purchases.size() > 0) {
                                    for (Purchase purchaseItem : purchases) {
                                        String productId = "";
                                        if (purchaseItem.getProducts().size() > 0) productId = purchaseItem.getProducts().get(0);

                                        Log.d(TAG, productId);

                                        JSONObject item = new JSONObject();
                                        try {
                                            item.put("productId", productId);
                                            item.put("purchaseToken", purchaseItem.getPurchaseToken());
                                            items.put(item);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK);
                                    listener.onQuerySubscriptionsFinished(iapResult, items);
                                } else {
                                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                                    listener.onQuerySubscriptionsFinished(iapResult, items);
                                }
                            }
                        });
                    }
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Wraps consume as a ConcurrentWork whose finish() runs from the consume callback on success,
     * failure or skip, so waitForAllDone is not held back by a failed consume.
     */
    private ConcurrentWork getConsumeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                consume(purchase, new ConsumeListener() {
                    @Override
                    public void onConsumed() {
                        finish();
                    }
                });
            }
        };
    }

    /**
     * Consumes a paid purchase by its token so the item can be bought again; a purchase in any
     * other state is skipped and counted as done. A failed consume is logged under
     * IAP_CONSUME_MARKET_ERROR but still reported as done, leaving the purchase owned for a later
     * queryPurchasesInapp pass.
     */
    private void consume(final PurchaseImpl purchase, final ConsumeListener consumeListener) {
        final ConsumeListener impledConsumeListener = consumeListener;

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "pending transaction. skip market consume.");
            impledConsumeListener.onConsumed();
            return;
        }

        Log.d(TAG, "market consume - " + purchase.getToken());

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getToken())
                .build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market consume success");
                } else {
                    Log.d(TAG, "market consume fail - " + billingResult);

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    params.put("resultMessage", billingResult.getDebugMessage());
                    params.put("transactionId", Long.toString(purchase.getTransactionId()));
                    params.put("purchaseToken", purchase.getToken());
                    Logger.INSTANCE.e("market consume fail - " + billingResult.getResponseCode(), "IAP_CONSUME_MARKET_ERROR", params);
                }

                impledConsumeListener.onConsumed();
            }
        });
    }

    /**
     * Same wrapping as getConsumeWork, around acknowledge.
     */
    private ConcurrentWork getAcknowledgeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                acknowledge(purchase, new AcknowledgeListener() {
                    @Override
                    public void onAcknowledged() {
                        finish();
                    }
                });
            }
        };
    }

    /**
     * Acknowledges a paid subscription by token, skipping purchases that are not PURCHASED or
     * already acknowledged; like consume, it reports completion on every outcome and logs failures
     * under IAP_ACKNOWLEDGE_MARKET_ERROR.
     */
    private void acknowledge(final PurchaseImpl purchase, final AcknowledgeListener acknowledgeListener) {
        final AcknowledgeListener impledListener = acknowledgeListener;

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "pending transaction. skip market acknowledge.");
            impledListener.onAcknowledged();
            return;
        }

        if (purchase.isAcknowledged()) {
            Log.d(TAG, "already acknowledged.");
            impledListener.onAcknowledged();
            return;
        }

        Log.d(TAG, "market acknowledge - " + purchase.getToken());

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getToken())
                .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market acknowledge success");
                } else {
                    Log.d(TAG, "market acknowledge fail - " + billingResult.getResponseCode());

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    params.put("resultMessage", billingResult.getDebugMessage());
                    params.put("transactionId", Long.toString(purchase.getTransactionId()));
                    params.put("purchaseToken", purchase.getToken());
                    Logger.INSTANCE.e("market acknowledge fail - " + billingResult.getResponseCode(), "IAP_ACKNOWLEDGE_MARKET_ERROR", params);
                }

                impledListener.onAcknowledged();
            }
        });
    }

    /**
     * Switches a subscription from the plan named by oldSku and oldPurchaseToken to productId.
     * Both SUBSCRIPTIONS and SUBSCRIPTIONS_UPDATE must be supported. The new product's details are
     * queried and the flow launched with the old token and a proration mode; the result then
     * arrives in onPurchasesUpdated and responseReplaceSubs.
     */
    public void replaceSubscriptions(final Activity activity, final String itemInfo, final ReplaceSubscriptionsListener replaceSubscriptionsListener) {
        final ReplaceSubscriptionsListener listener = replaceSubscriptionsListener;
        Runnable purchaseSubs = new Runnable() {
            @Override
            public void run() {
                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                    Log.e(TAG, "not supported subscriptions");
                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onReplaceSubscriptions(iapResult, null);
                    return;
                }

                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)) {
                    Log.e(TAG, "not supported subscriptions update");
                    IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onReplaceSubscriptions(iapResult, null);
                    return;
                }

                // The listener is stored before parsing, while purchaseInfo is set only once
                // itemInfo has parsed as JSON.
                BillingManager.this.replaceSubscriptionsListener = listener;
                try {
                    final JSONObject jsonObject = new JSONObject(itemInfo);
                    purchaseInfo = itemInfo;

                    Log.d(TAG, "replace subscriptions - " + itemInfo);

                    final String nextProductId = jsonObject.optString("productId");
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(nextProductId).setProductType(BillingClient.ProductType.SUBS).build());

                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "querySkuDetailsAsync fail");
                                IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                                PurchaseImpl purchase = new PurchaseImpl(jsonObject.optLong("transactionId"), jsonObject.optString("productId"));
                                listener.onReplaceSubscriptions(iapResult, purchase);
                                return;
                            }

                            if (productDetailsList.size() > 0) {
                                // prorationMode defaults to IMMEDIATE_WITH_TIME_PRORATION when
                                // absent; DEFERRED also removes the old product from the player's
                                // stored exclusions before the flow is launched.
                                final int prorationMode = jsonObject.optInt("prorationMode", BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
                                final String oldProductId = jsonObject.optString("oldSku");
                                final String purchaseToken = jsonObject.optString("oldPurchaseToken");
                                for (ProductDetails productDetails : productDetailsList) {
                                    Log.d(TAG, "[replace] " + productDetails.toString());

                                    if (productDetails.getProductId().equals(nextProductId)) {
                                        final String playerID = SessionImpl.getInstance().getPlayerID();
                                        if (prorationMode == BillingFlowParams.ProrationMode.DEFERRED) {
                                            DataManager.removeExcludeSubscription(activity.getApplicationContext(), playerID, oldProductId);
                                        }

                                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails);
                                        // As in purchase, the first subscription offer's token
                                        // selects the plan.
                                        if (productDetails.getSubscriptionOfferDetails() != null) {
                                            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                            builder.setOfferToken(offerToken);
                                        }
                                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                        productDetailsParamsList.add(builder.build());

                                        // The update params tie the new purchase to the old one
                                        // through its purchase token, so the market replaces that
                                        // subscription instead of adding a second one.
                                        final BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productDetailsParamsList)
                                                .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldPurchaseToken(purchaseToken)
                                                .setReplaceProrationMode(prorationMode)
                                                .build());

                                        // Account and profile IDs follow the same encryption,
                                        // hashing and 64-character limits as in purchase.
                                        String accountId = encrypt(SessionImpl.getInstance().getPlayerID());
                                        if (!TextUtils.isEmpty(accountId) && accountId.length() < 65) {
                                            flowParamsBuilder.setObfuscatedAccountId(accountId);
                                        }
                                        String characterID = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                        if (!TextUtils.isEmpty(characterID)) {
                                            String profileId = digestSha256(characterID);
                                            if (!TextUtils.isEmpty(profileId) && profileId.length() < 65) {
                                                flowParamsBuilder.setObfuscatedProfileId(profileId);
                                            }
                                        }

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBillingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                                            }
                                        });

                                        return;
                                    }
                                }
                            }

                            // No returned product matched nextProductId: reported as
                            // ITEM_INVALIDATE with a placeholder purchase from the request.
                            IAPResult iapResult = new IAPResult(net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                            PurchaseImpl purchase = new PurchaseImpl(jsonObject.optLong("transactionId"), jsonObject.optString("productId"));
                            listener.onReplaceSubscriptions(iapResult, purchase);
                        }
                    });

                } catch (JSONException e) {
                    // The parser's message is returned with a fixed replace-specific code, and no
                    // purchase is passed.
                    Log.e(TAG, e.getMessage());
                    IAPResult iapResult = new IAPResult(-8623004, e.getMessage() + " (purchase & replace json parsing)");
                    listener.onReplaceSubscriptions(iapResult, null);
                }
            }
        };

        executeServiceRequest(purchaseSubs);
    }

    /**
     * Stores the purchase locally, first removing earlier records with the same purchase token
     * after carrying their transaction ID over, unless that ID is 0 or its decimal form starts
     * with 9. Returns false only when the context or the purchase is null; a NullPointerException
     * from the save is printed and true is still returned.
     */
    private boolean saveTransaction(net.zalvovan.m.billing.raven.Purchase purchase) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null || purchase == null) {
            Log.d(TAG, "fail to save transaction");
            return false;
        }

        List<net.zalvovan.m.billing.raven.Purchase> listTransaction = DataManager.loadTransactions(context);
        if (listTransaction != null && listTransaction.size() > 0) {
            List<net.zalvovan.m.billing.raven.Purchase> removePurchases = new ArrayList<>();

            String theToken = "";
            for (net.zalvovan.m.billing.raven.Purchase savedPurchase : listTransaction) {
                theToken = savedPurchase.getToken();
                // A record without a token field has its token read from the purchaseToken inside
                // its Base64 purchase data; undecodable or non-JSON data gives an empty token,
                // which matches only an incoming purchase whose token is also empty.
                if (TextUtils.isEmpty(theToken)) {
                    theToken = "";
                    try {
                        JSONObject purchaseDataJson = new JSONObject(new String(Base64.decode(savedPurchase.getPurchaseData(), Base64.NO_WRAP)));
                        theToken = purchaseDataJson.optString("purchaseToken");
                    } catch (IllegalArgumentException | JSONException e) {
                        theToken = "";
                    }
                }

                if (theToken.equals(purchase.getToken())) {
                    Log.d(TAG, "already saved token: " + theToken);
                    long transactionId = savedPurchase.getTransactionId();
                    // For example, a stored record with token T and ID 1200345 and an incoming
                    // purchase with token T and ID 9000001: the incoming purchase takes 1200345,
                    // the stored record is removed and the incoming one saved.
                    if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                        Log.d(TAG, "update transactionId from saved purchase transactionId: " + transactionId);
                        purchase.setTransactionId(transactionId);
                    }
                    removePurchases.add(savedPurchase);
                }
            }
            if (removePurchases.size() > 0) {
                DataManager.removeTransactions(context, removePurchases);
            }
        }

        try {
            DataManager.saveTransaction(context, purchase);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "save transaction");

        return true;
    }

    /**
     * Returns null for products not fetched yet, which callers treat as having no market price.
     */
    public ProductDetails getSkuDetails(String skuProductId) {
        return mSkuMap.get(skuProductId);
    }

    void addSkuDetails(ProductDetails productDetails) {
        mSkuMap.put(productDetails.getProductId(), productDetails);
    }

    /**
     * Prefers the market's debug message and falls back to the fixed text for the code when that
     * message is null or empty.
     */
    public String getErrorMessageFromGoogle(int code, String debugMessage) {
        if (!TextUtils.isEmpty(debugMessage)) return debugMessage;

        return getErrorMessageFromGoogle(code);
    }

    /**
     * Encrypts with AES/CBC and PKCS5 padding, using the Base64 key and IV held in the session
     * entries iapKey and iapIv, and returns Base64 without line breaks. Returns null when the
     * input, key or IV is empty or any crypto step throws, in which case callers leave the account
     * ID off. The text is turned into bytes with the platform default charset.
     */
    private String encrypt(String plainText) {
        if(TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        String key = SessionImpl.getInstance().getUrl("iapKey");
        String iv = SessionImpl.getInstance().getUrl("iapIv");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            Log.d(TAG, "Check GMC2 ( iapKey or iapIv )");
            return null;
        }

        try {
            byte[] raw = Base64.decode(key, Base64.DEFAULT);
            byte[] iv16 = Base64.decode(iv, Base64.DEFAULT);

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv16));

            byte[] encrypted = cipher.doFinal(plainText.getBytes());

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters, or null for
     * empty input or when hashing throws.
     */
    private String digestSha256(String plainText) {
        if(TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digested = md.digest(plainText.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : digested) {
                // Adding 0x100 forces three hex digits so substring(1) keeps two with any leading
                // zero: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511,
                // "1ff", then "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Finds a transaction ID for a purchase that has none. A numeric developer payload wins, so
     * "12345" gives 12345, while a non-numeric one is printed and ignored; next comes the stored
     * pending record for the token, and last a generated ID. Returns 0 for a null purchase.
     */
    private long retriveTransactionID(PurchaseImpl purchase) {
        if (purchase == null) return 0L;

        String transactionIDString = purchase.getDeveloperPayload();
        if (!TextUtils.isEmpty(transactionIDString)) {
            try {
                return Long.parseLong(transactionIDString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        long transactionID = DataManager.findInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchase.getToken());
        if (transactionID == 0) {
            transactionID = Utility.generateTransactionId(9);
        }

        return transactionID;
    }

    /**
     * Builds a productId to kindType map from the cached SKU list for the configured zone, store
     * "googleplay" and group "ALL"; it is empty when nothing is cached, so every lookup then gives
     * null. The list is loaded again on each call.
     */
    private Map<String, String> getSkuTypeMap() {
        Map<String, String> skuTypeMap = new HashMap<>();

        List<IAPSku> listSku = CacheManager.loadSkuList(ActivityManager.getInstance().getApplicationContext(), ConfigurationImpl.getInstance().getZone(), "googleplay", "ALL");
        if (listSku != null && listSku.size() > 0) {
            for (IAPSku item : listSku) {
                skuTypeMap.put(item.getProductId(), item.getKindType());
            }
        }

        return skuTypeMap;
    }

    /**
     * Fixed messages for the market response codes listed; any code not listed gets the generic
     * "Market error occurred" text.
     */
    public String getErrorMessageFromGoogle(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: // -2
                return "Requested feature is not supported by Play Store on the current device.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: // -1
                return "Play Store service is not connected now - potentially transient state.";
            case BillingClient.BillingResponseCode.OK: // 0
                return "Success";
            case BillingClient.BillingResponseCode.USER_CANCELED: // 1
                return "User cancelled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: // 2
                return "Service unavailable";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: // 3
                return "Billing API version is not supported for the type requested";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: // 4
                return "Requested product is not available for purchase";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: // 5
                return "Invalid arguments provided to the API.";
            case BillingClient.BillingResponseCode.ERROR: // 6
                return "Fatal error during the API action";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: // 7
                return "Failure to purchase since item is already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: // 8
                return "Failure to consume since item is not owned";
            default:
                return "Market error occurred";
        }
    }
}
