/*
 * Bridges email-authentication requests and stored values between JSON strings and the EmailAuth
 * API. nmg_emailauth_execute parses params into a map and builds a Request whose callback wraps
 * the Response as a resultCode/resultMessage/resultData JSON object inside an NMGMessage. It
 * returns EmailAuth.execute's integer at once, and the reply arrives later through that callback.
 * The token and value getters are synchronous and return JSON text.
 */
package com.zalvovan.unity;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.emailauth.Callback;
import com.zalvovan.emailauth.EmailAuthToken;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGEmailAuthUnity {

    public static final String VERSION = "4.8.0.1.1";

    private static final String TAG = NMGEmailAuthUnity.class.getSimpleName();

    public static int nmg_emailauth_execute(int action, String params, final int handlerNum) {
        Log.i(TAG, "nmg_emailauth_execute. action: " + action + ", params: " + params);

        // The map is pre-filled as empty, so a params string that fails to parse still leaves a
        // non-null empty map in the request.
        Map<String, Object> paramsMap = new HashMap<String, Object>();

        try {
            paramsMap = Utils.toMap(new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request request = new Request();
        // The action number and parameter map are passed through untouched; their meaning is
        // decided by EmailAuth.
        request.action = action;
        request.params = paramsMap;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                // A null response sends nothing, so no message ever arrives for this handler
                // number.
                if (response != null) {
                    JSONObject resObj = new JSONObject();

                    try {
                        resObj.put("resultCode", response.resultCode);
                        resObj.put("resultMessage", response.resultMessage);

                        // resultData is copied key by key into a nested object, and it is left out
                        // entirely when null.
                        if (response.resultData != null) {
                            JSONObject dataObj = new JSONObject();

                            for (String key : response.resultData.keySet()) {
                                dataObj.put(key, response.resultData.get(key));
                            }

                            resObj.put("resultData", dataObj);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("response", resObj);
                    NMGUnityPlayer.sendMessage(message);
                }
            }
        };

        return EmailAuth.execute(request);
    }

    public static String nmg_emailauth_getToken() {
        Log.i(TAG, "nmg_emailauth_getToken");

        EmailAuthToken token = EmailAuth.getToken();

        // The token fields are copied into a flat object under the keys accessToken, expiresIn and
        // userKey.
        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("accessToken", token.accessToken);
            dataObj.put("expiresIn", token.expiresIn);
            dataObj.put("userKey", token.userKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataObj.toString();
    }

    public static String nmg_emailauth_getValues(String keys) {
        Log.i(TAG, "nmg_emailauth_getValues. keys: " + keys);

        Set<String> keySet = new HashSet<String>();

        try {
            // Each array element is turned into a string, so [1, "a"] gives the keys "1" and "a".
            // Duplicates collapse in the set, and a keys string that fails to parse leaves the set
            // empty.
            JSONArray keySetArray = new JSONArray(keys);

            for (int i = 0; i < keySetArray.length(); i++) {
                keySet.add(keySetArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> map = EmailAuth.getValues(keySet);
        JSONObject object = new JSONObject();

        // A null map from EmailAuth comes back as the empty object "{}".
        if (map != null) {
            for (String key : map.keySet()) {
                // Each key is put separately, so one value that JSONObject rejects is skipped
                // without losing the others.
                try {
                    object.put(key, map.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, object.toString());
        return object.toString();
    }
}
