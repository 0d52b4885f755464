/*
 * Static entry points that forward in-app purchase requests to IAP and report each outcome back to
 * Unity through NMGUnityPlayer.sendMessage. Each call with a handlerNum wraps that number and a
 * Result in an NMGMessage. Most methods return IAP's int at once and send the message later from a
 * listener, while nmg_iap_createIAP sends its message before returning. Listener results are
 * copied into Result from IAPResult's response, detail code and message. SKU and purchase objects
 * are flattened into string-keyed maps so the message carries plain data. The class holds no state
 * of its own beyond its constants.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.onestore.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import com.zalvovan.onestore.data.ConsumeData;
import com.zalvovan.onestore.data.IAPSku;
import com.zalvovan.onestore.data.Purchase;
import com.zalvovan.onestore.data.PurchaseData;
import com.zalvovan.onestore.data.SkuData;
import com.zalvovan.onestore.data.TransactionData;
import com.zalvovan.onestore.listener.OnConsumeItemsListener;
import com.zalvovan.onestore.listener.OnFraudListener;
import com.zalvovan.onestore.listener.OnGetRemainTransactionsListener;
import com.zalvovan.onestore.listener.OnLaunchLoginListsener;
import com.zalvovan.onestore.listener.OnPurchaseListener;
import com.zalvovan.onestore.listener.OnSkuListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMGOnestoreUnity {
    private static final String TAG = NMGOnestoreUnity.class.getName();

    public static final String VERSION = "4.8.0.1.1";

    /**
     * Creates the store for storeType and reports synchronously. handlerNum receives Result code 0
     * with "Success" when IAP.createIAP returns true and code 1 otherwise, and the same boolean is
     * returned to the caller.
     */
    static public boolean nmg_iap_createIAP(String storeType, final int handlerNum) {
        Log.i(TAG, "nmg_iap_createIAP (storeType: " + storeType + ")");

        final boolean ret = IAP.createIAP(storeType);

        if (ret) {
            Result result = new Result(0, "Success");
            NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
        } else {
            Result result = new Result(1, "Initialize Fail.");
            NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
        }

        return ret;
    }

    /**
     * The int from IAP.skuList comes back at once, but the SKU data arrives later through
     * onSkuList, so the caller has to wait for the message on handlerNum for the list itself.
     */
    static public int nmg_iap_skuList(String storeType, final int handlerNum) {
        Log.i(TAG, "nmg_iap_skuList (storeType: " + storeType + ")");

        int ret = IAP.skuList(new SkuData(storeType), new OnSkuListener() {
            @Override
            public void onSkuList(IAPResult iapResult, List<IAPSku> list) {
                // The three-argument Result keeps the store's response, detail code and message,
                // so the receiving side sees the store's own failure details.
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());

                // skuList stays null rather than empty when the result failed or the store passed
                // no list. An empty list from the store yields an empty list here.
                List<Map<String, Object>> skuList = null;
                if (result.isSuccess() && list != null) {
                    skuList = new ArrayList<>();

                    for (IAPSku iapSku : list) {
                        // Null entries are skipped so one missing SKU does not stop the rest from
                        // being mapped.
                        if (iapSku == null) continue;

                        // The try wraps each item: an exception from any getter drops only that
                        // SKU and prints its trace, and the loop continues. The sent list can
                        // therefore be shorter than the store's list, for example 4 entries out of
                        // 5.
                        try {
                            Map<String, Object> skuData = new HashMap<String, Object>();
                            // These string keys are what the message carries. PRODUCT_NO comes
                            // from getItemId while STORE_PRODUCT_NO comes from getProductId, so
                            // renaming a key or swapping the getters changes what the receiver
                            // reads.
                            skuData.put("PRODUCT_NO", iapSku.getItemId());
                            skuData.put("STORE_PRODUCT_NO", iapSku.getProductId());
                            skuData.put("AMOUNT", iapSku.getAmount());
                            skuData.put("CURRENCY_CD", iapSku.getCurrencyCd());
                            skuData.put("CURRENCY_SYMBOL", iapSku.getCurrencySymbol());
                            skuData.put("DISP_AMOUNT", iapSku.getDispAmount());
                            skuData.put("PRODUCT_NAME", iapSku.getDispName());
                            skuData.put("PRODUCT_NOTE", iapSku.getDispNote());
                            skuData.put("IMG_URL", iapSku.getImgUrl());
                            skuData.put("DISCOUNT_RATE", iapSku.getDsntRate());
                            skuData.put("SOURCE", iapSku.getSource());
                            skuList.add(skuData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The message is sent on failure too, so each onSkuList invocation produces one
                // reply for handlerNum, with a null skuList when nothing was mapped.
                final NMGMessage message = new NMGMessage(handlerNum, result);
                message.put("skuList", skuList);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return ret;
    }

    /**
     * Asks IAP for remaining transactions; their purchases come back asynchronously through the
     * listener, and only IAP's int is returned here.
     */
    static public int nmg_iap_getRemainTransactions(final int handlerNum) {
        Log.i(TAG, "nmg_iap_getRemainTransactions");

        int ret = IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> list) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());

                List<Map<String, Object>> purchaseList = null;

                // This branch checks iapResult directly. purchaseList stays null on failure or
                // when the store passes a null list.
                if (iapResult.isSuccess() && list != null) {
                    purchaseList = new ArrayList<>();

                    // Each Purchase is mapped inside its own try, so a throwing getter skips only
                    // that entry; null entries are skipped as well.
                    for (int i = 0; i < list.size(); i++) {
                        Purchase purchase = list.get(i);
                        if (purchase == null) continue;

                        try {
                            Map<String, Object> purchaseData = new HashMap<>();

                            // nmg_iap_purchase builds the same thirteen keys from the same
                            // getters. A key added or renamed here must change there as well, or
                            // the two payloads will differ.
                            purchaseData.put("transactionId", purchase.getTransactionId());
                            purchaseData.put("storeType", purchase.getStoreType());
                            purchaseData.put("productId", purchase.getProductId());
                            purchaseData.put("marketTID", purchase.getTransactionIdOnMarket());
                            purchaseData.put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket());
                            purchaseData.put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket());
                            purchaseData.put("ipaddr", purchase.getIpaddr());
                            purchaseData.put("purchaseData", purchase.getPurchaseData());
                            purchaseData.put("adid", purchase.getAdid());
                            purchaseData.put("sdkVer", purchase.getSdkVersion());
                            purchaseData.put("platformId", purchase.getPlatformId());
                            purchaseData.put("nmDeviceKey", purchase.getNMDeviceKey());
                            purchaseData.put("appSetId", purchase.getAppSetId());

                            purchaseList.add(purchaseData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                final NMGMessage message = new NMGMessage(handlerNum, result);
                // purchaseList goes into the message even when it is null, as on the SKU path.
                message.put("purchases", purchaseList);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return ret;
    }

    /**
     * serverResponse is wrapped in PurchaseData and handed to IAP.purchase; the outcome reaches
     * handlerNum later from onPurchase.
     */
    static public int nmg_iap_purchase(String serverResponse, final int handlerNum) {
        Log.i(TAG, "nmg_iap_purchase (serverResponse: " + serverResponse + ")");

        int ret = IAP.purchase(new PurchaseData(serverResponse), new OnPurchaseListener() {
            @Override
            public void onPurchase(IAPResult iapResult, Purchase purchase) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());

                final NMGMessage message = new NMGMessage(handlerNum, result);

                // The "purchase" map is added only when the result succeeded and a Purchase was
                // given; otherwise the message carries just the Result.
                if (iapResult.isSuccess() && purchase != null) {
                    Map<String, Object> purchaseData = new HashMap<String, Object>();
                    purchaseData.put("transactionId", purchase.getTransactionId());
                    purchaseData.put("storeType", purchase.getStoreType());
                    purchaseData.put("productId", purchase.getProductId());
                    purchaseData.put("marketTID", purchase.getTransactionIdOnMarket());
                    purchaseData.put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket());
                    purchaseData.put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket());
                    purchaseData.put("ipaddr", purchase.getIpaddr());
                    purchaseData.put("purchaseData", purchase.getPurchaseData());
                    purchaseData.put("adid", purchase.getAdid());
                    purchaseData.put("sdkVer", purchase.getSdkVersion());
                    purchaseData.put("platformId", purchase.getPlatformId());
                    purchaseData.put("nmDeviceKey", purchase.getNMDeviceKey());
                    purchaseData.put("appSetId", purchase.getAppSetId());

                    message.put("purchase", purchaseData);
                }
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return ret;
    }

    /**
     * isSuccess and serverResponse travel to IAP together in ConsumeData. The listener replies
     * with the Result alone and no extra payload.
     */
    static public int nmg_iap_consumeItems(boolean isSuccess, String serverResponse, final int handlerNum) {
        Log.i(TAG, "nmg_iap_consumeItems (isPurchase: " + isSuccess + ", serverResponse: " + serverResponse + ")");

        int ret = IAP.consumeItems(new ConsumeData(isSuccess, serverResponse), new OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult iapResult) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());

                final NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return ret;
    }

    /**
     * The storeType is wrapped in TransactionData for IAP.antiFraud, and only the Result comes
     * back on handlerNum.
     */
    static public int nmg_iap_antiFraud(String storeType, final int handlerNum) {
        Log.i(TAG, "nmg_iap_antiFraud (storeType: " + storeType + ")");

        int ret = IAP.antiFraud(new TransactionData(storeType), new OnFraudListener() {
            @Override
            public void onFraud(IAPResult iapResult) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());

                final NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return ret;
    }

    /**
     * Starts the login flow and returns IAP's int at once; onLaunchLogin later sends the Result
     * for handlerNum.
     */
    static public int nmg_iap_launchLoginFlowAsync(final int handlerNum) {
        Log.i(TAG, "nmg_iap_launchLoginFlowAsync");

        int ret = IAP.launchLoginFlowAsync(new OnLaunchLoginListsener() {
            @Override
            public void onLaunchLogin(IAPResult iapResult) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());

                final NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return ret;
    }
    /**
     * Takes no handler and sends no message, so no reply reaches Unity from this flow.
     */
    static public void nmg_iap_launchUpdateOrInstallFlow () {
        Log.i(TAG, "nmg_iap_launchUpdateOrInstallFlow");
        IAP.launchUpdateOrInstallFlow();
    }

}
