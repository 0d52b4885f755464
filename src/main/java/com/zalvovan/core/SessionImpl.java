package com.zalvovan.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.AuthSignInClosure;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import net.zalvovan.crash.CrashReporter;

/**
 * Session 의 실제 구현: GMC2 초기화, 로그인, 세션 값, plugin 에 상태 전달.
 */
public class SessionImpl implements AuthDataManager.SessionEventListener {
    private static final String TAG = "SessionImpl";
    private static final String SIGN_IN_PATH = "/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken";

    private static final SessionImpl instance = new SessionImpl();

    private volatile SessionStatus status = SessionStatus.NONE;
    private final Vector<SessionCallback> sessionCallbacks = new Vector<>();
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    private SessionImpl() {
        AuthDataManager.INSTANCE.setSessionEventListener(this);
    }

    public static SessionImpl getInstance() {
        return instance;
    }

    public SessionStatus getStatus() {
        return status;
    }

    /** GMC2 초기화 이후 실행할 작업 */
    public Queue<Runnable> getQueue() {
        return queue;
    }

    public void addSessionCallback(SessionCallback callback) {
        sessionCallbacks.add(callback);
    }

    public void removeSessionCallback(SessionCallback callback) {
        sessionCallbacks.remove(callback);
    }

    private SessionCallback[] getSessionCallbacks() {
        return sessionCallbacks.toArray(new SessionCallback[0]);
    }

    private Context getContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    ////////////////////////////////////// create session //////////////////////////////////////

    public void initialize() {
        initialize(null);
    }

    public void initialize(Session.CreateSessionListener listener) {
        if (status != SessionStatus.NONE) {
            return;
        }
        for (SessionCallback callback : getSessionCallbacks()) {
            callback.onCreatedSession();
        }
        requestGmc2(listener);
    }

    public void requestGmc2(final Session.CreateSessionListener listener) {
        status = SessionStatus.INITIALIZING;
        PlatformDetails.Configuration configuration = new PlatformDetails.Configuration(
                Configuration.getGameCode(), Configuration.getZone(), Configuration.getMajorVersion(), Configuration.getSDKType());
        PlatformDetails.INSTANCE.initialize(getContext(), configuration, new PlatformDetails.InitializeListener() {
            @Override
            public void onGet(Result result) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "GMC2 constants : " + result);
                    status = SessionStatus.NONE;
                    if (listener != null) {
                        listener.onComplete(result);
                    }
                    return;
                }
                status = SessionStatus.INITIALIZED;
                createPlayerIfAbsent();
                for (SessionCallback callback : getSessionCallbacks()) {
                    callback.onInitializedSession();
                }
                ChannelManager.getInstance().initialize();
                runQueue();
                ZalvovanLog.gameStart();
                CrashReporter.setGMCUrl(getUrl("crashReportUrl"));
                CrashReporter.init(ActivityManager.getInstance().getActivity(), Configuration.getGameCode());
                if (listener != null) {
                    listener.onComplete(new Result(0, "Success"));
                }
            }

