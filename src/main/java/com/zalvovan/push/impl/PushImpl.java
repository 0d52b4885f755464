/*
 * Keeps a device's server-side push registration and per-player allow flags in step with the
 * session, and schedules and cancels local notifications. Session lifecycle callbacks read the
 * push URL and, after sign-in, login changes or a locale change, call updatePush, which loads the
 * stored registration ID and calls updatePushInfo to post the device record. Allow settings are
 * kept as one int per player or per world: 1000000 plus a three-digit code whose hundreds, tens
 * and units digits hold the notice, game and night-notice switches. generateAllowCode builds that
 * int and createWorldAllowPushNotification reads it back. PushDataManager stores the registration
 * ID, the last posted device info, the allow flags and the local-notification counter. Local
 * notifications run either through AlarmManager with a PendingIntent or through JobScheduler, and
 * each path has its own cancel method keyed by the ID it returned.
 */
package com.zalvovan.push.impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.push.LocalPushJobService;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached only through getInstance. The IRequest callbacks set and refresh pushUrl.
 * Apart from the world methods, which read their own URL, every public request method treats an
 * empty pushUrl as "Not initialized" and reports it through its listener instead of throwing.
 */
public class PushImpl implements IRequest {

    public interface InitializeListener {
        void onInitialized(Result result);
    }

    private InitializeListener initializeListener;

    /**
     * Operate types sent to the push server. updatePushInfo compares them case-insensitively to
     * decide whether a world flag is added (update) or cleared (delete).
     */
    static final String NM_PUSH_OPERATE_TYPE_UPDATE = "U";
    static final String NM_PUSH_OPERATE_TYPE_DELETE = "D";
    public static final String TAG = "ZalvovanS.Push";

    private String senderId;
    /**
     * Registration ID that updatePushInfo checks and posts. It reads this field, not
     * PushDataManager, so it stays null until updatePush(Context, String) or setRegistrationId
     * assigns it.
     */
    private String registrationId;
    /**
     * Push server base URL, read from the session under "pushUrl". isExistPushUrl tests it for
     * emptiness to gate the request methods.
     */
    private String pushUrl;
    /**
     * Limit on the app's pending JobScheduler jobs that setLocalNotificationWithJobScheduler
     * checks before scheduling.
     */
    public final int JOB_MAX_SIZE = 100;
    /**
     * Negative return codes from the two setLocalNotification methods. A caller tells success from
     * failure by sign, because a successful call returns a generated ID greater than zero.
     */
    public final int CAN_NOT_USE_NOTIFICATION_ID = -1;
    public final int ACTIVITY_IS_NULL = -2;
    public final int JOB_SCHEDULER_IS_NULL = -3;
    public final int MORE_THAN_MAX_SIZE = -4;
    public final int SCHEDULE_FAILED = -5;
    /**
     * When true, updatePushInfo posts even if the device info and world flag match what was last
     * saved.
     */
    private boolean isForceUpdate = false;
    private boolean isUsePushUi = true;
    /**
     * Allow flag whose three switch digits are all zero. isCanUseNotification treats exactly this
     * value as "every push type off".
     */
    private static final int PUSH_CONFIG_OFF = 1000000;
    /**
     * Quiet hours kept by setIgnoreTime, each clamped to 0..24. No code shown reads them except
     * the getters.
     */
    private int ignoreStartHour = 0;
    private int ignoreEndHour = 0;
    /**
     * Job service that JobInfo.Builder targets. The constructor assigns it only on Android O and
     * later.
     */
    private ComponentName mServiceComponent;
    /**
     * Locale string last sent by updatePushInfo. A null value means nothing has been sent since
     * the last session initialization, and onConfigurationChanged then does nothing.
     */
    private String language = null;

