/*
 * Drives an in-app payment through two flows and reports their outcomes through one OnPayCallback.
 * The pay flow registers the transaction with the server, starts the store purchase with the data
 * the server returns, and sends the bought item back for verification. The remain flow asks the
 * store for unfinished transactions, narrows them down and sends those for verification instead.
 * Both flows end in verifyCallback, which keeps only purchases whose ids start with the caller's
 * prefix and consumes them on the UI thread. Per-flow state sits in instance fields set by the
 * start methods, while a static flag under a lock allows only one remain query at a time across
 * all instances.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.ConsumeData.Result;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransaction {
    private static final String TAG = "PayTransaction";

    /**
     * Tells verifyCallback which flow started the verify request, which decides how it treats
     * error codes and which consume listener it uses.
     */
    private enum VerifyType {Purchase, Remain}

    private static final Object locked = new Object();
    /**
     * Process-wide busy flag for the remain query, shared by every instance and read or changed
     * only under locked in checkGetRemainTransactions.
     */
    private static boolean isWorked = false;

    private TransactionData mTransactionData;
    private Activity mActivity;
    private VerifyType mVerifyType;
    /**
     * First character that a transaction id, or its original id, must start with to be consumed.
     * Each start method replaces it with its prefix argument.
     */
    private char mRemainPrefix = '0';
    private OnPayCallback payCallback;
    /**
     * Store result handler for the pay flow. A successful purchase is forwarded to the server for
     * verification; otherwise the store's own result and response code go straight to the caller.
     */
    private OnPurchaseListener purchaseListener = new OnPurchaseListener() {
        @Override
        public void onPurchase(IAPResult iapResult, Purchase purchase) {
            try {
                if (iapResult.isSuccess() && purchase != null) {
                    Log.d(TAG, "Server verify purchases data : " + purchase.toJSONString());
                    // Set before sendVerify so that verifyCallback applies the purchase rule,
                    // under which any nonzero verify code is an error.
                    mVerifyType = VerifyType.Purchase;
                    List<Purchase> purchaseList = new ArrayList<Purchase>();
                    purchaseList.add(purchase);
                    String strPurchaseData = getPurchasesData(purchaseList);
                    mNetwork.sendVerify(purchase.getApplicationId(), mTransactionData, strPurchaseData, verifyCallback);
                } else if (payCallback != null) {
                    payCallback.onPay(iapResult, iapResult.getResponse(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (payCallback != null)
                    payCallback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE), IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
            }
        }
    };
    private Network mNetwork;
    private OnRegistCallback registCallback = new OnRegistCallback() {
        @Override
        public void onRegist(int errorCode, String data) {
            // Code 0 means registration was accepted. The returned data must also parse into a
            // PurchaseData whose own result is 0 before the store purchase starts; otherwise
            // BILL_SERVER_ERROR is reported.
            if (errorCode == 0) {
                try {
                    PurchaseData purchaseData = new PurchaseData(data);
                    if (purchaseData.getResult() == 0)
                        IAP.purchase(purchaseData, purchaseListener);
                    else {
                        if (payCallback != null)
                            payCallback.onPay(new IAPResult(IAPResponse.BILL_SERVER_ERROR), IAPResponse.BILL_SERVER_ERROR.getResponse(), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (payCallback != null)
                        payCallback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE), IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
                }
            } else if (errorCode >= 300 && errorCode < 310) {
                if (payCallback != null)
                    payCallback.onPay(new IAPResult(IAPResponse.RESPONSE_OK.getResponse(), IAPResponse.RESPONSE_OK.getMessage()), IAPResponse.RESPONSE_OK.getResponse(), null);
            } else {
                if (payCallback != null)
                    payCallback.onPay(new IAPResult(errorCode, IAPResponse.BILL_REGIST_ERROR.getMessage()), errorCode, null);
            }
        }
    };
    /**
     * Handles the server's verify answer for both flows. It filters the returned purchases by
     * prefix, consumes what is left, and reports a result that depends on mVerifyType.
     */
    private OnVerifyCallback verifyCallback = new OnVerifyCallback() {
        @Override
        public void onVerify(int errorCode, String data) {
            // Precedence groups this as (Purchase and nonzero) or (Remain and -999). A remain
            // verify with code 500, for example, still parses and consumes, and 500 later becomes
            // the reported response.
            if (mVerifyType == VerifyType.Purchase && errorCode != 0
                    || mVerifyType == VerifyType.Remain && errorCode == -999) {
                if (payCallback != null)
                    payCallback.onPay(new IAPResult(errorCode, IAPResponse.BILL_VERIFY_ERROR.getMessage()), IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
                return;
            }
            try {
                final ConsumeData consumeData = new ConsumeData(false, data);
                List<Result> results = consumeData.getResults();
                // Maps each result's transactionId to its originalTransactionId. If a
                // transactionId appears twice, the later entry overwrites the earlier one.
                Map<Long, Long> idMap = new HashMap<Long, Long>();
                if (null != results && results.size() > 0) {
                    for (Result result : results) {
                        idMap.put(result.transactionId, result.originalTransactionId);
                    }
                }

                List<Purchase> consumeData_ = new ArrayList<Purchase>();
                for (Purchase purchaseData : consumeData.getConsumeData()) {
                    long transactionId = purchaseData.getTransactionId();
                    // Unboxing needs every consumed purchase's transactionId to be a key in idMap.
                    // A missing key throws NullPointerException, which the catch below reports as
                    // EXCEPTION_OCCURE.
                    long originalTransactionId = idMap.get(purchaseData.getTransactionId());

                    // Compares the first character of the decimal text with the prefix. With
                    // prefix '3', id 3104 is kept, and id 5104 with original 3001 is also kept. A
                    // negative id starts with '-' and never matches a digit prefix.
                    if (Long.toString(transactionId).charAt(0) == mRemainPrefix
                            || Long.toString(originalTransactionId).charAt(0) == mRemainPrefix) {
                        Log.d(TAG, "add consumeData - " + transactionId + "(" + originalTransactionId + ")");
                        consumeData_.add(purchaseData);
                    }
                }

                // The filtered list replaces the parsed one, so consumeItems sees only the
                // matching purchases.
                consumeData.setConsumeData(consumeData_);
                if (consumeData.getConsumeData().size() > 0) {
                    // Consumption runs on the UI thread of the activity passed to the start
                    // method.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The pay-flow listener reports RESPONSE_OK whatever consumeItems
                            // returns. The remain-flow listener builds its response from the
                            // verify code and the server results.
                            IAP.consumeItems(consumeData, (mVerifyType != VerifyType.Remain ? new OnConsumeItemsListener() {

                                @Override
                                public void onConsumeItems(IAPResult iapResult) {
                                    if (payCallback != null)
                                        payCallback.onPay(new IAPResult(IAPResponse.RESPONSE_OK), IAPResponse.RESPONSE_OK.getResponse(), null);
                                }
                            } : new OnConsumeItemsListener() {
                                @Override
                                public void onConsumeItems(IAPResult iapResult) {
                                    if (payCallback == null)
                                        return;

                                    // Starts from the verify code. Only when that code equals
                                    // RESPONSE_OK does the first server result decide: a first
                                    // result of 12 is reported as 12 with the verify-error
                                    // message.
                                    int response = errorCode;
                                    if(response == IAPResponse.RESPONSE_OK.getResponse()) {
                                        List<Result> results = consumeData.getResults();
                                        if (null != results && results.size() > 0) {
                                            response = results.get(0).result;
                                        }
                                    }
                                    if (response == IAPResponse.RESPONSE_OK.getResponse())
                                        payCallback.onPay(new IAPResult(response), IAPResponse.RESPONSE_OK.getResponse(), null);
                                    else{
                                        payCallback.onPay(new IAPResult(response, IAPResponse.BILL_VERIFY_ERROR.getMessage()), response, null);
                                    }
                                }
                            }));
                        }
                    });
                } else {
                    // Nothing matched the prefix. The pay flow puts the first server result code
                    // into the IAPResult, while the remain flow keeps BILL_VERIFY_ERROR. The
                    // second argument is BILL_VERIFY_ERROR in both cases.
                    int response = IAPResponse.BILL_VERIFY_ERROR.getResponse();
                    if(mVerifyType == VerifyType.Purchase) {
                        results = consumeData.getResults();
                        if (null != results && results.size() > 0) {
                            response = results.get(0).result;
                        }
                    }
                    if (payCallback != null) {
                        payCallback.onPay(new IAPResult(response, IAPResponse.BILL_VERIFY_ERROR.getMessage()), IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (payCallback != null) {
                    payCallback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE), IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
                }
            }
        }
    };

    /**
     * Each instance owns its own Network client, which both flows use for their requests.
     */
    public PayTransaction() {
        mNetwork = new Network();
    }

    public static PayTransaction newInstance() {
        return new PayTransaction();
    }

    @Override
    public void finalize() {
        Log.d(TAG, "calling finalize()");
    }

    /**
     * A null activity or transaction data is rejected with PARAMETER_INVALIDATE before any field
     * changes. Otherwise the fields are overwritten, so starting again on the same instance sends
     * an earlier flow's pending callbacks to the new callback and data.
     */
    public void startPayFlow(Activity activity, TransactionData transactionData, char prefix, OnPayCallback callback) {
        if (activity == null || transactionData == null) {
            if (callback != null)
                callback.onPay(new IAPResult(IAPResponse.PARAMETER_INVALIDATE), IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
            return;
        }

        mActivity = activity;
        mTransactionData = transactionData;
        mRemainPrefix = prefix;
        payCallback = callback;
        purchase();
    }

    /**
     * Applies the same argument checks and field updates as startPayFlow, then starts the remain
     * query instead of registration.
     */
    public void startRemainFlow(Activity activity, TransactionData transactionData, char prefix, OnPayCallback callback) {
        if (activity == null || transactionData == null) {
            if (callback != null)
                callback.onPay(new IAPResult(IAPResponse.PARAMETER_INVALIDATE), IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
            return;
        }

        mActivity = activity;
        mTransactionData = transactionData;
        mRemainPrefix = prefix;
        payCallback = callback;
        getRemainTransactions();
    }

    /**
     * createIAP returns true, so the registration request is sent. Any exception thrown
     * synchronously while sending becomes EXCEPTION_OCCURE.
     */
    private void purchase() {
        try {
            if(!createIAP()) {
                if (payCallback != null)
                    payCallback.onPay(new IAPResult(IAPResponse.INITIALIZE_FAIL), IAPResponse.INITIALIZE_FAIL.getResponse(), null);
            } else {
                mNetwork.sendRegist(mTransactionData, registCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (payCallback != null)
                payCallback.onPay(new IAPResult(IAPResponse.EXCEPTION_OCCURE), IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
        }
    }

    private void getRemainTransactions() {
        // Claims the busy flag first. If another remain query holds it, the caller gets
        // INITIALIZE_FAIL, and because of short-circuiting createIAP is not called.
        if (!checkGetRemainTransactions(false) || !createIAP()){
            if(payCallback != null)
                payCallback.onPay(new IAPResult(IAPResponse.INITIALIZE_FAIL), IAPResponse.INITIALIZE_FAIL.getResponse(), null);
            return;
        }

        IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchaseList) {
                try {
                    Log.d(TAG, "onGetRemainTransactions: " + iapResult.getResponse());
                    Log.d(TAG, "message: " + iapResult.getMessage());

                    // Releases the flag as soon as the store answers, before the result is
                    // checked, so a new remain query may start while this batch is still being
                    // verified.
                    checkGetRemainTransactions(true);
                    if (iapResult.isSuccess() && null != purchaseList && purchaseList.size() > 0) {
                        // RemainData narrows the store's list using the activity. The application
                        // id of the first kept purchase is used for the whole batch.
                        List<Purchase> remainData = new RemainData(mActivity, purchaseList).getRemainData();
                        if (null != remainData && remainData.size() > 0) {
                            String strPurchaseData = getPurchasesData(remainData);
                            mVerifyType = VerifyType.Remain;
                            mNetwork.sendVerify(remainData.get(0).getApplicationId(), mTransactionData, strPurchaseData, verifyCallback);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on store failure, an empty list, an empty filtered list or any
                // exception, including one from sendVerify. The store's result goes to the caller
                // with "0" as the third argument.
                if (payCallback != null)
                    payCallback.onPay(iapResult, iapResult.getResponse(), "0");
            }
        });
    }

    /**
     * Test-and-set on the shared flag. Starting from false, passing false sets it to true and
     * returns true; from true, passing false leaves it unchanged and returns false; from true,
     * passing true clears it.
     */
    private boolean checkGetRemainTransactions(boolean flagValue) {
        synchronized (locked) {
            boolean isSameValue = (isWorked == flagValue);
            if (!isWorked && !flagValue)
                isWorked = true;
            else if (isWorked && flagValue)
                isWorked = false;
            return isSameValue;
        }
    }

    /**
     * Builds a JSON array string from each purchase's own JSON text. A purchase whose text fails
     * to parse is logged and left out, so empty input gives "[]".
     */
    private String getPurchasesData(List<Purchase> purchases) {
        JSONArray purchasesArray = new JSONArray();
        for (int i = 0; i < purchases.size(); i++) {
            try {
                purchasesArray.put(new JSONObject(purchases.get(i).toJSONString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return purchasesArray.toString();
    }

    /**
     * Returns true unconditionally, so both flows go on past this check.
     */
    private boolean createIAP() {
        return true;
    }
}
