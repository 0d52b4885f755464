/*
 * Sends HTTP requests for COPPA status, buy-limit level and LBS agreement through HttpAsyncTask
 * and hands results to caller listeners. COPPA and buy-limit URLs format a base URL into a path
 * template and return a SERVICE error early when the base is empty. The LBS calls append
 * "/lbs/agreement" without that check. registerLBSAgreement posts the agreement and records it
 * locally through TosDataManager on errorCode 0; on two specific result codes it retries after a
 * minute while the session token is unchanged.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosNetwork {

    public static final String LBS_AGREEMENT = "/lbs/agreement";
    final static String COPPA_STATUS = "%s/v1/coppa/status";
    final static String COPPA_REGISTER = "%s/v1/coppa/register";
    final static String BUY_LIMIT_USER = "%s/v1/buylimit/user";

    private static final String TAG = TosNetwork.class.getName();

    public static void requestCoppaStatus(String coppaUrl, String playerId, String gameCode, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCoppaStatus");
        // The listener is called synchronously on the caller's thread with a null response and no
        // request is sent; a null listener would throw here.
        if (TextUtils.isEmpty(coppaUrl)) {
            listener.onReceive(new Result(Result.SERVICE, "coppaUrl is null or empty"), null);
            return;
        }

        // Locale.US keeps formatting independent of the device locale.
        String reqUrl = String.format(Locale.US, COPPA_STATUS, coppaUrl);

        HttpAsyncTask asyncTask = new HttpAsyncTask(reqUrl, "GET");
        asyncTask.addHeader("Accept", "application/json");
        Map<String, String> param = new HashMap<String, String>();
        param.put("playerId", playerId);
        param.put("gameCode", gameCode);
        asyncTask.execute(param, listener);
    }

    public static void registerCoppaStatus(String coppaUrl, String playerId, String gameCode, int coppaStatus, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "registerCoppaStatus");
        if (TextUtils.isEmpty(coppaUrl)) {
            listener.onReceive(new Result(Result.SERVICE, "coppaUrl is null or empty"), null);
            return;
        }

        String reqUrl = String.format(Locale.US, COPPA_REGISTER, coppaUrl);

        HttpAsyncTask asyncTask = new HttpAsyncTask(reqUrl, "POST");
        asyncTask.addHeader("Accept", "application/json");
        Map<String, String> param = new HashMap<String, String>();
        param.put("gameCode", gameCode);
        param.put("serviceType", "GAME");
        param.put("playerId", playerId);
        // The status is sent as its decimal string under the name "level".
        param.put("level", String.valueOf(coppaStatus));
        asyncTask.execute(param, listener);
    }

    public static void requestBuyLimitLevel(String buyLimitUrl, String playerId, String gameCode, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestBuyLimitLevel");
        if (TextUtils.isEmpty(buyLimitUrl)) {
            listener.onReceive(new Result(Result.SERVICE, "buyLimitUrl is null or empty"), null);
            return;
        }

        String reqUrl = String.format(Locale.US, BUY_LIMIT_USER, buyLimitUrl);

        HttpAsyncTask asyncTask = new HttpAsyncTask(reqUrl, "GET");
        asyncTask.addHeader("Accept", "application/json");
        Map<String, String> param = new HashMap<String, String>();
        param.put("playerId", playerId);
        param.put("gameCode", gameCode);
        asyncTask.execute(param, listener);
    }

    public static void requestLBSAgreement(String agreementUrl, final String playerId, final String gameCode, final String gameToken, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "request LBS Agreement");

        // No emptiness check here; a null agreementUrl produces "null/lbs/agreement".
        String reqUrl = agreementUrl + "/lbs/agreement";

        HttpAsyncTask asyncTask = new HttpAsyncTask(reqUrl, "GET");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        Map<String, String> param = new HashMap<String, String>();
        param.put("playerId", playerId);
        param.put("gameToken", gameToken);
        param.put("gameCode", gameCode);
        asyncTask.execute(param, listener);
    }

    public static void postLBSAgreement(String agreementUrl, final String playerId, final String gameCode, final String gameToken, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "post LBS Agreement");

        String reqUrl = agreementUrl + "/lbs/agreement";

        // Unlike the other calls, the fields go as a JSON body. On JSONException the trace is
        // printed and the request is still sent with whatever fields were added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("playerId", playerId);
            jsonObject.put("gameToken", gameToken);
            jsonObject.put("gameCode", gameCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(reqUrl, "POST");
        asyncTask.addHeader("Accept", "application/json");
        asyncTask.addHeader("Content-Type", "application/json");
        asyncTask.execute(jsonObject, listener);
    }

    public static void registerLBSAgreement(final String agreementUrl, final String playerId, final String gameCode, final String gameToken) {
        postLBSAgreement(agreementUrl, playerId, gameCode, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {

            // Captured when the listener is created, before the response arrives; this activity is
            // the context used to store the flag.
            final Activity activity = ActivityManager.getInstance().getActivity();

            @Override
            public void onReceive(Result result, String response) {
                Log.v(TAG, "registerLBSAgreement response : " + response);

                if (result.isSuccess()) {
                    try {
                        JSONObject serverJson = new JSONObject(response);
                        // A missing errorCode reads as -1 and takes the warning branch.
                        int errorCode = serverJson.optInt("errorCode", -1);
                        switch (errorCode) {
                            case 0:
                                // Only errorCode 0 sets the local flag, keyed by the session's
                                // current player id rather than the playerId argument.
                                TosDataManager.setServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                                break;
                            default:
                                String message = "ZalvovanS.Tag Server error(" + errorCode + ") : " + serverJson.optString("errorMessage");
                                Log.w(TAG, message);
                                break;
                        }
                    } catch (JSONException e) {
                        // An unparseable response is only logged, with no retry.
                        e.printStackTrace();
                    }
                } else {
                    // retry after one minute while the session keeps the same game token
                    if (65540 == result.getCode() || 65539 == result.getCode()) {
                        // A separate thread does the sleeping so the callback thread is not
                        // blocked for the minute.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(60 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG, "retry registerLBSAgreement");
                                // The comparison is by reference, so the retry runs only while the
                                // session returns the same token object.
                                if (SessionImpl.getInstance().getGameToken() == gameToken) {
                                    // Each retry makes a fresh listener. A retry that fails again
                                    // with either code schedules another, so it repeats every
                                    // minute until success, another outcome or a token change.
                                    registerLBSAgreement(agreementUrl, playerId, gameCode, gameToken);
                                } else {
                                    Log.d(TAG, "retry registerLBSAgreement stopped");
                                }
                            }
                        }).start();
                    }
                }
            }
        });
    }

}
