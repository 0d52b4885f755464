package com.zalvovan.onestore.fraud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.onestore.IAP;
import com.zalvovan.onestore.data.ConsumeData;
import com.zalvovan.onestore.data.Purchase;
import com.zalvovan.onestore.data.PurchaseData;
import com.zalvovan.onestore.data.TransactionData;
import com.zalvovan.onestore.listener.OnConsumeItemsListener;
import com.zalvovan.onestore.listener.OnGetRemainTransactionsListener;
import com.zalvovan.onestore.listener.OnPurchaseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;

/**
 * @addtogroup fraud
 * @{
 */

/**
 * 어뷰징(환불) 사용자 결제 화면
 * fraudFrontUrl 페이지를 WvHelper로 띄우고, 페이지의 결제 요청(requestPay)은
 * billing proxy 등록(regist) → 원스토어 결제 → 검증(verify) → 소진 순서로 처리한다.
 * 화면이 닫히면 결과를 IAP.onAntiFraud로 전달한다.
 */
public class FraudView extends Activity {
    private static final String TAG = "FraudView";

    private static TransactionData sTransactionData = null;

    private TransactionData mTransactionData;
    private WvHelper mHelper;
    private final Network mNetwork = new Network();
    private boolean isLaunched = false;

    public static void startSelfPay(TransactionData tData) {
        if (TextUtils.isEmpty(tData.getStoreType()) || TextUtils.isEmpty(tData.getGameCode())
                || TextUtils.isEmpty(tData.getPlatformId()) || TextUtils.isEmpty(tData.getPlatformCode())) {
            Log.d(TAG, "transactionData parameter error.");
            IAP.onAntiFraud(new IAPResult(IAPResponse.PARAMETER_INVALIDATE));
            return;
        }

        tData.setModeFlag(ProxyConstants.MODE_FLAG__FRAUD);
        sTransactionData = tData;

        Activity activity = ActivityManager.getInstance().getActivity();
        activity.startActivity(new Intent(activity, FraudView.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "FraudView onCreate");
        super.onCreate(savedInstanceState);

        mTransactionData = sTransactionData;
        if (mTransactionData == null) {
            finishedActivity(IAPResponse.PARAMETER_INVALIDATE.getResponse());
            return;
        }

        mHelper = new WvHelper(this);
        mHelper.init(this, new HelperListener(), false, true);
        mHelper.enableJavascriptInterface(new PaymentBridge(), "IAP");

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(layout);

        launchPayFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dismissDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // 결제 화면은 사용자가 닫을 수 없다 (페이지의 closeView로만 닫힌다)
    }

    private void finishedActivity(int iResp) {
        IAP.onAntiFraud(new IAPResult(iResp, IAPResponse.getMessage(iResp)));
        finish();
    }

    // 소진되지 않은 환불 결제(transactionId가 5로 시작)를 먼저 검증, 소진한 뒤 결제 페이지를 띄운다
    private void launchPayFlow() {
        IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
                List<Purchase> remain = new ArrayList<>();
                if (result.isSuccess() && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getTransactionId().startsWith(String.valueOf(ProxyConstants.PAY_TID_PREFIX__REFUND))) {
                            remain.add(purchase);
                        }
                    }
                }

                if (remain.isEmpty()) {
                    launchPayView();
                    return;
                }

