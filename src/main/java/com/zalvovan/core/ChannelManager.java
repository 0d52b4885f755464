/*
 * Keeps a registry of channel plugins keyed by name and turns game requests to connect,
 * disconnect, pick a connect option or auto sign in into calls on those plugins and on the auth
 * server, reporting every outcome as a Result to a caller-supplied listener. connectToChannel asks
 * a plugin to sign in. requestPlayerInfoByChannelID asks the server which player owns a channel ID
 * and then links it, builds connect options, or runs the load or create flow itself. Selecting an
 * option signs out, creates a new player, or loads an existing one, then stores the new session
 * data and signs out the other channels. The channel map, a busy flag for connectToChannel and one
 * sign-in listener are shared by all these paths, and the response helpers post listener calls to
 * the UI thread whenever an activity is available.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, obtained only through getInstance because the constructor is private.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getName();

    /**
     * Set by connectToChannel so that a second call is rejected while one is still running;
     * cleared only by responseOnConnect when its reset argument is true. It is volatile so a write
     * from a callback thread is seen by the thread making the next API call.
     */
    private volatile boolean isCalledConnectToChannel = false;
    /**
     * The one listener told about automatic channel sign-ins started by channelAutoSignIn; while
     * it is null those results are dropped.
     */
    private volatile Session.ChannelSignInListener channelSignInListener;

    /**
     * Filled by addChannel under each plugin's getName(). Being a HashMap, its iteration order is
     * undefined, so loops over it visit channels in no fixed order.
     */
    Map<String, IChannel> channelMap = new HashMap<>();

    /**
     * Returns the map's live key view, so removing a key from it also removes that channel from
     * the manager.
     */
    public Set<String> getChannelKeys() {
        return this.channelMap.keySet();
    }

    /**
     * Returns null for a name that was never added.
     */
    public IChannel getChannel(String channelName) {
        return this.channelMap.get(channelName);
    }

    /**
     * Stops at the first plugin whose check fails, so later plugins are not checked. An empty
     * registry yields true.
     */
    public boolean checkConfiguration() {
        for (String channelName : this.channelMap.keySet()) {
            IChannel channel = this.channelMap.get(channelName);
            if (!channel.checkConfiguration()) {
                return false;
            }
        }
        return true;
    }

    public void print() {
        for (String channelName : this.channelMap.keySet()) {
            IChannel channel = this.channelMap.get(channelName);
            channel.print();
        }
    }

    /**
     * Package-private, so only code in this package can trigger plugin initialization.
     */
    void initialize() {
        for (String channelName : this.channelMap.keySet()) {
            IChannel channel = this.channelMap.get(channelName);
            channel.initialize();
        }
    }

    /**
     * A null argument clears any saved listener instead of being stored, and a non-null one
     * replaces the previous listener, so only one listener is ever registered.
     */
    public void setChannelSignInListener(Session.ChannelSignInListener channelSignInListener) {
        Log.v(TAG, "setChannelSignInListener. channelSignInListener : " + channelSignInListener);
        if (null == channelSignInListener) {
            Log.v(TAG, "channelSignInListener is null. try to delete previous channelSingInListenr");
            if (null == this.channelSignInListener) {
                Log.v(TAG, "saved channelSignInListener is null");
            } else {
                this.channelSignInListener = null;
                Log.v(TAG, "saved channelSignInListener is removed");
            }
            return;
        }

        Log.v(TAG, "previous channelSignInListener : " + this.channelSignInListener);
        this.channelSignInListener = channelSignInListener;
        Log.v(TAG, "after channelSignInListener : " + this.channelSignInListener);
        Log.v(TAG, "setChannelSignInListener was set");
    }

    /**
     * Returns null whenever there is no game token, even if an ID for the channel is still stored.
     * Otherwise it returns whatever ChannelDataManager holds for that channel name.
     */
    public String getChannelID(String channelName) {
        SessionImpl session = SessionImpl.getInstance();
        String gameToken = session.getGameToken();
        if (gameToken == null) {
            Log.v(TAG, "getChannelID. Not SignIn . return null : " + channelName);
            return null;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        String channelID = ChannelDataManager.getConnectedChannelID(context, channelName);

        return channelID;
    }

    /**
     * Checks run in a fixed order (listener, name, registration, busy flag, game token) and the
     * first failure ends the call. Without a listener nothing can be reported, so the call just
     * returns.
     */
    public void connectToChannel(final String channelName, final Session.ConnectToChannelListener connectToChannelListener) {
        Log.v(TAG, "API called : connectToChannel");

        if (connectToChannelListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        if (channelName == null) {
            Log.e(TAG, "ChannelName is null");
            // Passes false as the reset argument so that an earlier connect still in progress
            // keeps its busy flag.
            responseOnConnect(channelName, null, connectToChannelListener,
                    new Result(196610, -102103, "ChannelName is null"), new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        final IChannel channel = channelMap.get(channelName);

        if (channel == null) {
            String msg = "Channel is null: " + channelName;
            Log.e(TAG, msg);
            // An unknown name gets the "Not supported API" result, again without clearing another
            // call's busy flag.
            responseOnConnect(channelName, null, connectToChannelListener,
                    new Result(196611, -102100, "Not supported API"), new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        // Rejects an overlapping call; the false argument keeps the flag set for the call already
        // running.
        if (this.isCalledConnectToChannel) {
            responseOnConnect(channel.getCode(), null, connectToChannelListener,
                    new Result(196614, -102104, "Already API called : connectToChannel"), new ArrayList<Session.ChannelConnectOption>(), false);
            return;
        }

        // For the plugin named "Facebook" while the class com.facebook.unity.FB is loadable, the
        // busy flag is not set, so repeated calls for that channel are not rejected.
        if ("Facebook".equals(channel.getName()) && Utils.containsClass("com.facebook.unity.FB")) {
            Log.d(TAG, "connect To Channel by Unity facebook sdk");
        } else {
            isCalledConnectToChannel = true;
        }

        final SessionImpl session = SessionImpl.getInstance();

        String gameToken = session.getGameToken();
        // This check runs after the flag was set, so it uses the five-argument responseOnConnect,
        // which clears the flag again.
        if (gameToken == null) {
            Log.e(TAG, "Not authenticated");
            responseOnConnect(channel.getCode(), null, connectToChannelListener,
                    new Result(196609, -102001, "Not authenticated"), new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        // On success the caller's listener is invoked directly on the plugin's callback thread,
        // bypassing responseOnConnect, so in that case this method neither posts to the UI thread,
        // clears the flag nor logs the connect. On failure the result goes through
        // responseOnConnect with a null channel ID.
        channel.signIn(new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptions) {
                if (result.isSuccess()) {
                    connectToChannelListener.onConnect(result, channelConnectOptions);
                } else {
                    responseOnConnect(channel.getCode(), null, connectToChannelListener, result, channelConnectOptions);
                }
            }
        });
    }

    /**
     * Unlike connectToChannel there is no busy flag here, so several disconnects can run at once.
     * A null listener makes the call return without doing anything.
     */
    public void disconnectFromChannel(final String channelName, final Session.DisconnectFromChannelListener listener) {
        Log.v(TAG, "API called : disconnectFromChannel");

        if (listener == null) {
            Log.e(TAG, "ChannelLogoutListener is null");
            return;
        }

        if (channelName == null) {
            Log.e(TAG, "Channel is null");
            if (listener != null) {
                responseOnDisconenct(listener,
                        new Result(196610, -104101, "Channel is null"));
            }
            return;
        }

        final IChannel channel = channelMap.get(channelName);
        if (channel == null) {
            String msg = "Channel is null: " + channelName;
            Log.e(TAG, msg);
            responseOnDisconenct(listener,
                    new Result(196611, -104100, "Not supported API"));
            return;
        }

        // Read before signOut is invoked, so the disconnect log uses the ID that was stored when
        // the request was made.
        final String disconnectChannelID =
                ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channelName);

        channel.signOut(new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                // The disconnect is logged only for result code 0 and a non-empty saved ID. The
                // listener is then called on the plugin's callback thread, not posted to the UI
                // thread.
                if (result.getCode() == 0) {
                    if (!TextUtils.isEmpty(disconnectChannelID)) {
                        ZalvovanLog.disconnecToChannel(channel.getCode(), disconnectChannelID);
                    }
                }

                if (listener != null) {
                    listener.onDisconnect(result);
                }
            }
        });
    }

    /**
     * The name and option are checked before the listener, so those two errors are routed through
     * responseOnSelect, which drops them when the listener is null. A null listener with valid
     * arguments returns silently.
     */
    public void selectChannelConnectOption(String channelName, Session.ChannelConnectOption channelConnectOption,
                                           Session.SelectChannelConnectOptionListener listener) {
        if (channelName == null) {
            Log.e(TAG, "Channel is null");
            if (listener != null)
                responseOnSelect(channelName, listener,
                        new Result(196610, -103103, "Channel is null"));
            return;
        }

        if (channelConnectOption == null) {
            responseOnSelect(channelName, listener,
                    new Result(196610, -103100, "channelConnectOption is null"));
            return;
        }

        if (listener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        // Only a registered name goes on to the option handling; any other name gets the "Not
        // supported API" result.
        if (channelMap.containsKey(channelName)) {
            doSelectChannelConnectOption(channelName, channelConnectOption, listener);
        } else {
            responseOnSelect(channelName, listener,
                    new Result(196611, -103102, "Not supported API"));
        }
    }

    /**
     * For every registered channel, compares the ID the JSON holds under that channel's ID key
     * with the ID stored on the device. A null JSON does nothing.
     */
    void channelAutoSignIn(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        Context context =  ActivityManager.getInstance().getApplicationContext();

        Set<String> channelNames = getChannelKeys();
        for (String channelName : channelNames) {
            IChannel channel = channelMap.get(channelName);
            // A missing key yields an empty string, which never matches, so that channel is signed
            // out.
            String channelID = jsonObject.optString(channel.getIdKey(), new String());

            String savedChannelID = ChannelDataManager.getConnectedChannelID(context, channelName);
            // Channels without a saved connection are left untouched
            if (TextUtils.isEmpty(savedChannelID)) {
                continue;
            }
            // Example: stored "A" and JSON "A" start autoSignIn; stored "A" and JSON "B" or no
            // JSON value sign the plugin out; no stored ID leaves the channel untouched.
            if (!TextUtils.isEmpty(channelID) && savedChannelID.equals(channelID)) {
                Log.v(TAG, "try to channelSignIn " + channelName);
                // The plugin's second callback argument is passed on as the channel name to the
                // shared sign-in listener.
                channel.autoSignIn(new Session.ChannelSignInListener() {
                    @Override
                    public void onChannelSignIn(Result result, String s) {
                        responseChannelSignIn(result, s);
                    }
                });
            } else {
                Log.v(TAG, "not matched channel: " + channelName);
                // The listener is empty, so the sign-out result is not reported anywhere.
                channel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {

                    }
                });
            }
        }
    }

    /**
     * Signs out every registered plugin without waiting for or reporting any result.
     */
    void resetChannel() {
        Set<String> channelNames = getChannelKeys();

        for (String channelName : channelNames) {
            IChannel channel = channelMap.get(channelName);

            Log.v(TAG, "try to channelSignIn " + channelName);

            channel.signOut(new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {

                }
            });
        }
    }

    /**
     * Dispatches on the option type. Cancel finishes here, Create and Load go on to the async
     * flows, and any other type is answered with an error whose message is the type's string form.
     */
    private void doSelectChannelConnectOption(String channelName, Session.ChannelConnectOption channelConnectOption,
                                              Session.SelectChannelConnectOptionListener listener) {
        final IChannel channel = getChannel(channelName);

        if (channel == null) {
            String msg = channelName + " SDK not found";
            Log.e(TAG, msg);
            responseOnSelect(channelName, listener,
                    new Result(196611, -103102, msg));
            return;
        }

        // Cancel reports success right away, without waiting for the plugin's sign-out to finish,
        // because signOut gets no listener.
        if (channelConnectOption.getType() == Session.ChannelConnectOptionType.Cancel) {
            channel.signOut(null);

            responseOnSelect(channelName, listener, new Result(0, "Success"));
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.CreateChannelConnection) {
            Log.d(TAG, "Select set channel at new playerID");
            createChannelConnection(channelName, channelConnectOption, listener);
        } else if (channelConnectOption.getType() == Session.ChannelConnectOptionType.LoadChannelConnection) {
            Log.d(TAG, "Select existing player ID");
            loadChannelConnection(channelName, channelConnectOption, listener);
        } else {
            Log.e(TAG, "Not Supported Option");
            responseOnSelect(channelName, listener,
                    new Result(196611, -103101, "" + channelConnectOption.getType()));
        }
    }

    /**
     * Creates a brand-new player and moves the channel to it. It generates IDs, signs in to the
     * auth server as that player, links the channel through setChannelId, and only then stores the
     * new session data.
     */
    private void createChannelConnection(final String channelName,
                                         final Session.ChannelConnectOption channelConnectOption,
                                         final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // A UUID string has 36 characters; dropping its four hyphens and upper-casing gives a
        // 32-character hex string. Locale.ENGLISH keeps the upper-casing independent of the device
        // locale. The device key below is made the same way.
        final String newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        final String newDeviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        StringBuffer stringBuffer = new StringBuffer()
                .append("newPlayerID : ").append(newPlayerID);
        Log.d(TAG, stringBuffer.toString());

        final Function2<Result, JSONObject, Unit> authCallback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject jsonObject) {
                Result resultTemp;
                // A SERVICE-coded result is treated like a success because the server body still
                // carries an errorCode to inspect. Any other failure falls to the else branch.
                if (result.isSuccess() || result.getCode() == Result.SERVICE) {
                    // -1 stands for an absent errorCode, meaning no usable body; the result is
                    // then built from the transport result's own detail code, message and HTTP
                    // status.
                    int authErrorCode = jsonObject.optInt("errorCode", -1);
                    String authErrorMessage = jsonObject.optString("errorMessage");
                    if (authErrorCode != 0) {
                        if (authErrorCode == -1) {
                            resultTemp = new Result(Result.SERVICE, result.getDetailCode(), result.getMessage() +
                                    " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                        } else {
                            resultTemp = new Result(Result.SERVICE, authErrorCode, "Zalvovan auth server is fail errorCode : " + authErrorCode + " ," +
                                    "errorMessage : " + authErrorMessage);
                        }
                        responseOnSelect(channelName, selectChannelConnectOptionListener, resultTemp);
                        return null;
                    }

                    try {
                        // resultData, player and accessToken are required, and a missing one
                        // throws into the JSONException branch. Region, joined country code and
                        // cipher key list are optional and fall back to empty or null.
                        JSONObject resultData = jsonObject.getJSONObject("resultData");
                        final JSONObject player = resultData.getJSONObject("player");
                        final String accessToken = resultData.getString("accessToken");
                        final String region = player.optString("gameRegion");
                        final String joinedCountryCode = player.optString("joinedCountryCode");
                        final JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                        // The channel is linked to the new player, passed as both player
                        // arguments, with the new access token. Session data is written only after
                        // that link succeeds, so a failed link leaves the stored session
                        // unchanged.
                        setChannelId(channelName, newPlayerID, accessToken, new Session.ConnectToChannelListener() {
                            @Override
                            public void onConnect(Result result, List<Session.ChannelConnectOption> loginOptions) {
                                if (result.isSuccess()) {
                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("playerID", newPlayerID);
                                    map.put("deviceKey", newDeviceKey);
                                    map.put("gameToken", accessToken);
                                    map.put("region", region);
                                    map.put("joinedCountryCode", joinedCountryCode);
                                    map.put("connectedChannelsByAuthServer", SessionImpl.getInstance().makeConnectedChannelsByAuthServer(player));
                                    map.put("cipherKeyList", cipherKeyList);
                                    map.put("worldID", null);
                                    // Without an application context the auth data map is not
                                    // stored, but the steps below still run.
                                    if (context != null) {
                                        AuthDataManager.INSTANCE.set(context, map);
                                    }

                                    IChannel channel = channelMap.get(channelName);
                                    AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(context, channel.getIdKey(), channelName);

                                    // The session now belongs to the new player, so every other
                                    // channel plugin is signed out.
                                    channelLogoutWithoutCurrentChannel(channelName);
                                    // The sign-in log runs on the shared thread pool so this
                                    // callback does not wait on it.
                                    ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                        }
                                    });
                                    SessionImpl.getInstance().onUpdated(3);
                                    ZalvovanLog.connectToChannel(channel.getCode(), ChannelDataManager.getConnectedChannelID(context, channelName));
                                }
                                // Reached on both success and failure, so the select listener
                                // always receives setChannelId's result.
                                ChannelManager.this.responseOnSelect(channelName, selectChannelConnectOptionListener, result);

                            }
                        });
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // A missing required field is reported with the endpoint path appended, so
                        // the failing request can be identified.
                        responseOnSelect(channelName, selectChannelConnectOptionListener,
                                new Result(196613, -103004, e.getMessage() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)"));
                        return null;
                    }

                    return null;

                } else {
                    // Transport or client failures keep their own code and detail code, with the
                    // HTTP status and endpoint appended to the message.
                    resultTemp = new Result(
                            result.getCode(),
                            result.getDetailCode(),
                            result.getMessage()
                                    + " : " + result.getHttpStatusCode()
                                    + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                    responseOnSelect(channelName, selectChannelConnectOptionListener, resultTemp);
                    return null;
                }
            }
        };

        final Context context = ActivityManager.getInstance().getApplicationContext();

        // The advertising ID is fetched asynchronously, and the auth sign-in starts only from its
        // callback, so nothing is sent before it arrives.
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adId) {
                SessionNetwork.INSTANCE.signIn(
                        PlatformDetails.INSTANCE.getGateWayUrl(),
                        newPlayerID,
                        newDeviceKey,
                        Configuration.getGameCode(),
                        Utils.getAndroidID(context),
                        SessionDataManager.getCountryCode(context),
                        adId,
                        authCallback
                );
            }
        });
    }

    /**
     * Moves the channel to the existing player named in the option, then signs in to the auth
     * server as that player using the device key already stored, and finally replaces the stored
     * session with the returned data.
     */
    private void loadChannelConnection(final String channelName,
                                       final Session.ChannelConnectOption channelConnectOption,
                                       final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {

        final String channelConnectOptionPlayerID = channelConnectOption.getPlayerID();
        final String myPlayerID = SessionImpl.getInstance().getPlayerID();
        final String myGameToken = SessionImpl.getInstance().getGameToken();
        final IChannel channel = channelMap.get(channelName);

        // The plugin is asked to move the channel from the current player to the option's player,
        // using the current game token. Only if that succeeds does the auth sign-in happen;
        // otherwise its result goes straight to the listener.
        channel.setChannel(
                myPlayerID, channelConnectOptionPlayerID, myGameToken,
                new Session.ConnectToChannelListener() {
                    @Override
                    public void onConnect(Result result, List<Session.ChannelConnectOption> loginOptions) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "channelConnectOptionPlayerID : " + channelConnectOptionPlayerID);
                            final Context context = ActivityManager.getInstance().getApplicationContext();
                            // The other channels are signed out as soon as the plugin move
                            // succeeds, before the auth server has answered.
                            ChannelManager.this.channelLogoutWithoutCurrentChannel(channelName);

                            final Function2<Result, JSONObject, Unit> authCallback = new Function2<Result, JSONObject, Unit>() {
                                @Override
                                public Unit invoke(Result result, JSONObject jsonObject) {
                                    Result resultTemp;
                                    if (result.isSuccess() || result.getCode() == Result.SERVICE) {
                                        int authErrorCode = jsonObject.optInt("errorCode", -1);
                                        String authErrorMessage = jsonObject.optString("errorMessage");
                                        if (authErrorCode != 0) {
                                            // A 403 with a live activity shows a dialog with the
                                            // server's errorCause, whose button ends the process;
                                            // the select listener is never called on that path.
                                            // Without an activity the 403 is reported as an
                                            // ordinary error instead.
                                            if (authErrorCode == 403) {
                                                String errorCause = jsonObject.optString("errorCause");

                                                final Activity activity = ActivityManager.getInstance().getActivity();
                                                if (activity == null) {
                                                    resultTemp = new Result(Result.SERVICE, authErrorCode, "Zalvovan Auth Server errorCode : " + authErrorCode + ", errorMessage : " + authErrorMessage +
                                                            " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                                    responseOnSelect(channelName, selectChannelConnectOptionListener, resultTemp);
                                                    return null;
                                                }
                                                // The button label is looked up by resource name,
                                                // and the dialog is built on the UI thread as
                                                // Android requires.
                                                final String buttonText = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                            }
                                                        });
                                                        builder.setMessage(errorCause);
                                                        builder.show();
                                                    }
                                                });
                                                return null;
                                            } else if (authErrorCode == 410) {
                                                // A 410 is mapped to -101104 as both code and detail
                                                // code, keeping the server's message.
                                                resultTemp = new Result(-101104, -101104, authErrorMessage +
                                                        " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                            } else if (authErrorCode == -1) {
                                                resultTemp = new Result(Result.SERVICE, result.getDetailCode(), result.getMessage() +
                                                        " : " + result.getHttpStatusCode() + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                            } else {
                                                resultTemp = new Result(Result.SERVICE, authErrorCode, "Zalvovan Auth Server errorCode : " + authErrorCode + ", errorMessage : " + authErrorMessage +
                                                        " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                            }
                                            responseOnSelect(channelName, selectChannelConnectOptionListener, resultTemp);
                                            return null;
                                        }

                                        try {
                                            JSONObject resultData = jsonObject.getJSONObject("resultData");
                                            final JSONObject player = resultData.getJSONObject("player");
                                            final String gameToken = resultData.getString("accessToken");
                                            final String region = player.optString("gameRegion");
                                            final String joinedCountryCode = player.optString("joinedCountryCode");
                                            final JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                                            Map<String, Object> map = new HashMap<>();
                                            // The stored player ID is the one taken from the
                                            // option, not a value from the response, and the
                                            // terms-of-service flag is recorded as shown.
                                            map.put("playerID", channelConnectOptionPlayerID);
                                            map.put("gameToken", gameToken);
                                            map.put("region", region);
                                            map.put("joinedCountryCode", joinedCountryCode);
                                            map.put("connectedChannelsByAuthServer", SessionImpl.getInstance().makeConnectedChannelsByAuthServer(player));
                                            map.put("cipherKeyList", cipherKeyList);
                                            map.put("worldID", null);
                                            map.put("shownTermsOfService", "TRUE");
                                            if (context != null) {
                                                AuthDataManager.INSTANCE.set(context, map);
                                            }

                                            // onSigned runs before onUpdated(4), and both run
                                            // after the new data has been stored.
                                            SessionImpl.getInstance().onSigned();
                                            SessionImpl.getInstance().onUpdated(4);

                                            ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                                                @Override
                                                    public void run() {
                                                    ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                                }
                                            });
                                            ZalvovanLog.connectToChannel(channel.getCode(), ChannelDataManager.getConnectedChannelID(context, channelName));

                                            // On success the listener receives the original auth
                                            // result rather than a newly built one.
                                            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            responseOnSelect(channelName, selectChannelConnectOptionListener,
                                                    new Result(196613, -101004, e.getMessage()));
                                        }
                                        return null;

                                    } else {
                                        resultTemp = new Result(
                                                result.getCode(),
                                                result.getDetailCode(),
                                                result.getMessage()
                                                        + " : " + result.getHttpStatusCode()
                                                        + " (/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken)");
                                        responseOnSelect(channelName, selectChannelConnectOptionListener, resultTemp);
                                        return null;
                                    }
                                }
                            };

                            Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
                                @Override
                                public void onReceived(String adId) {
                                    SessionNetwork.INSTANCE.signIn(
                                            PlatformDetails.INSTANCE.getGateWayUrl(),
                                            channelConnectOptionPlayerID,
                                            SessionDataManager.getDeviceKey(context),
                                            Configuration.getGameCode(),
                                            Utils.getAndroidID(context),
                                            SessionDataManager.getCountryCode(context),
                                            adId,
                                            authCallback
                                    );
                                }
                            });
                        } else {
                            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                        }
                    }
                });
    }

    /**
     * Links the channel to playerID, passed as both player arguments. On success it reads the
     * channel code and the stored channel ID, and it updates the session's connected channels only
     * when playerID is the current session player.
     */
    private void setChannelId(final String channelName, final String playerID, String gameToken,
                              final Session.ConnectToChannelListener connectToChannelListener) {
        final IChannel channel = channelMap.get(channelName);
        channel.setChannel(playerID, playerID, gameToken, new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptions) {
                String channelCode = null;
                String channelID = null;
                if (result.isSuccess()) {
                    Context context = ActivityManager.getInstance().getApplicationContext();

                    channelCode = channel.getCode();
                    channelID = ChannelDataManager.getConnectedChannelID(context, channelName);

                    // In createChannelConnection the random new player ID is compared here with
                    // the session player read at this moment.
                    if (playerID.equals(SessionImpl.getInstance().getPlayerID())) {
                        String idKey = channel.getIdKey();
                        SessionImpl.getInstance().addConnectedChannelsByAuthServer(idKey, channelID);
                        SessionImpl.getInstance().onUpdated(5);
                    }
                }

                // Always answers through the five-argument responseOnConnect, which clears the
                // connect busy flag. On failure the code and ID stay null and nothing is logged,
                // because logging happens only on success.
                ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, result, channelConnectOptions);
            }
        });
    }

    /**
     * Returns (playerId, gameRegion, joinedCountryCode) from resultData. A missing resultData,
     * playerId or gameRegion throws JSONException, while a missing joinedCountryCode becomes an
     * empty string.
     */
    private Triple<String, String, String> parseChannelData(JSONObject jsonObject)
            throws JSONException {
        JSONObject resultData = jsonObject.getJSONObject("resultData");

        String playerId = resultData.getString("playerId");
        String gameRegion = resultData.getString("gameRegion");
        String joinedCountryCode = resultData.optString("joinedCountryCode", "");
        Triple<String, String, String> result = new Triple<>(playerId, gameRegion, joinedCountryCode);

        return result;
    }

    /**
     * Looks up, by the plugin's ID key, which channel ID the auth server lists as connected for
     * the current stored session. Returns null when the map or the key is absent.
     */
    private String getLinkedChannelID(Context context, String idKey) {
        Map<String, String> connectedChannelsByAuthServer = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(context);
        if (connectedChannelsByAuthServer == null) {
            return null;
        }

        if (connectedChannelsByAuthServer.containsKey(idKey)) {
            return connectedChannelsByAuthServer.get(idKey);
        }

        return null;
    }

    /**
     * Asks the server who owns channelID on this channel and picks one of four ways forward:
     * already this player's channel, owned by another player (load), unowned while this player has
     * none (link), or unowned while this player already has one (create).
     */
    public void requestPlayerInfoByChannelID(final String channelName,
                                             final String channelID,
                                             final Session.ConnectToChannelListener connectToChannelListener) {
        IChannel channel = channelMap.get(channelName);
        if (channel == null) {
            // An unknown channel name is answered with channel code "0", since no plugin exists to
            // supply a real one.
            responseOnConnect("0", channelID, connectToChannelListener,
                    new Result(196611,
                            "Not supported API"),
                    new ArrayList<Session.ChannelConnectOption>());
            return;
        }

        final String channelCode = channel.getCode();
        final String channelIDKey = channel.getIdKey();

        final SessionImpl session = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Read once, before the request is sent, so the Cancel option built below reflects the
        // link as it stood at request time.
        final String linkedChannelID = getLinkedChannelID(context, channelIDKey);
        final String gameCode = Configuration.getGameCode();
        final String gameToken = session.getGameToken();
        final String playerID = session.getPlayerID();
        final String region = session.getRegion();
        // The channel code must be a decimal integer string, since Integer.parseInt throws
        // NumberFormatException for anything else.
        final int code = Integer.parseInt(channelCode);

        ChannelNetwork.INSTANCE.getChannel(
                PlatformDetails.INSTANCE.getGateWayUrl(),
                gameCode,
                playerID,
                gameToken,
                code,
                channelID,
                new Function2<Result, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Result result, JSONObject jsonObject) {
                        Result resultTemp;
                        if (result.isSuccess() || result.getCode() == Result.SERVICE) {
                            try {
                                int authErrorCode = jsonObject.optInt("errorCode", -1);
                                // An absent errorCode means the body is unusable, so the error is
                                // built from the transport result's fields.
                                if (authErrorCode == -1) {
                                    resultTemp = new Result(Result.SERVICE, result.getDetailCode(), result.getMessage() +
                                            " : " + result.getHttpStatusCode() + " (/mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey})");
                                    ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, resultTemp, new ArrayList<Session.ChannelConnectOption>());
                                    return null;
                                }

                                boolean isFindChannelID = false;
                                boolean isMyAccount = false;
                                Triple<String, String, String> channelData = null;
                                String fChannelID = null;
                                String fRegion = null;
                                // errorCode 0 means the ID is owned. Example: current player P1
                                // and server playerId P2 give isMyAccount false, so the load path
                                // follows.
                                if (authErrorCode == 0) {
                                    isFindChannelID = true;
                                    channelData = parseChannelData(jsonObject);

                                    String playerId = channelData.getFirst();
                                    isMyAccount = playerId.equals(playerID);
                                } else if (authErrorCode != 404) {
                                    String authErrorMessage = jsonObject.getString("errorMessage");
                                    resultTemp = new Result(Result.SERVICE, authErrorCode,
                                            "Zalvovan Auth Server errorCode : " + authErrorCode + ", errorMessage : " + authErrorMessage +
                                                    " (/mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey})");
                                    ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, resultTemp, new ArrayList<Session.ChannelConnectOption>());
                                    return null;
                                }

                                if (isFindChannelID) {
                                    if (isMyAccount) {
                                        // The ID already belongs to this player, so the original
                                        // result is passed on with no options.
                                        ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, result, new ArrayList<Session.ChannelConnectOption>());
                                    } else {
                                        final List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<Session.ChannelConnectOption>();

                                        if (channelData != null) {
                                            // The first triple element is the owning player's ID,
                                            // so the Load option carries that player ID and
                                            // region.
                                            fChannelID = channelData.getFirst();
                                            fRegion = channelData.getSecond();
                                        }

                                        final Session.ChannelConnectOption channelConnectOption =
                                                new Session.ChannelConnectOption(
                                                        Session.ChannelConnectOptionType.LoadChannelConnection, /*Load Account */
                                                        fChannelID,
                                                        channelName,
                                                        channelID,
                                                        fRegion);

                                        // Plugins that offer no options load the other player's
                                        // account at once. The listener then gets the load result
                                        // with an empty option list, because nothing was added to
                                        // it.
                                        if (!channel.provideOption()) {
                                            ChannelManager.this.loadChannelConnection(channelName, channelConnectOption, new Session.SelectChannelConnectOptionListener() {
                                                @Override
                                                public void onSelect(Result result) {

                                                    ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, result,channelConnectOptions);
                                                }
                                            });

                                        } else {
                                            // Response Option to game client
                                            if (channel.provideCancelOption()) {
                                                // The Cancel option keeps the current player and the
                                                // currently linked channel ID, so choosing it leaves
                                                // the present account as it is.
                                                channelConnectOptions.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, playerID, channelName, linkedChannelID, region));
                                            }
                                            channelConnectOptions.add(channelConnectOption);
                                            // Options are returned with a dedicated code whose
                                            // message is the option list's string form. The game
                                            // then picks one through selectChannelConnectOption.
                                            resultTemp = new com.zalvovan.Result(327682, -102101,
                                                    channelConnectOptions.toString());
                                            ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, resultTemp, channelConnectOptions);
                                        }
                                    }
                                } else {
                                    // Nobody owns the ID and this player has no linked channel for
                                    // this key, so it is linked directly to the current player.
                                    if (linkedChannelID == null) {
                                        ChannelManager.this.setChannelId(channelName, playerID, gameToken, connectToChannelListener);
                                    } else {
                                        final List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<Session.ChannelConnectOption>();

                                        // This player already has another channel ID under this
                                        // key, so the only way to use the new ID is a new player;
                                        // the Create option therefore has no player ID.
                                        final Session.ChannelConnectOption channelConnectOption =
                                                new Session.ChannelConnectOption(
                                                        Session.ChannelConnectOptionType.CreateChannelConnection, /*New Account */
                                                        null,
                                                        channelName,
                                                        channelID,
                                                        region);

                                        if (!channel.provideOption()) {
                                            ChannelManager.this.createChannelConnection(channelName, channelConnectOption, new Session.SelectChannelConnectOptionListener() {
                                                @Override
                                                public void onSelect(Result result) {

                                                    ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, result,channelConnectOptions);
                                                }
                                            });
                                        } else {
                                            // Response Option to game client
                                            if (channel.provideCancelOption()) {
                                                channelConnectOptions.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, playerID, channelName, linkedChannelID, region));
                                            }
                                            channelConnectOptions.add(channelConnectOption);
                                            resultTemp = new com.zalvovan.Result(327683, -102102,
                                                    channelConnectOptions.toString());
                                            ChannelManager.this.responseOnConnect(channelCode, channelID, connectToChannelListener, resultTemp, channelConnectOptions);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                resultTemp = new Result(196613, -102004, e.getMessage());
                                // Parse failures are reported with a null channel ID, so even a
                                // later success-style check would log nothing for it.
                                ChannelManager.this.responseOnConnect(channelCode, null, connectToChannelListener, resultTemp, new ArrayList<Session.ChannelConnectOption>());
                                return null;
                            }
                        } else {
                            resultTemp = new Result(result.getCode(), result.getDetailCode(), result.getMessage() +
                                    " : " + result.getHttpStatusCode() + " (/mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey})");
                            ChannelManager.this.responseOnConnect(channelCode, null, connectToChannelListener, resultTemp, new ArrayList<Session.ChannelConnectOption>());
                            return null;
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Does nothing when no sign-in listener is set. When an activity exists the call is posted to
     * its UI thread; otherwise it runs on the calling thread.
     */
    private void responseChannelSignIn(final Result result, final String channelName) {
        Log.d(TAG, "responseChannelSignInConnnected" + result + ", channel : " + channelName);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (channelSignInListener != null) {
            if (activity == null) {
                channelSignInListener.onChannelSignIn(result, channelName);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelSignInListener.onChannelSignIn(result, channelName);
                    }
                });
            }
        }
    }

    /**
     * A null listener drops the result. Without an activity the listener runs on the current
     * thread, which may be a network or plugin callback thread.
     */
    private void responseOnSelect(final String channelName,
                                  final Session.SelectChannelConnectOptionListener listener, final Result result) {

        Activity activity = ActivityManager.getInstance().getActivity();
        if (listener == null) {
            Log.v(TAG, "responseOnSelect. listener is null");
            return;
        }
        if (activity == null) {
            Log.w(TAG, "responseOnSelect. activity is null");
            listener.onSelect(result);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSelect(result);
            }
        });
    }

    /**
     * Shorthand that always clears the connectToChannel busy flag.
     */
    private void responseOnConnect(String channelCode, String channelID,
                                   Session.ConnectToChannelListener listener,
                                   Result result, List<Session.ChannelConnectOption> channelConnectOptions) {
        responseOnConnect(channelCode, channelID, listener, result, channelConnectOptions, true);
    }
    /**
     * The flag is cleared first, before any early return. A successful result is logged even when
     * the listener is null, so logging does not depend on anyone listening.
     */
    private void responseOnConnect(final String channelCode, final String channelID, final Session.ConnectToChannelListener listener,
                                   final Result result, final List<Session.ChannelConnectOption> channelConnectOptions, boolean resetIsCalledConnectToChannel) {
        if(resetIsCalledConnectToChannel) {
            isCalledConnectToChannel = false;
        }
        Activity activity = ActivityManager.getInstance().getActivity();

        if (result.isSuccess()) {
            ZalvovanLog.connectToChannel(channelCode, channelID);
        }

        if (listener == null) {
            Log.v(TAG, "responseOnConnect. listener is null");
            return;
        }
        if (activity == null) {
            Log.w(TAG, "responseOnConnect. activity is null");
            listener.onConnect(result, channelConnectOptions);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onConnect(result, channelConnectOptions);
            }
        });
    }

    /**
     * Same dispatch rules as responseOnSelect, but for disconnect results.
     */
    private void responseOnDisconenct(final Session.DisconnectFromChannelListener listener,
                                      final Result result) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (listener == null) {
            Log.v(TAG, "responseOnDisconenct. listener is null");
            return;
        }
        if (activity == null) {
            Log.w(TAG, "responseOnDisconenct. activity is null");
            listener.onDisconnect(result);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnect(result);
            }
        });
    }

    /**
     * Signs out every plugin whose name differs from channelName, without waiting for results. A
     * name that is not registered signs out all of them.
     */
    public void channelLogoutWithoutCurrentChannel(String channelName) {
        Set<String> channelNames = getChannelKeys();

        for (String key : channelNames) {
            if (!key.equals(channelName)) {
                IChannel channel = channelMap.get(key);
                channel.signOut(null);
            }
        }
    }

    /**
     * Keyed by getName(), so adding a second plugin with the same name replaces the first.
     */
    void addChannel(IChannel channel) {
        channelMap.put(channel.getName(), channel);
    }

    private ChannelManager() {
    }

    /**
     * The holder class is initialized only on first use, and JVM class initialization makes that
     * creation happen once, even under concurrent first calls.
     */
    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }
}
