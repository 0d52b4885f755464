/*
 * Bridges TCPSession to Unity: static methods forward connect, disconnect, status and command
 * calls, turning JSON strings from Unity into maps and property lists on the way in. Listener
 * callbacks turn events and responses back into NMGMessages tagged with the handler number and
 * sent through NMGUnityPlayer, with Result objects and property lists converted to JSON first.
 * Connection events go out with a ResponseType key naming the event, while execute responses carry
 * a lower-case responseType number and a responseDictionary.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class NMGTCPSessionUnity {
    private static final String       TAG      = NMGTCPSessionUnity.class.getSimpleName();
    /**
     * Reassigned each time a connection listener is built in this class.
     */
    private static TCPSession.TCPSessionListener tcpSessionListener = null;

    /**
     * Every connection event is forwarded with the same handler number and told apart only by
     * ResponseType: onConnected adds sessionID, onReconnect adds the integer cause, and
     * onDisconnected adds nothing.
     */
    public static boolean nmg_tcpsession_setTCPSessionListener(final int handlerNum) {

        Log.i(TAG, "nmg_tcpsession_setTCPSessionListener");

        boolean result = TCPSession.setTCPSessionListener(tcpSessionListener = new TCPSession.TCPSessionListener() {
            @Override
            public void onConnected(String sessionID) {

                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onConnected");
                message.put("sessionID", sessionID);
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onDisconnected() {

                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onDisconnected");
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onReconnect(int cause) {

                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onReconnect");
                message.put("cause", cause);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return result;
    }

    public static boolean nmg_tcpsession_removeTCPSessionListener(final int handlerNum) {

        Log.i(TAG, "nmg_tcpsession_removeTCPSessionListener");

        boolean result = TCPSession.removeTCPSessionListener(tcpSessionListener = new TCPSession.TCPSessionListener() {
            @Override
            public void onConnected(String sessionID) {

                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onConnected");
                message.put("sessionID", sessionID);
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onDisconnected() {

                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onDisconnected");
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onReconnect(int cause) {

                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onReconnect");
                message.put("cause", cause);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return result;
    }

    /**
     * An empty or null userData string sends null parameters; malformed JSON is only printed, so
     * the connection is still attempted with null parameters. The int from TCPSession is returned
     * unchanged.
     */
    public static int nmg_tcpsession_connectWithUserData(String userData) {

        Log.i(TAG, "nmg_tcpsession_connectWithUserData");

        Map<String, Object> params = null;
        if (!TextUtils.isEmpty(userData)) {
            try {
                params = Utils.toMap(new JSONObject(userData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return TCPSession.connectWithUserData(params);
    }

    public static boolean nmg_tcpsession_disconnect() {

        Log.i(TAG, "nmg_tcpsession_disconnect");

        return TCPSession.disconnect();
    }

    public static boolean nmg_tcpsession_isConnected() {

        Log.i(TAG, "nmg_tcpsession_isConnected");

        return TCPSession.isConnected();
    }

    /**
     * Flattens a Result into domain, code, detailCode and message fields; result must not be null,
     * since its getters are called directly. A JSONException only stops further fields from being
     * added.
     */
    public static JSONObject makeResult(Result result) {

        JSONObject resultJSONObj = new JSONObject();
        try {
            resultJSONObj.put("domain", result.getDomain());
            resultJSONObj.put("code", result.getCode());
            resultJSONObj.put("detailCode", result.getDetailCode());
            resultJSONObj.put("message", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJSONObj;
    }

    /**
     * Each response map is copied into one JSON object: the key "result" in any letter case
     * becomes a makeResult object, "propertyList" becomes a JSON array of each Property's
     * toJSONObject, and all other values are put as they are. responseDic must not be null.
     */
    public static boolean nmg_tcpsession_setTCPSessionExecuteListener(final int handlerNum) {

        Log.i(TAG, "nmg_tcpsession_setTCPSessionExecuteListener");

        boolean result = TCPSession.setTCPSessionExecuteListener(new TCPSession.TCPSessionExecuteListener() {
            @Override
            public void onReceived(int responseType, Map<String, Object> responseDic) {

                NMGMessage message = new NMGMessage(handlerNum);
                message.put("responseType", responseType);
                JSONObject jsonObject = new JSONObject();
                Set<String> keys = responseDic.keySet();
                Object obj = null;
                for (String key : keys) {
                    obj = responseDic.get(key);

                    try {
                        if (key.equalsIgnoreCase("result")) {
                            try {
                                Result result = (Result) obj;
                                jsonObject.put(key, makeResult(result));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        } else if (key.equalsIgnoreCase("propertyList")) {
                            try {
                                // The generic cast is unchecked, so a list holding something other
                                // than Property fails at iterator.next(); that ClassCastException
                                // is caught below and the key is omitted, since the array is only
                                // put after the loop completes.
                                List<TCPSession.Property> propertyList = (List<TCPSession.Property>) obj;
                                JSONArray jsonArray = new JSONArray();
                                Iterator<TCPSession.Property> iterator = propertyList.iterator();
                                while (iterator.hasNext()) {
                                    TCPSession.Property property = iterator.next();
                                    jsonArray.put(property.toJSONObject());
                                }
                                jsonObject.put(key, jsonArray);
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        } else {
                            jsonObject.put(key, obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                message.put("responseDictionary", jsonObject);
                NMGUnityPlayer.sendMessage(message);
            }
        });

        return result;
    }

    /**
     * Removal ignores the handler number; only the outcome of the TCPSession call is returned.
     */
    public static boolean nmg_tcpsession_removeTCPSessionExecuteListener(final int handlerNum) {

        Log.i(TAG, "nmg_tcpsession_removeTCPSessionExecuteListener");

        boolean result = TCPSession.removeTCPSessionExecuteListener();

        return result;
    }

    /**
     * Parses jsonString into a parameter map, rebuilding a "propertyList" array in any letter case
     * as TCPSession.Property objects and keeping every other value as JSONObject.get returns it,
     * so nested objects stay JSONObject or JSONArray rather than maps.
     */
    public static int nmg_tcpsession_execute(int command, String jsonString) {

        Log.i(TAG, "nmg_tcpsession_execute");

        Map<String, Object> param = new HashMap<>();

        try {
            JSONObject paramJSONObj = new JSONObject(jsonString);
            Iterator<String> keys = paramJSONObj.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                if (key.equalsIgnoreCase("propertyList")) {
                    try {
                        JSONArray jsonArray = paramJSONObj.getJSONArray(key);
                        List<TCPSession.Property> propertyList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject propertyJSONObj = jsonArray.getJSONObject(i);
                            TCPSession.Property property = new TCPSession.Property(propertyJSONObj);
                            propertyList.add(property);
                        }
                        param.put(key, propertyList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        param.put(key, null);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        param.put(key, null);
                    }
                } else {
                    param.put(key, paramJSONObj.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The int from TCPSession.execute is passed back to Unity unchanged.
        return TCPSession.execute(command, param);
    }
}
