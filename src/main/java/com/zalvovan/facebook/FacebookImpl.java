/*
 * Connects a game session to Facebook as a sign-in channel through the Facebook Android SDK,
 * exposed as one shared instance of the plug-in channel interface. signIn either refreshes an
 * existing access token or registers a login callback and starts a read-permission login. That
 * login's result returns through onActivityResult into the shared CallbackManager, and on success
 * a Graph batch resolves a business-scoped user ID before the player lookup. The pending
 * ConnectToChannelListener sits in a field between signIn and those callbacks and is cleared once
 * it has been answered, while sign-in paths store the channel ID and token that setChannel reads
 * and signOut clears. Other methods map channel IDs to player IDs through the auth server and log
 * deferred app link attribution.
 */
package com.zalvovan.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvovan.Configuration;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.UtilsDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every SDK-facing path here is asynchronous, so results reach callers only through the listener
 * objects passed in, never through return values.
 */
public class FacebookImpl implements IChannel {
    private static final String TAG = FacebookImpl.class.getName();
    /**
     * A fully qualified SDK class name, not an app package; Utils.containsClass uses it to test
     * whether the SDK is on the classpath before any SDK class is touched.
     */
    private static final String PACKAGE_NAME = "com.facebook.AccessToken";
    /**
     * Logged at construction and compared by isNewVersion with the stored value, so a change of
     * this string triggers one new-version report.
     */
    private static final String VERSION = "4.8.0.1.2";

    /**
     * Created once in the constructor and shared by every login attempt; login results reach
     * facebookCallback only when the host forwards activity results through onActivityResult.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the listener of the interactive login in progress; each completion path reports to it
     * once and then sets it to null so a late SDK callback cannot answer the same caller twice. A
     * new signIn overwrites it.
     */
    private Session.ConnectToChannelListener connectToChannelListener = null;

