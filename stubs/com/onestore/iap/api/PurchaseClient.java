// Stand-in for the ONE store IAP SDK's PurchaseClient (com.onestore.iap.api, v17 API), which no registry serves;
// on a device it binds to the ONE store service app. Only the members the program calls (com.zalvovan.onestore.IAP).
// It answers unpaid: connected, no purchases, product details for the ids asked that the IAP server stand-in
// defines (backend.IapApi, in-app products), a signed-in store account, and every purchase flow ends
// RESULT_USER_CANCELED. Only a test's own call (putPurchase, putPayment) puts a purchase into it.
// It prints one line per call.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import backend.IapApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PurchaseClient {
    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface QueryProductsListener {
        void onSuccess(List<ProductDetail> productDetails);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface LoginFlowListener {
        void onSuccess();

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    /** purchaseId → purchase, for every purchase this store issued (kept after consume, for the IAP server's verify). */
    private static final Map<String, PurchaseData> issued = new ConcurrentHashMap<>();
    /** purchaseId → purchase, for the purchases the account owns (not consumed). */
    private static final Map<String, PurchaseData> owned = new ConcurrentHashMap<>();
    /** Products the user pays for in their next purchase flow. */
    private static final Set<String> payments = ConcurrentHashMap.newKeySet();
    private static final AtomicLong orders = new AtomicLong(System.currentTimeMillis());

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    /** A test's own call: the account owns a paid, unconsumed purchase of this product with this developer payload. Gives its purchase id. */
    public static String putPurchase(String productId, String developerPayload) {
        PurchaseData purchase = issue(productId, developerPayload);
        owned.put(purchase.getPurchaseId(), purchase);
        print("putPurchase " + productId + " " + developerPayload + " -> " + purchase.getPurchaseId());
        return purchase.getPurchaseId();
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

    /** The product id of a purchase id this store issued, or null (used by the IAP server's verify). */
    public static String productOf(String purchaseId) {
        PurchaseData purchase = purchaseId == null ? null : issued.get(purchaseId);
        return purchase == null ? null : purchase.getProductId();
    }

    private static PurchaseData issue(String productId, String developerPayload) {
        if (IapApi.storeProduct(productId) == null) throw new IllegalArgumentException("no such product in the store: " + productId);
        long order = orders.incrementAndGet();
        PurchaseData purchase = new PurchaseData("ONESTORE7_" + order, IapApi.APPLICATION_ID, productId,
                System.currentTimeMillis(), "SANDBOX" + order, developerPayload);
        issued.put(purchase.getPurchaseId(), purchase);
        return purchase;
    }

    public void connect(ServiceConnectionListener listener) {
        print("connect -> connected");
        post(listener::onConnected);
    }

    public void terminate() {
        print("terminate");
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<PurchaseData> list = new ArrayList<>(owned.values());
        print("queryPurchasesAsync " + productType + " -> " + list.size());
        post(() -> listener.onSuccess(list, productType));
    }

    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                           String productType, String developerPayload, String gameUserId,
                                           boolean promotionApplicable, PurchaseFlowListener listener) {
        if (!payments.remove(productId)) {
            print("launchPurchaseFlowAsync " + productId + " -> RESULT_USER_CANCELED");
            post(() -> listener.onError(IapResult.RESULT_USER_CANCELED));
        } else {
            PurchaseData purchase = issue(productId, developerPayload);
            owned.put(purchase.getPurchaseId(), purchase);
            print("launchPurchaseFlowAsync " + productId + " -> paid " + purchase.getPurchaseId());
            post(() -> listener.onSuccess(purchase));
        }
        return true;
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        boolean consumed = owned.remove(purchaseData.getPurchaseId()) != null;
        print("consumeAsync " + purchaseData.getPurchaseId() + " -> " + (consumed ? "consumed" : "RESULT_ITEM_NOT_OWNED"));
        post(() -> {
            if (consumed) listener.onSuccess(purchaseData);
            else listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
        });
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIdList, String productType, QueryProductsListener listener) {
        List<ProductDetail> list = new ArrayList<>();
        for (String productId : productIdList) {
            Map<String, Object> product = IapApi.storeProduct(productId);
            if (product != null && product.get("type").equals(productType)) {
                list.add(new ProductDetail(productId, Long.toString((Long) product.get("priceMicros") / 1000000L), (String) product.get("currency")));
            }
        }
        print("queryProductsAsync " + productIdList.size() + " asked -> " + list.size());
        post(() -> listener.onSuccess(list));
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        print("launchLoginFlowAsync -> signed in");
        post(listener::onSuccess);
    }

    /** Opens the ONE store service app's install/update page. */
    public static void launchUpdateOrInstallFlow(Activity activity) {
        print("launchUpdateOrInstallFlow");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/product/bg_update")));
    }

    /** The purchase activity's result; no flow of this stand-in returns through an activity result. */
    public boolean handlePurchaseData(Intent data) {
        return false;
    }

    /** The login activity's result; no flow of this stand-in returns through an activity result. */
    public boolean handleLoginData(Intent data) {
        return false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void print(String line) {
        System.out.println("onestore: " + line);
    }
}
