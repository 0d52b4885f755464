/*
 * Exposes the session API to Unity as static methods: each call logs, converts Unity-side integers
 * into SDK values, and forwards to Session, mostly through the Session.getInstance() singleton.
 * Asynchronous results come back through listeners that wrap the Result in an NMGMessage tagged
 * with the caller's handler number and pass it to NMGUnityPlayer.sendMessage, with SDK objects
 * flattened into maps and lists of plain values. A handler number of 0 means no reply is wanted,
 * so a null listener is passed instead. Channels cross the boundary as integer codes and are
 * mapped to and from channel names through ChannelManager.
 */
package com.zalvovan.unity;

import android.util.Log;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ChannelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class NMGSessionUnity {
    private static final String          TAG = NMGSessionUnity.class.getSimpleName();

    /**
     * Synchronous variant: records the game object name with NMGUnityPlayer before creating the
     * session for the current activity, then returns Session.createSession's success flag as is.
     */
    public static boolean nmg_session_createSession(String gameObject) {

        Log.d(TAG, "nmg_session_createSession");

        NMGUnityPlayer.setGameObject(gameObject);
        boolean result = Session.createSession(NMGUnityPlayer.getCurrentActivity());

        return result;
    }

    /**
     * Asynchronous overload that always installs a listener, so unlike the other entry points even
     * a handler number of 0 gets an NMGMessage back once creation completes.
     */
    public static void nmg_session_createSession(String gameObject, final int handlerNum) {

        Log.d(TAG, "nmg_session_createSession (handlerNum: " + handlerNum + ")");

        NMGUnityPlayer.setGameObject(gameObject);
        Session.createSession(NMGUnityPlayer.getCurrentActivity(), new Session.CreateSessionListener() {
            @Override
            public void onComplete(Result result) {

                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    /**
     * A handler number of 0 clears the channel sign-in listener; any other value installs one
     * whose messages carry the channel as its integer code, so a channel whose ChannelManager code
     * is "7" arrives in Unity as channelCode 7.
     */
    public static void nmg_session_setChannelSignIn(final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_setChannelSignIn");

        if (handlerNum == 0) {
            Session.getInstance().setChannelSignInListener(null);
        } else {
            Session.getInstance().setChannelSignInListener(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, String channelName) {

                    NMGMessage message = new NMGMessage(handlerNum, result);
                    // getChannelCode parses the channel's code string with Integer.parseInt, so a
                    // non-numeric code throws NumberFormatException inside this callback.
                    message.put("channelCode", getChannelCode(channelName));
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_session_signIn(final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_signIn");

        if (handlerNum == 0) {
            Session.getInstance().signIn(null);
        } else {
            Session.getInstance().signIn(new Session.SignInListener() {
                @Override
                public void onSignIn(Result result) {

                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * The channel name is resolved up front; if no channel has the given code, getChannelName
     * returns null and that null is what reaches connectToChannel.
     */
    public static void nmg_session_connectToChannel(final int channelCode, final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_connectToChannel (channelCode: " + channelCode + ")");

        final String channelName = getChannelName(channelCode);

        if (handlerNum == 0) {
            // Both branches post the call to the activity's UI thread, so connectToChannel runs on
            // the main thread rather than the thread Unity called from, and this method returns
            // before the connection starts.
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Session.getInstance().connectToChannel(channelName, null);
                }
            });
        } else {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Session.getInstance().connectToChannel(channelName, new Session.ConnectToChannelListener() {
                        @Override
                        public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {

                            NMGMessage message = new NMGMessage(handlerNum, result);
                            // Each option is flattened into a map with the option type's value,
                            // player ID, channel code, channel ID and region; a null option list
                            // from the SDK is sent as a null entry rather than an empty list, so
                            // the Unity side receives either form.
                            List<Map<String, Object>> channelConnectOptionMapList = null;
                            if (channelConnectOptionList != null) {
                                channelConnectOptionMapList = new ArrayList<>();
                                Map<String, Object> channelConnectOptionMap;
                                for (Session.ChannelConnectOption channelConnectOption : channelConnectOptionList) {

                                    channelConnectOptionMap = new HashMap<>();
                                    channelConnectOptionMap.put("type", channelConnectOption.getType().getValue());
                                    channelConnectOptionMap.put("playerId", channelConnectOption.getPlayerID());
                                    channelConnectOptionMap.put("channelCode", getChannelCode(channelConnectOption.getChannelName()));
                                    channelConnectOptionMap.put("channelId", channelConnectOption.getChannelID());
                                    channelConnectOptionMap.put("region", channelConnectOption.getRegion());

                                    channelConnectOptionMapList.add(channelConnectOptionMap);
                                }
                            }
                            message.put("channelConnectOptionList", channelConnectOptionMapList);

                            NMGUnityPlayer.sendMessage(message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds a ChannelConnectOption from the flattened fields Unity received from
     * connectToChannel, turning the type number and channel code back into SDK values before
     * selecting it.
     */
    public static void nmg_session_selectChannelConnectOption(final int type, final int channelCode, final String playerId, final String channelId, final String region, final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_selectChannelConnectOption(type: " + type + ", channelCode: " + channelCode + ", playerId: " + playerId + ", channelId: " + channelId + ", region: " + region + ")");

        // Unrecognized type numbers become Cancel; see getChannelConnectOptionType.
        Session.ChannelConnectOptionType channelConnectOptionType = getChannelConnectOptionType(type);
        Session.ChannelConnectOption channelConnectOption = new Session.ChannelConnectOption(channelConnectOptionType, playerId, getChannelName(channelCode), channelId, region);

        if (handlerNum == 0) {
            Session.getInstance().selectChannelConnectOption(channelConnectOption, null);
        } else {
            Session.getInstance().selectChannelConnectOption(channelConnectOption, new Session.SelectChannelConnectOptionListener() {
                @Override
                public void onSelect(Result result) {

                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * The channel code is resolved to a name at call time; a code matching no channel gives a null
     * name.
     */
    public static void nmg_session_disconnectFromChannel(final int channelCode, final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_disconnectFromChannel (channelCode: " + channelCode + ")");

        if (handlerNum == 0) {
            Session.getInstance().disconnectFromChannel(getChannelName(channelCode), null);
        } else {
            Session.getInstance().disconnectFromChannel(getChannelName(channelCode), new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {

                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * The reply carries the OTP string and its authentication history, each entry reduced to game
     * code, player ID and creation date; a null history list is sent as null.
     */
    public static void nmg_session_issueOTP(final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_issueOTP");

        if (handlerNum == 0) {
            Session.getInstance().issueOTP(null);
        } else {
            Session.getInstance().issueOTP(new Session.IssueOTPListener() {
                @Override
                public void onIssue(Result result, String otp, List<Session.OTPAuthenticationHistory> otpAuthenticationHistoryList) {

                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("otp", otp);
                    List<Map<String, Object>> otpAuthenticationHistoryMapList = null;
                    if (otpAuthenticationHistoryList != null) {
                        otpAuthenticationHistoryMapList = new ArrayList<>();

                        Map<String, Object> otpAuthenticationHistoryMap;
                        for (Session.OTPAuthenticationHistory otpAuthenticationHistory : otpAuthenticationHistoryList) {
                            otpAuthenticationHistoryMap = new HashMap<>();
                            otpAuthenticationHistoryMap.put("gameCode", otpAuthenticationHistory.getGameCode());
                            otpAuthenticationHistoryMap.put("playerId", otpAuthenticationHistory.getPlayerID());
                            otpAuthenticationHistoryMap.put("creationDate", otpAuthenticationHistory.getCreationDate());

                            otpAuthenticationHistoryMapList.add(otpAuthenticationHistoryMap);
                        }
                    }
                    message.put("otpAuthenticationHistoryList", otpAuthenticationHistoryMapList);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * The reply nests two optional objects: otpInfo with the OTP, player ID, region and its own
     * history list, and restrictOTPInput with the fail count and retry time; either is sent as
     * null when the SDK passes null.
     */
    public static void nmg_session_requestOTPInfo(final String otp, final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_requestOTPInfo");

        if (handlerNum == 0) {
            Session.getInstance().requestOTPInfo(otp, null);
        } else {
            Session.getInstance().requestOTPInfo(otp, new Session.RequestOTPInfoListener() {
                @Override
                public void onReceived(Result result, Session.OTPInfo otpInfo, Session.RestrictOTPInput restrictOTPInput) {

                    NMGMessage message = new NMGMessage(handlerNum, result);
                    Map<String, Object> otpInfoMap = null;
                    if (otpInfo != null) {
                        otpInfoMap = new HashMap<>();
                        otpInfoMap.put("otp", otpInfo.getOTP());
                        otpInfoMap.put("playerId", otpInfo.getPlayerID());
                        otpInfoMap.put("region", otpInfo.getRegion());

                        List<Map<String, Object>> otpAuthenticationHistoryMapList = null;
                        List<Session.OTPAuthenticationHistory> otpAuthenticationHistoryList = otpInfo.getOTPAuthenticationHistoryList();
                        if (otpAuthenticationHistoryList != null) {
                            Map<String, Object> otpAuthenticationHistoryMap;
                            otpAuthenticationHistoryMapList = new ArrayList<>();
                            for (Session.OTPAuthenticationHistory otpAuthenticationHistory : otpAuthenticationHistoryList) {

                                otpAuthenticationHistoryMap = new HashMap<>();
                                otpAuthenticationHistoryMap.put("gameCode", otpAuthenticationHistory.getGameCode());
                                otpAuthenticationHistoryMap.put("playerId", otpAuthenticationHistory.getPlayerID());
                                otpAuthenticationHistoryMap.put("creationDate", otpAuthenticationHistory.getCreationDate());

                                otpAuthenticationHistoryMapList.add(otpAuthenticationHistoryMap);
                            }
                        }
                        // Here the history list sits inside otpInfo rather than at the top level
                        // of the message as it does for issueOTP.
                        otpInfoMap.put("otpAuthenticationHistoryList", otpAuthenticationHistoryMapList);
                    }
                    message.put("otpInfo", otpInfoMap);

                    Map<String, Object> restrictOTPInputMap = null;
                    if (restrictOTPInput != null) {
                        restrictOTPInputMap = new HashMap<>();
                        restrictOTPInputMap.put("failCount", restrictOTPInput.getFailCount());
                        restrictOTPInputMap.put("retryDateTime", restrictOTPInput.getRetryDateTime());
                    }
                    message.put("restrictOTPInput", restrictOTPInputMap);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Only restrictOTPInput accompanies the result here; it is null when the SDK supplies none.
     */
    public static void nmg_session_copyPlayerIdWithOTP(final String otp, final int handlerNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_copyPlayerIdWithOTP");

        if (handlerNum == 0) {
            Session.getInstance().copyPlayerIDWithOTP(otp, null);
        } else {
            Session.getInstance().copyPlayerIDWithOTP(otp, new Session.CopyPlayerIDWithOTPListener() {
                @Override
                public void onCopy(Result result, Session.RestrictOTPInput restrictOTPInput) {

                    NMGMessage message = new NMGMessage(handlerNum, result);
                    Map<String, Object> restrictOTPInputMap = null;
                    if (restrictOTPInput != null) {
                        restrictOTPInputMap = new HashMap<>();
                        restrictOTPInputMap.put("failCount", restrictOTPInput.getFailCount());
                        restrictOTPInputMap.put("retryDateTime", restrictOTPInput.getRetryDateTime());
                    }
                    message.put("restrictOTPInput", restrictOTPInputMap);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_session_resetSession() {

        com.zalvovan.Log.i(TAG, "nmg_session_resetSession");

        Session.getInstance().resetSession();
    }

    /**
     * These getters are plain pass-throughs that return whatever the Session singleton holds, with
     * no conversion.
     */
    public static String nmg_session_getPlayerId() {

        com.zalvovan.Log.i(TAG, "nmg_session_getPlayerId");

        return Session.getInstance().getPlayerID();
    }

    public static String nmg_session_getGameToken() {

        com.zalvovan.Log.i(TAG, "nmg_session_getGameToken");

        return Session.getInstance().getGameToken();
    }

    /**
     * Maps the number to a CipherType, asks Session for that cipher and returns it as JSON text
     * holding the number, key and initial vector; null comes back when Session has no cipher for
     * that type.
     */
    public static String nmg_session_getCipherData(final int cipherTypeNum) {

        com.zalvovan.Log.i(TAG, "nmg_session_getCipherData (cipherTypeNum: " + cipherTypeNum + ")");

        Cipher cipher = Session.getInstance().getCipherData(getCipherType(cipherTypeNum));

        if (cipher == null) {
            return null;
        }

        JSONObject cipherJSONObject = new JSONObject();
        try {
            // cipherTypeNum echoes the caller's number, not the resolved type, so an unknown
            // number such as 5 is echoed as 5 although the RC4_40 cipher was fetched.
            cipherJSONObject.put("cipherTypeNum", cipherTypeNum);
            cipherJSONObject.put("secretKey", cipher.getSecretKey());
            cipherJSONObject.put("aesInitialVector", cipher.getAESInitialVector());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cipherJSONObject.toString();
    }

    /**
     * An unknown channel code yields a null name, which is passed on to getChannelID unchanged.
     */
    public static String nmg_session_getChannelId(final int channelCode) {

        com.zalvovan.Log.i(TAG, "nmg_session_getChannelId (channelCode: " + channelCode + ")");

        final String channelId = Session.getInstance().getChannelID(getChannelName(channelCode));

        return channelId;
    }

    public static String nmg_session_getCountryCode() {

        com.zalvovan.Log.i(TAG, "nmg_session_getCountryCode");

        return Session.getInstance().getCountryCode();
    }

    public static String nmg_session_getJoinedCountryCode() {

        com.zalvovan.Log.i(TAG, "nmg_session_joinedCountryCode");

        return Session.getInstance().getJoinedCountryCode();
    }

    public static String nmg_session_getIPAddress() {

        com.zalvovan.Log.i(TAG, "nmg_session_getIpAddress");

        return Session.getInstance().getIPAddress();
    }

    public static String nmg_session_getRegion() {

        com.zalvovan.Log.i(TAG, "nmg_session_getRegion");

        return Session.getInstance().getRegion();
    }

    /**
     * setWorld, getWorld and removeWorld forward to Session without checks, so an empty or null
     * world ID reaches it as given.
     */
    public static void nmg_session_setWorld(String worldId) {

        com.zalvovan.Log.i(TAG, "nmg_session_setWorld (worldId: " + worldId + ")");

        Session.getInstance().setWorld(worldId);
    }

    public static String nmg_session_getWorld() {

        com.zalvovan.Log.i(TAG, "nmg_session_getWorld");

        return Session.getInstance().getWorld();
    }

    public static void nmg_session_removeWorld() {

        com.zalvovan.Log.i(TAG, "nmg_session_removeWorld");

        Session.getInstance().removeWorld();
    }

    public static String nmg_session_getConnectedChannelsByAuthServer() {

        com.zalvovan.Log.i(TAG, "nmg_session_getConnectedChannelsByAuthServer");

        return Session.getInstance().getConnectedChannelsByAuthServer();
    }

    /**
     * Linear search over ChannelManager's keys, parsing each channel's code; the first match wins
     * and null is returned when nothing matches. Every code visited before a match must parse as
     * an integer, or Integer.parseInt throws NumberFormatException.
     */
    private static String getChannelName(int channelCode) {

        String channelName = null;

        for (String tempChannelName : ChannelManager.getInstance().getChannelKeys()) {
            if (channelCode == Integer.parseInt(ChannelManager.getInstance().getChannel(tempChannelName).getCode())) {
                channelName = tempChannelName;
                break;
            }
        }

        return channelName;
    }

    /**
     * Inverse of getChannelName: reads the named channel's code string and parses it, so "3"
     * becomes 3.
     */
    private static int getChannelCode(String channelName) {

        return Integer.parseInt(ChannelManager.getInstance().getChannel(channelName).getCode());
    }

    /**
     * Only 0, 2 and 3 have cases; every other value, including 1 and negatives, keeps the Cancel
     * default. For example, type 3 gives CreateChannelConnection while type 1 gives Cancel.
     */
    private static Session.ChannelConnectOptionType getChannelConnectOptionType(int type) {

        Session.ChannelConnectOptionType channelConnectOptionType = Session.ChannelConnectOptionType.Cancel;

        switch (type) {
            case 0:
                channelConnectOptionType = Session.ChannelConnectOptionType.Cancel;
                break;
            case 2:
                channelConnectOptionType = Session.ChannelConnectOptionType.LoadChannelConnection;
                break;
            case 3:
                channelConnectOptionType = Session.ChannelConnectOptionType.CreateChannelConnection;
                break;
        }

        return channelConnectOptionType;
    }

    /**
     * 0 selects RC4_40 and 1 selects AES_128_CBC; any other number falls back to RC4_40.
     */
    private static CipherType getCipherType(int cipherTypeNum) {

        CipherType cipherType = CipherType.RC4_40;

        if (cipherTypeNum == 0) {
            cipherType = CipherType.RC4_40;
        } else if (cipherTypeNum == 1) {
            cipherType = CipherType.AES_128_CBC;
        }

        return cipherType;
    }
}
