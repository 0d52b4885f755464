package net.zalvovan.m.billing.raven.sku;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 판매 상품 목록: IAP 서버의 목록(리비전별 캐시)에 마켓 상품 정보(가격, 구독 기간)를 합친다.
 */
public class SkuManager {
    private static final String TAG = "SkuManager";
    private static final String SELECT_PRODUCT = "/iap/product/v1/product_list_select";
    private static final String CACHE_FILE = "googleplay";

    private final Context mContext;

    public SkuManager(Context context) {
        mContext = context;
    }

    public void querySkuList(SkuData skuData, final OnSkuListener listener) {
        final String zone = ConfigurationImpl.getInstance().getZone();
        final String kindType = skuData.getKindType();

        skuData.setRevision(CacheManager.loadSkuListRevision(mContext, zone, CACHE_FILE, kindType));

        String url = SessionImpl.getInstance().getUrl("gatewayUrl");
        Map<String, String> hash = new HashMap<String, String>();
        hash.put("param", skuData.toJSONString());

        new HttpAsyncTask(TextUtils.isEmpty(url) ? url : url + SELECT_PRODUCT, "POST").execute(hash, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Logger.INSTANCE.d(SELECT_PRODUCT + ": " + result.getCode() + ", response: " + response);

                List<IAPSku> skuList;
                if (result.isSuccess() && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int resultCode = jsonObject.getInt("RESULTCODE");

                        if (resultCode == 0) {
                            String data = jsonObject.getString("DATA");
                            CacheManager.saveSkuList(mContext, zone, CACHE_FILE, kindType, data, jsonObject.optLong("REVISION"));
                            skuList = new ArrayList<IAPSku>();
                            JSONArray skuArray = new JSONArray(data);
                            for (int i = 0; i < skuArray.length(); i++) {
                                skuList.add(new IAPSku(skuArray.getJSONObject(i)));
                            }
                        } else {
                            // 리비전이 같거나 서버 오류: 캐시된 목록을 사용
                            skuList = CacheManager.loadSkuList(mContext, zone, CACHE_FILE, kindType);
                            if (skuList == null || skuList.isEmpty()) {
                                listener.onSkuList(new IAPResult(resultCode, jsonObject.optString("RESULTMESSAGE", IAPResult.IAPResponse.BILL_SERVER_ERROR.getMessage())), null);
                                return;
                            }
                            Log.d(TAG, "use cached sku list. (" + resultCode + ")");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onSkuList(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), "Json parsing fail"), null);
                        return;
                    }
                } else {
                    skuList = CacheManager.loadSkuList(mContext, zone, CACHE_FILE, kindType);
                    if (skuList == null || skuList.isEmpty()) {
                        listener.onSkuList(result.getHttpStatusCode() != 0 ? new IAPResult(result.getHttpStatusCode(), result.getMessage()) :
                                result.getCode() == 65540 ? new IAPResult(result.getCode(), "network timeout") :
                                        result.getCode() == 65539 ? new IAPResult(result.getCode(), "network unavailable") : new IAPResult(result.getCode(), result.getMessage()), null);
                        return;
                    }
                    Log.d(TAG, "network error, use cached sku list.");
                }

                mergeStoreDetails(skuList, listener);
            }
        });
    }

    // 마켓 상품 정보 조회 (inapp, subs) 후 목록에 합친다
    private void mergeStoreDetails(final List<IAPSku> skuList, final OnSkuListener listener) {
        final List<String> inappIds = new ArrayList<String>();
        final List<String> subsIds = new ArrayList<String>();
        for (IAPSku sku : skuList) {
            if (TextUtils.isEmpty(sku.getProductId())) continue;
            if ("subs".equals(sku.getItemType())) subsIds.add(sku.getProductId());
            else inappIds.add(sku.getProductId());
        }

        final Map<String, ProductDetails> details = new HashMap<String, ProductDetails>();
        queryDetails(inappIds, "inapp", details, listener, new Runnable() {
            @Override
            public void run() {
                queryDetails(subsIds, "subs", details, listener, new Runnable() {
                    @Override
                    public void run() {
                        for (IAPSku sku : skuList) {
                            ProductDetails productDetails = details.get(sku.getProductId());
                            if (productDetails != null) {
                                merge(sku, productDetails);
                            }
                        }
                        listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), skuList);
                    }
                });
            }
        });
    }

    private void queryDetails(List<String> productIds, String productType, final Map<String, ProductDetails> details, final OnSkuListener listener, final Runnable next) {
        if (productIds.isEmpty()) {
            next.run();
            return;
        }
        GooglePlayIAPImpl.getInstance().skuList(productIds, productType, new GooglePlayIAPImpl.SkuListener() {
            @Override
            public void onSku(IAPResult result, Map<String, ProductDetails> mapSkuDetails) {
                // 마켓에 연결할 수 없으면 마켓의 오류를 전달
                if (!result.isSuccess()) {
                    listener.onSkuList(result, null);
                    return;
                }
                details.putAll(mapSkuDetails);
                next.run();
            }
        });
    }

    private static void merge(IAPSku sku, ProductDetails productDetails) {
        sku.setSource("store");

        ProductDetails.OneTimePurchaseOfferDetails oneTime = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            setPrice(sku, oneTime.getPriceAmountMicros(), oneTime.getPriceCurrencyCode(), oneTime.getFormattedPrice());
            return;
        }

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return;
        }

        // 마지막 가격 단계가 정기 결제 가격, 그 앞은 무료 체험 또는 소개 가격
        List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        for (int i = 0; i < phases.size(); i++) {
            ProductDetails.PricingPhase phase = phases.get(i);
            if (i == phases.size() - 1) {
                setPrice(sku, phase.getPriceAmountMicros(), phase.getPriceCurrencyCode(), phase.getFormattedPrice());
                sku.setSubscriptionPeriod(phase.getBillingPeriod());
            } else if (phase.getPriceAmountMicros() == 0) {
                sku.setFreeTrialPeriod(phase.getBillingPeriod());
            } else {
                sku.setIntroductoryAmount(amount(phase.getPriceAmountMicros()));
                sku.setDispIntroductoryAmount(phase.getFormattedPrice());
                sku.setIntroductoryPriceCycles(Integer.toString(phase.getBillingCycleCount()));
                sku.setIntroductoryPricePeriod(phase.getBillingPeriod());
            }
        }
    }

    private static void setPrice(IAPSku sku, long micros, String currencyCode, String formattedPrice) {
        sku.setAmount(amount(micros));
        sku.setCurrencyCd(currencyCode);
        try {
            sku.setCurrencySymbol(Currency.getInstance(currencyCode).getSymbol());
        } catch (IllegalArgumentException e) {
            sku.setCurrencySymbol(currencyCode);
        }
        sku.setDispAmount(formattedPrice);
    }

    private static String amount(long micros) {
        return BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString();
    }
}
