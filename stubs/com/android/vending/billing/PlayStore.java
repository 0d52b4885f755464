// Stand-in for the Play Store's in-app billing service on a device (the com.android.vending app), which no JVM run has.
// It is a BillingClient (the real abstract class of Play Billing 5.1.0); under Robolectric the program's own
// BillingClient.newBuilder(context)...build() gives it (see robolectric.properties and ShadowBillingClientBuilder).
// It answers unpaid: connected, no purchases, product details for the ids asked that the IAP server stand-in
// defines (backend.IapApi), and every purchase flow ends USER_CANCELED. Only a test's own call (putPurchase,
// putPayment) puts a purchase into it. It prints one line per call.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import backend.IapApi;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends BillingClient {
    /** purchaseToken → purchase JSON, for every purchase this store issued (kept after consume, for verify). */
    private static final Map<String, JSONObject> issued = new ConcurrentHashMap<>();
    /** purchaseToken → purchase JSON, for the purchases the account owns (not consumed). */
    private static final Map<String, JSONObject> owned = new ConcurrentHashMap<>();
    /** Products the user pays for in their next purchase flow. */
    private static final Set<String> payments = ConcurrentHashMap.newKeySet();
    private static final AtomicLong orders = new AtomicLong(10000);

    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    public PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: the account owns a paid purchase of this product, bought outside the app. Gives its token. */
    public static String putPurchase(String productId) {
        JSONObject json = issue(productId);
        owned.put(json.optString("purchaseToken"), json);
        print("putPurchase " + productId + " -> " + json.optString("purchaseToken"));
        return json.optString("purchaseToken");
    }

    /** A test's own call: the user pays in the next purchase flow of this product. */
    public static void putPayment(String productId) {
        payments.add(productId);
        print("putPayment " + productId);
    }

    /** A test's own call: an account with no purchase and no payment to come. */
    public static void reset() {
        owned.clear();
        payments.clear();
    }

    private static JSONObject issue(String productId) {
        Map<String, Object> product = IapApi.storeProduct(productId);
        if (product == null) throw new IllegalArgumentException("no such product in the store: " + productId);
        String token = UUID.randomUUID().toString().replace("-", "");
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.3300-" + orders.incrementAndGet())
                    .put("packageName", IapApi.APPLICATION_ID)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("autoRenewing", "subs".equals(product.get("type")))
                    .put("acknowledged", false);
            issued.put(token, json);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The product id of a purchase token this store issued, or null (used by the IAP server's verify). */
    public static String productOf(String purchaseToken) {
        JSONObject json = purchaseToken == null ? null : issued.get(purchaseToken);
        return json == null ? null : json.optString("productId");
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        print("startConnection -> OK");
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (Object asked : params.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) asked;
            ProductDetails details = details(product.zza(), product.zzb());
            if (details != null) list.add(details);
        }
        print("queryProductDetailsAsync " + params.zza().size() + " asked -> " + list.size());
        post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = ((BillingFlowParams.ProductDetailsParams) params.zzf().get(0)).zza().getProductId();
        if (!payments.remove(productId)) {
            print("launchBillingFlow " + productId + " -> USER_CANCELED");
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            JSONObject json = issue(productId);
            owned.put(json.optString("purchaseToken"), json);
            try {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase(json));
                print("launchBillingFlow " + productId + " -> OK " + json.optString("purchaseToken"));
                post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), list));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            Map<String, Object> product = IapApi.storeProduct(json.optString("productId"));
            if (product != null && product.get("type").equals(params.zza())) {
                try {
                    list.add(purchase(json));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        print("queryPurchasesAsync " + params.zza() + " -> " + list.size());
        post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = owned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        print("consumeAsync " + token + " -> " + code);
        post(() -> consumeListener.onConsumeResponse(result(code), token));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        JSONObject json = owned.get(params.getPurchaseToken());
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (json != null) {
            try {
                json.put("acknowledged", true);
                code = BillingResponseCode.OK;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        int answer = code;
        print("acknowledgePurchase " + params.getPurchaseToken() + " -> " + answer);
        post(() -> ackListener.onAcknowledgePurchaseResponse(result(answer)));
    }

    // Not called by the program.
    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException("showInAppMessages");
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener l) {
        throw new UnsupportedOperationException("launchPriceChangeConfirmationFlow");
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException("queryPurchaseHistoryAsync");
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException("queryPurchaseHistoryAsync");
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        throw new UnsupportedOperationException("queryPurchasesAsync(String)");
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        throw new UnsupportedOperationException("querySkuDetailsAsync");
    }

    /** Product details in the Play format, from the IAP server's product of this id and type; null when none. */
    private static ProductDetails details(String productId, String type) {
        Map<String, Object> product = IapApi.storeProduct(productId);
        if (product == null || !product.get("type").equals(type)) return null;
        try {
            JSONObject price = new JSONObject()
                    .put("priceAmountMicros", product.get("priceMicros"))
                    .put("priceCurrencyCode", product.get("currency"))
                    .put("formattedPrice", product.get("formattedPrice"));
            JSONObject json = new JSONObject()
                    .put("productId", productId)
                    .put("type", type)
                    .put("title", product.get("name") + " (MK)")
                    .put("name", product.get("name"))
                    .put("description", product.get("name"))
                    .put("packageName", IapApi.APPLICATION_ID);
            if (type.equals(ProductType.SUBS)) {
                price.put("billingPeriod", product.get("period")).put("recurrenceMode", 1).put("billingCycleCount", 0);
                json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                        .put("basePlanId", productId + "-plan")
                        .put("offerIdToken", "offer-" + productId)
                        .put("pricingPhases", new JSONArray().put(price))));
            } else {
                json.put("oneTimePurchaseOfferDetails", price);
            }
            Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(json.toString());
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(JSONObject json) throws JSONException {
        return new Purchase(json.toString(), "");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void print(String line) {
        System.out.println("store: " + line);
    }
}