    /**
     * Deep-link attribution values written by the deferred app link handler and read by sendLog; a
     * query parameter absent from the link leaves its field null.
     */
    private static String campaignName = null;
    private static String adSetName = null;
    private static String adName = null;
    private static String deepLink = null;

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
     * constructor runs once without explicit locking.
     */
    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }

    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }

    /**
     * Private so that the holder's single instance is the only one; creating the CallbackManager
     * here ties it to that instance for its whole life.
     */
    private FacebookImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] Facebook : " + VERSION);

        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Registered on LoginManager just before each interactive login; every outcome, including the
     * Graph lookup that onSuccess starts, ends by unregistering it so the next signIn starts from
     * a clean registration.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.v(TAG, "onSuccess : " + loginResult);

            // The caller is not answered here; the listener is answered only after the
            // business-scoped ID lookup settles which channel ID to use.
            requestIDsForBusiness();
        }

        @Override
        public void onCancel() {
            Log.v(TAG, "onCancel");

            // The listener can be null when it was already answered or when the login was not
            // started by signIn, so cancellation then only unregisters.
            if (connectToChannelListener != null) {
                Result result = new Result(131073, "onCancel");
                connectToChannelListener.onConnect(result, new ArrayList<>());
                connectToChannelListener = null;
            }

            removeFacebookCallback();
        }

        @Override
        public void onError(FacebookException exception) {
            Log.w(TAG, "onError : " + exception);

            // The SDK error message is carried into the Result so the caller sees the SDK's
            // reason, and the same Result is logged before being reported.
            Result result = new Result("FACEBOOK_DOMAIN", 65538,
                    exception.getMessage());
            FacebookLogger.e("[signIn] - " + result.toString(), "FACEBOOK_LOGIN_ERROR", null);

            if (connectToChannelListener != null) {
                connectToChannelListener.onConnect(result, new ArrayList<>());
                connectToChannelListener = null;
            }

            removeFacebookCallback();
        }
    };

    /**
     * Unregistering by the same CallbackManager that signIn registered with detaches
     * facebookCallback; signIn registers it again on the next attempt.
     */
    private void removeFacebookCallback() {
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public String getIdKey() {
        return "facebookKey";
    }

    @Override
    public String getCode() {
        // Parsed as the integer channel code in setChannel and sent as a string in
        // requestProfiles, so it must stay a numeric string.
        return "1";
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
    public boolean checkConfiguration() {
        return true;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void print() {
        // Guarded so that FacebookSdk is never referenced when the SDK classes are absent, which
        // would otherwise fail class loading.
        if (Utils.containsClass(PACKAGE_NAME) == false) {
            Log.i(TAG, "Not found Facebook SDK");
            return;
        }

        android.util.Log.i(TAG, "Facebook SDK version " + FacebookSdk.getSdkVersion());
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    /**
     * Needs a current Activity from ActivityManager, because the SDK starts its login screen from
     * it and returns the result to that Activity.
     */
    private void login() {
        Activity activity = ActivityManager.getInstance().getActivity();

        // When the app supplied a list, "public_profile" is added to that same list, so it stays
        // in it for later logins; for example ["email"] becomes ["email", "public_profile"]. With
        // no list, a fresh default of email plus public_profile is used.
        List<String> permissionList = Facebook.facebookPermissions;
        if (permissionList != null) {
            if (permissionList.contains("public_profile") == false) {
                permissionList.add("public_profile");
            } else {
                Log.v(TAG, "public_profile already included");
            }
        } else {
            Log.v(TAG, "facebookPermissions is null");
            permissionList = new ArrayList<>();
            permissionList.add("email");
            permissionList.add("public_profile");
        }

        // Returns at once; the outcome arrives later through onActivityResult, the CallbackManager
        // and facebookCallback.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionList);
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        // The version report is tied to an available Activity; isNewVersion stores the new version
        // as it returns true, so the report is sent once per version change.
        if (ActivityManager.getInstance().getActivity() != null) {
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                FacebookLog.sendNewVersion(FacebookImpl.getInstance().getName(), VERSION,
                        ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // Checked before any SDK call so a build without the SDK answers the listener with an
        // error instead of failing on a missing class.
        if (Utils.containsClass(PACKAGE_NAME) == false) {
            Log.e(TAG, "Facebook SDK not found");
            connectToChannelListener.onConnect(new Result(196611,
                    "Facebook SDK not found"), new ArrayList<>());
            return;
        }

        // A login started before the SDK finishes initializing is rejected at once with its own
        // result code.
        if (FacebookSdk.isFullyInitialized() == false) {
            Log.e(TAG, "Facebook SDK is NOT initialized");
            connectToChannelListener.onConnect(new Result(196610,
                    "Facebook SDK is NOT initialized"), new ArrayList<>());
            return;
        }

        // With no cached token the user must log in interactively; with one, a silent refresh is
        // tried first and login is the fallback.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            // Registration and storing the listener must happen before login(), since the SDK
            // callback that answers the caller reads this field.
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
            this.connectToChannelListener = connectToChannelListener;
            login();
        } else {
            // 기존 accessToken의 refresh 시도
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    // Unlike the interactive path, which prefers the business-scoped ID from the
                    // Graph lookup, a refreshed token uses the token's own user ID as channel ID
                    // before the player lookup.
                    String channelID = accessToken.getUserId();
                    String channelToken = accessToken.getToken();
                    Log.v(TAG, "facebookChannelID : " + channelID);
                    Log.v(TAG, "accessToken refreshed");

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setConnectedChannelID(context, getName(), channelID);
                    ChannelDataManager.setChannelToken(context, getName(), channelToken);
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), channelID,
                            connectToChannelListener);
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    // A failed refresh is only logged as a warning, because the flow continues
                    // with an interactive login for the same caller.
                    FacebookLogger.w("[signIn-refreshCurrentAccessTokenAsync] - " + exception.getMessage(),
                            "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                    LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
                    // The outer-class qualifier is needed here: inside the anonymous class the
                    // bare name refers to the captured method parameter, not to the field that
                    // facebookCallback reads.
                    FacebookImpl.this.connectToChannelListener = connectToChannelListener;
                    login();
                }
            });
        }
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        if (Utils.containsClass(PACKAGE_NAME) == false) {
            Log.e(TAG, "Facebook SDK not found");
            if (channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(new Result(196611,
                        "Facebook SDK not found"), getName());
            }
            return;
        }

        // Without a cached token there is nothing to refresh, so the caller gets a failure result
        // rather than a login prompt.
        if (AccessToken.getCurrentAccessToken() == null) {
            if (channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(
                        new Result(196609, "AccessToken is null"),
                        getName());
            }

            return;
        }

        // 기존 accessToken의 refresh 시도
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                String channelID = accessToken.getUserId();
                String channelToken = accessToken.getToken();
                Log.v(TAG, "facebookChannelID : " + channelID);
                Log.v(TAG, "accessToken refreshed");

                Context context = ActivityManager.getInstance().getApplicationContext();
                ChannelDataManager.setConnectedChannelID(context, getName(), channelID);
                ChannelDataManager.setChannelToken(context, getName(), channelToken);
                if (channelSignInListener != null) {
                    // Success means only that the token was refreshed and stored; no server
                    // request is made here.
                    Result result = new Result(0, "Success");
                    channelSignInListener.onChannelSignIn(result, getName());
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Log.w(TAG, "OnTokenRefreshFailed : " + exception);

                FacebookLogger.w("[autoSignIn-refreshCurrentAccessTokenAsync] - " + exception.getMessage(),
                        "FACEBOOK_TOKEN_REFRESH_WARNING", null);

                if (channelSignInListener != null) {
                    // The message falls back to an empty string when the SDK passes no exception.
                    String message = (exception == null) ? "" : exception.getMessage();
                    Result result = new Result("FACEBOOK_DOMAIN", 65537,
                            message);
                    channelSignInListener.onChannelSignIn(result, getName());
                }
            }
        });
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        if (Utils.containsClass(PACKAGE_NAME) == false) {
            if (disconnectFromChannelListener != null) {
                Result result = new Result(196611,
                        "Facebook SDK not found");
                disconnectFromChannelListener.onDisconnect(result);
            }
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        LoginManager.getInstance().logOut();

        if (disconnectFromChannelListener != null) {
            Result result = new Result(0, "Success");
            disconnectFromChannelListener.onDisconnect(result);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    /**
     * Links the player to the Facebook channel on the auth server, sending the token stored by the
     * last successful sign-in as channelAccessToken.
     */
    @Override
    public void setChannel(String playerID, String playerKey, String channelIDKey,
                           final Session.ConnectToChannelListener connectToChannelListener) {

        Context context = ActivityManager.getInstance().getApplicationContext();
        final String channelToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> options = new HashMap<>();
        options.put("channelAccessToken", channelToken);

        // Maps the network result and response body to the one Result given to the listener. For
        // code 0 the body's errorCode decides: errorCode 5 with errorMessage "x" becomes a SERVICE
        // result whose text reads "... errorCode : 5, resultCode : 0, resultMessage : x", while a
        // body lacking errorCode throws and becomes a parsing error.
        Function2<Result, JSONObject, Unit> block = new Function2<Result, JSONObject, Unit>() {

            @Override
            public Unit invoke(Result resultCode, JSONObject jsonObject) {
                Result result = resultCode;
                switch (resultCode.getCode()) {
                    case 0:
                        try {
                            int errorCode = jsonObject.getInt("errorCode");
                            if (errorCode != 0) {
                                String resultMessage = jsonObject.getString("errorMessage");
                                result = new Result(Result.SERVICE,
                                        "Zalvovan Auth Server errorCode : " + errorCode + ", "
                                                + "resultCode : " + resultCode.getCode() + ", "
                                                + "resultMessage : " + resultMessage);
                            } else {
                                result = new Result(0, "Success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = new Result(196613, e.getMessage());
                            FacebookLogger.w("[setChannel] - " + result.toString(), "FACEBOOK_JSON_PARSING_WARNING", null);
                        }
                        break;
                    case Result.SERVICE:
                        // optInt returns 0 when errorCode is missing, so a SERVICE result without
                        // a body error code is passed on unchanged; any other code also passes
                        // through untouched.
                        int errorCode = jsonObject.optInt("errorCode");
                        if (errorCode != 0) {
                            String resultMessage = jsonObject.optString("errorMessage");
                            result = new Result(Result.SERVICE,
                                    "Zalvovan Auth Server errorCode : " + errorCode + ", "
                                            + "resultCode : " + resultCode.getCode() + ", "
                                            + "resultMessage : " + resultMessage);
                        }
                        break;
                    default:
                        break;
                }
                // Called once per block invocation on every branch, with an empty list as the
                // second argument.
                connectToChannelListener.onConnect(result, new ArrayList<>());
                return null;
            }
        };

        // getCode() is parsed to the integer 1 here; the device key and Android ID identify the
        // device alongside the player.
        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGateWayUrl(),
                Configuration.getGameCode(), playerID, SessionImpl.getInstance().getDeviceKey(), channelIDKey,
                Integer.parseInt(getCode()), playerKey, Utils.getAndroidID(context), options, block);
    }

    /**
     * The host Activity must forward its activity results here, or the SDK never delivers the
     * login result to facebookCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Utils.containsClass(PACKAGE_NAME) == false) {
            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Package-private and has a side effect: a stored version differing from VERSION is
     * overwritten and true is returned, so the very next call returns false until VERSION changes
     * again.
     */
    boolean isNewVersion(Context context) {
        if (FacebookDataManager.getVersion(context).equals(VERSION) == false) {
            FacebookDataManager.setVersion(context, VERSION);
            return  true;
        }
        return false;
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void requestMyProfile(final Facebook.RequestMyProfileListener requestMyProfileListener) {
        // Makes no network call; the listener is answered at once with a fixed result and an empty
        // profile.
        if (requestMyProfileListener != null) {
            requestMyProfileListener.onReceived(new Result(196611, "deprecated at 1.1.0"),
                    new Facebook.FacebookProfile());
        }
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void requestFBFriends(final Facebook.RequestFriendsListener requestFriendsListener) {
        // Answers at once with the same fixed result and an empty list, with no request to the
        // SDK.
        if (requestFriendsListener != null) {
            requestFriendsListener.onReceived(new Result(196611, "deprecated at 1.1.0"),
                    new ArrayList<>());
        }
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void inviteFriends(String message, String data, Facebook.InviteFriendsListener inviteFriendsListener) {
        // The message and data arguments are ignored; only the listener is answered, with an empty
        // list.
        if (inviteFriendsListener != null) {
            inviteFriendsListener.onInvite(new Result(196611, "deprecated at 1.1.0"),
                    new ArrayList<>());
        }
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void requestInviters(final Facebook.RequestInvitersListener requestInvitersListener) {
        if (requestInvitersListener != null) {
            requestInvitersListener.onReceived(new Result(196611, "deprecated at 1.1.0"),
                    new ArrayList<>());
        }
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void deleteInviters(List<String> requestIDList, Facebook.DeleteInvitersListener deleteInvitersListener) {
        // The requestIDList argument is ignored; the listener receives the fixed result
        // immediately.
        if (deleteInvitersListener != null) {
            deleteInvitersListener.onDelete(new Result(196611, "deprecated at 1.1.0"));
        }
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void postStatusUpdate(String message, String path, String picture, String name, String caption, Map<String, String> properties, Facebook.PostStatusUpdateListener postStatusUpdateListener) {
        // Every content argument is ignored; only the listener is notified.
        if (postStatusUpdateListener != null) {
            postStatusUpdateListener.onPost(new Result(196611, "deprecated at 1.1.0"));
        }
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void postStatusUpdate(String message, String link, String name, String caption, String description, String picture, Facebook.PostStatusUpdateListener postStatusUpdateListener) {
        if (postStatusUpdateListener != null) {
            postStatusUpdateListener.onPost(new Result(196611, "deprecated at 1.1.0"));
        }
    }

    /**
     * '1.1.0'부터는 해당 메소드를 호출하지 않는다.
     */
    public void postPhoto(String albumId, Bitmap image, Facebook.PostPhotoListener postPhotoListener) {
        // The album ID and image are not used; the listener is answered with the fixed result.
        if (postPhotoListener != null) {
            postPhotoListener.onPost(new Result(196611, "deprecated at 1.1.0"));
        }
    }

    /**
     * Resolves Facebook channel IDs to player IDs through the auth server. The game token, the ID
     * list and the auth URL are checked in that order, and the first one that is missing ends the
     * call with its own result code and an empty map.
     */
    public void requestProfiles(List<String> channelIDList, final Facebook.RequestProfilesListener requestProfilesListener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();

        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            if (requestProfilesListener != null) {
                requestProfilesListener.onReceived(
                        new Result(196609, "gameToken is null or empty"),
                        new HashMap<>());
            }
            return;
        }

        if (channelIDList == null || channelIDList.size() <= 0) {
            if (requestProfilesListener != null) {
                requestProfilesListener.onReceived(
                        new Result(196610, "channelIDList is null or empty"),
                        new HashMap<>());
            }
            return;
        }

        String authUrl = sessionImpl.getUrl("authUrl");
        if (TextUtils.isEmpty(authUrl)) {
            if (requestProfilesListener != null) {
                requestProfilesListener.onReceived(
                        new Result(Result.SERVICE, "authUrl is null or empty"),
                        new HashMap<>());
            }
            return;
        }

        com.zalvovan.network.ChannelNetwork.profiles(authUrl, sessionImpl.getPlayerID(), getCode(),
                Configuration.getGameCode(), channelIDList, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        // Two levels of success: the HTTP result must succeed, and the JSON body's
                        // resultCode must equal 200; any other body code becomes a SERVICE result
                        // carrying that code.
                        if (result.isSuccess()) {
                            JSONArray players = null;
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                int resultCode = jsonResponse.getInt("resultCode");
                                if (200 != resultCode) {
                                    if (requestProfilesListener != null) {
                                        Result playersResult = new Result(Result.SERVICE, "Result code : " + resultCode);
                                        requestProfilesListener.onReceived(playersResult, new HashMap<>());
                                    }

                                    return;
                                }

                                // A body without resultData or players is treated like malformed
                                // JSON and reported as missing player data.
                                JSONObject resultData = jsonResponse.getJSONObject("resultData");
                                players = resultData.getJSONArray("players");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FacebookLogger.w("[requestProfiles] - " + e.getMessage(),
                                        "FACEBOOK_JSON_PARSING_WARNING", null);
                                if (requestProfilesListener != null) {
                                    Result playersResult = new Result(196613, "No players data");
                                    requestProfilesListener.onReceived(playersResult, new HashMap<>());
                                }
                                return;
                            }

                            // Keys are channel IDs and values player IDs. Entries that are not
                            // objects or lack either ID are skipped, and a repeated channel ID
                            // keeps the last player ID; for example two entries for channel "c1"
                            // with players "p1" then "p2" yield {c1=p2}.
                            Map<String, String> channelPlayerIDs = new HashMap<>();
                            for (int i = 0; i < players.length(); ++i) {
                                JSONObject player = players.optJSONObject(i);
                                if (player == null) {
                                    continue;
                                }

                                String playerID = player.optString("playerId", null);
                                // Reads the channel ID under the field name returned by
                                // getIdKey(), "facebookKey".
                                String channelID = player.optString(getIdKey(), null);

                                if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(channelID)) {
                                    continue;
                                }

                                channelPlayerIDs.put(channelID, playerID);
                            }

                            Result resultProfiles = new Result(0, "Success");
                            if (requestProfilesListener != null) {
                                requestProfilesListener.onReceived(resultProfiles, channelPlayerIDs);
                            }
                        } else {
                            if (requestProfilesListener != null) {
                                requestProfilesListener.onReceived(result, new HashMap<String, String>());
                            }
                        }
                    }
                });
    }

    /**
     * Runs after a successful interactive login to choose the channel ID from
     * /me/ids_for_business. A batch is used so a timeout can be set; the configured seconds are
     * converted to milliseconds, so 10 becomes 10000.
     */
    private void requestIDsForBusiness() {
        GraphRequestBatch batch = new GraphRequestBatch();
        batch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a token the Graph request cannot be built, so the pending caller is answered
        // with an error and the callback is unregistered.
        if (accessToken == null) {
            if (connectToChannelListener != null) {
                Result result = new Result(196609, "AccessToken is null");
                connectToChannelListener.onConnect(result, new ArrayList<>());
                connectToChannelListener = null;
            }

            removeFacebookCallback();
            return;
        }

        // The callback below runs when the batch completes; each of its outcomes answers the
        // listener at most once and unregisters facebookCallback.
        batch.add(new GraphRequest(
                accessToken,
                "/me/ids_for_business",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "/me/ids_for_business callback " + response);
                        // A missing response or body is reported as a SERVICE error and logged,
                        // since there is no ID to use.
                        if (response == null || response.getJSONObject() == null) {
                            Result result = new Result(Result.SERVICE,
                                    "Facebook /me/ids_for_business's result is null");
                            FacebookLogger.e("[requestIDsForBusiness] - " + result.toString(),
                                    "FACEBOOK_GRAPH_RESPONSE_ERROR", null);
                            if (connectToChannelListener != null) {
                                connectToChannelListener.onConnect(result, new ArrayList<>());
                                connectToChannelListener = null;
                            }

                            removeFacebookCallback();
                            return;
                        }

                        JSONObject jsonObject = response.getJSONObject();
                        String applicationID = accessToken.getApplicationId();

                        try {
                            if (jsonObject.has("data") == true) {
                                JSONArray dataList = jsonObject.getJSONArray("data");
                                for (int i = 0; i < dataList.length(); ++i) {
                                    JSONObject data = dataList.getJSONObject(i);
                                    JSONObject app = data.getJSONObject("app");
                                    String idsForBusinessApplicationID = app.getString("id");
                                    // Only the entry whose app ID equals this token's application
                                    // ID is used; that entry's own "id" becomes the stored channel
                                    // ID.
                                    if (applicationID.equals(idsForBusinessApplicationID) == true) {
                                        String channelID = data.getString("id");
                                        String channelToken = accessToken.getToken();
                                        Context context = ActivityManager.getInstance().getApplicationContext();
                                        ChannelDataManager.setConnectedChannelID(context, getName(), channelID);
                                        ChannelDataManager.setChannelToken(context, getName(), channelToken);
                                        Log.d(TAG, "Facebook\nchannelID : " + channelID);

                                        // The ID and token are stored even when no listener is
                                        // pending, and the player lookup then answers the listener
                                        // on this instance's behalf.
                                        if (connectToChannelListener != null) {
                                            ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), channelID,
                                                    connectToChannelListener);
                                            connectToChannelListener = null;
                                        }

                                        removeFacebookCallback();
                                        return;
                                    }
                                }

                                // When no entry matches this app, the banner is logged and the
                                // flow still succeeds by falling back to the token's own user ID.
                                Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
                                Log.e(TAG, "//                                  ERROR                                   //");
                                Log.e(TAG, "// Your application is not set 'Business API'.                              //");
                                Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
                                Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");

                                String channelID = accessToken.getUserId();
                                String channelToken = accessToken.getToken();
                                Context context = ActivityManager.getInstance().getApplicationContext();
                                ChannelDataManager.setConnectedChannelID(context, getName(), channelID);
                                ChannelDataManager.setChannelToken(context, getName(), channelToken);

                                if (connectToChannelListener != null) {
                                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), channelID,
                                            connectToChannelListener);
                                    connectToChannelListener = null;
                                }

                                removeFacebookCallback();
                            } else {
                                // A body without a "data" array is treated as a Graph error rather
                                // than falling back to the token's user ID.
                                Result result = new Result(Result.SERVICE,
                                        "Facebook error \"data\" is empty");
                                FacebookLogger.e("[requestIDsForBusiness] - " + result.toString(),
                                        "FACEBOOK_GRAPH_RESPONSE_ERROR", null);
                                if (connectToChannelListener != null) {
                                    connectToChannelListener.onConnect(result, new ArrayList<>());
                                    connectToChannelListener = null;
                                }

                                removeFacebookCallback();
                            }
                        } catch (JSONException e) {
                            // A malformed entry, such as one missing "app" or "id", lands here and
                            // fails the whole lookup, even if a later entry would have matched.
                            e.printStackTrace();
                            FacebookLogger.w("[requestIDsForBusiness] - " + e.getMessage(),
                                    "FACEBOOK_JSON_PARSING_WARNING", null);
                            if (connectToChannelListener != null) {
                                Result result = new Result(196613, "Fail to JSONException");
                                connectToChannelListener.onConnect(result, new ArrayList<>());
                                connectToChannelListener = null;
                            }

                            removeFacebookCallback();
                        }
                    }
                }
        ));
        // Sends the batch asynchronously; this method returns before the callback runs.
        batch.executeAsync();
    }

    /**
     * Fetches deferred app link data and sends the deep link log.
     */
    public void fetchDeferredAppLinkData() {
        // Without an application context the SDK fetch cannot start, so nothing is fetched or
        // logged.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // A null AppLinkData means there is no deferred link for this install, so no
                // attribution log is sent.
                if (appLinkData == null) {
                    return;
                }

                Uri targetUri = appLinkData.getTargetUri();
                if (targetUri == null) {
                    return;
                }

                // deepLink is set before the query is read, so if getQueryParameter throws for a
                // non-hierarchical URI the three campaign fields keep their earlier values and the
                // log is still sent.
                deepLink = targetUri.toString();
                try {
                    campaignName = targetUri.getQueryParameter("campaignName");
                    adSetName = targetUri.getQueryParameter("adSetName");
                    adName = targetUri.getQueryParameter("adName");
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }

                sendLog(context);
            }
        });
    }

    /**
     * Builds the attribution event from the static fields; a campaign value absent from the link
     * is sent as null, and google_ad_tracking becomes 1 or 0 from the stored limit-ad-tracking
     * flag.
     */
    private static void sendLog(Context context) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("Campaign_Name", campaignName);
        properties.put("ADSet_Name", adSetName);
        properties.put("AD_Name", adName);
        properties.put("match_type", "DeepLink");
        properties.put("app_version", Utils.getAppVersion(context));
        properties.put("app_name", context.getPackageName());
        properties.put("DeepLink", deepLink);
        properties.put("src_sdk", "Facebook");
        if (UtilsDataManager.getIsLimitAdTrackingEnabled(context)) {
            properties.put("google_ad_tracking", 1);
        } else {
            properties.put("google_ad_tracking", 0);
        }

        FacebookLog.sendFacebookDeepLinkLog(properties);
    }
}