                verifyAndConsume(getPackageName(), remain, new OnConsumeItemsListener() {
                    @Override
                    public void onConsumeItems(IAPResult iapResult) {
                        Log.d(TAG, "remain : " + iapResult.getMessage());
                        launchPayView();
                    }
                });
            }
        });
    }

    private void launchPayView() {
        HashMap<String, String> tmpDatas = new HashMap<>();
        tmpDatas.put("gameCd", mTransactionData.getGameCode());
        tmpDatas.put("userAccount", mTransactionData.getPlatformId());
        tmpDatas.put("storeType", mTransactionData.getStoreType());
        tmpDatas.put("osCd", "AOS");
        tmpDatas.put("languageCd", Locale.getDefault().toString());
        tmpDatas.put("orientaion", getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "L" : "P");

        mHelper.purchaseWithGetData(SessionImpl.getInstance().getUrl("fraudFrontUrl"), tmpDatas);
    }

    private void purchase(String iid, String pl) {
        mTransactionData.addParam("fraudTid", pl);
        mTransactionData.setItemId(iid);

        mNetwork.sendRegist(mTransactionData, new OnRegistCallback() {
            @Override
            public void onRegist(int resCode, String content) {
                // 300~309: 결제할 것이 없음
                if (resCode >= 300 && resCode < 310) {
                    responsePay("SDK.PS");
                    return;
                }

                final PurchaseData purchaseData = new PurchaseData(content);
                if (resCode != 0 || purchaseData.getResult() != 0) {
                    responsePay("SDK.PF");
                    return;
                }

                IAP.purchase(purchaseData, new OnPurchaseListener() {
                    @Override
                    public void onPurchase(IAPResult iapResult, Purchase purchase) {
                        if (!iapResult.isSuccess() || purchase == null) {
                            responsePay("SDK.PF");
                            return;
                        }

                        verifyAndConsume(purchaseData.getApplicationId(), Collections.singletonList(purchase), new OnConsumeItemsListener() {
                            @Override
                            public void onConsumeItems(IAPResult result) {
                                responsePay(result.getResponse() == IAPResponse.BILL_VERIFY_ERROR.getResponse() ? "SDK.PF_01" : "SDK.PS");
                            }
                        });
                    }
                });
            }
        });
    }

    // 구매 내역을 서버에서 검증하고, 검증된 구매를 원스토어에 소진한다
    private void verifyAndConsume(String applicationId, List<Purchase> purchases, final OnConsumeItemsListener listener) {
        List<String> items = new ArrayList<>();
        for (Purchase purchase : purchases) {
            items.add(purchase.toJSONString());
        }

        mNetwork.sendVerify(applicationId, mTransactionData, "[" + TextUtils.join(",", items) + "]", new OnVerifyCallback() {
            @Override
            public void onVerify(int errorCode, String data) {
                if (errorCode != 0) {
                    listener.onConsumeItems(new IAPResult(IAPResponse.BILL_VERIFY_ERROR.getResponse(), errorCode, IAPResponse.BILL_VERIFY_ERROR.getMessage()));
                    return;
                }
                IAP.consumeItems(new ConsumeData(true, data), listener);
            }
        });
    }

    private void responsePay(String respStat) {
        String ck = mTransactionData.getParam("fraudTid");
        mHelper.execJavaScript("responsePay", respStat, ck == null ? "" : ck);
    }

    public class PaymentBridge {
        final private Handler handler = new Handler(Looper.getMainLooper());

        @android.webkit.JavascriptInterface
        public void requestPay(final String iid, final String pl) {
            handler.post(new Runnable() {
                public void run() {
                    purchase(iid, pl);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void closeView() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d(TAG, "closeView form javascript");
                    finishedActivity(IAPResponse.RESPONSE_OK.getResponse());
                }
            });
        }
    }

    private class HelperListener implements WvHelperListener {
        @Override
        public void onInitialize(WvHelperResponse resp, String url) {
            Log.d(TAG, "Payment init " + resp.getResponse() + "|" + resp.getMessage());
        }

        @Override
        public void onPaymentError(WvHelperResponse resp, String url) {
            Log.d(TAG, "Payment Error " + resp.getResponse() + "|" + resp.getMessage());
            finishedActivity(IAPResponse.EXCEPTION_OCCURE.getResponse());
        }

        @Override
        public void onPaymentFinish(WvHelperResponse resp, String url) {
            Log.d(TAG, "Payment finish : " + url);
            if (!isLaunched) {
                addContentView(mHelper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                isLaunched = true;
            }
        }

        @Override
        public void onPaymentComplete(WvHelperResponse resp, String url) {

        }
    }
}
/**
 * @}
 */
