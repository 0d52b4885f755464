/*
 * Static bridge methods that Unity calls to drive the terms-of-service module and receive its
 * results. Calls that finish later take a handlerNum and register a listener. That listener builds
 * an NMGMessage tagged with the number for each callback and passes it to
 * NMGUnityPlayer.sendMessage, which forwards it to the game object Unity registered. Simple
 * getters return TermsOfService values directly instead. JSON text from Unity is turned into a map
 * for execute, and Result objects in listener events are flattened into JSON so that both sides
 * exchange plain data.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.TermsOfServiceEventListener;
import com.zalvovan.uiview.TermsOfServiceState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGTermsOfServiceUnity {

    public static final String VERSION = "4.8.1.0.1";

    private static final String TAG = NMGTermsOfServiceUnity.class.getCanonicalName();

    // region Location Info.
    public static int nmg_terms_of_service_get_terms_of_service() {
        return TermsOfService.TERMS_OF_SERVICE;
    }

    public static int nmg_terms_of_service_get_location_info() {
        return TermsOfService.LOCATION_INFO;
    }

    public static int nmg_terms_of_service_get_coppa() {
        return TermsOfService.COPPA;
    }

    public static int nmg_terms_of_service_get_buy_limit() {
        return TermsOfService.BUY_LIMIT;
    }
    // endregion

    // region Show Terms Of Service
    public static void nmg_terms_of_service_show(final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_show ()");
        TermsOfService.show(getTermsListener(handlerNum));
    }

    /**
     * This is the same flow limited to one terms code; the show overloads differ only in parameter
     * types (none, String, or int location).
     */
    public static void nmg_terms_of_service_show(final String termsCode, final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_show (termsCode:" + termsCode + ")");
        TermsOfService.show(termsCode, getTermsListener(handlerNum));
    }

    /**
     * Turns each lifecycle callback into exactly one message whose "state" comes from
     * TermsOfServiceState, so Unity can switch on that key.
     */
    private static TermsListener getTermsListener(final int handlerNum) {
        return new TermsListener() {
            @Override
            public void onOpened() {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("state", TermsOfServiceState.OPENED.getValue());
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onClosed(int code, String message, Map<String, Boolean> termsAgreementMap) {
                NMGMessage message2 = new NMGMessage(handlerNum);
                message2.put("state", TermsOfServiceState.CLOSED.getValue());
                message2.put("resultCode", code);
                message2.put("resultMessage", message);
                // The agreementMap key is left out when there is no map, so Unity has to treat a
                // missing key as "no agreement data".
                if (termsAgreementMap != null) {
                    message2.put("agreementMap", termsAgreementMap);
                }
                NMGUnityPlayer.sendMessage(message2);
            }

            @Override
            public void onFailed(int code, String message, Object data) {
                NMGMessage message2 = new NMGMessage(handlerNum);
                message2.put("state", TermsOfServiceState.FAILED.getValue());
                message2.put("resultCode", code);
                message2.put("resultMessage", message);
                // The data is sent as text, and null becomes "", so resultData is present in every
                // failure message.
                message2.put("resultData", data == null ? "" : data.toString());
                NMGUnityPlayer.sendMessage(message2);
            }
        };
    }

    /**
     * This overload uses an event listener that reports only the state, with no result code or
     * message.
     */
    public static void nmg_terms_of_service_show(final int location, final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_show (location:" + location + ")");
        TermsOfService.show(location, new TermsOfServiceEventListener() {
            @Override
            public void onEvent(TermsOfServiceState state) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("state", state.getValue());
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }
    // endregion

    // region GetBuyLimitLevel
    public static void nmg_terms_of_service_getBuyLimitLevel(final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_getBuyLimitLevel");
        TermsOfService.getBuyLimitLevel(new TermsOfService.GetBuyLimitLevelListener() {
            @Override
            public void onGetBuyLimitLevel(int buyLimitLevel) {
                // The reply carries only buyLimitLevel, with no state key.
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("buyLimitLevel", buyLimitLevel);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }
    // endregion

    // region GetCoppaStatus
    public static int nmg_terms_of_service_getCoppaStatus() {
        Log.i(TAG, "nmg_terms_of_service_getCoppaStatus");
        // This call is synchronous, so the status returns straight to the caller rather than
        // through a message.
        return TermsOfService.getCoppaStatus();
    }
    // endregion

    // region GetSingleTermsStatus
    public static void nmg_terms_of_service_getSingleTermsStatus(final String termsCode, final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_getSingleTermsStatus");
        TermsOfService.getSingleTermsStatus(termsCode, new TermsOfService.GetSingleTermsStatusListener() {
            @Override
            public void onGetSingleTermsStatus(int resultCode, String resultMessage, String termsCode1, int status) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("resultCode", resultCode);
                message.put("resultMessage", resultMessage);
                // The termsCode reported by the callback is sent back so Unity can match the reply
                // to its request.
                message.put("termsCode", termsCode1);
                message.put("status", status);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }
    // endregion

    // region TermsOfServiceListener
    public static void nmg_terms_of_service_setTermsOfServiceListener(final int handlerNum) {
        // Registers a listener that stays in place, and every event it receives produces one
        // message for handlerNum.
        Log.i(TAG, "nmg_terms_of_service_setTermsOfServiceListener " + handlerNum);

        // 0 is treated as "no handler", so nothing is registered and whatever listener was set
        // before stays in place.
        if (handlerNum == 0) {
            Log.w(TAG, "handlerNum is '0'");
            return;
        }

        TermsOfService.setTermsOfServiceListener(new TermsOfService.TermsOfServiceListener() {
            public void onReceived(int responseType, Map<String, Object> responseDictionary) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("responseType", responseType);

                JSONObject jsonObject = new JSONObject();
                // Each dictionary entry is copied into JSON; a "result" key (in any letter case)
                // is converted with makeResult, and any other value is stored as it is.
                for (String key : responseDictionary.keySet()) {
                    Object value = responseDictionary.get(key);

                    try {
                        if (key.equalsIgnoreCase("result")) {
                            try {
                                jsonObject.put(key, makeResult((Result) value));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        } else {
                            jsonObject.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                message.put("responseDictionary", jsonObject);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Copies four Result fields into a new object; if a put fails, the fields already added are
     * kept and the partial object is returned.
     */
    private static JSONObject makeResult(Result result) {
        JSONObject resultObject = new JSONObject();

        try {
            resultObject.put("domain", result.getDomain());
            resultObject.put("code", result.getCode());
            resultObject.put("detailCode", result.getDetailCode());
            resultObject.put("message", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObject;
    }
    // endregion

    // region RemoveTermsOfServiceListener
    public static boolean nmg_terms_of_service_removeTermsOfServiceListener() {
        Log.i(TAG, "nmg_terms_of_service_removeTermsOfServiceListener");
        // Returns whatever TermsOfService reports about the removal.
        return TermsOfService.removeTermsOfServiceListener();
    }
    // endregion

    // region Execute
    public static int nmg_terms_of_service_execute(int command, String params) {
        Log.i(TAG, "nmg_terms_of_service_execute");

        // params must be a JSON object string; each key becomes a map entry. For example
        // {"a":1,"b":null} becomes {a=1}. Null or malformed params leave the map empty, and
        // execute still runs with it.
        Map<String, Object> map = new HashMap<String, Object>();
        if(params != null) {
            try {
                JSONObject json = new JSONObject(params);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // String.valueOf of JSONObject.NULL is "null", so null values are dropped; a
                    // string value "null" is dropped as well.
                    if("null".equals(String.valueOf(json.get(key))) == false) {
                        map.put(key, json.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return TermsOfService.execute(command, map);
    }
    // endregion

    // InitialPushAllow setting
    private static Boolean parseBoolean(int val){
        // Maps a tri-state int: 2 gives null, 1 gives true, and any other value gives false. For
        // example, the arguments (1, 0, 2) become true, false, null.
        return val==2?null:val==1;
    }

    public static void nmg_tos_set_initial_push_allow(int isPushAllow, int isMarketingAllow, int isNightAllow){
        Log.i(TAG, "nmg_tos_set_initial_push_allow(noticeAllow : " + isPushAllow + ", gameAllow : " + isMarketingAllow + ", nightNoticeAllow :" + isNightAllow + ")");
        // The log labels the three values differently from the parameter names; each int goes
        // through parseBoolean in the same order.
        TermsOfService.setInitialPushAllow(parseBoolean(isPushAllow), parseBoolean(isMarketingAllow), parseBoolean(isNightAllow));
    }
}
