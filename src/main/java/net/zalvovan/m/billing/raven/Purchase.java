package net.zalvovan.m.billing.raven;

/**
 * 구매(트랜잭션) 정보
 */
public interface Purchase {
    long getTransactionId();

    void setTransactionId(long transactionId);

    String getStoreType();

    String getApplicationId();

    String getProductId();

    String getTransactionIdOnMarket();

    String getCurrencyCodeOnMarket();

    String getAmountMicrosOnMarket();

    String getIpaddr();

    // 마켓 구매 데이터(JSON)의 Base64 인코딩 값
    String getPurchaseData();

    String getSignature();

    String getReceipt();

    String getAdid();

    String getSdkVersion();

    String getPlatformId();

    String getNMDeviceKey();

    // com.android.billingclient.api.Purchase.PurchaseState
    int getPurchaseState();

    String getOriginalJsonOnMarket();

    String getAppSetId();

    // 마켓 purchaseToken
    String getToken();

    // "inapp" 또는 "subs"
    String getItemType();

    String toJSONString();
}