    /**
     * Reads a custom job-service class name from manifest metadata on Android O and later. It
     * falls back to LocalPushJobService when the metadata is empty or the class cannot be loaded.
     * The application context must already be available from ActivityManager when getInstance is
     * first called.
     */
    private PushImpl() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            String className = Utils.getMetaDataString(applicationContext, "net.zalvovan.local.push.custom.jobservice");
            if(TextUtils.isEmpty(className)) {
                mServiceComponent = new ComponentName(applicationContext, LocalPushJobService.class);
            } else {
                try {
                    mServiceComponent = new ComponentName(applicationContext, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "set Zalvovan LocalPushService");
                    mServiceComponent = new ComponentName(applicationContext, LocalPushJobService.class);
                }
            }
        }
    }

    /**
     * The holder idiom creates the instance on the first call, and JVM class initialization makes
     * that creation happen once even when threads race.
     */
    public static PushImpl getInstance() {
        return PushImplHolder.instance;
    }

    private static class PushImplHolder {
        static final PushImpl instance = new PushImpl();
    }

    public void setDefaultInitializeListener() {
        this.initializeListener = null;
    }

    public InitializeListener getInitializeListener() {
        return initializeListener;
    }

    /**
     * Takes the push URL as soon as the session exists, so request methods stop reporting "Not
     * initialized".
     */
    @Override
    public void onCreatedSession() {
        pushUrl = SessionImpl.getInstance().getUrl("pushUrl");
    }

    /**
     * Clearing language stops onConfigurationChanged from re-posting until updatePushInfo has sent
     * a locale again. The URL is read a second time because the session may only have it at this
     * point.
     */
    @Override
    public void onInitializedSession() {
        language = null;
        // GMC2 constants have arrived: onCreatedSession runs before them on a first start
        pushUrl = SessionImpl.getInstance().getUrl("pushUrl");
    }

    /**
     * After sign-in, posts the device record as an update and stores the session's
     * "customizedPush" value.
     */
    @Override
    public void onSignedSession() {
        updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        savePushCustomized();
    }

    /**
     * Reasons 1, 3 and 4 all post the same update. Any other reason is ignored.
     */
    @Override
    public void onUpdatedSession(int reason) {
        if (3 == reason) {
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        } else if (4 == reason) {
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        } else if (1 == reason) {
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        }
    }

    /**
     * Reason 2 carrying a "worldID" entry sends a delete for that world. The value must be a
     * String or the cast throws. Other reasons, or a map without the key, do nothing.
     */
    public void onUpdateSession(int reason, Map<String, Object> parameters) {
        if(reason == 2) {
            if(parameters.containsKey("worldID")) {
                String world = (String) parameters.get("worldID");
                updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_DELETE, world);
            }
        }
    }

    /**
     * Re-posts only when a locale was sent earlier and the default locale now differs. For
     * example, a stored "en_US" with a new default of "ko_KR" triggers an update, and that update
     * stores "ko_KR".
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(null != language && !language.equals(Locale.getDefault().toString())) {
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        }
    }

    @Override
    public void onDestroy() {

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Copies the session's "customizedPush" URL value into the NM_PUSH_CUSTOM preferences. commit
     * writes synchronously, so the value is on disk before sign-in handling returns.
     */
    private void savePushCustomized() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        String customized = SessionImpl.getInstance().getUrl("customizedPush");

        SharedPreferences sharedPreferencesStorage = context.getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferencesStorage.edit();
        e.putString("customizedPush", customized);
        e.commit();
    }

    /**
     * Does nothing when the global usePush switch is off. Otherwise it refreshes the registration
     * ID and posts the device record for the session's player, and the result is only logged.
     */
    private void updatePush(Context context, String operateType) {
        if (!com.zalvovan.Configuration.getUsePush()) {
            Log.v(TAG, "try to updatePush. but usePush is false");
            return;
        }

        // Prefers the Android ID and falls back to the session's device key when that is empty. If
        // both are empty, updatePushInfo rejects the request.
        String deviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "updatePush. AndroidID is null");
            deviceKey = SessionImpl.getInstance().getDeviceKey();
        }

        String playerID = SessionImpl.getInstance().getPlayerID();
        String gameToken = SessionImpl.getInstance().getGameToken();

        Log.d(TAG, "loadRegistrationId");
        PushDataManager pushDataManager = new PushDataManager(context);

        // The latest FCM token is kept in its own preferences file. It is copied into
        // PushDataManager and then read back, so the registrationId field matches what later
        // getRegistrationId(context) calls return.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("FcmRefreshedToken", Context.MODE_PRIVATE);
        String regId = sharedPreferences.getString("fcmRegistrationId", null);
        pushDataManager.saveRegistrationId(regId);

        registrationId = pushDataManager.loadRegistrationId();
        updatePushInfo(
                context,
                playerID,
                pushDataManager.loadPushAllowFlag(playerID),
                deviceKey,
                gameToken,
                operateType,
                new UpdatePushListener() {
                    @Override
                    public void onUpdated(Result result) {
                        Log.v(TAG, "updatePushInfo " + result);
                    }
                });
    }

    /**
     * World variant used for deletes. Unlike the two-argument form, it does not refresh
     * registrationId from the FCM token preferences, so it relies on an earlier update having set
     * the field.
     */
    private void updatePush(Context context, String operateType, String world) {
        if (!com.zalvovan.Configuration.getUsePush()) {
            Log.v(TAG, "try to updatePush. but usePush is false");
            return;
        }

        String deviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "updatePush. AndroidID is null");
            deviceKey = SessionImpl.getInstance().getDeviceKey();
        }

        String playerID = SessionImpl.getInstance().getPlayerID();
        String gameToken = SessionImpl.getInstance().getGameToken();

        PushDataManager pushDataManager = new PushDataManager(context);

        updatePushInfo(
                context,
                playerID,
                pushDataManager.loadPushAllowFlag(playerID),
                deviceKey,
                gameToken,
                operateType,
                world,
                new UpdatePushListener() {
                    @Override
                    public void onUpdated(Result result) {
                        Log.v(TAG, "updatePushInfo " + result);
                    }
                });
    }

    /**
     * Delivers update results on the UI thread when an activity is known. Otherwise it calls the
     * listener directly on the current thread. A null listener makes every updatePushInfo outcome
     * silent.
     */
    private void responseOnUpdate(final UpdatePushListener listener, final Result result) {
        if (null == listener) return;

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "activity is null");
            listener.onUpdated(result);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onUpdated(result);
            }
        });
    }

    /**
     * Allow Push 를 설정합니다
     *
     * @param context 컨텍스트 정보
     * @param userKey 유저를 식별하기 위한 플레이어 아이디 값입니다
     * @param isAllowNotificationPush 공지성 push noti를 받을지의 여부입니다.
     * @param isAllowGamePush 게임성 push noti를 받을지의 여부입니다.
     * @param isAllowNightNotificationPush 야간 공지성 push noti를 받을지의 여부입니다.
     * @param gameToken 멤버쉽 센터에서 받은 유저의 토큰값입니다.
     * @param listener Net Marble Push 설정 결과가 담긴 콜백함수입니다.
     */
    public void requestUpdateAllowPush(final Context context,
                                       final String userKey,
                                       final Push.AllowPushNotification isAllowNotificationPush,
                                       final Push.AllowPushNotification isAllowGamePush,
                                       final Push.AllowPushNotification isAllowNightNotificationPush,
        final String gameToken, final Push.SetAllowPushNotificationListener listener) {

        // The checks run in this order and each one reports its own code through listener, which
        // must not be null here.
        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            listener.onSet(new Result(
                    65537,
                    -110002,
                    "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            listener.onSet(new Result(
                    196610,
                    -110003,
                    "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.w(TAG, "pushUrl is null");
            listener.onSet(new Result(
                    196609,
                    -110002,
                    "pushUrl is null"));
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.w(TAG, "userKey is null");
            listener.onSet(new Result(
                    196609,
                    -110103,
                    "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.w(TAG, "gameToken is null");
            listener.onSet(new Result(
                    196609,
                    -110001,
                    "gameToken is null"));
            return;
        }

        // Uses the stored registration ID from PushDataManager, not the registrationId field.
        final String registrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            listener.onSet(new Result(
                    Result.SERVICE,
                    -110100,
                    "registrationId is null"));
            return;
        }

        // At least one of the three switches must be ON or OFF. When all three are NONE there is
        // nothing to change, so the call fails without a request.
        if (Push.AllowPushNotification.NONE == isAllowNotificationPush
                && Push.AllowPushNotification.NONE == isAllowGamePush
                && Push.AllowPushNotification.NONE == isAllowNightNotificationPush) {
            Log.e(TAG, "Notice push, game push, night notice push is none");
            listener.onSet(new Result(
                    Result.SERVICE,
                    -110101,
                    "Notice push, game push, night notice push is none"));
            return;
        }

        // The HTTP result and the body's "success" flag must both hold before the local flag is
        // saved. A body without "errorCode" reports -1.
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        boolean isSuccess = jsonObject.optBoolean("success");
                        if (true == isSuccess) {
                            // Rebuilds the flag locally from the three requested values and saves
                            // it under userKey. Note that generateAllowCode reads the existing
                            // digits of the session player, not of userKey.
                            int responseCode = generateAllowCode(
                                    isAllowNotificationPush,
                                    isAllowGamePush,
                                    isAllowNightNotificationPush);

                            PushDataManager pushDataManager = new PushDataManager(context.getApplicationContext());
                            pushDataManager.savePushAllowFlag(userKey, responseCode);

                            listener.onSet(result);
                        } else {
                            int errorCode = jsonObject.optInt("errorCode", -1);
                            Result failedResult = new Result(
                                    Result.SERVICE,
                                    errorCode,
                                    "Push update error code : " + errorCode);
                            listener.onSet(failedResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                -110004,
                                e.getMessage());
                        listener.onSet(failedResult);
                    }
                } else {
                    Result failedResult = new Result(
                            Result.SERVICE,
                            -110000,
                            "Push update error " + result);
                    listener.onSet(failedResult);
                }
            }
        };

        // The app version goes with the request. The three AllowPushNotification values are handed
        // to PushNetwork as-is.
        PushNetwork.postAllowPush(
                pushUrl,
                registrationId,
                isAllowNotificationPush,
                isAllowGamePush,
                isAllowNightNotificationPush,
                userKey,
                gameToken,
                Utils.getAppVersion(context),
                httpListener);
    }

    /**
     * Player-level form of the allow-code builder. With a null world ID it merges against the
     * session player's global flag.
     */
    public int generateAllowCode(
            Push.AllowPushNotification isAllowNotificationPush,
            Push.AllowPushNotification isAllowGamePush,
            Push.AllowPushNotification isAllowNightNotificationPush) {
        return generateAllowCode(null, isAllowNotificationPush, isAllowGamePush, isAllowNightNotificationPush);
    }

    /**
     * Merges three switch requests into a stored allow code. ON sets a digit to 1, OFF leaves it
     * 0, and NONE keeps the digit from the stored flag. When no flag is stored, the base 111 makes
     * NONE mean on. Example: stored 1000101 with notice NONE, game ON, night NONE gives 100 + 10 +
     * 1 = 111, returned as 1000111.
     */
    public int generateAllowCode(
            String worldID,
            Push.AllowPushNotification isAllowNotificationPush,
            Push.AllowPushNotification isAllowGamePush,
            Push.AllowPushNotification isAllowNightNotificationPush) {

        SessionImpl sessionImpl = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        PushDataManager pushDataManager = new PushDataManager(context);

        int responseCode = 0;

        int allowCode;

        // An empty world ID selects the player's global flag. Otherwise the flag stored for that
        // world is used.
        if (TextUtils.isEmpty(worldID)) {
            if (true != pushDataManager.isContainPushAllowFlag(sessionImpl.getPlayerID())) {
                allowCode = 111;
            } else {
                // Subtracting the 1000000 base leaves the three switch digits. For example,
                // 1000101 becomes 101.
                allowCode = pushDataManager.loadPushAllowFlag(sessionImpl.getPlayerID()) - 1000000;
            }
        } else {
            if (true != pushDataManager.isContainPushAllowFlag(sessionImpl.getPlayerID(), worldID)) {
                allowCode = 111;
            } else {
                allowCode = pushDataManager.loadPushAllowFlag(sessionImpl.getPlayerID(), worldID) - 1000000;
            }
        }

        // For NONE, integer division drops the two lower digits and then restores the hundreds
        // place. For example, 101 / 10 / 10 * 100 = 100.
        if (Push.AllowPushNotification.NONE == isAllowNotificationPush) {
            responseCode = allowCode / 10 / 10 * 100;
        } else if (Push.AllowPushNotification.ON == isAllowNotificationPush) {
            responseCode = 100;
        }

        // Extracts the tens digit. For example, 101 / 10 % 10 * 10 = 0, so NONE on the game switch
        // keeps it off.
        if (Push.AllowPushNotification.NONE == isAllowGamePush) {
            responseCode += allowCode / 10 % 10 * 10;
        } else if (Push.AllowPushNotification.ON == isAllowGamePush) {
            responseCode += 10;
        }

        // Takes the units digit as the night-notice switch. For example, 101 % 10 = 1.
        if (Push.AllowPushNotification.NONE == isAllowNightNotificationPush) {
            responseCode += allowCode % 10;
        } else if (Push.AllowPushNotification.ON == isAllowNightNotificationPush) {
            responseCode += 1;
        }

        // Adds the base back so the stored and returned flags are always at least 1000000 for any
        // valid digit combination.
        responseCode += 1000000;
        return responseCode;
    }

    /**
     * Reads the registration ID persisted by PushDataManager. Each call builds a new manager over
     * the given context.
     */
    private String getRegistrationId(Context context) {
        PushDataManager pushDataManager = new PushDataManager(context);
        return pushDataManager.loadRegistrationId();
    }

    /**
     * Player 의 Allow Push 정보를 가져옵니다.
     *
     * @param context 컨텍스트 정보
     * @param userKey 유저를 식별하기 위한 플레이어 아이디 값입니다.
     * @param listener Net Marble Push 설정 결과를 반환하는 콜백함수입니다.
     */
    public void requestAllowPush(final Context context, final String userKey, final Push.GetAllowPushNotificationListener listener) {
        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != listener) {
                listener.onGet(new Result(
                                65537,
                                -111002,
                                "Not initialized"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != listener) {
                listener.onGet(new Result(
                                196610,
                                -111003,
                                "Context is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "push url is null");
            if (null != listener) {
                listener.onGet(new Result(
                                196610,
                                -111002,
                                "push url is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        final String registrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            if (null != listener) {
                listener.onGet(new Result(
                                196610,
                                -111100,
                                "registrationId is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "userKey is null");
            if (null != listener) {
                listener.onGet(new Result(
                                196610,
                                -111103,
                                "userKey is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        boolean isSuccess = jsonObject.optBoolean("success", false);
                        if (true == isSuccess) {
                            // A successful body must contain a "resultData" object, or
                            // getJSONObject throws and the JSONException branch reports -111004.
                            JSONObject allowPushObject = jsonObject.getJSONObject("resultData");

                            // Missing or non-boolean keys read as false and therefore OFF. This
                            // getter never returns NONE.
                            Push.AllowPushNotification isAllowNotificationPush = allowPushObject.optBoolean("allowNoticePush", false)
                                    ? Push.AllowPushNotification.ON : Push.AllowPushNotification.OFF;
                            Push.AllowPushNotification isAllowGamePush = allowPushObject.optBoolean("allowGamePush", false)
                                    ? Push.AllowPushNotification.ON : Push.AllowPushNotification.OFF;
                            Push.AllowPushNotification isAllowNightNotificationPush = allowPushObject.optBoolean("allowNightNoticePush", false)
                                    ? Push.AllowPushNotification.ON : Push.AllowPushNotification.OFF;

                            listener.onGet(result, isAllowNotificationPush, isAllowGamePush, isAllowNightNotificationPush);
                        } else {
                            int errorCode = jsonObject.optInt("errorCode");
                            Result errorResult = new Result(
                                    Result.SERVICE,
                                    errorCode,
                                    "get allow push server error. errorCode : " + errorCode);

                            listener.onGet(errorResult,
                                    Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                -111004,
                                e.getMessage());
                        listener.onGet(failedResult,
                                Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
                    }
                } else {
                    listener.onGet(result,
                            Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
                }
            }
        };
        PushNetwork.getAllowPush(pushUrl, registrationId, userKey, httpListener);
    }

    /**
     * 월드 별 Push 설정 정보를 가져옵니다.
     *
     * @param context 컨텍스트 정보
     * @param listener Net Marble Push 설정 결과를 반환하는 콜백함수입니다.
     */
    public void requestWorldsAllowPush(final Context context, final Push.GetWorldsAllowPushNotificationListener listener) {
        String url = SessionImpl.getInstance().getUrl("columbusPushUrl");
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Not initialized");
            if (null != listener) {
                listener.onGet(new Result(
                                65537,
                                -113002,
                                "Not initialized"),
                        null);
            }
            return;
        }

        String registrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            if (null != listener) {
                listener.onGet(new Result(
                                196610,
                                -113100,
                                "registrationId is null"),
                        null);
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != listener) {
                listener.onGet(new Result(
                                196610,
                                -113003,
                                "Context is null"),
                        null);
            }
            return;
        }

        // Created before the request so the async callback can save world flags through the
        // application context.
        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

        PushNetwork.getWorldAllowPush(url, registrationId, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        boolean isSuccess = jsonObject.optBoolean("success");
                        if (true == isSuccess) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");

                            Map<String, Object> resultDataMap = Utils.toMap(resultData);
                            List<Push.WorldAllowPushNotification> worldAllowPushNotifications = new ArrayList<>();

                            // Each key of "resultData" is a world ID whose value is that world's
                            // allow code.
                            Iterator<String> iterator = resultDataMap.keySet().iterator();
                            while (iterator.hasNext()) {
                                String worldID = iterator.next();
                                // Starts from the player's global flag, so a world the server
                                // returns with a null or zero code inherits the player-wide
                                // setting.
                                int allowCode = sharedPreferencesStorage.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
                                // The value must unbox as an Integer for the cast to succeed. A
                                // stored server code such as 1000010 replaces the inherited one.
                                if (null != resultDataMap.get(worldID) && 0 != (int) resultDataMap.get(worldID)) {
                                    allowCode = (int) resultDataMap.get(worldID);
                                }
                                worldAllowPushNotifications.add(createWorldAllowPushNotification(worldID, allowCode));
                                // Every world seen is written back, so later generateAllowCode
                                // calls with that world ID find a stored flag instead of using the
                                // 111 default.
                                sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), worldID, allowCode);
                            }
                            listener.onGet(result, worldAllowPushNotifications);
                        } else {
                            // On failure the server's "resultData" is used as the error message,
                            // and the listener receives a null list.
                            String errorMessage = jsonObject.optString("resultData");
                            int errorCode = jsonObject.optInt("errorCode");
                            Result currentResult = new Result(
                                    Result.SERVICE,
                                    errorCode,
                                    errorMessage);

                            listener.onGet(currentResult, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                -113004,
                                e.getMessage());
                        listener.onGet(failedResult, null);
                    }
                } else {
                    Result failedResult = new Result(
                            Result.SERVICE,
                            -113000,
                            "Push request error " + result);
                    listener.onGet(failedResult, null);
                }
            }
        });
    }

    /**
     * Decodes a stored allow code into three switches. Example: 1000110 minus the base is 110, so
     * notice is 110 / 10 / 10 = 1 (ON), game is 11 % 10 = 1 (ON), and night is 0 (OFF).
     */
    private Push.WorldAllowPushNotification createWorldAllowPushNotification(String worldID, int allowCode) {
        allowCode = allowCode - 1000000;

        // The notice test has no modulo, so any value of 100 or more after the base is removed
        // reads as ON.
        Push.AllowPushNotification isAllowNotificationPush = (allowCode / 10) / 10 == 0 ? Push.AllowPushNotification.OFF : Push.AllowPushNotification.ON;
        Push.AllowPushNotification isAllowGamePush = (allowCode / 10) % 10 == 0 ? Push.AllowPushNotification.OFF : Push.AllowPushNotification.ON;
        Push.AllowPushNotification isAllowNightNotificationPush = allowCode % 10 == 0 ? Push.AllowPushNotification.OFF : Push.AllowPushNotification.ON;

        return new Push.WorldAllowPushNotification(worldID,
                isAllowNotificationPush,
                isAllowGamePush,
                isAllowNightNotificationPush);
    }

    /**
     * Player 의 Push 설정 정보를 변경합니다.
     *
     * @param context 컨텍스트 정보
     * @param worldAllowPushNotifications 월드별 푸시 설정 정보을 가지는 리스트
     * @param listener Net Marble Push 설정 결과를 반환하는 콜백함수입니다.
     */
    public void requestUpdateWorldsAllowPush(final Context context, final List<Push.WorldAllowPushNotification> worldAllowPushNotifications, final Push.SetWorldsAllowPushNotificationListener listener) {
        String url = SessionImpl.getInstance().getUrl("columbusPushUrl");
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Not initialized");
            if (null != listener) {
                listener.onSet(new Result(
                        65537,
                        -112002,
                        "Not initialized"));
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            listener.onSet(new Result(
                    196610,
                    -112003,
                    "Context is null"));
            return;
        }

        String registrationId = getRegistrationId(context);
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            listener.onSet(new Result(
                    Result.SERVICE,
                    -112100,
                    "registrationId is null"));
            return;
        }

        // An empty or null list fails before any work. The listener is required from this point on
        // because it is not null-checked.
        if (null == worldAllowPushNotifications || worldAllowPushNotifications.size() == 0) {
            Log.e(TAG, "worldAllowPushNotifications is null or empty");
            listener.onSet(new Result(
                    196610,
                    -112101,
                    "worldAllowPushNotifications is null or empty"));
            return;
        }

        // Maps each world ID to a full allow code, for example "w1" to 1000101, and this map is
        // both the request body and what is saved afterward.
        final Map<String, Object> allowMap = new HashMap<>();
        for (Push.WorldAllowPushNotification param : worldAllowPushNotifications) {
            String worldID = param.getWorldID();
            // Entries without a world ID are skipped. A list made only of such entries leaves the
            // map empty, and the request is still sent.
            if (TextUtils.isEmpty(worldID)) {
                Log.e(TAG, "worldID is null or empty. skip...");
                continue;
            }

            allowMap.put(worldID, generateAllowCode(worldID,
                    param.getNotice(),
                    param.getGame(),
                    param.getNightNotice()));
        }

        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

        PushNetwork.postWorldsAllowPush(url, registrationId, allowMap, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        boolean isSuccess = jsonObject.optBoolean("success", false);
                        if (true == isSuccess) {
                            // Saves the allow codes exactly as posted, so the local cache reflects
                            // what was sent, not what the server echoes back.
                            sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), allowMap);
                            listener.onSet(result);
                        } else {
                            String errorMessage = jsonObject.optString("resultData");
                            int errorCode = jsonObject.optInt("errorCode");
                            Result currentResult = new Result(
                                    Result.SERVICE,
                                    errorCode,
                                    errorMessage);

                            listener.onSet(currentResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                -112004,
                                e.getMessage());

                        listener.onSet(failedResult);
                    }
                } else {
                    Result failedResult = new Result(
                            Result.SERVICE,
                            -112000,
                             "Push update error " + result);

                    listener.onSet(failedResult);
                }
            }
        });
    }

    /**
     * Callback for updatePushInfo, delivered through responseOnUpdate.
     */
    public interface UpdatePushListener {
        void onUpdated(Result result);
    }

    /**
     * Player 의 Push 설정 정보를 변경합니다.
     *
     * @param context 컨텍스트 정보
     * @param userKey 유저를 식별하기 위한 플레이어 아이디 값입니다.
     * @param allowPushFlag 푸시 설정 정보
     * @param deviceKey 디바이스 고유 아이디 값입니다.
     * @param gameToken 멤버쉽 센터에서 받은 유저의 토큰값입니다.
     * @param updatePushListener Net Marble Push 설정 결과를 반환하는 콜백함수입니다.
     */
    public void updatePushInfo(final Context context, final String userKey, final int allowPushFlag, final String deviceKey,
                               final String gameToken, UpdatePushListener updatePushListener) {
        updatePushInfo(context, userKey, allowPushFlag, deviceKey, gameToken, NM_PUSH_OPERATE_TYPE_UPDATE, updatePushListener);
    }

    /**
     * Validates the inputs, builds a device-info string and skips the request when nothing has
     * changed. Otherwise it posts the device record and, on success, stores the new state. Every
     * outcome goes through responseOnUpdate.
     */
    public void updatePushInfo(final Context context, final String userKey, final int allowPushFlag, final String deviceKey,
                               final String gameToken, final String operateType, final UpdatePushListener updatePushListener) {
        if (!com.zalvovan.Configuration.getUsePush()) {
            String message = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, message);
            responseOnUpdate(updatePushListener,
                    new Result(196611, message));
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            responseOnUpdate(updatePushListener,
                    new Result(65537, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            responseOnUpdate(updatePushListener,
                    new Result(196610, "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            responseOnUpdate(updatePushListener,
                    new Result(196609, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "userKey is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "deviceKey is null"));
            return;
        }

        // Tests the registrationId field rather than the stored value. A fresh instance therefore
        // fails here until updatePush or setRegistrationId has filled it.
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "registrationId is null"));
            return;
        }

        if (TextUtils.isEmpty(operateType)) {
            Log.e(TAG, "operateType is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "operateType is null"));
            return;
        }

        // Records the locale being sent, which arms onConfigurationChanged to detect a later
        // locale change.
        language = Locale.getDefault().toString();

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        // Fingerprint of every value the server record depends on. Any change, such as a new app
        // version, time zone or registration ID, makes it differ from the saved copy and forces a
        // post.
        final String pushInfo = "SDKVersion=" + com.zalvovan.Configuration.getSDKVersion()
                + ",PlayerID=" + userKey
                + ",RegistrationID=" + registrationId
                + ",AppVersion=" + Utils.getAppVersion(context)
                + ",Locale=" + language
                + ",CountryCode=" + sessionImpl.getCountryCode()
                + ",JoinedCountryCode=" + sessionImpl.getJoinedCountryCode()
                + ",Region=" + sessionImpl.getRegion()
                + ",TimeZone=" + Utils.getTimeZoneOnLog()
                + ",Zone=" + com.zalvovan.Configuration.getZone();

        // check equal saved push info
        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
        // An empty saved string never counts as equal, so the first call after install always
        // posts.
        String saveInfo = sharedPreferencesStorage.loadPushInfo();
        boolean isEqualsInfo = !TextUtils.isEmpty(saveInfo) && pushInfo.equals(saveInfo);

        //check equal saved push allow flag
        final String worldID = sessionImpl.getWorld();
        boolean isEqualAllowFlag = true;

        // For an update, the world is considered unchanged only if it already has a flag. For a
        // delete, it is unchanged only if it has none. A missing world flag on update, or a
        // present one on delete, forces the request.
        if (null != worldID) {
            if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                isEqualAllowFlag = sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID);
            } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                isEqualAllowFlag = !sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID);
            }
        }

        // Success is reported without a network call only when force is off and both checks match.
        if (true != isForceUpdate && true == isEqualsInfo && true == isEqualAllowFlag) {
            Log.v(TAG, pushInfo + "\nall data is equals. not updated");
            responseOnUpdate(updatePushListener,
                    new Result(0, "Success"));
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            // The registration ID and fingerprint are saved only after errorCode
                            // 0, so a failed post is retried on the next call.
                            sharedPreferencesStorage.saveRegistrationId(registrationId);
                            sharedPreferencesStorage.savePushInfo(pushInfo);

                            if (null != worldID) {
                                // A newly registered world gets the default flag 1000110, which
                                // decodes to notice and game on and night off. An existing world
                                // flag is left unchanged.
                                if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                                    if (!sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID)) {
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, worldID, 1000110);
                                    }
                                } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                                    // A delete overwrites the world flag with -1 only when one is
                                    // present.
                                    if (sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID)) {
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, worldID, -1);
                                    }
                                }
                            }

                            responseOnUpdate(updatePushListener, result);
                            ZalvovanLog.updatePush();
                        } else {
                            Result failedResult = new Result(
                                    Result.SERVICE,
                                    "Push update error code : " + errorCode);
                            responseOnUpdate(updatePushListener, failedResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                e.getMessage());
                        responseOnUpdate(updatePushListener, failedResult);
                    }
                } else {
                    Result failedResult = new Result(
                            Result.SERVICE,
                            "Push update error " + result);
                    responseOnUpdate(updatePushListener, failedResult);
                }
            }
        };

        // operateType and worldID decide whether the server updates or removes the device's world
        // entry. worldID may be null.
        PushNetwork.postDevicesV3(
                pushUrl,
                registrationId,
                deviceKey,
                allowPushFlag,
                userKey,
                gameToken,
                Utils.getAppVersion(context),
                operateType,
                worldID,
                httpListener);
    }

    /**
     * Same flow as the overload above, with an explicit world in place of the session's world. Its
     * fingerprint omits the Zone entry, so a string saved by one overload never equals one built
     * by the other, and each alternation posts again.
     */
    public void updatePushInfo(final Context context, final String userKey, final int allowPushFlag, final String deviceKey,
                               final String gameToken, final String operateType, final String worldID, final UpdatePushListener updatePushListener) {
        if (!com.zalvovan.Configuration.getUsePush()) {
            String message = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, message);
            responseOnUpdate(updatePushListener,
                    new Result(196611, message));
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            responseOnUpdate(updatePushListener,
                    new Result(65537, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            responseOnUpdate(updatePushListener,
                    new Result(196610, "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            responseOnUpdate(updatePushListener,
                    new Result(196609, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "userKey is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "deviceKey is null"));
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "registrationId is null"));
            return;
        }

        if (TextUtils.isEmpty(operateType)) {
            Log.e(TAG, "operateType is null");
            responseOnUpdate(updatePushListener,
                    new Result(Result.SERVICE, "operateType is null"));
            return;
        }

        language = Locale.getDefault().toString();

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        // Built without the Zone part, so the skip check only matches strings saved by this
        // overload.
        final String pushInfo = "SDKVersion=" + com.zalvovan.Configuration.getSDKVersion()
                + ",PlayerID=" + userKey
                + ",RegistrationID=" + registrationId
                + ",AppVersion=" + Utils.getAppVersion(context)
                + ",Locale=" + language
                + ",CountryCode=" + sessionImpl.getCountryCode()
                + ",JoinedCountryCode=" + sessionImpl.getJoinedCountryCode()
                + ",Region=" + sessionImpl.getRegion()
                + ",TimeZone=" + Utils.getTimeZoneOnLog();

        // check equal saved push info
        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
        String saveInfo = sharedPreferencesStorage.loadPushInfo();
        boolean isEqualsInfo = !TextUtils.isEmpty(saveInfo) && pushInfo.equals(saveInfo);

        //check equal saved push allow flag
        boolean isEqualAllowFlag = true;

        // Uses the worldID argument for the same update/delete presence rules as the session-world
        // overload.
        if (null != worldID) {
            if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                isEqualAllowFlag = sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID);
            } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                isEqualAllowFlag = !sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID);
            }
        }

        if (true != isForceUpdate && true == isEqualsInfo && true == isEqualAllowFlag) {
            Log.v(TAG, pushInfo + "\nall data is equals. not updated");
            responseOnUpdate(updatePushListener,
                    new Result(0, "Success"));
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            sharedPreferencesStorage.saveRegistrationId(registrationId);
                            sharedPreferencesStorage.savePushInfo(pushInfo);

                            if (null != worldID) {
                                if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                                    if (!sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID)) {
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, worldID, 1000110);
                                    }
                                } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                                    if (sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID)) {
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, worldID, -1);
                                    }
                                }
                            }

                            responseOnUpdate(updatePushListener, result);
                            ZalvovanLog.updatePush();
                        } else {
                            Result failedResult = new Result(
                                    Result.SERVICE,
                                    "Push update error code : " + errorCode);
                            responseOnUpdate(updatePushListener, failedResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                e.getMessage());
                        responseOnUpdate(updatePushListener, failedResult);
                    }
                } else {
                    Result failedResult = new Result(
                            Result.SERVICE,
                            "Push update error " + result);
                    responseOnUpdate(updatePushListener, failedResult);
                }
            }
        };

        PushNetwork.postDevicesV3(
                pushUrl,
                registrationId,
                deviceKey,
                allowPushFlag,
                userKey,
                gameToken,
                Utils.getAppVersion(context),
                operateType,
                worldID,
                httpListener);
    }

    /**
     * Receives the server's "device" object, or null on any failure.
     */
    public interface GetRegistedDataListener {
        void onReceived(Result result, JSONObject deviceObject);
    }

    /**
     * 등록된 디바이스의 Push 정보를 가져옵니다.
     *
     * @param context 컨텍스트 정보
     * @param getRegistedDataListener Net Marble Push 설정 결과를 반환하는 콜백함수입니다.
     */
    public void getPushInfo(final Context context, GetRegistedDataListener getRegistedDataListener) {
        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != getRegistedDataListener) {
                getRegistedDataListener.onReceived(new Result(
                                65537,
                                "Not initialized"),
                        null);
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != getRegistedDataListener) {
                getRegistedDataListener.onReceived(new Result(
                                196610,
                                "Context is null"),
                        null);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "pushUrl is null");
            if (null != getRegistedDataListener) {
                getRegistedDataListener.onReceived(new Result(
                                196610,
                                "pushUrl is null"),
                        null);
            }
            return;
        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        // Same key choice as updatePush: the Android ID first, then the session device key. Both
        // being empty fails locally.
        String deviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "getPushInfo. AndroidID is null");
            deviceKey = sessionImpl.getDeviceKey();
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            if (null != getRegistedDataListener) {
                getRegistedDataListener.onReceived(new Result(
                                196610,
                                "deviceKey is null"),
                        null);
            }
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            // errorCode 0 with no "device" object throws JSONException, which is
                            // reported as a 196613 result with a null object.
                            JSONObject deviceObject = jsonObject.getJSONObject("device");
                            Log.i(TAG, "pushInfo : " + deviceObject);
                            getRegistedDataListener.onReceived(result, deviceObject);
                        } else {
                            Result failedResult = new Result(
                                    Result.SERVICE,
                                    "get push data server error. errorCode : " + errorCode);
                            getRegistedDataListener.onReceived(failedResult, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                e.getMessage());
                        getRegistedDataListener.onReceived(failedResult, null);
                    }
                } else {
                    getRegistedDataListener.onReceived(result, null);
                }
            }
        };

        PushNetwork.getDevicesV3(pushUrl, deviceKey, httpListener);
    }

    /**
     * player 에게 Push 를 발송합니다.
     *
     * @param context 컨텍스트 정보
     * @param message 보낼 message입니다
     * @param toPlayerIDList player가 담긴 리스트입니다.
     * @param data data를 담은 맵입니다.
     * @param sendPushNotificationListener 성공여부를 확인하기 위해 리스너함수입니다. 성공 또는 실패 결과를 담은 result를 인자로 갖습니다.
     */
    public void sendPush(final Context context, String message, List<String> toPlayerIDList, Map<String, Object> data, final Push.SendPushNotificationListener sendPushNotificationListener) {
        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(
                        65537,
                        -109002,
                        "Not initialized"));
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(
                        196610,
                        -109003,
                        "Context is null"));
            }
            return;
        }

        String gameCode = com.zalvovan.Configuration.getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(
                                196609,
                                -109104,
                                "gameCode is null"));
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "pushUrl is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(
                                196609,
                                -109002,
                                "pushUrl is null"));
            }
            return;
        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(
                                196609,
                                -109001,
                                "gameToken is null"));
            }
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "pushMessage is null or size 0");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(
                        196610,
                        -109100,
                        "pushMessage is null or size 0"));
            }
            return;
        }

        // At least one recipient is required. The list contents are not checked, so empty or
        // space-containing IDs are passed through.
        if (null == toPlayerIDList || 0 == toPlayerIDList.size()) {
            Log.e(TAG, "toPlayerIDList is null or size 0");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(
                        196610,
                        -109101,
                        "toPlayerIDList is null or size 0"));
            }
            return;
        }

        final Map<String, String> params = new HashMap<>();

        // The payload is one JSON object: "alert" holds the message, and each data entry becomes a
        // top-level key. A data key named "alert" overwrites the message. A JSONException here is
        // only printed and leaves a partially filled object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("alert", message);
            if (null != data) {
                Iterator iterator = data.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    jsonObject.put(key, data.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Joins recipients with commas and no spaces. For example, ["p1", "p2"] becomes "p1,p2".
        StringBuffer toBuilder = new StringBuffer();

        for (String toPlayerID : toPlayerIDList) {
            if (0 != toBuilder.length()) {
                toBuilder.append(",");
            }
            toBuilder.append(toPlayerID);
        }

        // The sender is the session player, not a parameter.
        params.put("userKey", sessionImpl.getPlayerID());
        params.put("to", toBuilder.toString());
        params.put("message", jsonObject.toString());

        HttpAsyncTask.HttpAsyncTaskListener sendmessageListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        String errorMessage = jsonObject.optString("errorMessage");

                        if (errorCode == 0) {
                            if (null != sendPushNotificationListener) {
                                sendPushNotificationListener.onSend(result);
                            }

                            // Recovers recipients from the joined string after removing spaces.
                            // Each one gets a separate send log entry, and this happens only after
                            // the listener has already been told of success.
                            String toPlayerID = params.get("to");
                            toPlayerID = toPlayerID.replace(" ", "");
                            String[] toPlayerIDs = toPlayerID.split(",");
                            for (String playerID : toPlayerIDs) {
                                ZalvovanLog.sendPush(playerID);
                            }
                        } else {
                            Result failedResult = new Result(
                                    Result.SERVICE,
                                    errorCode,
                                    "send push error. erorrCode : " + errorCode + ", erorMessage : " + errorMessage);
                            if (null != sendPushNotificationListener) {
                                sendPushNotificationListener.onSend(failedResult);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result failedResult = new Result(
                                196613,
                                -109004,
                                e.getMessage());
                        if (null != sendPushNotificationListener) {
                            sendPushNotificationListener.onSend(failedResult);
                        }
                    }
                } else {
                    if (null != sendPushNotificationListener) {
                        sendPushNotificationListener.onSend(result);
                    }
                }
            }
        };
        PushNetwork.postMessagesInGame(pushUrl, gameCode, params, gameToken, sendmessageListener);
    }

    /**
     * Setting true makes every later updatePushInfo post, even when the saved state matches, until
     * it is set back to false.
     */
    public void setIsForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
    }

    /**
     * Push UI를 사용할지의 여부를 설정합니다.
     *
     * @param usePushUi 푸시 알림 UI 사용 여부 설정
     */
    public void setIsUsePushUi(boolean usePushUi) {
        // Only stored and returned here.
        this.isUsePushUi = usePushUi;
    }

    public boolean getIsUsePushUi() {
        return isUsePushUi;
    }

    /**
     * Returns the in-memory ID used by updatePushInfo, which can differ from the value persisted
     * in PushDataManager.
     */
    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * Lets a caller fill the ID that updatePushInfo validates without going through updatePush.
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * 푸시 수신을 받지 않을 시간을 설정합니다.
     * HOUR단위로 시간을 입력해야 하며 0 ~ 24 시 사이의 값을 사용해야 합니다.
     * @param startIgnoreHour 푸시 수신을 받지 않을 시작 시간
     * @param endIgnoreHour 푸시 수신을 받지 않을 종료 시간
     */
    public void setIgnoreTime(int startIgnoreHour, int endIgnoreHour) {
        // Out-of-range hours are replaced with 0 rather than rejected. For example,
        // setIgnoreTime(22, 30) stores start 22 and end 0.
        if(startIgnoreHour < 0 || startIgnoreHour > 24) {
            Log.e(TAG, "Wrong value ignoreStartHour : " + startIgnoreHour + "\nset ignoreStartHour 0");
            startIgnoreHour = 0;
        }
        if(endIgnoreHour < 0 || endIgnoreHour > 24) {
            Log.e(TAG, "Wrong value ignoreEndHour : " + endIgnoreHour + "\nset ignoreEndHour 0");
            endIgnoreHour = 0;
        }
        this.ignoreStartHour = startIgnoreHour;
        this.ignoreEndHour = endIgnoreHour;
        StringBuffer log = new StringBuffer();
        log.append("setIgnoreTime Called");
        log.append("\nignoreStartHour : " + startIgnoreHour);
        log.append("\nignoreEndHour : " + endIgnoreHour);
        Log.i(TAG, log.toString());
    }

    public int getIgnoreStartHour() {
        return ignoreStartHour;
    }

    public int getIgnoreEndHour() {
        return ignoreEndHour;
    }

    /**
     * The sole test for "initialized": pushUrl is non-null and non-empty.
     */
    private boolean isExistPushUrl() {
        return !TextUtils.isEmpty(pushUrl);
    }

    /**
     * Hands out increasing IDs backed by a persisted counter. The returned value is saved, so the
     * next call continues from it even across restarts.
     */
    private int generateLocalNotificationID(Context context) {
        PushDataManager pushDataManager = new PushDataManager(context);
        int localNotificationID = pushDataManager.loadCurrentLocalNotificationID();

        // Resetting to 0 before the increment keeps the counter from overflowing. A stored
        // Integer.MAX_VALUE restarts the sequence at 1.
        if(Integer.MAX_VALUE <= localNotificationID) {
            Log.d(TAG, "Saved current Local Notification ID is max value. set default");
            localNotificationID = 0;
        }

        // A stored 20140626 is moved to 20140627, so after the increment this call returns
        // 20140628.
        if(20140626 == localNotificationID) {
            localNotificationID = 20140627;
            Log.d(TAG, new StringBuffer()
                    .append("Saved current Local Notification ID is already defined value. set another value.")
                    .append("\ncurrent value : " + String.valueOf(20140627))
                    .append("\nchanged value : " + String.valueOf(20140627))
                    .toString());
        }

        // Incremented before saving, so a stored 0 yields 1 and the first ID is never 0.
        ++localNotificationID;
        Log.d(TAG, "Generate localNotificationID : " + localNotificationID);
        pushDataManager.saveCurrentLocalNotificationID(localNotificationID);

        return localNotificationID;
    }

    /**
     * Parses the saved JSON array of {"isUse", "notificationID"} objects. Empty data gives an
     * empty list. A malformed entry stops parsing and returns only the entries read before it.
     */
    private static List<Push.UsePush> getUsePushList(Context context) {
        PushDataManager pushDataManager = new PushDataManager(context);
        String saveData = pushDataManager.loadUseLocalNotifications();
        List<Push.UsePush> usePushList = new ArrayList<>();


        if(!TextUtils.isEmpty(saveData)) {
            try {
                JSONArray jsonArray = new JSONArray(saveData);
                for(int i = 0; i < jsonArray.length(); ++ i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boolean isUse = jsonObject.getBoolean("isUse");
                    int notificationID = jsonObject.getInt("notificationID");
                    usePushList.add(new Push.UsePush(notificationID, isUse));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return usePushList;
    }
    /**
     * Allows by default. An ID is blocked only if some stored entry for it has isUse false, and
     * with duplicate entries any false entry wins.
     */
    public static boolean isCanUseLocalNotification(Context context, int id) {
        List<Push.UsePush> usePushList = getUsePushList(context);
        for(Push.UsePush usePush : usePushList) {
            if(usePush.getNotificationID() == id) {
                if(!usePush.isUse()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks only the session player's global flag. Any value other than exactly 1000000,
     * including one for a player with no flag stored, counts as usable.
     */
    public static boolean isCanUseNotification(Context context) {
        PushDataManager pushDataManager = new PushDataManager(context);
        int allowFlag = pushDataManager.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());

        if(PUSH_CONFIG_OFF == allowFlag) {
            return false;
        }
        return true;
    }

    /**
     * 앱에서 해당 시간 만큼 지난 후 로컬 푸시를 발생하도록 합니다.<br>
     *
     * @param context 컨텍스트 정보
     * @param second 발생시킬 시간, 초단위
     * @param message 발생시킬 메시지
     * @param notificationId 노티피케이션을 구별하는 아이디입니다.
     * @param soundFileName 발생시키는 알림 사운드 파일명입니다.
     * @param data 발생시킬 때 필요한 추가 데이터를 가진 Map 입니다.
     * @return 성공시 Notification ID를 반환하고, 실패시 -1을 반환합니다.
     */
    public int setLocalNotification(Context context, int second, String message, int notificationId, String soundFileName, Map<String, Object> data) {
        if(!isCanUseLocalNotification(context, notificationId)) {
            Log.d(TAG, new StringBuffer().append("Can not excute setLocalNotification. cause of setting.\n").append("notificationId").append("=").append(notificationId).append(", ").append("isUse").append("=false").toString());
            return CAN_NOT_USE_NOTIFICATION_ID;
        }

        // The target service comes from manifest metadata, with LocalPushService as the fallback.
        // cancelLocalNotification resolves the class the same way so its PendingIntent matches
        // this one.
        Intent targetIntent = null;
        String className = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        if(TextUtils.isEmpty(className)) {
            targetIntent = new Intent(context, LocalPushService.class);
        } else {
            try {
                targetIntent = new Intent(context, Class.forName(className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
                targetIntent = new Intent(context, LocalPushService.class);
            }
        }
        targetIntent.putExtra("message", message);
        targetIntent.putExtra("notificationId", notificationId);
        targetIntent.putExtra("soundFileName", soundFileName);

        // Extras are typed for String, Integer, Long and Boolean. Any other value, including null,
        // is stored as its String.valueOf text, so null becomes "null".
        if(null != data) {
            Iterator<String> iterator = data.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                Object value = data.get(key);
                if (value instanceof String) {
                    targetIntent.putExtra(key, (String) value);
                } else if (value instanceof Integer) {
                    targetIntent.putExtra(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    targetIntent.putExtra(key, ((Long) value).longValue());
                } else if (value instanceof Boolean) {
                    targetIntent.putExtra(key, ((Boolean) value).booleanValue());
                } else {
                    targetIntent.putExtra(key, String.valueOf(value));
                }
            }
        }

        // The counter advances before the time check, so an ID is used up even when this call then
        // fails.
        int localNotificationID = generateLocalNotificationID(context);
        // Each call has a distinct request code, so earlier alarms are not replaced by later ones
        // with the same target class.
        PendingIntent pendingIntent = PendingIntent.getService(context, localNotificationID, targetIntent, Utils.getUpdateCurrentFlag());
        long currentTimeMillis = System.currentTimeMillis();
        // The int is widened to long before multiplying, so large values cannot overflow. For
        // example, 3600 seconds gives a trigger 3,600,000 ms after now.
        long triggerAtMillis = currentTimeMillis + (second * 1000L);
        // A negative second puts the trigger in the past, and the call returns
        // CAN_NOT_USE_NOTIFICATION_ID without scheduling.
        if(currentTimeMillis > triggerAtMillis) {
            Log.e(TAG, "Can not excute setLocalNotification. cause of paramter[sec]. sec is too big.");
            return CAN_NOT_USE_NOTIFICATION_ID;
        }

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device. A SecurityException from
            // the alarm service makes the call return -1 after the ID has been consumed.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }  catch(SecurityException e) {
            e.printStackTrace();
            return CAN_NOT_USE_NOTIFICATION_ID;
        }
        StringBuffer log = new StringBuffer();
        log.append("alarmManager setting.");
        log.append("\ncurrentTimeMillis : ");
        log.append(currentTimeMillis);
        log.append("\ntriggerAtMillis : ");
        log.append(triggerAtMillis);
        log.append("\nlocalNotificationID : ");
        log.append(localNotificationID);

        Log.d(TAG, log.toString());
        return localNotificationID;
    }

    /**
     * JobScheduler를 이용해 해당 시간 만큼 지난 후 로컬 푸시를 발생하도록 합니다.<br>
     *
     * @param context 컨텍스트 정보
     * @param second 발생시킬 시간, 초단위
     * @param message 발생시킬 메시지
     * @param notificationId 노티피케이션을 구별하는 아이디입니다.
     * @param data 추가 데이터를 가진 Map 입니다.
     * @return 성공시 Notification ID를 반환하고, 실패시 음수 값을 반환합니다.
     */
    public int setLocalNotificationWithJobScheduler(Context context, int second, String message, int notificationId, Map<String, Object> data) {
        if(!isCanUseLocalNotification(context, notificationId)) {
            if(com.zalvovan.Configuration.getUseLog()) {
                Log.d(TAG, String.format(Locale.US, "Can not excute setLocalNotification. cause of setting.\nnotificationId=%d, isUse=false", notificationId));

            }
            return CAN_NOT_USE_NOTIFICATION_ID;
        }
        // The generated counter value doubles as the JobScheduler job ID, so scheduling again with
        // a different call never replaces an earlier job.
        int localNotificationID = generateLocalNotificationID(context);
        long minimumLatency = second;
        String deadlineStr = SessionImpl.getInstance().getUrl("deadline");

        // The extra delay allowed after the minimum latency defaults to 60 seconds. A session
        // "deadline" value is used only when it parses and lies between 0 and 600 seconds.
        long deadline = 60;
        if(!TextUtils.isEmpty(deadlineStr)) {
            try {
                long value = Long.parseLong(deadlineStr);
                // Bounds check in seconds. A value such as "900" is ignored and 60 is kept.
                if(0 <= value && 10*60*1l >= value) {
                    deadline = value;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Uses the job service chosen by the constructor, which is set only on Android O and
        // later.
        JobInfo.Builder builder = new JobInfo.Builder(localNotificationID, mServiceComponent);
        builder.setMinimumLatency(minimumLatency * 1000);
        // The job may run from second seconds after scheduling up to second plus deadline seconds.
        // For example, second 30 with the default 60 gives 30,000 ms minimum and 90,000 ms
        // maximum.
        long overrideDeadline = minimumLatency + deadline;
        builder.setOverrideDeadline(overrideDeadline * 1000);

        Activity activity = ActivityManager.getInstance().getActivity();
        if(null != activity) {
            // JobScheduler accepts persisted jobs only when RECEIVE_BOOT_COMPLETED is granted, so
            // without it the job is kept in memory and lost on reboot.
            if(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                builder.setPersisted(true);
            } else {
                builder.setPersisted(false);
            }

            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("message", message);
            bundle.putInt("notificationId", notificationId);

            if(null != data) {
                Iterator<String> iterator = data.keySet().iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = data.get(key);
                    // Null values are skipped here, unlike the AlarmManager path, which stores
                    // them as text.
                    if(null == value) continue;

                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        bundle.putInt(key, ((Integer) value).intValue());
                    } else if (value instanceof Long) {
                        bundle.putLong(key, ((Long) value).longValue());
                    } else if (value instanceof Boolean) {
                        bundle.putBoolean(key, ((Boolean) value).booleanValue());
                    } else {
                        bundle.putString(key, String.valueOf(value));
                    }
                }
            }
            builder.setExtras(bundle);

            Log.d(TAG, "Scheduling job");
            JobScheduler jobScheduler;
            if (null != activity) {
                jobScheduler = (JobScheduler) activity.getSystemService(activity.JOB_SCHEDULER_SERVICE);
            } else {
                Log.d(TAG, "activity is null");
                return ACTIVITY_IS_NULL;
            }

            if (null != jobScheduler) {
                // Counts every pending job of the app, not only notification jobs. At 100 or more
                // it returns MORE_THAN_MAX_SIZE without scheduling.
                if(jobScheduler.getAllPendingJobs().size() < JOB_MAX_SIZE) {
                    int pushSetting = jobScheduler.schedule(builder.build());
                    if (JobScheduler.RESULT_SUCCESS == pushSetting) {
                        if(com.zalvovan.Configuration.getUseLog()) {
                            Log.d(TAG, String.format(
                                    Locale.US,
                                    "JobScheduler setting.\nsetMinimumLatency : %d \nsetOverrideDeadline : %d \nlocalNotificationID : ",
                                    minimumLatency,
                                    overrideDeadline,
                                    localNotificationID));
                        }
                    } else {
                        Log.d(TAG, "jobScheduler result is failure.");
                        return SCHEDULE_FAILED;
                    }
                    return localNotificationID;
                } else {
                    Log.d(TAG, "Apps may not schedule more than 100 distinct jobs");
                    return MORE_THAN_MAX_SIZE;
                }
            } else {
                Log.d(TAG, "jobScheduler is null");
                return JOB_SCHEDULER_IS_NULL;
            }
        } else {
            Log.d(TAG, "activity is null");
            return ACTIVITY_IS_NULL;
        }
    }

    /**
     * AlarmManager에 예약된 로컬 푸시를 취소합니다.<br>
     *
     * @param context 컨텍스트 정보
     * @param notificationId 로컬 푸시의 고유 아이디입니다.
     * @return 로컬 푸시 취소의 성공여부입니다.
     */
    public boolean cancelLocalNotification(Context context, int notificationId) {
        Intent targetIntent = null;
        String className = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        if(TextUtils.isEmpty(className)) {
            targetIntent = new Intent(context, LocalPushService.class);
        } else {
            try {
                targetIntent = new Intent(context, Class.forName(className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
                targetIntent = new Intent(context, LocalPushService.class);
            }
        }

        // notificationId must be the value setLocalNotification returned, because that value was
        // the request code. The caller-supplied notificationId given to setLocalNotification would
        // not match.
        PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, targetIntent, Utils.getUpdateCurrentFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        Log.v(TAG, "Cancel local notification success");

        return true;
    }

    /**
     * JobScheduler에 예약된 로컬 푸시를 취소합니다.<br>
     *
     * @param notificationId 로컬 푸시의 고유 아이디입니다.
     * @return 로컬 푸시 취소의 성공여부입니다.
     */
    public boolean cancelLocalNotificationWithJobScheduler(int notificationId) {
        JobScheduler jobScheduler;
        Activity activity = ActivityManager.getInstance().getActivity();
        if(null != activity) {
            jobScheduler = (JobScheduler)activity.getSystemService(activity.JOB_SCHEDULER_SERVICE);
            if(null != jobScheduler) {
                jobScheduler.cancel(notificationId);
                Log.v(TAG, "Cancel local notification success");
                return true;
            } else {
                Log.v(TAG, "Cancel local notification failed. job scheduler is null");
            }
        } else {
            Log.v(TAG, "Cancel local notification failed. activity is null");
        }
        return false;
    }

    /**
     * 모든 노티피케이션을 삭제합니다.
     *
     * @param context 컨텍스트 정보
     */
    public void deleteAllNotification(Context context) {
        // cancelAll removes every notification this app has posted, push and local alike.
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancelAll();
    }

    /**
     * push alert 설정하는 함수 입니다.
     * 해당 함수에 설정하고자 하는 notificationID과 사용하는 경우 true 그 반대 false 입니다.
     *
     * @param context 컨텍스트 정보
     * @param isUse Notification을 발생시킬 경우에 true. 아닐경우 false 값을 집어 넣습니다.
     * @param notificationID 노티피케이션 고유 아이디입니다.
     * @param setUsePushNotificationListener 해당 함수가 성공했는지 확인하기 위해서 리스너함수입니다.
     */
    public void setUseLocalPushNotification(Context context, boolean isUse, int notificationID, Push.SetUsePushNotificationListener setUsePushNotificationListener) {
        PushDataManager pushDataManager = new PushDataManager(context);
        pushDataManager.saveUseLocalNotifications(isUse, notificationID);
        StringBuffer logBuilder = new StringBuffer();
        logBuilder.append("Saved usePushNotification");
        logBuilder.append(" use : ");
        logBuilder.append(isUse);
        logBuilder.append(", ").append("notificationID").append(" : ").append(notificationID);
        Log.d(TAG, logBuilder.toString());
        setUsePushNotificationListener.onSet(new Result(0, "Success"));
    }

    /**
     * local notification alert 설정 리스트를 얻어 오는 함수입니다.<br>
     * 리스너에 notificationID와 사용 여부를 가진 리스트를 전달합니다.
     *
     * @param context 컨텍스트 정보
     * @param getUsePushNotificationListListener 해당 함수가 성공했는지 확인하기 위해서 리스너함수입니다.
     */

    public void getUseLocalPushNotificationList(Context context, Push.GetUsePushNotificationListListener getUsePushNotificationListListener) {
        List<Push.UsePush> result = getUsePushList(context);
        getUsePushNotificationListListener.onGet(new Result(0, "Success"), result);
    }

}
