/*
 * Connects an email sign-in channel to the host SDK's channel plugin interfaces through a single
 * shared instance. checkConfiguration reads a client id from manifest meta-data, and
 * onCreatedSession uses that id to build an EmailAuthAPI, then loads any saved token into it.
 * signIn and autoSignIn first check that the API exists and that a game token is present. They
 * then hand a Request to an Executor and report to the caller's listener, at once when execution
 * is refused or later from the request callback. Success persists the API's token under this
 * channel's name, while signOut and some failures wipe it from memory and both stores. Deep links
 * either close a web view or report a user cancel to a listener registered earlier.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the instance through getInstance. emailAuthAPI, clientId and savedListener are
 * shared by every caller and have no synchronization.
 */
public class EmailAuthV2Impl implements IChannel, IRequest, IDeepLink {

    /**
     * Logged when the instance is built and compared with the stored version in isNewVersion, so a
     * change triggers one new-version log on the next sign-in.
     */
    public final static String VERSION = "4.8.0.0.2";

    private static final String TAG = EmailAuthV2Impl.class.getName();

    /**
     * Application meta-data key that checkConfiguration reads the client id from.
     */
    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";

    /**
     * Stays null until onCreatedSession runs with a non-null application context. Most entry
     * points check for null, but onSignedSession and the request callbacks use it directly.
     */
    private EmailAuthAPI emailAuthAPI;
    /**
     * Stays null if checkConfiguration found no context or no meta-data, and is passed to
     * EmailAuthAPI as it stands.
     */
    private String clientId;
    /**
     * Read only by the /callback deep link and never cleared there, so every later /callback link
     * reports to the same listener again.
     */
    private Executor.EmailAuthViewListener savedListener;

    private EmailAuthV2Impl() {
        android.util.Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    /**
     * The holder class is initialized on the first getInstance call, so the constructor and its
     * version log run once, lazily, without explicit locking.
     */
    private static class EmailAuthv2ImplHolder {
        static final EmailAuthV2Impl instance = new EmailAuthV2Impl();
    }

    public static EmailAuthV2Impl getInstance() {
        return EmailAuthv2ImplHolder.instance;
    }

    @Override
    public boolean checkConfiguration() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }

        if (TextUtils.isEmpty(clientId)) {
            Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }

        return true;
    }

    @Override
    public void initialize() {
    }

    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public String getCode() {
        return "20";
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();;
        if (context != null) {
            // Each call builds a new API object, replacing any earlier one and the token it held.
            emailAuthAPI = new EmailAuthAPI(context, clientId);

            String accessToken = ChannelDataManager.getChannelToken(context, getName());
            String userKey = ChannelDataManager.getConnectedChannelID(context, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(context);
            EmailAuthToken token = emailAuthAPI.getToken();

            // Stored values overwrite the API's token only when present. A stored expiry of zero
            // or less leaves the token's own expiry unchanged.
            if (accessToken != null) {
                token.accessToken = accessToken;
            }

            if (userKey != null) {
                token.userKey = userKey;
            }

            if (expiresIn > 0) {
                token.expiresIn = expiresIn;
            }
        } else {
            Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onUpdatedSession(int status) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
        // The map holds the game token only when it is non-empty; otherwise an empty map is
        // passed. This needs onCreatedSession to have set emailAuthAPI first.
        Map<String, Object> values = new HashMap<>();
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (! TextUtils.isEmpty(gameToken)) {
            values.put("gameToken", gameToken);
        }
        emailAuthAPI.setValues(values);
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            return;
        }

        // Paths are matched exactly, so "/close/" or "/Close" fall through to the default branch.
        switch (path) {
            case "/close":
                // closeId is null when the query has no such parameter, and it is forwarded as is.
                String closeId = uri.getQueryParameter("closeId");
                WebViewBroadcast.requestClose(null, closeId);
                break;
            case "/callback":
                if (savedListener != null) {
                    // The link is turned into a cancel result with resultCode -1. With no listener
                    // registered, the link is only consumed.
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    savedListener.onResult(response);
                }
                break;
            default:
                // deeplink 처리 중 path 가 다른 패턴을 따라 들어왔을 때는 별도로 처리를 해야할 경우 case 를 추가하시면 됩니다.
                Log.w(TAG, "undefined path.");
                break;
        }
    }

    @Override
    public void print() {
        // Do nothing.
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    /**
     * Writes VERSION as soon as it differs, so only the first check after a change returns true.
     * For example, a stored "4.7" returns true and is replaced, and the next call returns false.
     */
    private boolean isNewVersion(Context context) {
        if (! EmailAuthDataManager.getVersion(context).equals(VERSION)) {
            EmailAuthDataManager.setVersion(context, VERSION);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        // The version check is skipped when there is no application context, and it happens before
        // any guard below.
        if (ActivityManager.getInstance().getApplicationContext() != null) {
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // Guards run in this order: the API must exist, then a game token must be present. Each
        // failure reports its own detail code with an empty list and returns without a request.
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(Result.SERVICE, -2002001, "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            if (listener != null) {
                Result result = new Result(196609, -2002002, "not authenticated");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        Request request = new Request();
        request.action = 21;
        // Runs when the Executor delivers a response. It is not run when execute returns a code
        // other than 1.
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2002102, "response is null");
                        listener.onConnect(result, new ArrayList<>());
                    }
                    return;
                }

                if (response.resultCode == 0) {
                    // The token is read from the API at callback time, saved under this channel's
                    // name, and then ChannelManager receives the listener to finish the connect
                    // with player info.
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    String userKey = emailAuthAPI.getToken().userKey;

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, listener);
                } else if (response.resultCode == -2021004) {
                    if (listener != null) {
                        Result result = new Result(Result.DOMAIN, 131073, response.resultCode, response.resultMessage);
                        listener.onConnect(result, new ArrayList<>());
                    }
                } else {
                    if (listener != null) {
                        Result result = new Result(Result.DOMAIN, Result.SERVICE, response.resultCode, response.resultMessage);
                        listener.onConnect(result, new ArrayList<>());
                    }
                }
            }
        };

        Executor executor = new Executor(request, emailAuthAPI);
        // Return code 1 means the callback will report later. -1 and -2 map to fixed errors, and
        // any other value is echoed in the message, so 0 becomes "execute failure: 0".
        int executeCode = executor.execute();
        if (executeCode == 1) {
            // Do nothing. The result is reported asynchronously via a callback.
        } else if (executeCode == -1) {
            if (listener != null) {
                Result result = new Result(Result.SERVICE, -2002001, "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }
        } else if (executeCode == -2) {
            if (listener != null) {
                Result result = new Result(196610, -2002103, "request is null");
                listener.onConnect(result, new ArrayList<>());
            }
        } else {
            if (listener != null) {
                Result result = new Result(65537, -2002005, "execute failure: " + executeCode);
                listener.onConnect(result, new ArrayList<>());
            }
        }
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener listener) {
        // The context is captured once here and reused by the callback below for the toast and
        // credential wipe.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // Unlike signIn, every exit path here also sends its detail code to EmailAuthLog.
        if (emailAuthAPI == null) {
            Result result = new Result(Result.SERVICE, -2003001, "EmailAuth is not initialized");
            EmailAuthLog.autoSignIn(result.getDetailCode());
            if (listener != null) {
                listener.onChannelSignIn(result, getName());
            }
            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            if (listener != null) {
                Result result = new Result(196609, -2003002, "not authenticated");
                listener.onChannelSignIn(result, getName());
            }

            EmailAuthLog.autoSignIn(-2003002);
            return;
        }

        // An invalid local session ends auto sign-in without a request. If a context exists, it
        // shows the stored email with a localized message. It then blanks the token in memory and
        // in both stores, and reports -2003104.
        if (! emailAuthAPI.getToken().isSessionValid()) {
            if (context != null) {
                String mail = EmailAuthDataManager.getEmailAddress(context);
                // getActivity is called whenever the context is non-null, so this also needs a
                // current activity.
                Toast.makeText(context, mail + "\n" + ActivityManager.getInstance().getActivity().getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message")), Toast.LENGTH_LONG).show();
            }

            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";
            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setUserKey(context, "");
            EmailAuthDataManager.setAccessToken(context, "");
            EmailAuthDataManager.setExpiresIn(context, 0);
            EmailAuthDataManager.setEmailAddress(context, "");
            EmailAuthDataManager.setRefreshToken(context, "");

            if (listener != null) {
                Result result = new Result(196609, -2003104, "not authenticated EmailAuth");
                listener.onChannelSignIn(result, getName());
            }

            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        Request request = new Request();
        // The callback below handles this request's response the same way as signIn's, except on
        // failure.
        request.action = 99;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2003102, "response is null");
                        listener.onChannelSignIn(result, getName());
                    }

                    EmailAuthLog.autoSignIn(-2003102);
                    return;
                }

                if (response.resultCode == 0) {
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    String userKey = emailAuthAPI.getToken().userKey;

                    // This fresh lookup shadows the captured context, and only the success branch
                    // uses it.
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

                    if (listener != null) {
                        // Auto sign-in reports plain success itself instead of going through
                        // ChannelManager as signIn does.
                        Result result = new Result(0, "Success");
                        listener.onChannelSignIn(result, getName());
                    }

                    EmailAuthLog.autoSignIn(response.resultCode);
                } else {
                    // Every failure shows the toast. Only result codes 4001, 4002, 4003 and 3005
                    // also wipe the saved credentials; for other codes they stay in place.
                    if (context != null) {
                        String mail = EmailAuthDataManager.getEmailAddress(context);
                        String message = ActivityManager.getInstance().getActivity().getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message"));
                        Toast.makeText(context, mail + "\n" + message, Toast.LENGTH_LONG).show();
                    }

                    if (response.resultCode == 4001 || response.resultCode == 4002 || response.resultCode == 4003 || response.resultCode == 3005) {
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0;
                        emailAuthAPI.getToken().userKey = "";
                        ChannelDataManager.setChannelToken(context, getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, getName(), "");
                        EmailAuthDataManager.setUserKey(context, "");
                        EmailAuthDataManager.setAccessToken(context, "");
                        EmailAuthDataManager.setExpiresIn(context, 0);
                        EmailAuthDataManager.setEmailAddress(context, "");
                        EmailAuthDataManager.setRefreshToken(context, "");
                    }

                    if (listener != null) {
                        Result result = new Result(Result.DOMAIN, Result.SERVICE, response.resultCode, response.resultMessage);
                        listener.onChannelSignIn(result, getName());
                    }

                    EmailAuthLog.autoSignIn(response.resultCode);
                }
            }
        };

        Executor executor = new Executor(request, emailAuthAPI);
        // Codes are mapped as in signIn but with -2003xxx detail codes, and each one is also
        // logged.
        int executeCode = executor.execute();
        if (executeCode == 1) {
            // Do nothing. The result is reported asynchronously via a callback.
        } else if (executeCode == -1) {
            if (listener != null) {
                Result result = new Result(Result.SERVICE, -2003001, "EmailAuth is not initialized");
                listener.onChannelSignIn(result, getName());
            }

            EmailAuthLog.autoSignIn(-2003001);
        } else if (executeCode == -2) {
            if (listener != null) {
                Result result = new Result(196610, -2003103, "request is null");
                listener.onChannelSignIn(result, getName());
            }

            EmailAuthLog.autoSignIn(-2003103);
        } else {
            if (listener != null) {
                Result result = new Result(65537, -2003005, "execute failure: " + executeCode);
                listener.onChannelSignIn(result, getName());
            }

            EmailAuthLog.autoSignIn(-2003005);
        }
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(Result.SERVICE, -2004001, "EmailAuth is not initialized");
                listener.onDisconnect(result);
            }
            return;
        }

        // Sign-out is local only: no request is sent. The in-memory token is blanked before
        // storage is touched.
        emailAuthAPI.getToken().accessToken = "";
        emailAuthAPI.getToken().expiresIn = 0;
        emailAuthAPI.getToken().userKey = "";

        Context context = ActivityManager.getInstance().getApplicationContext();
        // Here the channel token, channel id, email and refresh token are set to null, where the
        // failure paths in autoSignIn write empty strings.
        ChannelDataManager.setChannelToken(context, getName(), null);
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        EmailAuthDataManager.setUserKey(context, "");
        EmailAuthDataManager.setAccessToken(context, "");
        EmailAuthDataManager.setExpiresIn(context, 0);
        EmailAuthDataManager.setEmailAddress(context, null);
        EmailAuthDataManager.setRefreshToken(context, null);

        if (listener != null) {
            // Success is reported whenever the API exists, whatever the storage calls did.
            Result result = new Result(0, 0, "Success");
            listener.onDisconnect(result);
        }
    }

    public int execute(Request request) {
        // Returns -1 when the API is missing, the same code signIn and autoSignIn treat as not
        // initialized.
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        }
        Log.e(TAG, "execute: EmailAuth is not initialized");
        return -1;
    }

    public EmailAuthToken getToken() {
        // Without the API, a new empty token is returned, so changes made to it are not kept
        // anywhere.
        if (emailAuthAPI != null) {
            return emailAuthAPI.getToken();
        }
        Log.e(TAG, "execute: EmailAuth is not initialized");
        return new EmailAuthToken();
    }

    public Map<String, Object> getValues(Set<String> keys) {
        // Without the API, an empty HashMap is returned rather than null, so callers can read it
        // without a null check.
        if (emailAuthAPI != null) {
            return emailAuthAPI.getValues(keys);
        }
        Log.e(TAG, "getValues: EmailAuth is not initialized");
        return new HashMap<>();
    }

    @Override
    public void setChannel(String playerId, String accessToken, String channelPlayerId, Session.ConnectToChannelListener connectToChannelListener) {
        // The saved channel token may be null and is still put in the header map. The channel code
        // passed below comes from getCode.
        String channelAccessToken = ChannelDataManager.getChannelToken(ActivityManager.getInstance().getApplicationContext(), getName());
        Map<String, String> headerFields = new HashMap<>();
        headerFields.put("channelAccessToken", channelAccessToken);

        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGateWayUrl(), ConfigurationImpl.getInstance().getGameCode(), playerId, SessionImpl.getInstance().getDeviceKey(), channelPlayerId, Integer.parseInt(getCode()), accessToken, Util.getNMDeviceKey(), headerFields, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject data) {
                Result dataResult;
                // When the call succeeds, a non-zero errorCode in the body still becomes a SERVICE
                // failure, and a zero gives Success. A body missing errorCode, or errorMessage
                // when the code is non-zero, throws JSONException, which maps to a fixed parse
                // error.
                if (result.isSuccess()) {
                    try {
                        int errorCode = data.getInt("errorCode");
                        if (errorCode != 0) {
                            String errorMessage = data.getString("errorMessage");
                            dataResult = new Result(Result.SERVICE, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                        } else {
                            dataResult = new Result(0, "Success");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dataResult = new Result(196613, -3103201, e.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    }
                } else {
                    // For SERVICE failures, optInt gives 0 when errorCode is absent, so the result
                    // falls back to the transport's detail code, message and HTTP status. Other
                    // failure categories keep their own code.
                    if (result.getCode() == Result.SERVICE) {
                        int errorCode = data.optInt("errorCode");
                        if (errorCode != 0) {
                            String errorMessage = data.optString("errorMessage");
                            dataResult = new Result(Result.SERVICE, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                        } else {
                            dataResult = new Result(Result.SERVICE, result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                        }
                    } else {
                        dataResult = new Result(result.getCode(), result.getDetailCode(), result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    }
                }

                // The connect listener always gets an empty list, and returning null satisfies the
                // Function2 return type Unit.
                if (connectToChannelListener != null) {
                    connectToChannelListener.onConnect(dataResult, new ArrayList<>());
                }
                return null;
            }
        });
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Do nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Do nothing
    }

    @Override
    public void onStop() {
        // Do nothing
    }

    @Override
    public void onResume() {
        // Do nothing
    }

    @Override
    public void onPause() {
        // Do nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Do nothing
    }

    public void setEmailAuthViewListener(Executor.EmailAuthViewListener listener) {
        // Replaces any earlier listener; passing null makes later /callback links report nothing.
        savedListener = listener;
    }
}