            @Override
            public void onRefreshed(Result result) {
                Log.d(TAG, "GMC2 constants refreshed : " + result);
            }
        });
    }

    private void runQueue() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Runnable runnable;
                while ((runnable = queue.poll()) != null) {
                    runnable.run();
                }
            }
        });
    }

    ////////////////////////////////////// sign in //////////////////////////////////////

    public void signIn(final Session.SignInListener listener, boolean isAutoSignIn) {
        if (status.compare(SessionStatus.INITIALIZED) < 0) {
            listener.onSignIn(new Result(196609, -101001, "Session is not initialized. call createSession"));
            return;
        }
        final Context context = getContext();
        createPlayerIfAbsent();
        final String playerID = getPlayerID();
        final String deviceKey = getDeviceKey();

        final AuthSignInClosure callback = new AuthSignInClosure(SIGN_IN_PATH, new Function4<Result, String, JSONObject, JSONArray, Unit>() {
            @Override
            public Unit invoke(Result result, String accessToken, JSONObject player, JSONArray cipherKeyList) {
                if (!result.isSuccess()) {
                    listener.onSignIn(result);
                    return Unit.INSTANCE;
                }
                Map<String, Object> map = new HashMap<>();
                map.put(AuthDataManager.KEY_PLAYER_ID, playerID);
                map.put(AuthDataManager.KEY_DEVICE_KEY, deviceKey);
                map.put(AuthDataManager.KEY_GAME_TOKEN, accessToken);
                map.put(AuthDataManager.KEY_REGION, player.optString("gameRegion"));
                map.put(AuthDataManager.KEY_JOINED_COUNTRY_CODE, player.optString("joinedCountryCode"));
                map.put(AuthDataManager.KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER, makeConnectedChannelsByAuthServer(player));
                map.put(AuthDataManager.KEY_CIPHER_KEY_LIST, cipherKeyList);
                AuthDataManager.INSTANCE.set(context, map);

                onSigned();
                ChannelManager.getInstance().channelAutoSignIn(player);
                ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        ZalvovanLog.signIn(context);
                    }
                });
                listener.onSignIn(new Result(0, "Success"));
                return Unit.INSTANCE;
            }
        });

        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adId) {
                SessionNetwork.INSTANCE.signIn(PlatformDetails.INSTANCE.getGateWayUrl(), playerID, deviceKey,
                        Configuration.getGameCode(), Utils.getAndroidID(context), getCountryCode(), adId, callback);
            }
        });
    }

    /** 저장된 player 가 없으면 새 playerID / deviceKey 를 만들어 둠 (로그인 전에도 log 등에서 사용) */
    private void createPlayerIfAbsent() {
        if (!TextUtils.isEmpty(getPlayerID()) && !TextUtils.isEmpty(getDeviceKey())) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put(AuthDataManager.KEY_PLAYER_ID, TextUtils.isEmpty(getPlayerID()) ? newID() : getPlayerID());
        map.put(AuthDataManager.KEY_DEVICE_KEY, newID());
        AuthDataManager.INSTANCE.set(getContext(), map);
    }

    private static String newID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    public void onSigned() {
        status = SessionStatus.SIGNED;
        for (SessionCallback callback : getSessionCallbacks()) {
            callback.onSignedSession();
        }
    }

    public void onUpdated(int action) {
        for (SessionCallback callback : getSessionCallbacks()) {
            callback.onUpdatedSession(action);
        }
    }

    /** Auth API 의 session event : 1 signIn, 2 create, 3 load, 4 connect */
    @Override
    public void onSessionChanged(int sessionEvent) {
        switch (sessionEvent) {
            case AuthDataManager.SESSION_EVENT_SIGNIN:
                onSigned();
                break;
            case AuthDataManager.SESSION_EVENT_CREATE:
                onUpdated(3);
                break;
            case AuthDataManager.SESSION_EVENT_LOAD:
                onUpdated(4);
                break;
            case AuthDataManager.SESSION_EVENT_CONNECT:
                onUpdated(5);
                break;
        }
    }

    public void resetSession() {
        Context context = getContext();
        Map<String, Object> map = new HashMap<>();
        map.put(AuthDataManager.KEY_PLAYER_ID, null);
        map.put(AuthDataManager.KEY_DEVICE_KEY, null);
        map.put(AuthDataManager.KEY_GAME_TOKEN, null);
        map.put(AuthDataManager.KEY_REGION, null);
        map.put(AuthDataManager.KEY_JOINED_COUNTRY_CODE, null);
        map.put(AuthDataManager.KEY_WORLD_ID, null);
        map.put(AuthDataManager.KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER, null);
        map.put(AuthDataManager.KEY_CIPHER_KEY_LIST, null);
        AuthDataManager.INSTANCE.set(context, map);
        ChannelManager.getInstance().resetChannel();
        if (status.compare(SessionStatus.INITIALIZED) > 0) {
            status = SessionStatus.INITIALIZED;
        }
    }

    ////////////////////////////////////// session values //////////////////////////////////////

    /** GMC2 constant. 없거나 비어 있으면 null */
    public String getUrl(String key) {
        String url = PlatformDetails.INSTANCE.get(key);
        return TextUtils.isEmpty(url) ? null : url;
    }

    public String getPlayerID() {
        return AuthDataManager.INSTANCE.getPlayerID(getContext());
    }

    public String getDeviceKey() {
        return AuthDataManager.INSTANCE.getDeviceKey(getContext());
    }

    public String getGameToken() {
        return AuthDataManager.INSTANCE.getGameToken(getContext());
    }

    public String getRegion() {
        return AuthDataManager.INSTANCE.getRegion(getContext());
    }

    public String getJoinedCountryCode() {
        return AuthDataManager.INSTANCE.getJoinedCountryCode(getContext());
    }

    public String getWorld() {
        return AuthDataManager.INSTANCE.getWorldID(getContext());
    }

    public String getCountryCode() {
        return PlatformDetails.INSTANCE.getCountryCode(getContext());
    }

    public String getClientIP() {
        return PlatformDetails.INSTANCE.getClientIP(getContext());
    }

    public String getCity() {
        return PlatformDetails.INSTANCE.getCity(getContext());
    }

    public String getTrackingID() {
        return SessionDataManager.getTrackingID(getContext());
    }

    public void setWorld(String world) {
        AuthDataManager.INSTANCE.setWorldID(getContext(), world);
        ZalvovanLog.sendSetWorldLog(world);
        onUpdated(1);
    }

    public void removeWorld() {
        String world = getWorld();
        AuthDataManager.INSTANCE.setWorldID(getContext(), null);
        ZalvovanLog.sendRemoveWorldLog(world);
        onUpdated(2);
    }

    public Cipher getCipherData(CipherType cipherType) {
        JSONArray cipherKeyList = AuthDataManager.INSTANCE.getCipherKeyList(getContext());
        if (cipherKeyList == null) {
            return null;
        }
        for (int i = 0; i < cipherKeyList.length(); i++) {
            JSONObject cipherKey = cipherKeyList.optJSONObject(i);
            if (cipherKey != null && cipherKey.optInt("cipherType", -1) == cipherType.getValue()) {
                return new Cipher(cipherType, cipherKey.optString("secretKey"), cipherKey.optString("aesInitialVector"));
            }
        }
        return null;
    }

    public String getConnectedChannelsByAuthServer() {
        Map<String, String> channels = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(getContext());
        return channels == null ? null : new JSONObject(channels).toString();
    }

    /** player 의 channel key (xxxKey, deviceKey 제외) 들 */
    public Map<String, String> makeConnectedChannelsByAuthServer(JSONObject player) {
        return new Auth().makeConnectedChannelsFromPlayer(player);
    }

    public void addConnectedChannelsByAuthServer(String idKey, String channelID) {
        AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(getContext(), idKey, channelID);
    }

    ////////////////////////////////////// OTP //////////////////////////////////////

    public void issueOTP(final Session.IssueOTPListener listener) {
        if (TextUtils.isEmpty(getGameToken())) {
            listener.onIssue(new Result(196609, -106001, "Not signed in"), "", new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }
        com.zalvovan.network.SessionNetwork.OTPIssueInfos infos = new com.zalvovan.network.SessionNetwork.OTPIssueInfos();
        infos.gameCode = Configuration.getGameCode();
        infos.gameToken = getGameToken();
        infos.playerId = getPlayerID();
        infos.deviceKey = getDeviceKey();
        infos.nmDeviceKey = Utils.getAndroidID(getContext());
        infos.otpLength = Session.OTP_LENGTH;
        infos.otpLifeCycle = Session.OTP_LIFE_CYCLE;
        infos.period = Session.OTP_HISTORY_PERIOD;
        com.zalvovan.network.SessionNetwork.otpIssue(getUrl("authUrl"), infos, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject resultData = parseOTPResponse(result, response);
                Result otpResult = toOTPResult(result, response, -106004);
                if (!otpResult.isSuccess()) {
                    listener.onIssue(otpResult, "", new ArrayList<Session.OTPAuthenticationHistory>());
                    return;
                }
                listener.onIssue(otpResult, resultData.optString("otp"), parseHistories(resultData));
            }
        });
    }

    public void requestOTPInfo(String otp, final Session.RequestOTPInfoListener listener) {
        if (TextUtils.isEmpty(getGameToken())) {
            listener.onReceived(new Result(196609, -107001, "Not signed in"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }
        com.zalvovan.network.SessionNetwork.OTPRequestInfos infos = new com.zalvovan.network.SessionNetwork.OTPRequestInfos();
        infos.gameCode = Configuration.getGameCode();
        infos.gameToken = getGameToken();
        infos.playerId = getPlayerID();
        infos.deviceKey = getDeviceKey();
        infos.nmDeviceKey = Utils.getAndroidID(getContext());
        infos.otpCode = otp;
        infos.period = Session.OTP_HISTORY_PERIOD;
        com.zalvovan.network.SessionNetwork.requestOTPInfo(getUrl("authUrl"), infos, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject resultData = parseOTPResponse(result, response);
                Result otpResult = toOTPResult(result, response, -107004);
                if (!otpResult.isSuccess()) {
                    listener.onReceived(otpResult, new Session.OTPInfo(), parseRestrict(resultData));
                    return;
                }
                Session.OTPInfo otpInfo = new Session.OTPInfo(resultData.optString("otp"), resultData.optString("playerId"),
                        resultData.optString("region"), parseHistories(resultData));
                listener.onReceived(otpResult, otpInfo, parseRestrict(resultData));
            }
        });
    }

    /** OTP 의 player 로 이 기기를 로그인 */
    public void copyPlayerIDWithOTP(String otp, final Session.CopyPlayerIDWithOTPListener listener) {
        if (TextUtils.isEmpty(getGameToken())) {
            listener.onCopy(new Result(196609, -108001, "Not signed in"), new Session.RestrictOTPInput());
            return;
        }
        com.zalvovan.network.SessionNetwork.OTPVerifyInfos infos = new com.zalvovan.network.SessionNetwork.OTPVerifyInfos();
        infos.gameCode = Configuration.getGameCode();
        infos.gameToken = getGameToken();
        infos.playerId = getPlayerID();
        infos.deviceKey = getDeviceKey();
        infos.nmDeviceKey = Utils.getAndroidID(getContext());
        infos.otpCode = otp;
        com.zalvovan.network.SessionNetwork.otpVerify(getUrl("authUrl"), infos, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject resultData = parseOTPResponse(result, response);
                final Result otpResult = toOTPResult(result, response, -108004);
                final Session.RestrictOTPInput restrict = parseRestrict(resultData);
                if (!otpResult.isSuccess()) {
                    listener.onCopy(otpResult, restrict);
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put(AuthDataManager.KEY_PLAYER_ID, resultData.optString("playerId"));
                map.put(AuthDataManager.KEY_GAME_TOKEN, null);
                map.put(AuthDataManager.KEY_WORLD_ID, null);
                AuthDataManager.INSTANCE.set(getContext(), map);
                signIn(new Session.SignInListener() {
                    @Override
                    public void onSignIn(Result signInResult) {
                        if (signInResult.isSuccess()) {
                            onUpdated(4);
                        }
                        listener.onCopy(signInResult, restrict);
                    }
                }, true);
            }
        });
    }

    private static JSONObject parseOTPResponse(Result result, String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject resultData = json.optJSONObject("resultData");
            return resultData == null ? new JSONObject() : resultData;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static Result toOTPResult(Result result, String response, int parseErrorDetailCode) {
        if (!result.isSuccess() && result.getCode() != Result.SERVICE) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(response);
            int errorCode = json.optInt("errorCode", -1);
            if (errorCode == 0) {
                return new Result(0, "Success");
            }
            return new Result(Result.SERVICE, errorCode, "errorCode : " + errorCode + ", errorMessage : " + json.optString("errorMessage"));
        } catch (Exception e) {
            return result.isSuccess() ? new Result(196613, parseErrorDetailCode, "JSON parse error : " + e.getMessage()) : result;
        }
    }

    private static List<Session.OTPAuthenticationHistory> parseHistories(JSONObject resultData) {
        List<Session.OTPAuthenticationHistory> histories = new ArrayList<>();
        JSONArray array = resultData.optJSONArray("histories");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject history = array.optJSONObject(i);
            if (history != null) {
                histories.add(new Session.OTPAuthenticationHistory(history.optString("gameCode"),
                        history.optString("playerId"), history.optString("creationDate")));
            }
        }
        return histories;
    }

    private static Session.RestrictOTPInput parseRestrict(JSONObject resultData) {
        return new Session.RestrictOTPInput(resultData.optInt("failCount"), resultData.optString("retryDateTime"));
    }

    ////////////////////////////////////// web view cookies //////////////////////////////////////

    /** 웹뷰 페이지에 전달하는 공통 쿠키 (Forum 은 query 로 전달). 값이 null 인 쿠키는 지워진다. */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("NMGameCode", Configuration.getGameCode());
        cookies.put("NMPlayerID", getPlayerID());
        cookies.put("NMGameToken", getGameToken());
        cookies.put("NMMarketType", Configuration.getMarket());
        cookies.put("NMLanguage", Locale.getDefault().toString());
        cookies.put("NMRegion", getRegion());
        cookies.put("NMWorld", getWorld());
        cookies.put("NMCountryCode", getCountryCode());
        cookies.put("NMJoinedCountryCode", getJoinedCountryCode());
        cookies.put("NMDeviceKey", Utils.getAndroidID(getContext()));
        cookies.put("NMSDKVersion", Configuration.getSDKVersion());
        return cookies;
    }

    /** 공지/프로모션 페이지용 쿠키 */
    public Map<String, String> getCookieForPromotionView() {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("gameCode", Configuration.getGameCode());
        cookies.put("playerId", getPlayerID());
        cookies.put("gameToken", getGameToken());
        cookies.put("marketType", Configuration.getMarket());
        cookies.put("countryCode", getCountryCode());
        cookies.put("region", getRegion());
        cookies.put("world", getWorld());
        return cookies;
    }

    /** 모든 요청에 붙는 SDK 기기 정보 header */
    public Map<String, String> getZalvovanSDeviceInfo() {
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("NMDeviceKey", Utils.getAndroidID(getContext()));
        deviceInfo.put("NMPlayerID", getPlayerID());
        return deviceInfo;
    }
}
