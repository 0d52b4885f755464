/*
 * Connects the platform's channel interface to a Facebook object on the Unity side. Each request
 * method stores its listener in a field and sends a message to NMFBGameObject, and Unity answers
 * later through the matching public on* method with a JSON string. The reply handlers parse that
 * string, save or clear the channel user ID and token through ChannelDataManager, notify the
 * stored listener once and then null the field. setChannel and requestProfiles call the platform
 * servers directly instead, and report through a listener or an NMGMessage. The class is a lazily
 * created singleton, and its logger exists only after initLogger has run.
 */
package com.zalvovan.unity.facebook;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogLevel;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.unity.NMGMessage;
import com.zalvovan.unity.NMGUnityPlayer;
import com.zalvovan.util.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IChannel {

    /**
     * Every UnitySendMessage call targets this name, so a request reaches Unity only if the scene
     * has a game object with exactly this name.
     */
    private static final String OBJECT_NAME = "NMFBGameObject";
    private static final String TAG = FacebookImpl.class.getName();

    /**
     * isNewVersion compares this with the stored version, and signIn sends it in the version
     * report.
     */
    public static final String VERSION = "4.8.0.1.1";

    /**
     * There is one pending listener per operation, set by the request method and cleared by the
     * matching reply handler. A second request made before Unity replies replaces the first
     * listener, and the first one is never called.
     */
    private Session.ConnectToChannelListener connectToChannelListener;
    private Session.ChannelSignInListener channelSignInListener;
    private Session.DisconnectFromChannelListener disconnectFromChannelListener;
    private FacebookUnityLogger logger = null;

    private FacebookImpl() {
        Log.i(TAG, "[Plug-in Version] FacebookUnity : " + VERSION);
    }

    /**
     * Replaces any earlier logger. Until this runs, log only writes a warning and drops the
     * message.
     */
    public void initLogger(String channelName) {
        logger = new FacebookUnityLogger(channelName);
    }

    public void log(String logLevel, String message, String errorCode) {
        com.zalvovan.Log.d(TAG, "Logger message : " + message + ", level : " + logLevel + ", errorCode : " + errorCode);
        if(logger == null) {
            com.zalvovan.Log.w(TAG, "Logger not initialized");
            return;
        }

        // The level string must match a LogLevel constant name exactly. An unknown name is caught
        // below and leaves level null, so the message is dropped with a warning.
        LogLevel level = null;
        if(logLevel != null) {
            try {
                level = LogLevel.valueOf(logLevel);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if(level != null) {
            logger.logNetworkCheck(level, message, errorCode);
        } else {
            com.zalvovan.Log.w(TAG, "Logger Level is wrong : " + logLevel);
        }
    }

    /**
     * Holder idiom: the JVM initializes this class, and with it the singleton, only on the first
     * getInstance call, without explicit locking.
     */
    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public String getCode() {
        return "1";
    }

    @Override
    public String getIdKey() {
        // Key under which server player records carry the Facebook ID; requestProfiles reads each
        // player's value under it.
        return "facebookKey";
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public void initialize() {
        // Only sends the Initialize message to Unity; no reply handler in this class waits for it.
        UnityPlayer.UnitySendMessage(OBJECT_NAME, "Initialize", "");
    }

    @Override
    public boolean checkConfiguration() {
        return true;
    }

    /**
     * on sign in
     */
    public void onSignIn(String jsonString) {
        // Expects a JSON object whose result object holds domain, code and message, plus userID
        // and token when code is 0. A missing field or malformed text goes to the catch branch.
        try {
            JSONObject object = new JSONObject(jsonString);
            JSONObject result = object.getJSONObject("result");
            String domain = result.getString("domain");
            int code = result.getInt("code");
            String msg = result.getString("message");

            if (0 == code) {
                String userID = object.getString("userID");
                String token = object.getString("token");

                // The ID and token are saved even when no listener is pending. setChannel later
                // reads this token back.
                Context context = ActivityManager.getInstance().getApplicationContext();
                ChannelDataManager.setConnectedChannelID(context, FacebookImpl.this.getName(), userID);
                ChannelDataManager.setChannelToken(context, FacebookImpl.this.getName(), token);

                if (null != connectToChannelListener) {
                    // On success the listener is not called here but passed to ChannelManager's
                    // player-info lookup for this user ID. Clearing the field stops a repeated
                    // reply from reaching it again.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(FacebookImpl.this.getName(), userID, connectToChannelListener);
                    connectToChannelListener = null;
                } else {
                    com.zalvovan.Log.e(TAG, "connectToChannelListener is null");
                }
            } else {
                if (null != connectToChannelListener) {
                    Result _result = new Result(domain, code, msg);
                    // A failure reports Unity's domain, code and message together with an empty
                    // list.
                    connectToChannelListener.onConnect( _result, new ArrayList<>());
                    connectToChannelListener = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != connectToChannelListener) {
                // 196613 is the fixed code this class uses for every JSON parse failure, with the
                // parser's message as text.
                Result _result = new Result(196613, e.getMessage());
                connectToChannelListener.onConnect(_result, new ArrayList<>());
                connectToChannelListener = null;
            }
        }
    }

    @Override
    public void signIn(Session.ConnectToChannelListener listener) {
        // The version report goes out only when an activity exists and isNewVersion sees a change.
        // Because isNewVersion also stores the new version, the report is sent once until the
        // stored version changes again.
        if (null != ActivityManager.getInstance().getActivity()) {
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                FacebookLog.sendNewVersion("FacebookUnity", VERSION, ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // Set before the message is sent, because onSignIn reads this field when Unity answers.
        connectToChannelListener = listener;

        UnityPlayer.UnitySendMessage(OBJECT_NAME, "SignIn", "");
    }

    /**
     * on auto sign in
     */
    public void onAutoSignIn(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            JSONObject result = object.getJSONObject("result");
            String domain = result.getString("domain");
            int code = result.getInt("code");
            String msg = result.getString("message");

            // Unlike onSignIn, the ID and token are saved only when code is 0, and the listener
            // below is called directly with Unity's result whether the sign-in succeeded or
            // failed.
            if (0 == code) {
                String userID = object.getString("userID");
                String token = object.getString("token");

                Context context = ActivityManager.getInstance().getApplicationContext();
                ChannelDataManager.setConnectedChannelID(context, FacebookImpl.this.getName(), userID);
                ChannelDataManager.setChannelToken(context, FacebookImpl.this.getName(), token);
            }

            if (null != channelSignInListener) {
                Result _result = new Result(domain, code, msg);
                channelSignInListener.onChannelSignIn(_result, getName());
                channelSignInListener = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != channelSignInListener) {
                Result _result = new Result(196613, e.getMessage());
                channelSignInListener.onChannelSignIn(_result, getName());
                channelSignInListener = null;
            }
        }
    }

    @Override
    public void autoSignIn(Session.ChannelSignInListener listener) {
        channelSignInListener = listener;

        UnityPlayer.UnitySendMessage(OBJECT_NAME, "AutoSignIn", "");
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public void print() {
    }

    /**
     * on sign out
     */
    public void onSignOut(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            JSONObject result = object.getJSONObject("result");
            String domain = result.getString("domain");
            int code = result.getInt("code");
            String msg = result.getString("message");

            // Only a successful sign-out clears the stored ID and token, by writing null. After a
            // failure they stay as they were.
            if (0 == code) {
                Context context = ActivityManager.getInstance().getApplicationContext();
                ChannelDataManager.setConnectedChannelID(context, FacebookImpl.this.getName(), null);
                ChannelDataManager.setChannelToken(context, FacebookImpl.this.getName(), null);
            }

            if (null != disconnectFromChannelListener) {
                Result _result = new Result(domain, code, msg);
                disconnectFromChannelListener.onDisconnect(_result);
                disconnectFromChannelListener = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != disconnectFromChannelListener) {
                Result _result = new Result(196613, e.getMessage());
                disconnectFromChannelListener.onDisconnect(_result);
                disconnectFromChannelListener = null;
            }
        }
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        disconnectFromChannelListener = listener;

        UnityPlayer.UnitySendMessage(OBJECT_NAME, "SignOut", "");
    }

    @Override
    public void setChannel(String token, String playerID, String channelUserID, Session.ConnectToChannelListener listener) {

        // Reads the token saved by onSignIn or onAutoSignIn and sends it to the server as
        // channelAccessToken.
        String channelToken = ChannelDataManager.getChannelToken(ActivityManager.getInstance().getApplicationContext(), getName());
        Map<String, String> options = new HashMap<>();
        options.put("channelAccessToken", channelToken);

        String gateWayUrl = PlatformDetails.INSTANCE.getGateWayUrl();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String sessionKey = SessionImpl.getInstance().getDeviceKey();
        // getCode() returns "1", so country is always 1.
        int country = Integer.parseInt(getCode());
        String appKey = Util.getNMDeviceKey();

        ChannelNetwork.INSTANCE.setChannel(gateWayUrl, gameCode, token, sessionKey, channelUserID, country, playerID, appKey, options,
                new Function2<Result, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Result result, JSONObject jsonObject) {
                        Result _result;

                        // When the request succeeds, the body's errorCode decides the outcome: 0
                        // gives Result(0, "Success") and any other value gives a SERVICE result
                        // with that code and the server message. A missing errorCode throws here
                        // and is handled as a parse failure.
                        if (result.isSuccess()) {
                            try {
                                int retCode = jsonObject.getInt("errorCode");

                                if (0 != retCode) {
                                    String retMessage = jsonObject.getString("errorMessage");
                                    String msg = "Zalvovan Auth Server errorCode : "
                                            + retCode + ", errorMessage : " + retMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                    _result = new Result(Result.SERVICE, retCode, msg);
                                } else {
                                    _result = new Result(0, "Success");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String msg = e.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                _result = new Result(196613, msg);
                                // The parse failure is also logged as a warning under the
                                // JSON-parsing error code.
                                logger.logNetworkCheck(LogLevel.Warning, "[setChannel] - " + _result, FacebookUnityLogger.WARNING_JSON_PARSING);
                            }
                        } else {
                            // A failed SERVICE request may still have a body. optInt returns 0
                            // when errorCode is absent, so the server's code is used only when it
                            // is present and nonzero. Otherwise the result takes the detail code
                            // and the HTTP status from the transport result.
                            if (result.getCode() == Result.SERVICE) {
                                int retCode = jsonObject.optInt("errorCode");

                                if (0 != retCode) {
                                    String retMessage = jsonObject.optString("errorMessage");
                                    String msg = "Zalvovan Auth Server errorCode : "
                                            + retCode + ", errorMessage : " + retMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                    _result = new Result(Result.SERVICE, retCode, msg);
                                } else {
                                    String msg = result.getMessage() + " : "
                                            + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                    _result = new Result(Result.SERVICE, result.getDetailCode(), msg);
                                }
                            } else {
                                // Other failures keep the transport result's code and detail code
                                // and add the HTTP status to the message.
                                String msg = result.getMessage() + " : "
                                        + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})";
                                _result = new Result(result.getCode(), result.getDetailCode(), msg);
                            }
                        }

                        // Without a listener the combined result is built and then discarded.
                        if (null != listener) {
                            listener.onConnect(_result, new ArrayList<>());
                        }

                        // Java must return a value for the Kotlin Unit return type, so null is
                        // returned here.
                        return null;
                    }
                });
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {

    }

    /**
     * @param profilesJson
     * @param handlerNum
     */
    public void requestProfiles(final String profilesJson, final int handlerNum) {
        com.zalvovan.Log.i(TAG, "requestProfiless (profilesJson: " + profilesJson + ")");
        // Stays null when profilesJson is empty or is not a JSON array, and the null list is then
        // passed on to the request.
        List profiles = null;

        if (!TextUtils.isEmpty(profilesJson)) {
            try {
                profiles = Utils.toList(new JSONArray(profilesJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SessionImpl session = SessionImpl.getInstance();

        String authUrl = session.getUrl("authUrl");
        // Falls back to a fixed auth host when the session has no authUrl.
        if (TextUtils.isEmpty(authUrl)) {
            com.zalvovan.Log.w(TAG, "authUrl is null or empty. set https://mobileauth.zalvovan.com");
            authUrl = "https://mobileauth.zalvovan.com";
        }

        com.zalvovan.network.ChannelNetwork.profiles(authUrl,
                                                      session.getPlayerID(),
                                                      getCode(),
                                                      Configuration.getGameCode(),
                                                      profiles,
                                                      session.getGameToken(),
                                                      new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {

                // Every reply sent from here is an NMGMessage with a profiles entry, an empty
                // object on failure. When handlerNum is 0, nothing is sent at all.
                if (result.isSuccess()) {
                    JSONArray innerPlayers;

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int resultCode = jsonObject.getInt("resultCode");

                        // Success also needs resultCode 200 inside the body, separate from the
                        // transport result. Any other value becomes a SERVICE error that names the
                        // code.
                        if (200 != resultCode) {
                            if (handlerNum != 0) {
                                String msg = "Result code : " + resultCode;
                                Result _result = new Result(Result.SERVICE, msg);
                                NMGMessage message = new NMGMessage(handlerNum, _result);
                                message.put("profiles", new JSONObject());
                                NMGUnityPlayer.sendMessage(message);
                            }

                            return;
                        }

                        JSONObject resultData = jsonObject.getJSONObject("resultData");
                        innerPlayers = resultData.getJSONArray("players");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logger.logNetworkCheck(LogLevel.Warning, "[requestProfiles] - " + e.getMessage(), FacebookUnityLogger.WARNING_JSON_PARSING);

                        if (handlerNum != 0) {
                            String msg = "No players data";
                            Result _result = new Result(196613, msg);
                            NMGMessage message = new NMGMessage(handlerNum, _result);
                            message.put("profiles", new JSONObject());
                            NMGUnityPlayer.sendMessage(message);
                        }

                        return;
                    }

                    JSONObject profiles = new JSONObject();

                    // Builds a map from Facebook key to player ID. Entries that are not objects,
                    // or that lack either value, are skipped, and a later player with the same key
                    // replaces the earlier one. Example:
                    // [{"playerId":"P1","facebookKey":"F1"},{"playerId":"","facebookKey":"F2"}]
                    // gives {"F1":"P1"}.
                    for (int n = 0; n < innerPlayers.length(); n++) {
                        JSONObject innerPlayer = innerPlayers.optJSONObject(n);

                        if (innerPlayer == null) {
                            continue;
                        }

                        // optString with a null fallback returns null for a missing key, and
                        // TextUtils.isEmpty treats that like an empty string.
                        String playerID = innerPlayer.optString("playerId", null);
                        String externalKey = innerPlayer.optString(getIdKey(), null);

                        if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(externalKey)) {
                            continue;
                        }

                        try {
                            profiles.put(externalKey, playerID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (handlerNum != 0) {
                        Result _result = new Result(0, "Success");
                        NMGMessage message = new NMGMessage(handlerNum, _result);
                        message.put("profiles", profiles);
                        NMGUnityPlayer.sendMessage(message);
                    }
                } else {
                    if (handlerNum != 0) {
                        // On transport failure the original Result is passed through unchanged.
                        NMGMessage message = new NMGMessage(handlerNum, result);
                        message.put("profiles", new JSONObject());
                        NMGUnityPlayer.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Stores the current plug-in version and reports whether it differed from the saved one.
     *
     * @param context the context
     * @return true if the saved version was different
     */
    boolean isNewVersion(Context context) {
        // getVersion returns "1.0.0" when nothing is stored, so on a fresh install the first check
        // returns true and writes VERSION.
        String str = FacebookDataManager.getVersion(context);

        if (str.equals(VERSION)) {
            return false;
        }

        FacebookDataManager.setVersion(context, VERSION);

        return true;
    }
}
