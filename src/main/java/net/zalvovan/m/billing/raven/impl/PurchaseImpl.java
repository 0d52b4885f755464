package net.zalvovan.m.billing.raven.impl;

import android.content.Context;
import android.util.Base64;

import com.zalvovan.Util;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseImpl implements Purchase {
    long transactionId = 0;
    String storeType = "googleplay";
    String applicationId = "";
    String productId = "";
    String transactionIdOnMarket = "";
    String ipaddr = "";
    String purchaseData = "";	// Base64(JSON String)
    String signature = "";
    String receipt = "";
    String currencyCodeOnMarket = "";
    String amountMicrosOnMarket = "";
    String adid = "";
    String sdkVer = "";
    String platformId = "";
    String nmDeviceKey = "";
    String appSetId = "";
    int purchaseState = 0;
    String originalJsonOnMarket = "";
    String token = "";
    String itemType = "inapp";
    int paymentState = -1;
    boolean acknowledged = false;
    String developerPayload = "";

    public static final String KEY_TRANSACTIONID = "transactionId";
    public static final String KEY_STORE_TYPE = "storeType";
    public static final String KEY_APPLICATIONID = "applicationId";
    public static final String KEY_PRODUCTID = "productId";
    public static final String KEY_TRANSACTIONID_ONMARKET = "marketTID";
    public static final String KEY_CURRENCY_CODE_ONMARKET = "currencyCodeOnMarket";
    public static final String KEY_AMOUNT_MICROS_ONMARKET = "amountMicrosOnMarket";
    public static final String KEY_PURCHASEDATA = "purchaseData";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_RECEIPT = "receiptData";
    public static final String KEY_IP_ADDR = "ipaddr";
    public static final String KEY_ADID = "adid";
    public static final String KEY_SDK_VER = "sdkVer";
    public static final String KEY_PLATFORM_ID = "platformId";
    public static final String KEY_NMDEVICE_KEY = "nmDeviceKey";
    public static final String KEY_APPSET_ID = "appSetId";
    public static final String KEY_PURCHASE_STATE = "purchaseState";
    public static final String KEY_ORIGINAL_JSON_ONMARKET = "originalJsonOnMarket";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_ITEM_TYPE = "itemType";

    public PurchaseImpl() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            this.applicationId = context.getPackageName();
        }

        this.ipaddr = SessionImpl.getInstance().getClientIP();

        this.adid = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String id) {
                adid = id;
            }
        });

        this.sdkVer = IAP.getVersion();
        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.nmDeviceKey = Util.getNMDeviceKey();
        this.appSetId = Utils.getAppSetId(context, new Utils.OnGetAppSetIdListener() {
            @Override
            public void onGetAppSetId(String appSetId) {
                PurchaseImpl.this.appSetId = appSetId;
            }
        });
    }

    public PurchaseImpl(long transactionId, String productId) {
        this();
        this.transactionId = transactionId;
        this.productId = productId;
    }

    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) {
        this();
        if (purchase.getProducts().size() > 0) {
            this.productId = purchase.getProducts().get(0);
        }
        this.applicationId = purchase.getPackageName();
        this.transactionIdOnMarket = purchase.getOrderId();
        this.originalJsonOnMarket = purchase.getOriginalJson();
        this.purchaseData = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
        this.receipt = purchase.getOriginalJson();
        this.signature = purchase.getSignature();
        this.token = purchase.getPurchaseToken();
        this.purchaseState = purchase.getPurchaseState();
        this.acknowledged = purchase.isAcknowledged();
        this.developerPayload = purchase.getDeveloperPayload();
    }

    public PurchaseImpl(JSONObject jsonObject) {
        this.transactionId = jsonObject.optLong(KEY_TRANSACTIONID, 0);
        this.storeType = jsonObject.optString(KEY_STORE_TYPE, this.storeType);
        this.applicationId = jsonObject.optString(KEY_APPLICATIONID, "");
        this.productId = jsonObject.optString(KEY_PRODUCTID, "");
        this.transactionIdOnMarket = jsonObject.optString(KEY_TRANSACTIONID_ONMARKET, "");
        this.currencyCodeOnMarket = jsonObject.optString(KEY_CURRENCY_CODE_ONMARKET, "");
        this.amountMicrosOnMarket = jsonObject.optString(KEY_AMOUNT_MICROS_ONMARKET, "");
        this.purchaseData = jsonObject.optString(KEY_PURCHASEDATA, "");
        this.signature = jsonObject.optString(KEY_SIGNATURE, "");
        this.receipt = jsonObject.optString(KEY_RECEIPT, "");
        this.ipaddr = jsonObject.optString(KEY_IP_ADDR, "");
        this.adid = jsonObject.optString(KEY_ADID, "");
        this.sdkVer = jsonObject.optString(KEY_SDK_VER, "");
        this.platformId = jsonObject.optString(KEY_PLATFORM_ID, "");
        this.nmDeviceKey = jsonObject.optString(KEY_NMDEVICE_KEY, "");
        this.appSetId = jsonObject.optString(KEY_APPSET_ID, "");
        this.purchaseState = jsonObject.optInt(KEY_PURCHASE_STATE, 0);
        this.originalJsonOnMarket = jsonObject.optString(KEY_ORIGINAL_JSON_ONMARKET, "");
        this.token = jsonObject.optString(KEY_TOKEN, "");
        this.itemType = jsonObject.optString(KEY_ITEM_TYPE, this.itemType);
    }

    @Override public long getTransactionId() { return this.transactionId; }
    @Override public void setTransactionId(long transactionId) { this.transactionId = transactionId; }
    @Override public String getStoreType() { return this.storeType; }
    @Override public String getApplicationId() { return this.applicationId; }
    @Override public String getProductId() { return this.productId; }
    @Override public String getTransactionIdOnMarket() { return this.transactionIdOnMarket; }
    @Override public String getCurrencyCodeOnMarket() { return this.currencyCodeOnMarket; }
    @Override public String getAmountMicrosOnMarket() { return this.amountMicrosOnMarket; }
    @Override public String getIpaddr() { return this.ipaddr; }
    @Override public String getPurchaseData() { return this.purchaseData; }
    @Override public String getSignature() { return this.signature; }
    @Override public String getReceipt() { return this.receipt; }
    @Override public String getAdid() { return this.adid; }
    @Override public String getSdkVersion() { return this.sdkVer; }
    @Override public String getPlatformId() { return this.platformId; }
    @Override public String getNMDeviceKey() { return this.nmDeviceKey; }
    @Override public int getPurchaseState() { return this.purchaseState; }
    @Override public String getOriginalJsonOnMarket() { return this.originalJsonOnMarket; }
    @Override public String getAppSetId() { return this.appSetId; }
    @Override public String getToken() { return this.token; }
    @Override public String getItemType() { return this.itemType; }

    public boolean isAcknowledged() { return this.acknowledged; }
    public String getDeveloperPayload() { return this.developerPayload; }

    public void setItemType(String itemType) { this.itemType = itemType; }
    public void setCurrencyCodeOnMarket(String currencyCodeOnMarket) { this.currencyCodeOnMarket = currencyCodeOnMarket; }
    public void setAmountMicrosOnMarket(long amountMicrosOnMarket) { this.amountMicrosOnMarket = Long.toString(amountMicrosOnMarket); }
    public void setPaymentState(int paymentState) { this.paymentState = paymentState; }

    @Override
    public String toJSONString() {
        try {
            return getJSONObject(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
        JSONObject object = new JSONObject();

        object.put(KEY_TRANSACTIONID, purchase.getTransactionId());
        object.put(KEY_STORE_TYPE, purchase.getStoreType());
        object.put(KEY_APPLICATIONID, purchase.getApplicationId());
        object.put(KEY_PRODUCTID, purchase.getProductId());
        object.put(KEY_TRANSACTIONID_ONMARKET, purchase.getTransactionIdOnMarket());
        object.put(KEY_CURRENCY_CODE_ONMARKET, purchase.getCurrencyCodeOnMarket());
        object.put(KEY_AMOUNT_MICROS_ONMARKET, purchase.getAmountMicrosOnMarket());
        object.put(KEY_IP_ADDR, purchase.getIpaddr());
        object.put(KEY_PURCHASEDATA, purchase.getPurchaseData());
        object.put(KEY_SIGNATURE, purchase.getSignature());
        object.put(KEY_RECEIPT, purchase.getReceipt());
        object.put(KEY_ADID, purchase.getAdid());
        object.put(KEY_SDK_VER, purchase.getSdkVersion());
        object.put(KEY_PLATFORM_ID, purchase.getPlatformId());
        object.put(KEY_NMDEVICE_KEY, purchase.getNMDeviceKey());
        object.put(KEY_APPSET_ID, purchase.getAppSetId());
        object.put(KEY_PURCHASE_STATE, purchase.getPurchaseState());
        object.put(KEY_ORIGINAL_JSON_ONMARKET, purchase.getOriginalJsonOnMarket());
        object.put(KEY_TOKEN, purchase.getToken());
        object.put(KEY_ITEM_TYPE, purchase.getItemType());

        return object;
    }
}
