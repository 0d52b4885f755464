/*
 * Static bridge methods turn string and integer arguments into Auth calls and report each
 * asynchronous result back as an NMGMessage carrying the caller's handler number and the Result.
 * The three credential methods share one pattern: parse authParams as JSON into a map, wrap it
 * with the channel fields in a Credential, and run the Auth operation against
 * UnityPlayer.currentActivity. The reply is then sent from the listener. Only the current-player
 * query is synchronous, and it returns JSON text directly.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.Credential;
import com.zalvovan.auth.LinkedState;
import com.zalvovan.auth.Player;
import com.zalvovan.util.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGAuthUnity {
    private static final String TAG = NMGAuthUnity.class.getSimpleName();

    public static void nmg_auth_fetchLinkedStateWithCredential(int channelCode, String channelKey, String userID, String authParams, final int handlerNum) {
        Log.i(TAG, "nmg_auth_fetchLinkedStateWithCredential(channelCode: " + channelCode + ", channelKey: " + channelKey + ", userID: " + userID + ", authParams: " + authParams + ")");

        Map<String, Object> authParamsMap;

        // Malformed authParams JSON is not fatal: the stack trace is printed and an empty map is
        // used, so the request still goes out, just without extra parameters.
        try {
            authParamsMap = Utils.toMap(new JSONObject(authParams));
        } catch (JSONException e) {
            e.printStackTrace();
            authParamsMap = new HashMap<String, Object>();
        }

        // A fresh Auth instance is made per call and nothing in this class keeps it, so the
        // listener is the only way the result comes back.
        Auth auth = new Auth();
        auth.fetchLinkedStateWithCredential(
                UnityPlayer.currentActivity,
                new Credential(channelCode, channelKey, userID, authParamsMap),
                new Auth.FetchLinkedStateListener() {
                    @Override
                    public void onFetch(Result result, LinkedState linkedState, Player player) {
                        NMGMessage message = new NMGMessage(handlerNum, result);
                        // The linked state is sent as its enum ordinal, so the receiving side must
                        // list LinkedState values in the same order. Reordering that enum changes
                        // the numbers sent.
                        message.put("linkedState", linkedState.ordinal());
                        // The player field is optional and is left out of the message entirely
                        // when no player came back.
                        if (player != null) {
                            message.put("player", player.toJSONObject());
                        }
                        NMGUnityPlayer.sendMessage(message);
                    }
                });
    }

    public static void nmg_auth_linkWithCredential(int channelCode, String channelKey, String userID, String authParams, final int handlerNum) {
        Log.i(TAG, "nmg_auth_linkWithCredential(channelCode: " + channelCode + ", channelKey: " + channelKey + ", userID: " + userID + ", authParams: " + authParams + ")");

        Map<String, Object> authParamsMap;

        try {
            authParamsMap = Utils.toMap(new JSONObject(authParams));
        } catch (JSONException e) {
            e.printStackTrace();
            authParamsMap = new HashMap<String, Object>();
        }

        Auth auth = new Auth();
        // Linking reports no payload of its own: only handlerNum and the Result go into the
        // message.
        auth.linkWithCredential(UnityPlayer.currentActivity, new Credential(channelCode, channelKey, userID, authParamsMap), new Auth.LinkListener() {
            @Override
            public void onLink(Result result) {
                NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    public static void nmg_auth_loadWithCredential(int channelCode, String channelKey, String userID, String authParams, final int handlerNum) {
        Log.i(TAG, "nmg_auth_loadWithCredential(channelCode: " + channelCode + ", channelKey: " + channelKey + ", userID: " + userID + ", authParams: " + authParams + ")");

        Map<String, Object> authParamsMap;

        try {
            authParamsMap = Utils.toMap(new JSONObject(authParams));
        } catch (JSONException e) {
            e.printStackTrace();
            authParamsMap = new HashMap<String, Object>();
        }

        Auth auth = new Auth();
        // Same shape as linking: the listener forwards only the Result for this handler number.
        auth.loadWithCredential(UnityPlayer.currentActivity, new Credential(channelCode, channelKey, userID, authParamsMap), new Auth.LoadListener() {
            @Override
            public void onLoad(Result result) {
                NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            }
        });

    }

    public static String nmg_auth_getCurrentPlayer() {
        Log.i(TAG, "nmg_auth_getCurrentPlayer");

        Auth auth = new Auth();
        // The current player is serialized to JSON text in one chain, and that text is logged
        // before it is returned.
        String currentPlayer = auth.getCurrentPlayer(UnityPlayer.currentActivity).toJSONObject().toString();

        Log.i(TAG, "Player: " + currentPlayer);

        return currentPlayer;
    }
}
