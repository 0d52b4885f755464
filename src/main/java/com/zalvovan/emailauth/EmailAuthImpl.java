/*
 * Connects the game session to an email-auth channel through one process-wide instance that wraps
 * an EmailAuthAPI and its EmailAuthToken. checkConfiguration reads clientId from app meta-data,
 * and onCreatedSession builds the API with it, so onCreatedSession run first gets a null clientId.
 * Until onCreatedSession finds an application context, emailAuthAPI stays null and signIn,
 * autoSignIn, signOut, execute, getToken and getValues take their not-initialized paths. signIn
 * and autoSignIn pass the same three gates: API present, game token present, token session valid.
 * On success they persist the access token, user key and expiry, then either look up the player by
 * channel ID or send the access token through an asynchronous request.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class EmailAuthImpl implements IChannel, IRequest {
    /**
     * Compared with the stored version in isNewVersion; a change makes the next signIn or
     * autoSignIn send one new-version log.
     */
    private static final String VERSION = "4.8.0.0.2";
    private static final String TAG = EmailAuthImpl.class.getName();

    /**
     * Meta-data key that checkConfiguration reads into clientId; also used in the warning when the
     * value is empty.
     */
    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";

    /**
     * Null until onCreatedSession runs with a non-null application context; each public operation
     * checks it before touching the token.
     */
    private EmailAuthAPI emailAuthAPI = null;
    /**
     * Set by checkConfiguration and handed to the EmailAuthAPI constructor in onCreatedSession;
     * keeps its previous value when no context is available.
     */
    private String clientId = null;
    /**
     * Private, so the only instance is the one EmailAuthImplHolder creates.
     */
    private EmailAuthImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    /**
     * Holder idiom: the instance is built when EmailAuthImplHolder is first loaded, which the JVM
     * does once, on the first call here.
     */
    public static EmailAuthImpl getInstance() {
        return EmailAuthImpl.EmailAuthImplHolder.instance;
    }

    @Override
    public void initialize() {

    }
    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            // Each call replaces the API and its token, so state on any earlier token is dropped
            // and rebuilt from storage below.
            emailAuthAPI = new EmailAuthAPI(context, clientId);
            String accessToken = ChannelDataManager.getChannelToken(context, getName());
            String userKey = ChannelDataManager.getConnectedChannelID(context, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(context);
            // Stored values are written onto the object getToken returns, and only when present: a
            // null token or key, or an expiry of 0 or less, leaves that field as the new API set
            // it.
            EmailAuthToken token = emailAuthAPI.getToken();
            if (accessToken != null) token.accessToken = accessToken;
            if (userKey != null) token.userKey = userKey;
            if (expiresIn > 0) token.expiresIn = expiresIn;
        } else {
            Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public boolean checkConfiguration() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }

        // A missing clientId is only logged; the method returns true either way.
        if (TextUtils.isEmpty(clientId)) {
            Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }
        return true;
    }

    @Override
    public void onInitializedSession() {

    }
    @Override
    public void onUpdatedSession(int status) {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public String getCode() {
        // Sent to the auth server as pluginCode in setChannel.
        return "20";
    }

    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    @Override
    public void signIn(Session.ConnectToChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // isNewVersion stores the current version as it checks, so the log is sent once per
        // version change, not on every sign-in.
        if (context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // The gates run in this order and each stops at its first failure with its own error code,
        // so a missing API is reported before a missing game token.
        if (emailAuthAPI == null) {
            Result result = new Result(Result.SERVICE, -2002001, "EmailAuth is not initialized");
            if (listener != null) {
                listener.onConnect(result,new ArrayList<>());
            }
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Result result = new Result(196609, -2002002, "not authenticated");
            if (listener != null) {
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        // An invalid session clears the in-memory token and stores empty strings and a zero
        // expiry, so onCreatedSession will not restore the stale token on the next session.
        if (!emailAuthAPI.getToken().isSessionValid()) {
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";
            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setExpiresIn(context, 0);
            Result result = new Result(196609, -2002104, "not authenticated EmailAuth");
            if (listener != null) {
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        // The current token is persisted before the player lookup; ChannelManager then reports to
        // the listener, which this method does not call on this path.
        String accessToken = emailAuthAPI.getToken().accessToken;
        long expiresIn = emailAuthAPI.getToken().expiresIn;
        String userKey = emailAuthAPI.getToken().userKey;
        ChannelDataManager.setChannelToken(context, getName(), accessToken);
        ChannelDataManager.setConnectedChannelID(context, getName(), userKey);
        EmailAuthDataManager.setExpiresIn(context, expiresIn);
        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, listener);
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        if (context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        if (emailAuthAPI == null) {
            Result result = new Result(Result.SERVICE, -2003001, "EmailAuth is not initialized");
            if (listener != null) {
                listener.onChannelSignIn(result, this.getName());
            }

            EmailAuthLog.autoSignIn(-2003001);
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Result result = new Result(196609, -2003002, "not authenticated");
            if (listener != null) {
                listener.onChannelSignIn(result, this.getName());
            }

            EmailAuthLog.autoSignIn(-2003002);
            return;
        }

        if (!emailAuthAPI.getToken().isSessionValid()) {
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";
            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setExpiresIn(context, 0);
            Result result = new Result(196609, -2003104, "not authenticated EmailAuth");
            if (listener != null) {
                listener.onChannelSignIn(result, this.getName());
            }

            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        // Only the access token is sent; action 16 is passed unchanged to Executor.
        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", emailAuthAPI.getToken().accessToken);

        Request request = new Request();
        request.action = 16;
        request.params = params;
        // Runs when the response arrives, possibly after autoSignIn has returned; every path
        // through it reports to the listener if one is set and logs one auto sign-in result.
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2003102, "response is null");
                        listener.onChannelSignIn(result, EmailAuthImpl.this.getName());
                    }

                    EmailAuthLog.autoSignIn(-2003102);

                    return;
                }

                // A resultCode of 0 re-persists the token and reports Success; the log then
                // records 0.
                if (response.resultCode == 0) {
                    String accessToken = EmailAuthImpl.this.emailAuthAPI.getToken().accessToken;
                    long expiresIn = EmailAuthImpl.this.emailAuthAPI.getToken().expiresIn;
                    String userKey = EmailAuthImpl.this.emailAuthAPI.getToken().userKey;

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);
                    EmailAuthDataManager.setExpiresIn(context, expiresIn);

                    if (listener != null) {
                        Result result = new Result(0, "Success");
                        listener.onChannelSignIn(result, EmailAuthImpl.this.getName());
                    }

                    EmailAuthLog.autoSignIn(response.resultCode);
                } else {
                    // The listed codes clear the token in memory and in storage; any other failure
                    // code leaves it in place while still reporting the failure.
                    switch (response.resultCode) {
                        case 20000:
                        case 20007:
                        case 30000: {
                            emailAuthAPI.getToken().accessToken = "";
                            emailAuthAPI.getToken().expiresIn = 0;
                            emailAuthAPI.getToken().userKey = "";
                            ChannelDataManager.setChannelToken(context, getName(), "");
                            ChannelDataManager.setConnectedChannelID(context, getName(), "");
                            EmailAuthDataManager.setExpiresIn(context, 0);
                            break;
                        }
                        case -2016104:
                        case -2016111: {
                            emailAuthAPI.getToken().accessToken = "";
                            emailAuthAPI.getToken().expiresIn = 0;
                            emailAuthAPI.getToken().userKey = "";
                            ChannelDataManager.setChannelToken(context, getName(), "");
                            ChannelDataManager.setConnectedChannelID(context, getName(), "");
                            EmailAuthDataManager.setExpiresIn(context, 0);
                            break;
                        }
                        default: break;
                    }
                    if (listener != null) {
                        // The server's own code and message are passed through, so the caller sees
                        // the value in response.resultCode rather than a local code.
                        Result result = new Result(Result.DOMAIN, Result.SERVICE, response.resultCode, response.resultMessage);
                        listener.onChannelSignIn(result, EmailAuthImpl.this.getName());
                    }

                    EmailAuthLog.autoSignIn(response.resultCode);
                }
            }
        };

        // Any return other than 1 is handled here as an immediate failure; when the return is 1
        // the listener hears back only through the callback above.
        int result = new Executor(request, emailAuthAPI).execute();
        if (result != 1) {
            if (result == -1) {
                if (listener != null) {
                    Result noInitializeResult = new Result(Result.SERVICE, -2003001, "EmailAuth is not initialized");
                    listener.onChannelSignIn(noInitializeResult, this.getName());
                }

                EmailAuthLog.autoSignIn(-2003001);
            } else if (result == -2) {
                if (listener != null) {
                    Result dataNUllResult = new Result(196610, -2003103, "request is null");
                    listener.onChannelSignIn(dataNUllResult, this.getName());
                }

                EmailAuthLog.autoSignIn(-2003103);
            } else {
                if (listener != null) {
                    Result errorResult = new Result(65537, -2003005, "execute failure: " + result);
                    listener.onChannelSignIn(errorResult, this.getName());
                }

                EmailAuthLog.autoSignIn(-2003005);
            }
        }
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(Result.SERVICE, -2004001, "EmailAuth is not initialized");
                listener.onDisconnect(result);
            }
        } else {
            // Signing out clears the in-memory token and, unlike the sign-in failure paths, stores
            // null rather than empty strings for the token and channel ID.
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";
            Context context = ActivityManager.getInstance().getApplicationContext();
            ChannelDataManager.setChannelToken(context, getName(), null);
            ChannelDataManager.setConnectedChannelID(context, getName(), null);
            EmailAuthDataManager.setExpiresIn(context, 0);
            if (listener != null) {
                Result result = new Result(0, 0, "Success");
                listener.onDisconnect(result);
            }
        }
    }

    /**
     * Delegates to the API; returns -1 and logs when onCreatedSession has not built it.
     */
    public int execute(Request request) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        }
        Log.e(TAG, "execute: " + "EmailAuth is not initialized");
        return -1;
    }

    /**
     * Without an API it returns a new token that nothing else holds, so changes made to it are not
     * kept anywhere.
     */
    public EmailAuthToken getToken() {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getToken();
        }
        Log.e(TAG, "execute: " + "EmailAuth is not initialized");
        return new EmailAuthToken();
    }

    /**
     * Returns an empty map when not initialized, so callers get a map rather than null.
     */
    public Map<String, Object> getValues(Set<String> keys) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getValues(keys);
        }
        Log.e(TAG, "getValues: " + "EmailAuth is not initialized");
        return new HashMap<>();
    }


    @Override
    public void setChannel(String gameToken, String channelID, String channelAccessToken, final Session.ConnectToChannelListener connectListener) {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        String channelToken = ChannelDataManager.getChannelToken(applicationContext, getName());
        Map<String,String> headers = new HashMap<>();
        headers.put("channelAccessToken",channelToken);

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String sResult) {
                // A failed transport result is passed to the listener unchanged; a successful one
                // is replaced from the JSON body. E.g. resultCode 401, errorCode 5, resultMessage
                // "x" gives a service result reading "errorCode : 5, resultCode : 401,
                // resultMessage : x"; only resultCode 200 gives Success.
                if (result.isSuccess()) {
                    try {
                        JSONObject resultJson = new JSONObject(sResult);
                        int resultCode = resultJson.getInt("resultCode");
                        String resultMessage = resultJson.getString("resultMessage");
                        int errorCode = resultJson.getInt("errorCode");
                        if (resultCode == 200) {
                            result = new Result(0, "Success");
                        } else {
                            result = new Result(Result.SERVICE,
                                    "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                if (connectListener != null) {
                    connectListener.onConnect(result,new ArrayList<>());
                }
            }
        };
        // The endpoint comes from the session's "authUrl" entry, and the session's device key is
        // sent as authUserKey.
        String url = SessionImpl.getInstance().getUrl("authUrl");
        String pluginCode = getCode();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String authUserKey = SessionImpl.getInstance().getDeviceKey();
        String deviceID = Utils.getAndroidID(applicationContext);

        ChannelNetwork.setChannel(headers, url, pluginCode, channelAccessToken, gameCode, gameToken, authUserKey, channelID, deviceID, httpAsyncTaskListener);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void print() {

    }

    /**
     * Stores VERSION whenever it differs from the stored value, so a second call returns false
     * until VERSION changes.
     */
    private boolean isNewVersion(Context context) {
        boolean isNew = false;

        String version = EmailAuthDataManager.getVersion(context);
        if (!version.equals(VERSION)) {
            EmailAuthDataManager.setVersion(context, VERSION);
            isNew = true;
        }

        return isNew;
    }

    private static class EmailAuthImplHolder {
        static final EmailAuthImpl instance = new EmailAuthImpl();
    }
}
