/*
 * Represents one purchase record sent to or cached for the server: store IDs, the store's purchase
 * JSON, amount data and client identifiers. The store-backed constructors copy IDs from the
 * store's PurchaseData, and all live constructors fill the IP, player ID, SDK version and device
 * key from session and utility singletons. The advertising ID and app set ID come from both a
 * direct return value and a callback. The JSONObject constructor restores a cached record without
 * touching those singletons, and toJSONString and getJSONObject write the same thirteen keys that
 * it reads back.
 */
package com.zalvovan.onestore.data;

import com.zalvovan.Util;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.onestore.IAP;
import com.zalvovan.util.Utils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /**
     * Defaults to "0" and is replaced by the developer payload, by setTransactionId or by the
     * cached value.
     */
    String transactionId = "0";
    String storeType = "onestore";
    String productId = "";
    String transactionIdOnMarket = "";
    String ipaddr = "";
    /**
     * Serialized JSON text built from the store purchase, stored as a string value rather than a
     * nested object.
     */
    String purchaseData = "";	// JSON String
    String currencyCodeOnMarket = "";
    /**
     * Whole number of micros as text, e.g. "1990000" for 1.99; empty when no amount was given or
     * it failed to parse.
     */
    String amountMicrosOnMarket = "";
    String adid = "";
	String sdkVer = "";
	String platformId = "";
	String nmDeviceKey = "";
    String appSetId = "";

    public static final String KEY_TRANSACTIONID = "transactionId";
    public static final String KEY_STORE_TYPE = "storeType";
    public static final String KEY_PRODUCTID = "productId";
    public static final String KEY_TRANSACTIONID_ONMARKET = "marketTID";
    public static final String KEY_CURRENCY_CODE_ONMARKET = "currencyCodeOnMarket";
    public static final String KEY_AMOUNT_MICROS_ONMARKET = "amountMicrosOnMarket";
    public static final String KEY_PURCHASEDATA = "purchaseData";
    public static final String KEY_IP_ADDR = "ipaddr";
    public static final String KEY_ADID = "adid";
	public static final String KEY_SDK_VER = "sdkVer";
	public static final String KEY_PLATFORM_ID = "platformId";
	public static final String KEY_NMDEVICE_KEY = "nmDeviceKey";
    public static final String KEY_APPSET_ID = "appSetId";

    /**
     * Collects only client and session data; transactionId stays "0" until setTransactionId is
     * called, as ConsumeData does.
     */
    public Purchase() {
        this.ipaddr = SessionImpl.getInstance().getClientIP();

        // The field first takes the returned value; if the callback runs later, it overwrites the
        // field with the delivered ID.
        this.adid = Utils.getAdvertisingId(ActivityManager.getInstance().getApplicationContext(), new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String id) {
                adid = id;
            }
        });

		this.sdkVer = IAP.getVersion();
		this.platformId = SessionImpl.getInstance().getPlayerID();
		this.nmDeviceKey = Util.getNMDeviceKey();
        // Same pattern as adid: the return value is stored first and the listener replaces it
        // whenever it fires.
        this.appSetId = Utils.getAppSetId(ActivityManager.getInstance().getApplicationContext(), new Utils.OnGetAppSetIdListener() {
            @Override
            public void onGetAppSetId(String appSetId) {
                Purchase.this.appSetId = appSetId;
            }
        });
    }

    /**
     * Builds a record from a completed store purchase; currency and amount stay empty in this
     * variant.
     */
    public Purchase(com.onestore.iap.api.PurchaseData purchase) {
        // The developer payload is treated as the server transaction ID, so a payload set when the
        // purchase started comes back here.
        this.transactionId = purchase.getDeveloperPayload();
        this.productId = purchase.getProductId();
        this.transactionIdOnMarket = purchase.getOrderId();

        // Keeps six store fields in purchaseData; packageName, purchaseTime and purchaseId exist
        // only inside this JSON text.
        JSONObject obj = new JSONObject();
        try {
            obj.put("orderId", purchase.getOrderId());
            obj.put("packageName", purchase.getPackageName());
            obj.put("productId", purchase.getProductId());
            obj.put("purchaseTime", purchase.getPurchaseTime());
            obj.put("purchaseId", purchase.getPurchaseId());
            obj.put("developerPayload", purchase.getDeveloperPayload());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.purchaseData = obj.toString();

        this.ipaddr = SessionImpl.getInstance().getClientIP();

        this.adid = Utils.getAdvertisingId(ActivityManager.getInstance().getApplicationContext(), new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String id) {
                adid = id;
            }
        });

		this.sdkVer = IAP.getVersion();
		this.platformId = SessionImpl.getInstance().getPlayerID();
		this.nmDeviceKey = Util.getNMDeviceKey();
        this.appSetId = Utils.getAppSetId(ActivityManager.getInstance().getApplicationContext(), new Utils.OnGetAppSetIdListener() {
            @Override
            public void onGetAppSetId(String appSetId) {
                Purchase.this.appSetId = appSetId;
            }
        });
    }

    /**
     * Same as the two-argument store constructor, plus the currency code and a decimal amount
     * string converted to micros.
     */
    public Purchase(com.onestore.iap.api.PurchaseData purchase, String amountCode, String amount) {
        this.transactionId = purchase.getDeveloperPayload();
        this.productId = purchase.getProductId();
        this.transactionIdOnMarket = purchase.getOrderId();

        JSONObject obj = new JSONObject();
        try {
            obj.put("orderId", purchase.getOrderId());
            obj.put("packageName", purchase.getPackageName());
            obj.put("productId", purchase.getProductId());
            obj.put("purchaseTime", purchase.getPurchaseTime());
            obj.put("purchaseId", purchase.getPurchaseId());
            obj.put("developerPayload", purchase.getDeveloperPayload());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.purchaseData = obj.toString();

        this.ipaddr = SessionImpl.getInstance().getClientIP();

        this.adid = Utils.getAdvertisingId(ActivityManager.getInstance().getApplicationContext(), new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String id) {
                adid = id;
            }
        });

		this.sdkVer = IAP.getVersion();
		this.platformId = SessionImpl.getInstance().getPlayerID();
		this.nmDeviceKey = Util.getNMDeviceKey();
		this.currencyCodeOnMarket = amountCode;
        try {
            // For "1.99" the product is about 1990000.0000000002, and DecimalFormat("#") rounds it
            // to "1990000" with no decimals.
            double amountMicros = Double.parseDouble(amount) * 1000000;
            DecimalFormat df = new DecimalFormat("#");
            this.amountMicrosOnMarket = df.format(amountMicros);
        }catch (Exception e) {
            e.printStackTrace();
        }
        this.appSetId = Utils.getAppSetId(ActivityManager.getInstance().getApplicationContext(), new Utils.OnGetAppSetIdListener() {
            @Override
            public void onGetAppSetId(String appSetId) {
                Purchase.this.appSetId = appSetId;
            }
        });
    }

    /**
     * Restores a cached record without any session or device lookups. Absent keys keep the field
     * defaults, and an exception part-way leaves the fields already read in place.
     */
    public Purchase(JSONObject jsonObject) {
        try {
            this.transactionId = jsonObject.optString(KEY_TRANSACTIONID, "0");
            if(jsonObject.has(KEY_STORE_TYPE))
                this.storeType = jsonObject.getString(KEY_STORE_TYPE);
            if(jsonObject.has(KEY_PRODUCTID))
                this.productId = jsonObject.getString(KEY_PRODUCTID);
            if(jsonObject.has(KEY_CURRENCY_CODE_ONMARKET))
                this.currencyCodeOnMarket = jsonObject.getString(KEY_CURRENCY_CODE_ONMARKET);
            if(jsonObject.has(KEY_AMOUNT_MICROS_ONMARKET))
                this.amountMicrosOnMarket = jsonObject.getString(KEY_AMOUNT_MICROS_ONMARKET);
            if(jsonObject.has(KEY_IP_ADDR))
                this.ipaddr = jsonObject.getString(KEY_IP_ADDR);
            if(jsonObject.has(KEY_ADID))
                this.adid = jsonObject.getString(KEY_ADID);
            if(jsonObject.has(KEY_SDK_VER))
                this.sdkVer = jsonObject.getString(KEY_SDK_VER);
            if(jsonObject.has(KEY_PLATFORM_ID))
                this.platformId = jsonObject.getString(KEY_PLATFORM_ID);
            if(jsonObject.has(KEY_NMDEVICE_KEY))
                this.nmDeviceKey = jsonObject.getString(KEY_NMDEVICE_KEY);

            // marketTID is the key under which transactionIdOnMarket is stored; missing values
            // become empty strings.
            this.transactionIdOnMarket = jsonObject.optString(KEY_TRANSACTIONID_ONMARKET,"");
            this.purchaseData = jsonObject.optString(KEY_PURCHASEDATA,"");
            this.appSetId = jsonObject.optString(KEY_APPSET_ID,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    public String getTransactionId() { return this.transactionId; }
    public String getStoreType() { return this.storeType; }
    public String getProductId() { return this.productId; }
    public String getTransactionIdOnMarket() { return this.transactionIdOnMarket; }
    public String getPurchaseData() { return this.purchaseData; }
    public String getCurrencyCodeOnMarket() { return this.currencyCodeOnMarket; }
    public String getAmountMicrosOnMarket() { return this.amountMicrosOnMarket; }
    public String getIpaddr() { return this.ipaddr; }
    public String getAdid() { return this.adid; }
	public String getSdkVersion() { return this.sdkVer; }
	public String getPlatformId() { return this.platformId; }
	public String getNMDeviceKey() { return this.nmDeviceKey; }
    public String getAppSetId() { return this.appSetId; }

    /**
     * Writes the same thirteen keys that the JSONObject constructor reads, so a cached string
     * round-trips every field.
     */
    public String toJSONString() {

        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_TRANSACTIONID, this.transactionId);
            obj.put(KEY_STORE_TYPE, this.storeType);
            obj.put(KEY_PRODUCTID, this.productId);
            obj.put(KEY_TRANSACTIONID_ONMARKET, this.transactionIdOnMarket);
            obj.put(KEY_CURRENCY_CODE_ONMARKET, this.currencyCodeOnMarket);
            obj.put(KEY_AMOUNT_MICROS_ONMARKET, this.amountMicrosOnMarket);
            obj.put(KEY_IP_ADDR, this.ipaddr);
            obj.put(KEY_PURCHASEDATA, this.purchaseData);
            obj.put(KEY_ADID, this.adid);
			obj.put(KEY_SDK_VER, this.sdkVer);
			obj.put(KEY_PLATFORM_ID, this.platformId);
			obj.put(KEY_NMDEVICE_KEY, this.nmDeviceKey);
            obj.put(KEY_APPSET_ID, this.appSetId);
        } catch (JSONException e) {
            // Returns null rather than a partial object, so callers must handle a null string.
            return null;
        }
        return obj.toString();
    }

    /**
     * Same key set as toJSONString, but a JSONException is thrown to the caller instead of being
     * turned into null.
     */
    public static JSONObject getJSONObject(Purchase purchase) throws JSONException{
        JSONObject object = new JSONObject();

        object.put(KEY_TRANSACTIONID, purchase.getTransactionId());
        object.put(KEY_STORE_TYPE, purchase.getStoreType());
        object.put(KEY_PRODUCTID, purchase.getProductId());
        object.put(KEY_TRANSACTIONID_ONMARKET, purchase.getTransactionIdOnMarket());
        object.put(KEY_CURRENCY_CODE_ONMARKET, purchase.getCurrencyCodeOnMarket());
        object.put(KEY_AMOUNT_MICROS_ONMARKET, purchase.getAmountMicrosOnMarket());
        object.put(KEY_IP_ADDR, purchase.getIpaddr());
        object.put(KEY_PURCHASEDATA, purchase.getPurchaseData());
        object.put(KEY_ADID, purchase.getAdid());
		object.put(KEY_SDK_VER, purchase.getSdkVersion());
		object.put(KEY_PLATFORM_ID, purchase.getPlatformId());
		object.put(KEY_NMDEVICE_KEY, purchase.getNMDeviceKey());
        object.put(KEY_APPSET_ID, purchase.getAppSetId());

        return object;
    }

}
