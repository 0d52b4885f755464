/*
 * Static entry points that let a Unity-side caller drive in-app billing and get results back as
 * messages. Each request method logs, forwards the request to IAP, and, in the callback or
 * straight away, builds an NMGMessage tagged with the caller's handler number and passes it to
 * NMGUnityPlayer.sendMessage. Purchase and SKU objects are flattened into string-keyed maps, which
 * NMGMessage turns into nested JSON. The int-returning methods hand back whatever IAP returns for
 * the request. The only mutable shared state is promoHandler, which
 * nmg_iap_registerGooglePromoListener writes and its broadcast callback reads.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONObject;

public class NMGIAPUnity {
    public static final String VERSION = "4.8.0.1.1";

    private static final String TAG = NMGIAPUnity.class.getName();
    /**
     * Handler number that promotion broadcasts are sent to. It starts at Integer.MAX_VALUE and
     * holds that value until a listener is registered. The listener reads this field when each
     * broadcast arrives, not when it is registered, so a later registration redirects broadcasts
     * for any listener already registered.
     */
    private static int promoHandler = Integer.MAX_VALUE;

    /**
     * Only writes a log line. The flag is not passed on to anything.
     */
    public static void nmg_iap_setUseNmsLog(boolean useNmsLog) {
        Log.i(TAG, "This API is deprecated :: nmg_iap_setUseNmsLog (used: " + useNmsLog + ")");
    }

    public static void nmg_iap_setUseSkuAlert(boolean useSkuAlert) {
        Log.i(TAG, "nmg_iap_setUseSkuAlert (used: " + useSkuAlert + ")");
        IAP.setUseSkuAlert(useSkuAlert);
    }

    /**
     * Reports the outcome twice: once as a message to handlerNum (code 0 on success, 1 on failure)
     * and once as the boolean return value.
     */
    public static boolean nmg_iap_createIAP(String storeType, int handlerNum) {
        Log.i(TAG, "nmg_iap_createIAP (storeType: " + storeType + ")");
        boolean ret = IAP.createIAP(storeType);
        if (ret) {
            Result result = new Result(0, "Success");
            NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
        } else {
            Result result = new Result(1, "Initialize Fail.");
            NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
        }
        return ret;
    }

    public static int nmg_iap_skuList(int handlerNum) {
        Log.i(TAG, "nmg_iap_skuList");
        // The SKU list arrives asynchronously through the listener. This method returns right
        // after IAP.skuList returns.
        return IAP.skuList(new OnSkuListener() {
            @Override
            public void onSkuList(IAPResult iapResult, List<IAPSku> skuList) {
                // The result keeps IAP's response, detail code and message so the receiver sees
                // the same status IAP reported.
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                List<Map<String, Object>> skuListMap = null;
                // On failure or a null list, skuListMap stays null. NMGMessage.put then skips it,
                // so the message has no "skuList" key at all.
                if (result.isSuccess() && null != skuList) {
                    skuListMap = new ArrayList<Map<String, Object>>();
                    for (IAPSku sku : skuList) {
                        // Null entries are dropped, so the output list can be shorter than the
                        // input list.
                        if (null == sku)
                            continue;
                        try {
                            Map<String, Object> skuMap = new HashMap<String, Object>();
                            skuMap.put("PRODUCT_NO", sku.getItemId());
                            skuMap.put("STORE_PRODUCT_NO", sku.getProductId());
                            skuMap.put("AMOUNT", sku.getAmount());
                            skuMap.put("CURRENCY_CD", sku.getCurrencyCd());
                            skuMap.put("CURRENCY_SYMBOL", sku.getCurrencySymbol());
                            skuMap.put("DISP_AMOUNT", sku.getDispAmount());
                            skuMap.put("PRODUCT_NAME", sku.getDispName());
                            skuMap.put("PRODUCT_NOTE", sku.getDispNote());
                            skuMap.put("IMG_URL", sku.getImgUrl());
                            skuMap.put("DISCOUNT_RATE", sku.getDsntRate());
                            skuMap.put("SOURCE", sku.getSource());
                            skuMap.put("SUBSCRIPTION_PERIOD", sku.getSubscriptionPeriod());
                            skuMap.put("FREE_TRIAL_PERIOD", sku.getFreeTrialPeriod());
                            skuMap.put("INTRODUCTORY_AMOUNT", sku.getIntroductoryAmount());
                            skuMap.put("DISP_INTRODUCTORY_AMOUNT", sku.getDispIntroductoryAmount());
                            skuMap.put("INTRO_CYCLES", sku.getIntroductoryPriceCycles());
                            skuMap.put("INTRO_PERIOD", sku.getIntroductoryPricePeriod());
                            skuMap.put("SUBSCRIPTION_GROUP_ID", sku.getSubscriptionGroupId());
                            skuMap.put("SUBSCRIPTION_GROUP_NAME", sku.getSubscriptionGroupName());
                            skuMap.put("SUBSCRIPTION_GROUP_LEVEL", sku.getSubscriptionGroupLevel());
                            skuMap.put("UPGRADE_TYPE", sku.getSubscriptionUpgradeOption());
                            skuMap.put("DOWNGRADE_TYPE", sku.getSubscriptionDowngradeOption());
                            skuMap.put("KIND_TYPE", sku.getKindType());
                            // org.json's getJSONArray throws when the key is absent or not an
                            // array. The catch below then drops this whole SKU, not just this
                            // field.
                            skuMap.put("REWARD_ITEM", IAPSku.getJSONObject(sku).getJSONArray("REWARD_ITEM"));
                            skuListMap.add(skuMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                NMGMessage msg = new NMGMessage(handlerNum, result);
                msg.put("skuList", skuListMap);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }

    public static int nmg_iap_getRemainTransactions(int handlerNum) {
        Log.i(TAG, "nmg_iap_getRemainTransactions");
        // Remaining transactions are delivered through the listener. Each non-null Purchase
        // becomes one map in "purchases".
        return IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchaseList) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                List<Map<String, Object>> purchaseListMap = null;

                new JSONObject();

                // Success is checked on iapResult here, while the SKU handler checks the derived
                // Result.
                if (iapResult.isSuccess() && null != purchaseList) {
                    purchaseListMap = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < purchaseList.size(); i++) {
                        Purchase purchase = purchaseList.get(i);

                        if (null == purchase)
                            continue;

                        try {
                            Map<String, Object> purchaseMap = new HashMap<String, Object>();
                            // The transaction id is sent as a decimal string, for example 42
                            // becomes "42", not as a JSON number.
                            purchaseMap.put("transactionId", Long.toString(purchase.getTransactionId()));
                            purchaseMap.put("storeType", purchase.getStoreType());
                            purchaseMap.put("applicationId", purchase.getApplicationId());
                            purchaseMap.put("productId", purchase.getProductId());
                            purchaseMap.put("marketTID", purchase.getTransactionIdOnMarket());
                            purchaseMap.put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket());
                            purchaseMap.put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket());
                            purchaseMap.put("ipaddr", purchase.getIpaddr());
                            purchaseMap.put("purchaseData", purchase.getPurchaseData());
                            purchaseMap.put("signature", purchase.getSignature());
                            purchaseMap.put("receiptData", purchase.getReceipt());
                            purchaseMap.put("adid", purchase.getAdid());
                            purchaseMap.put("sdkVer", purchase.getSdkVersion());
                            purchaseMap.put("platformId", purchase.getPlatformId());
                            purchaseMap.put("nmDeviceKey", purchase.getNMDeviceKey());
                            // This key always carries the string "true", whatever the purchase's
                            // store type.
                            purchaseMap.put("isPlayBilling", "true");
                            purchaseMap.put("purchaseState", purchase.getPurchaseState());
                            purchaseMap.put("originalJsonOnMarket", purchase.getOriginalJsonOnMarket());
                            purchaseMap.put("appSetId", purchase.getAppSetId());

                            purchaseListMap.add(purchaseMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                NMGMessage msg = new NMGMessage(handlerNum, result);
                // A null list (failure or no data) leaves out the "purchases" key entirely.
                msg.put("purchases", purchaseListMap);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }

    public static int nmg_iap_purchase(String serverResponse, int handlerNum) {
        Log.i(TAG, "nmg_iap_purchase (serverResponse: " + serverResponse + ")");
        // The server response string is wrapped as PurchaseData and handed to IAP unchanged.
        PurchaseData pd = new PurchaseData(serverResponse);
        return IAP.purchase(pd, new OnPurchaseListener() {
            @Override
            public void onPurchase(IAPResult iapResult, Purchase purchase) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                // The message always carries the result. The "purchase" map is added only when IAP
                // reports success and supplies a purchase.
                if (iapResult.isSuccess() && null != purchase) {
                    Map<String, Object> purchaseMap = new HashMap<String, Object>();
                    purchaseMap.put("transactionId", Long.toString(purchase.getTransactionId()));
                    purchaseMap.put("storeType", purchase.getStoreType());
                    purchaseMap.put("applicationId", purchase.getApplicationId());
                    purchaseMap.put("productId", purchase.getProductId());
                    purchaseMap.put("marketTID", purchase.getTransactionIdOnMarket());
                    purchaseMap.put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket());
                    purchaseMap.put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket());
                    purchaseMap.put("ipaddr", purchase.getIpaddr());
                    purchaseMap.put("purchaseData", purchase.getPurchaseData());
                    purchaseMap.put("signature", purchase.getSignature());
                    purchaseMap.put("receiptData", purchase.getReceipt());
                    purchaseMap.put("adid", purchase.getAdid());
                    purchaseMap.put("sdkVer", purchase.getSdkVersion());
                    purchaseMap.put("platformId", purchase.getPlatformId());
                    purchaseMap.put("nmDeviceKey", purchase.getNMDeviceKey());
                    purchaseMap.put("isPlayBilling", "true");
                    purchaseMap.put("purchaseState", purchase.getPurchaseState());
                    purchaseMap.put("originalJsonOnMarket", purchase.getOriginalJsonOnMarket());
                    purchaseMap.put("appSetId", purchase.getAppSetId());
                    msg.put("purchase", purchaseMap);
                }
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }

    public static int nmg_iap_consumeItems(boolean isOnlyNewTransactions, String serverResponse, int handlerNum) {
        Log.i(TAG, "nmg_iap_consumeItems (isPurchase: " + isOnlyNewTransactions + ", serverResponse: " + serverResponse + ")");
        // Both arguments go into ConsumeData as given. The callback relays only the result, with
        // no item data.
        ConsumeData cd = new ConsumeData(isOnlyNewTransactions, serverResponse);
        return IAP.consumeItems(cd, new OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult iapResult) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    public static int nmg_iap_antiFraud(int handlerNum) {
        Log.i(TAG, "nmg_iap_antiFraud");
        // The callback carries only a status, so the message holds just the handler number and
        // result.
        return IAP.antiFraud(new OnFraudListener() {
            @Override
            public void onFraud(IAPResult iapResult) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    public static void nmg_iap_skuListCustom(String json, int handlerNum) {
        Log.i(TAG, "nmg_iap_skuListCustom (skuInfo: " + json + ")");

        // No request reaches IAP. Every call gets this fixed code and message, plus an empty
        // "skuList" array, so callers still receive a reply on their handler.
        Result result = new Result(196611, "This API is deprecated.");

        NMGMessage msg = new NMGMessage(handlerNum, result);
        msg.put("skuList", new JSONArray());
        NMGUnityPlayer.sendMessage(msg);
    }

    public static boolean nmg_iap_registerGooglePromoListener(int promotionHandle, int callbackHandle) {
        Log.i(TAG, "nmg_iap_registerGooglePromoListener");
        // The handle is stored before registering, so a broadcast arriving during or right after
        // registration is routed to the new handle.
        promoHandler = promotionHandle;
        boolean ret = IAP.registerGooglePromoListener(new OnIabBroadcastListener() {
            @Override
            public void receivedBroadcast() {
                // Broadcast messages carry only the handler number, with no "result" object.
                NMGUnityPlayer.sendMessage(new NMGMessage(promoHandler));
            }
        });
        // The registration outcome goes to callbackHandle, separate from promoHandler: code 0 on
        // success, 65537 on failure. The same outcome is also returned.
        if (ret) {
            Result result = new Result(0, "Success");
            NMGUnityPlayer.sendMessage(new NMGMessage(callbackHandle, result));
        } else {
            Result result = new Result(65537, "Fail");
            NMGUnityPlayer.sendMessage(new NMGMessage(callbackHandle, result));
        }
        return ret;
    }

    public static boolean nmg_iap_unregisterGooglePromoListener() {
        Log.i(TAG, "nmg_iap_unregisterGooglePromoListener");
        // Sends no message. The caller learns the outcome only from the return value.
        return IAP.unregisterGooglePromoListener();
    }

    public static int nmg_iap_getSubscriptionStatus(int handlerNum) {
        Log.i(TAG, "nmg_iap_getSubscriptionStatus");
        return IAP.getSubscriptionStatus(new OnGetSubscriptionStatusListener() {
            @Override
            public void onGetSubscriptionStatus(IAPResult iapResult, List<Map<String, Object>> purchaseList) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                // The status list is passed through as IAP built it. NMGMessage converts its maps
                // and lists to JSON, and a null list leaves out the key.
                msg.put("subscriptionStatusList", purchaseList);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }

    public static int nmg_iap_restoreSubscriptions(int handlerNum) {
        Log.i(TAG, "nmg_iap_restoreSubscriptions");
        return IAP.restoreSubscriptions(new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult iapResult, List<Map<String, Object>> purchaseList) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                // Uses the same "subscriptionStatusList" key as the status query, so one parser on
                // the receiving side can handle both replies.
                msg.put("subscriptionStatusList", purchaseList);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }

    public static void nmg_iap_replaceSubscriptions(String serverResponse, int handlerNum) {
        Log.i(TAG, "nmg_iap_replaceSubscriptions (serverResponse: " + serverResponse + ")");
        PurchaseData pd = new PurchaseData(serverResponse);
        // Whatever IAP.replaceSubscriptions returns is not passed back, and the outcome arrives
        // only as a message. On success the message has the same "purchase" map shape as
        // nmg_iap_purchase.
        IAP.replaceSubscriptions(pd, new OnReplaceSubscriptionsListener() {
            @Override
            public void onReplaceSubscriptions(IAPResult iapResult, Purchase purchase) {
                Result result = new Result(iapResult.getResponse(), iapResult.getDetailCode(), iapResult.getMessage());
                NMGMessage msg = new NMGMessage(handlerNum, result);
                if (iapResult.isSuccess() && null != purchase) {
                    Map<String, Object> purchaseMap = new HashMap<String, Object>();
                    purchaseMap.put("transactionId", Long.toString(purchase.getTransactionId()));
                    purchaseMap.put("storeType", purchase.getStoreType());
                    purchaseMap.put("applicationId", purchase.getApplicationId());
                    purchaseMap.put("productId", purchase.getProductId());
                    purchaseMap.put("marketTID", purchase.getTransactionIdOnMarket());
                    purchaseMap.put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket());
                    purchaseMap.put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket());
                    purchaseMap.put("ipaddr", purchase.getIpaddr());
                    purchaseMap.put("purchaseData", purchase.getPurchaseData());
                    purchaseMap.put("signature", purchase.getSignature());
                    purchaseMap.put("receiptData", purchase.getReceipt());
                    purchaseMap.put("adid", purchase.getAdid());
                    purchaseMap.put("sdkVer", purchase.getSdkVersion());
                    purchaseMap.put("platformId", purchase.getPlatformId());
                    purchaseMap.put("nmDeviceKey", purchase.getNMDeviceKey());
                    purchaseMap.put("isPlayBilling", "true");
                    purchaseMap.put("purchaseState", purchase.getPurchaseState());
                    purchaseMap.put("originalJsonOnMarket", purchase.getOriginalJsonOnMarket());
                    purchaseMap.put("appSetId", purchase.getAppSetId());
                    msg.put("purchase", purchaseMap);
                }
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }
}
