/*
 * Turns a consume server response into a result code, the raw per-item results and a list of
 * Purchase objects that hold only transaction IDs. The constructor stores the mode flag and then
 * calls parseResponse, which reads resCode through getResultCode and the "results" array through
 * getResultData. The mode flag and resCode decide which items become Purchases. The result field
 * and both lists are filled only during construction, except through setConsumeData. getObject
 * rebuilds an instance from a cached JSON wrapper by parsing the stored raw response again.
 */
package com.zalvovan.onestore.data;

import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeData {
    public static final String TAG = "ConsumeData";

    /**
     * Non-static inner class, so it can only be created through an enclosing ConsumeData, as
     * getResultData does.
     */
    public class Result {
        public int result;				///< [IN] 응답결과 Code (비정상 상황일때, 전달
        public String transactionId;	///< [OUT] 서버 발행 transaction Id.
        public Result(String transactionId, int result) {
            this.transactionId = transactionId;
            this.result = result;
        }
    }

    /**
     * Set by the constructor; when false, every returned item becomes a Purchase whatever its
     * per-item code.
     */
    private boolean isPurchase = true;

    /**
     * Stays -1 if resCode is absent, -9000 for an empty response, -9999 when the response is not
     * JSON, -999 when the results array cannot be read, otherwise the server's resCode.
     */
    private int result = -1;				///< [IN] 응답결과 Code (비정상 상황일때, 전달
    private List<Purchase> mPurchases = null;	///< [OUT] 소진 처리 대상 구매 목록
    private List<Result> mResults = null;		///< [OUT] 각 상품별 처리 결과

    public int getResult() {
        return this.result;
    }
    public boolean isPurchase() {
        return this.isPurchase;
    }
    public List<Purchase> getConsumeData() {
        return mPurchases;
    }

    public List<Result> getResults() {
        return mResults;
    }

    /**
     * Replaces the contents of the existing list in place rather than swapping references; list
     * must not be null or addAll throws.
     */
    public void setConsumeData(List<Purchase> list) {
        mPurchases.clear();
        mPurchases.addAll(list);
    }

    public ConsumeData(boolean isPurchase, String serverResponse) {

        if(TextUtils.isEmpty(serverResponse)) {
            Log.d(TAG, "serverResponse : " + serverResponse );
        }
        mPurchases = new ArrayList<Purchase>();
        mResults = new ArrayList<Result>();
        this.isPurchase = isPurchase;
        parseResponse(serverResponse);
    }

    /**
     * Example in purchase mode with resCode 0 and items (A, 0) and (B, 5): mPurchases gets only A,
     * while mResults gets both A and B.
     */
    private void parseResponse(String serverResponse) {
        if(TextUtils.isEmpty(serverResponse)) {
            result = -9000;
            return;
        }
        try {
            this.result = getResultCode(serverResponse);

            if(this.result == 0) {
                List<Result> results = getResultData(serverResponse);
                if(results.size() > 0) {
                    for(Result oneItem: results) {
                        // Codes 0, 2, 8 and 800 to 810 inclusive select an item in purchase mode;
                        // in the other mode the last clause selects every item.
                        if(oneItem.result == 0
                                || oneItem.result == 2
                                || oneItem.result == 8
                                || (800 <= oneItem.result && oneItem.result <= 810)
                                || this.isPurchase == false ) {
                            Purchase newItem = new Purchase();
                            newItem.setTransactionId(oneItem.transactionId);
                            mPurchases.add(newItem);
                        }
                        mResults.add(oneItem);
                    }
                }
            }
            else if(this.result != 0 && this.isPurchase == false) {
                List<Result> results = getResultData(serverResponse);
                if(results.size() > 0) {
                    for(Result oneItem: results) {
                        Purchase newItem = new Purchase();
                        newItem.setTransactionId(oneItem.transactionId);
                        mPurchases.add(newItem);
                        mResults.add(oneItem);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = -9999;
        }
    }

    /**
     * Returns -1 when resCode is missing; a response that is not JSON throws, and parseResponse
     * maps that to -9999.
     */
    private int getResultCode(String serverResponse) throws JSONException {

        int result = -1;
        if(serverResponse ==	null || serverResponse.length() <= 0) {
            return result ;
        }
        JSONObject jsonObj = new JSONObject(serverResponse);
        if(jsonObj.has("resCode")) {
            result = jsonObj.optInt("resCode", -1);
        }
        return result;
    }

    /**
     * Missing fields default to transactionId "0" and result -1. On a JSON error it sets the
     * shared result to -999 and returns the items read before the failure.
     */
    private List<Result> getResultData(String serverResponse) {

        List<Result> results = new ArrayList<Result>();
        String transactionId = "0";

        try {
            JSONObject jsonObj = new JSONObject(serverResponse);
            JSONArray jsonArr = jsonObj.getJSONArray("results");
            JSONObject jsResult;
            int result;
            for(int i=0;i<jsonArr.length(); i++) {

                jsResult = jsonArr.getJSONObject(i);
                transactionId = "0";
                if(jsResult.has("transactionId")) {
                    transactionId = jsResult.optString("transactionId","0");
                }
                result = -1;
                if(jsResult.has("result")) {
                    result = jsResult.optInt("result",-1);
                }
                results.add(new Result(transactionId, result));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.result = -999;
        }
        return results;
    }

    /**
     * Expects an object with a boolean "isPurchase" and a string "serverResponse"; a missing key
     * throws JSONException.
     */
    public static ConsumeData getObject(String cacheObj) throws JSONException {
        JSONObject jobj = new JSONObject(cacheObj);
        boolean isPurchase = jobj.getBoolean("isPurchase");
        String serverResult = jobj.getString("serverResponse");
        return new ConsumeData(isPurchase, serverResult);
    }
}
