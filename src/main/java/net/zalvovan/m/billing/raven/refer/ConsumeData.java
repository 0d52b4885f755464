/*
 * Parses a server's JSON reply into a result code and two lists. One list holds every
 * per-transaction Result; the other holds the Purchase objects to be consumed. Parsing happens
 * once, in the constructor, and the top-level resCode decides whether any results are read. For
 * purchases, only result codes 0, 2, 8 or 800 to 810 produce a Purchase. For subscriptions, every
 * result produces one, even when resCode is non-zero. Negative codes mark a failed reply: -9000
 * for empty, -9999 for unparsable, and -999 for a bad results array. getObject unwraps an outer
 * JSON that holds isPurchased and serverResponse.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeData {
    public static final String TAG = "ConsumeData";

    private boolean isPurchase = true;
    /**
     * Starts at -1. It ends as the server's resCode or as one of the negative failure codes set
     * during parsing.
     */
    private int result = -1;
    private List<Purchase> mPurchases;
    private List<Result> mResults;

    /*
     * CP서버의 응답 데이터를 파싱하여 {@code ConsumeData}의 인스턴스를 생성한다.
     * @param isPurchase 구매, 또는 구독 여부
     * @param resultData CP서버의 응답 데이터
     */
    public ConsumeData(boolean isPurchase, String resultData) {
        Log.d(TAG, "isPurchase : " + isPurchase + "\nserverResponse : " + resultData);

        mPurchases = new ArrayList<Purchase>();
        mResults = new ArrayList<Result>();

        this.isPurchase = isPurchase;

        parseResponse(resultData);
    }

    public int getResult() {
        return result;
    }

    public boolean isPurchase() {
        return isPurchase;
    }

    public List<Purchase> getConsumeData(){
        return mPurchases;
    }

    public List<Result> getResults() {
        return mResults;
    }

    /**
     * @param purchaseInfoLst 처리가 완료될 Item List
     */
    public void setConsumeData(List<Purchase> purchaseInfoLst) {
        // The same list object is refilled, so a list returned earlier by getConsumeData sees the
        // change. mResults is left as it was.
        mPurchases.clear();
        mPurchases.addAll(purchaseInfoLst);
    }

    private void parseResponse(String data) {
        // A null or empty reply gives -9000, and both lists stay empty.
        if(TextUtils.isEmpty(data)) {
            result = -9000;
            return;
        }

        try {
            int resCode = getResultCode(data);
            // This is set before getResultData runs, so a -999 from that call can overwrite it.
            this.result = resCode;
            if(resCode == 0) {
                List<Result> resultList = getResultData(data);
                if(resultList.size() > 0) {
                    for(Result r : resultList) {
                        //구매건이 아니면(구독건일때는 무조건 소비or폐기 대상)
                        if (r.result == 0 || r.result == 2 || r.result == 8 || (r.result >= 800 && r.result <= 810) || !isPurchase) {
                            // With a purchase, result 805 produces a Purchase, while result 3 is
                            // only recorded in mResults. Only transactionId and paymentState are
                            // copied into the Purchase.
                            PurchaseImpl purchase = new PurchaseImpl();
                            purchase.setTransactionId(r.transactionId);
                            purchase.setPaymentState(r.paymentState);

                            mPurchases.add(purchase);
                        }

                        // Every parsed result is kept, whether or not it produced a Purchase.
                        mResults.add(r);
                    }
                }
            } else if(resCode != 0 && !isPurchase) {
                //result != 0이지만 구독건에 대해 폐기할 대상일 수 있음
                List<Result> resultList = getResultData(data);
                // A non-zero resCode on a purchase reaches neither branch, so both lists stay
                // empty.
                if(resultList.size() > 0) {
                    for(Result r : resultList) {
                        PurchaseImpl purchase = new PurchaseImpl();
                        purchase.setTransactionId(r.transactionId);
                        purchase.setPaymentState(r.paymentState);

                        mPurchases.add(purchase);
                        mResults.add(r);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // getResultData catches its own JSONException, so only a failure in getResultCode
            // lands here.
            result = -9999;
        }
    }

    private List<Result> getResultData(String data) {
        List<Result> resultList = new ArrayList<Result>();

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray resultsArr = jsonObject.getJSONArray("results");

            for (int i=0; i < resultsArr.length(); i++) {
                JSONObject result = resultsArr.getJSONObject(i);

                long transactionId = 0;
                // originTransactionId is preferred over transactionId; if neither is present, the
                // id stays 0. Values are read as strings and then parsed, so both JSON numbers and
                // numeric strings work.
                if (result.has("originTransactionId")) {
                    transactionId = Long.parseLong(result.optString("originTransactionId", "0")) ;
                } else if (result.has("transactionId")) {
                    transactionId = Long.parseLong(result.optString("transactionId", "0")) ;
                }
                int resultCode = result.optInt("result", -1);
                // The expiry is kept as the raw string, with "0" when it is absent.
                String expiryDatetime = result.optString("expiryTimeMillis", "0");
                int paymentState = result.optInt("paymentState", -1);
                Result r = new Result(transactionId, resultCode, expiryDatetime, paymentState);
                // originalTransactionId is a different key from originTransactionId above and
                // defaults to 0.
                r.originalTransactionId = Long.parseLong(result.optString("originalTransactionId", "0")) ;
                resultList.add(r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The loop's local variable is out of scope here, so this sets the field. Entries
            // parsed before the failure are still returned; a missing "results" array gives -999
            // and an empty list.
            result = -999;
        }

        return resultList;
    }

    private int getResultCode(String data) throws JSONException {
        int resCode = -1;
        if(data != null || data.length() > 0) {
            JSONObject jsonObject = new JSONObject(data);

            // Without resCode the code stays -1. That is non-zero, so a purchase reply then yields
            // no entries.
            if(jsonObject.has("resCode")) {
                resCode = jsonObject.optInt("resCode", -1);
            }
        }
        return resCode;
    }

    /**
     * One entry per element of the "results" array. It is a non-static inner class with public
     * mutable fields.
     */
    public class Result {
        public long transactionId;
        public long originalTransactionId;
        public int result;
        public String expiryDatetime;
        public int paymentState;

        public Result(long transactionId, int result, String expiryDatetime, int paymentState) {
            this.transactionId = transactionId;
            this.result = result;
            this.expiryDatetime = expiryDatetime;
            this.paymentState = paymentState;
        }
    }

    /**
     * A missing isPurchased reads as false, which selects the subscription rules. A missing
     * serverResponse ends in -9000.
     */
    public static ConsumeData getObject(String data) throws JSONException {
        JSONObject jsonObj = new JSONObject(data);

        boolean isPurchased = jsonObj.optBoolean("isPurchased");
        String serverResponse = jsonObj.optString("serverResponse");

        return new ConsumeData(isPurchased, serverResponse);
    }
}
