/*
 * Builds and keeps up to date one shared JSON object of common log fields: device, OS, locale,
 * session, player, region, channel, identifiers and extension-cache entries. The object is exposed
 * as a serialized string or as a per-log copy with fresh timestamps. A single lazily created
 * instance fills it in the constructor, then receives session, lifecycle and cache callbacks that
 * queue runnables on LogThread. Each runnable compares stored values with current ones and, when
 * any differ, notifies the registered listener on the main thread and resends the log context when
 * diet logging is enabled. onCreatedSession also registers the cache listener, sends full device
 * data once and starts a repeating timer that sends changeable device data. onSignedSession moves
 * the game and platform log states out of 0 and starts reprocessing.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a session/lifecycle callback receiver (IRequest) and as a listener on
 * LogExtensionCache, so extension entries put, updated or removed later are mirrored into
 * commonLogJSON.
 */
public class CommonLogManager implements IRequest, LogExtensionCache.CacheEventListener {
    private static final String TAG = CommonLogManager.class.getSimpleName();
    /**
     * Printed when the instance is created and compared with the stored version in isNewVersion to
     * decide whether a new-version report is sent.
     */
    private static final String VERSION = "4.8.0.1.2";
    /**
     * Used as the JSON key in the constructor, in onCreatedSession and in the asynchronous app set
     * id callback, so all three write the same field.
     */
    private static final String KEY_APP_SET_ID = "I_NMAppSetID";

    /**
     * Single listener slot read on the main thread when an update is delivered; it may be null, in
     * which case update events are dropped.
     */
    private CommonLog.CommonLogEventListener commonLogEventListener;
    /**
     * The shared template for every log; readers never hand it out directly but reserialize it
     * through getCommonLog, so callers get independent copies.
     */
    private JSONObject commonLogJSON;
    /**
     * 32 uppercase hex characters taken from a random UUID; replaced in onResume when the app
     * stayed in the background longer than the session id timeout.
     */
    private String sessionId;
    /**
     * Set by onStop when the process is no longer foreground and cleared by the next onResume
     * runnable.
     */
    private boolean isBackGround = false;
    /**
     * Seconds since the epoch at the moment onStop saw the app go to the background; onResume
     * subtracts it from the current time in seconds.
     */
    private long changedBackgroundTime;
    /**
     * Kept so a later onCreatedSession can cancel the running timer before starting a new one,
     * leaving at most one periodic sender.
     */
    private CountDownTimer deviceDataTimer;
    /**
     * Guards the extension-cache registration in onCreatedSession so repeated session creation
     * does not register this instance more than once.
     */
    private boolean isCacheListenerRegistered = false;

    /**
     * Empty until the first game context is sent; each send replaces it with a new random key, and
     * success callbacks only count when they carry the current key.
     */
    private String gameLogContextKey;
    /**
     * Same lifecycle as gameLogContextKey, but for the platform context.
     */
    private String platformLogContextKey;

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it with AuthDataManager.
     */
    private Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit> authDataChanged = authDataManagerListener();

    /**
     * Private so the only instance is the one created by CommonLogHolder on first use of
     * getInstance.
     */
    private CommonLogManager()
    {
        android.util.Log.i(TAG, "[Plug-in Version] Log : " + VERSION);
        commonLogJSON = new JSONObject();
        // The application context may not be available yet; the branch below then stores empty
        // placeholders for every field that needs it or the session.
        Context context = ActivityManager.getInstance().getApplicationContext();
        // A UUID such as 8-4-4-4-12 hex groups loses its four hyphens, leaving 32 characters,
        // which are then uppercased.
        sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        // The listener is registered for the lifetime of the singleton; it reacts to playerID
        // changes by refreshing I_PlatformADID.
        AuthDataManager.INSTANCE.addListener(authDataChanged);
        gameLogContextKey = "";
        platformLogContextKey = "";

        // Placeholders keep every key present so later optString comparisons and JSON consumers
        // see "" rather than a missing field; onCreatedSession overwrites them with real values.
        if(context == null) {
            try {
                commonLogJSON.put("I_CountryCD", "");
                commonLogJSON.put("I_PID", "");
                commonLogJSON.put("I_TID", "");
                commonLogJSON.put("I_GameVersion", "");
                commonLogJSON.put("I_UDID", "");
                commonLogJSON.put("I_PlatformADID", "");
                commonLogJSON.put(KEY_APP_SET_ID, "");
                commonLogJSON.put("I_City", "");
                commonLogJSON.put("I_World", "");
                commonLogJSON.put("I_Region", "");
                commonLogJSON.put("I_JoinedCountryCode", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Each field is written in its own try block so a failure on one key does not stop the
            // remaining keys from being filled.
            try {
                commonLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Utils.getAppVersion receives the non-null context of this branch.
                commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The wrapper turns a null or empty id into "" and logs an error, so the stored
                // value is never null.
                commonLogJSON.put("I_UDID", getAndroidID(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Returns whatever id is available right now; the callback passed inside
                // getAdvertisingID may later queue a second write of the same key on LogThread.
                commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Like the advertising id, this stores the immediate value and may be overwritten
                // later by the asynchronous callback.
                commonLogJSON.put(KEY_APP_SET_ID, getAppSetId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // getCity, getWorld, getRegion and getJoinedCountryCode all read from SessionImpl
                // and map null or empty to "".
                commonLogJSON.put("I_City", getCity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_World", getWorld());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_Region", getRegion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // This and the following fields do not need a context, so they are written whether or
            // not the application context exists.
            commonLogJSON.put("I_OS", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The same Utils.getTimeZoneOnLog value is compared again in onResume to detect a time
            // zone change.
            commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Stored as Locale.toString(), and onConfigurationChanged compares against the same
            // form.
            commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // "100" is the same value getChannelTypeData produces when no channel is connected, so
            // the field starts as if nothing is linked.
            commonLogJSON.put("I_ChannelType", "100");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The client IP is stored under two keys, here and as I_NMMobileIP below, both through
            // the same empty-to-"" wrapper.
            commonLogJSON.put("I_ConnectIP", getClientIP());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_GameCode", Configuration.getGameCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The id generated above; onResume may replace both the field and this key when a
            // background period exceeds the timeout.
            commonLogJSON.put("I_NMSessionID", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_NMMobileIP", getClientIP());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // capitalize only raises the first character, for example a manufacturer string
            // "samsung" is stored as "Samsung".
            commonLogJSON.put("I_NMManufacturer", capitalize(Build.MANUFACTURER));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            commonLogJSON.put("I_NMModel", capitalize(Build.MODEL));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // init 최초에 로그 확장 데이터가 있다면 체크함
        for (String key : LogExtensionCache.getInstance().keySet()) {
            // The loop runs after all fixed fields, so an extension entry with the same name as a
            // fixed key overwrites it; null values are skipped and leave the existing field
            // untouched.
            String value = LogExtensionCache.getInstance().get(key);
            if (value != null) {
                try {
                    commonLogJSON.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Read after the extension loop so an I_NMMarket supplied by the extension cache takes
        // precedence over the configured market.
        String market = Configuration.getMarket();
        // An empty or null market adds no key at all, rather than storing "".
        if (!TextUtils.isEmpty(market) && !commonLogJSON.has("I_NMMarket")) {
            try {
                commonLogJSON.put("I_NMMarket", market);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any previous listener; only one receives update events.
     */
    public void setCommonLogEventListener(CommonLog.CommonLogEventListener commonLogEventListener) {
        this.commonLogEventListener = commonLogEventListener;
    }

    /**
     * Runs the read on LogThread, so any field updates already queued ahead of it are applied
     * before the snapshot is taken; the result is delivered on the main thread.
     */
    public void getElements(final CommonLog.ElementListener listener) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                String elements = getCommonLog();
                // A null or empty serialization is replaced by "{}" so the listener always
                // receives valid JSON text.
                if(TextUtils.isEmpty(elements)) {
                    elements = "{}";
                }

                responseElementsOnMainThread(listener, elements);
            }
        };
        // The listener is not called synchronously; it receives the elements only after LogThread
        // runs this action and the main looper runs the posted callback.
        LogThread.getInstance().put(action);
    }

    /**
     * Serializes the shared object; other methods rebuild objects from this string to obtain a
     * copy that later writes to commonLogJSON cannot affect.
     */
    synchronized String getCommonLog() {
        return commonLogJSON.toString();
    }

    /**
     * Returns a fresh object per log: the common fields plus a formatted local time, a random log
     * key and the same millisecond timestamp under two keys.
     */
    JSONObject getCommonLogJSONCopy() {

        JSONObject jsonObject;
        try {
            // Pattern gives year-month-day, then hour:minute:second, with a colon rather than a
            // dot before the three millisecond digits; Locale.US keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String now = sdf.format(Calendar.getInstance().getTime());
            // Unlike the session id, the per-log key is lowercased; both are 32 hex characters.
            String logKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);

            // Reparsing the serialized string is what makes the four per-log fields land only in
            // the copy and never in commonLogJSON.
            jsonObject = new JSONObject(this.getCommonLog());
            jsonObject.put("I_Now", now);
            // One reading is used for both I_NMTimestamp and I_NMEventTime so the two fields
            // always match within a log.
            long currentTimeMillis = Utils.getCurrentTimeMillis();
            jsonObject.put("I_NMTimestamp", currentTimeMillis);
            jsonObject.put("I_LogKey", logKey);
            jsonObject.put("I_NMEventTime", currentTimeMillis);
        } catch (JSONException e) {
            // On a JSON error the caller receives an empty object, without the common fields or
            // the per-log fields.
            e.printStackTrace();
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * Every field-changing path calls this after it has written commonLogJSON, so the listener
     * observes the new values when onUpdated fires.
     */
    private void responseUpdateEventOnMainThread() {
        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the posted runnable runs, not when it was posted, so the
                // listener current at delivery time is the one called.
                CommonLog.CommonLogEventListener listener = commonLogEventListener;
                if (listener != null) {
                    listener.onUpdated();
                }
            }
        });
    }

    /**
     * Used only by getElements; the element string is captured when posted.
     */
    private void responseElementsOnMainThread(final CommonLog.ElementListener listener, final String elements) {
        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null listener is tolerated and simply receives nothing.
                if(listener != null) {
                    listener.onGetElements(elements);
                }
            }
        });
    }

    @Override
    public synchronized void onCreatedSession() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // Can still be null here; the device data sends below are skipped then, while the
                // helpers for ids and app version still receive the context.
                Context context = ActivityManager.getInstance().getApplicationContext();

                try {
                    // Refreshes every field that the constructor may have filled with a
                    // placeholder when the context was missing, plus the locale, time zone and
                    // device fields.
                    commonLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_OS", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_ChannelType", "100");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_ConnectIP", getClientIP());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_Region", getRegion());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
               
                try {
                    commonLogJSON.put("I_UDID", getAndroidID(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put(KEY_APP_SET_ID, getAppSetId(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                       commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_World", getWorld());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_City", getCity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    commonLogJSON.put("I_GameCode", Configuration.getGameCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commonLogJSON.put("I_NMMobileIP", getClientIP());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // OAID and the hashed MID are only added for the NChina SDK type; other types
                // never gain these keys.
                if (Configuration.getSDKType() == Configuration.SDKType.NChina) {
                    try {
                        commonLogJSON.put("I_NMOAID", Utils.getOaid(context, null));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The hashed MID is added only when LogConfiguration enables it, and a null
                    // result is stored as "" so the key is still present.
                    if (LogConfiguration.isMidEnabled()) {
                        try {
                            String mid = Utils.getHashedMid(context);
                            if (mid == null) {
                                mid = "";
                            }
                            commonLogJSON.put("I_NMHMID", mid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }

                // 세션 생성 시 로그 확장 데이터가 있다면 체크함
                for (String key : LogExtensionCache.getInstance().keySet()) {
                    // As in the constructor, extension entries are applied last, so they overwrite
                    // any fixed field with the same name; null values are skipped.
                    String value = LogExtensionCache.getInstance().get(key);
                    if (value != null) {
                        try {
                            commonLogJSON.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Registration happens after the initial copy of the cache, so later changes
                // arrive through notifyElementPut, notifyElementUpdated and notifyElementRemoved.
                if (!isCacheListenerRegistered) {
                    LogExtensionCache.getInstance().registerListener(CommonLogManager.this);
                    isCacheListenerRegistered = true;
                }

                // The first session sends the app-open log; once AppOpenLogManager reports it as
                // sent, later sessions send the zone-changed log instead.
                if(AppOpenLogManager.INSTANCE.isSentAppOpenLog()){
                    AppOpenLogManager.INSTANCE.sendZoneChangedLog();
                } else {
                    AppOpenLogManager.INSTANCE.sendAppOpenLog();
                }

                if (context != null) {
                    // The full device data, which already includes the changeable part, is sent
                    // once per session creation.
                    LogImpl.getInstance().sendPlatformLog(7, 1, getDeviceData(context));
                }

                // CountDownTimer delivers its ticks through a Handler, so the timer is created
                // from a runnable on the main looper rather than on LogThread.
                Handler handler = new Handler(Looper.getMainLooper());
                // The interval is in seconds; with the default of 300 the timer is started 300000
                // ms after this runnable runs.
                final long deviceDataTimeInterval = getDeviceDataTimeInterval();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling the old timer keeps a second session creation from leaving
                        // two periodic senders running.
                        if (deviceDataTimer != null) {
                            deviceDataTimer.cancel();
                        }
                        // A duration of Long.MAX_VALUE means the countdown effectively never ends,
                        // and onFinish restarts it anyway; ticks come every interval × 1000 ms.
                        CountDownTimer ct = new CountDownTimer(Long.MAX_VALUE, deviceDataTimeInterval * 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // The context is the one captured by the outer runnable; when it
                                // was null no periodic data is sent, though the timer still runs.
                                if (context != null) {
                                    LogImpl.getInstance().sendPlatformLog(7, 2, getChangeableDeviceData(context));
                                }
                            }

                            @Override
                            public void onFinish() {
                                start();
                            }
                        };
                        // The timer is started before the field is set; both happen on the main
                        // thread, where the cancel above also runs.
                        ct.start();
                        deviceDataTimer = ct;
                    }
                }, deviceDataTimeInterval * 1000);
            }
        };
        LogThread.getInstance().put(action);
    }

    @Override
    public synchronized void onInitializedSession() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;

                try {
                    // optString with "" means a missing field compares as empty, so an empty
                    // current player id does not count as a change.
                    String last_PID = commonLogJSON.optString("I_PID", "");
                    String current_PID = SessionImpl.getInstance().getPlayerID();
                    if (!last_PID.equals(current_PID)) {
                        commonLogJSON.put("I_PID", current_PID);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Any stored channel type other than "100", for example "3,5", is replaced by
                    // "100" here, regardless of connected channels; onSignedSession later
                    // recomputes it.
                    String lastChannelType = commonLogJSON.optString("I_ChannelType", "100");
                    if(!lastChannelType.equals("100")) {
                        commonLogJSON.put("I_ChannelType", "100");
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String lastWorld = commonLogJSON.optString("I_World", "");
                    String current_World = getWorld();
                    if (!lastWorld.equals(current_World)) {
                        commonLogJSON.put("I_World", current_World);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Listener notification and log context update happen only once, even if several
                // fields changed.
                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(action);

        // isNewVersion also stores the current version, so the report is sent only on the first
        // initialization after the stored version differs.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            ZalvovanLog.sendNewVersion("Log", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Has a side effect: when the stored version differs, it is overwritten with VERSION before
     * returning true, so a second call returns false.
     */
    boolean isNewVersion(Context context) {
        String oldVer = LogDataManager.getVersion(context);
        String newVer = VERSION;

        if(!oldVer.equals(newVer)) {
            LogDataManager.setVersion(context, newVer);
            return true;
        }
        return false;
    }


    /**
     * Collects values that change while the app runs (battery, memory, storage, CPU time); it is
     * sent on every timer tick and also merged into getDeviceData.
     */
    public Map<String, Object> getChangeableDeviceData(Context context) {
        Map<String, Object> data = new HashMap<>();
        data.put("GameCode", Configuration.getGameCode());


        // Battery properties need API 21; on older devices the map contains no battery keys at
        // all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {

                int batteryPropertyCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                int batteryPropertyChargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                int batteryPropertyCurrentAverage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                int batteryPropertyCurrentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

                // The energy counter is read as a long; the other battery properties are ints.
                long batteryPropertyEnergyCounter = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
                data.put("batteryPropertyCapacity", batteryPropertyCapacity);
                data.put("batteryPropertyChargeCounter", batteryPropertyChargeCounter);
                data.put("batteryPropertyCurrentAverage", batteryPropertyCurrentAverage);
                data.put("batteryPropertyCurrentNow", batteryPropertyCurrentNow);
                data.put("batteryPropertyEnergyCounter", batteryPropertyEnergyCounter);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean isCharging = batteryManager.isCharging();
                    // Booleans are stored as 1 or 0 rather than as JSON booleans.
                    int i = isCharging ? 1 : 0;
                    data.put("isCharging", i);
                }

                // The battery status property needs API 26, so it is added only on those devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int batteryPropertyStatus = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    data.put("batteryPropertyStatus", batteryPropertyStatus);
                }
            }
        }

        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
            // getMemoryInfo fills the passed object in place; its fields are read only after this
            // call.
            activityManager.getMemoryInfo(memoryInfo);

            long availMen = memoryInfo.availMem;
            long threshold = memoryInfo.threshold;
            boolean lowMemory = memoryInfo.lowMemory;
            long totalMem = memoryInfo.totalMem;

            int i = lowMemory ? 1 : 0;
            data.put("availMem", availMen);
            data.put("threshold", threshold);
            data.put("lowMemory", i);
            data.put("totalMem", totalMem);
        }

        // Bytes free on the data partition for this app, computed from available blocks times
        // block size.
        long availableInternalMemorySize = getInternalMemorySize();
        data.put("availableInternalMemorySize", availableInternalMemorySize);

        long totalInternalMemorySize = getTotalInternalMemorySize();
        data.put("totalInternalMemorySize", totalInternalMemorySize);

        // CPU time consumed by this process in milliseconds.
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        data.put("elapsedCpuTime", elapsedCpuTime);

        return data;
    }

    /**
     * Gathers values that are mostly stable (package, display, global and system settings,
     * volumes, power and notification state) and then merges in the changeable data.
     */
    public Map<String, Object> getDeviceData(Context context) {
        Map<String, Object> data = new HashMap<>();
        data.put("GameCode", Configuration.getGameCode());

        String packageName = context.getPackageName();
        data.put("packageName", packageName);

        try {
            // If the package lookup fails, the map simply lacks firstInstallTime and
            // lastUpdateTime.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;
            data.put("firstInstallTime", firstInstallTime);
            data.put("lastUpdateTime", lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Resources resources = context.getResources();
        DisplayMetrics display = resources.getDisplayMetrics();
        // Pixel sizes and dpi are widened to long, while xdpi, ydpi and density stay floats.
        long widthPixels = (long) display.widthPixels;
        long heightPixels = (long) display.heightPixels;
        long densityDpi = (long) display.densityDpi;
        float xdpi = display.xdpi;
        float ydpi = display.ydpi;
        float density = display.density;

        data.put("widthPixels", widthPixels);
        data.put("heightPixels", heightPixels);
        data.put("densityDpi", densityDpi);
        data.put("xdpi", xdpi);
        data.put("ydpi", ydpi);
        data.put("density", density);

        // Each setting falls back to -1 when absent, so -1 means "not available" rather than an
        // error.
        int autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
        int autoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, -1);
        int airplaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
        int bluetoothOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BLUETOOTH_ON, -1);
        int usbDebugging = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, -1);
        int dataRoaming = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, -1);
        int wifiMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, -1);
        int developmentEnable = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1);
        int wifiSleepPolicy = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, -1);
        int wifiMaxDhcpRetryCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_MAX_DHCP_RETRY_COUNT, -1);

        data.put("autoTime", autoTime);
        data.put("autoTimeZone", autoTimeZone);
        data.put("airplaneModeOn", airplaneModeOn);
        data.put("bluetoothOn", bluetoothOn);
        // Map keys do not always follow the local variable names: usbDebugging is sent as
        // adbEnabled, wifiMode as wifiOn and developmentEnable as developmentSettingEnabled.
        data.put("adbEnabled", usbDebugging);
        data.put("dataRoaming", dataRoaming);
        data.put("wifiOn", wifiMode);
        data.put("developmentSettingEnabled", developmentEnable);
        data.put("wifiSleepPolicy", wifiSleepPolicy);
        data.put("wifiMaxDhcpRetryCount", wifiMaxDhcpRetryCount);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            // Volumes are raw stream indexes as reported by AudioManager, not percentages.
            int streamMusic = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamRing = audio.getStreamVolume(AudioManager.STREAM_RING);
            int streamNotification = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int streamVoiceCall = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int streamSystem = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
            int streamAlarm = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            int streamDtmf = audio.getStreamVolume(AudioManager.STREAM_DTMF);

            data.put("streamMusic", streamMusic);
            data.put("streamRing", streamRing);
            data.put("streamNotification", streamNotification);
            data.put("streamVoiceCall", streamVoiceCall);
            data.put("streamSystem", streamSystem);
            data.put("streamAlarm", streamAlarm);
            data.put("streamDtmf", streamDtmf);
        }

        // Float setting with -1f as the fallback when the value is missing.
        float fontScale = Settings.System.getFloat(
                context.getContentResolver(), Settings.System.FONT_SCALE, -1f);
        int screenBrightness = Settings.System.getInt(
                context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        int rotation = Settings.System.getInt(
                context.getContentResolver(), Settings.System.USER_ROTATION, -1);
        int textAutoCaps = Settings.System.getInt(
                context.getContentResolver(), Settings.System.TEXT_AUTO_CAPS, -1);
        int textAutoPunctuate = Settings.System.getInt(
                context.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE, -1);
        int textAutoReplace = Settings.System.getInt(
                context.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE, -1);

        data.put("fontScale", fontScale);
        data.put("screenBrightness", screenBrightness);
        // The local rotation value is sent under the key userRotation.
        data.put("userRotation", rotation);
        data.put("textAutoCaps", textAutoCaps);
        data.put("textAutoPunctuate", textAutoPunctuate);
        data.put("textAutoReplace", textAutoReplace);

        // isInteractive needs API 20; power save mode needs API 21; idle mode and
        // battery-optimization status need API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                int interactive = powerManager.isInteractive() ? 1 : 0;
                data.put("isInteractive", interactive);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int powerSaveMode = powerManager.isPowerSaveMode() ? 1 : 0;
                    data.put("isPowerSaveMode", powerSaveMode);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int deviceIdleMode = powerManager.isDeviceIdleMode() ? 1 : 0;
                    // Checks whether this app's own package name is exempt from battery
                    // optimizations.
                    int ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName) ? 1 : 0;
                    data.put("isDeviceIdleMode", deviceIdleMode);
                    data.put("isIgnoringBatteryOptimizations", ignoringBatteryOptimizations);
                }
            }
        }

        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        if (managerCompat != null) {
            // Stored as 1 or 0 like the other flags.
            int areNotificationsEnabled = managerCompat.areNotificationsEnabled() ? 1 : 0;
            data.put("areNotificationsEnabled", areNotificationsEnabled);
        }

        // 변경될 수 있는 데이터
        Map<String, Object> changeableDeviceData = getChangeableDeviceData(context);
        // putAll runs last, so for keys present in both maps (GameCode) the changeable value wins;
        // both come from Configuration.getGameCode here.
        data.putAll(changeableDeviceData);

        return data;
    }

    /**
     * Total bytes of the data partition; for example 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000.
     */
    private long getTotalInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    /**
     * Uses available blocks rather than free blocks, times block size, for the data partition.
     */
    private long getInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    @Override
    public synchronized void onSignedSession() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;

                try {
                    String lastRegion = commonLogJSON.optString("I_Region", "");
                    // The region may have been "" until the user signed in, so a first sign-in
                    // usually counts as a change.
                    String current_Region = getRegion();
                    if(!lastRegion.equals(current_Region)) {
                        commonLogJSON.put("I_Region", current_Region);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String lastCountryCode = commonLogJSON.optString("I_JoinedCountryCode", "");
                    String current_CountryCode = getJoinedCountryCode();
                    if(!lastCountryCode.equals(current_CountryCode)) {
                        commonLogJSON.put("I_JoinedCountryCode", current_CountryCode);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String lastTypeString = commonLogJSON.optString("I_ChannelType", "100");
                    // Computed from channels with a connected channel id, so this can replace the
                    // "100" set by onInitializedSession with the list of connected codes.
                    String current_TypeString = getChannelTypeData();
                    if(!lastTypeString.equals(current_TypeString)) {
                        commonLogJSON.put("I_ChannelType", current_TypeString);
                        isChanged = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    // When a state is still 0, updateLogContext only logs and sends nothing; the
                    // block below then does the send, so the context is not sent twice in one run.
                    updateLogContext();
                }

                // This runs whether or not any field changed, so the first signed session always
                // leaves both states at 1.
                if (LogManager.getInstance().getGameLogState() == 0
                        || LogManager.getInstance().getPlatformLogState() == 0) {
                    // The diet flags are read before the states change; if both are false,
                    // reprocessing still starts but no context is sent.
                    boolean dietGameLog = LogConfiguration.isDietGameLog();
                    boolean dietPlatformLog = LogConfiguration.isDietPlatformLog();

                    LogManager.getInstance().changeGameLogState(1);
                    LogManager.getInstance().changePlatformLogState(1);
                    // The states are set to 1 before reprocessing starts, so the reprocessing sees
                    // the updated states.
                    LogManager.getInstance().startReprocessLog();

                    if (dietGameLog || dietPlatformLog) {
                        sendLogContextKey(dietGameLog, dietPlatformLog);
                    }
                }
            }
        };
        LogThread.getInstance().put(action);
    }

    @Override
    public synchronized void onUpdatedSession(final int action) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                // Cases 1 and 2, and 3 and 4, fall through to shared blocks, so each pair behaves
                // identically.
                switch (action) {
                    case 1:
                    case 2: {
                        try {
                            String lastWorld = commonLogJSON.optString("I_World", "");
                            String currentWorld = getWorld();
                            if (!lastWorld.equals(currentWorld)) {
                                commonLogJSON.put("I_World", currentWorld);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        try {
                            String lastRegion = commonLogJSON.optString("I_Region", "");
                            String current_Region = getRegion();
                            if (!lastRegion.equals(current_Region)) {
                                commonLogJSON.put("I_Region", current_Region);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String lastCountryCode = commonLogJSON.optString("I_JoinedCountryCode", "");
                            String current_CountryCode = getJoinedCountryCode();
                            if (!lastCountryCode.equals(current_CountryCode)) {
                                commonLogJSON.put("I_JoinedCountryCode", current_CountryCode);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String lastTypeString = commonLogJSON.optString("I_ChannelType", "100");
                            String current_TypeString = getChannelTypeData();
                            if(!lastTypeString.equals(current_TypeString)) {
                                commonLogJSON.put("I_ChannelType", current_TypeString);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String last_PID = commonLogJSON.optString("I_PID", "");
                            String current_PID = SessionImpl.getInstance().getPlayerID();
                            if (!last_PID.equals(current_PID)) {
                                commonLogJSON.put("I_PID", current_PID);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 5: {
                        try {
                            String lastTypeString = commonLogJSON.optString("I_ChannelType", "100");
                            String current_TypeString = getChannelTypeData();
                            if(!lastTypeString.equals(current_TypeString)) {
                                commonLogJSON.put("I_ChannelType", current_TypeString);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The default case leaves isChanged false, so unknown action codes trigger no
                // notification.
                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(task);
    }

    @Override
    public synchronized void onResume() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;

                try {
                    // Comparing the stored value with the current one means a zone change made
                    // while the app was paused is picked up on return.
                    String last_TimeZone = commonLogJSON.optString("I_TimeZone", "");
                    String current_TimeZone = Utils.getTimeZoneOnLog();
                    if (!last_TimeZone.equals(current_TimeZone)) {
                        commonLogJSON.put("I_TimeZone", current_TimeZone);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // isBackGround is written by onStop on the calling thread and read here on
                // LogThread.
                if (isBackGround) {
                    // 백그라운드에 있다가 다시 돌아왔으면, changedBackgroundTime에는 백그라운드에 들어갔을 때의 시간 정보가 들어가 있음
                    isBackGround = false;
                    // Both values are in seconds: leaving at 1000 and returning at 3000 gives
                    // 2000, which exceeds the default timeout of 1800, so a new id is made.
                    long interval = System.currentTimeMillis() / 1000 - changedBackgroundTime;
                    // A background period exactly equal to the timeout keeps the current session
                    // id; only strictly longer periods replace it.
                    if (interval > getSessionIdTimeout()) {
                        // 백그라운드에 있던 시간이 sessionIdTimeout을 초과하면 SessionID 변경
                        sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
                        try {
                            commonLogJSON.put("I_NMSessionID", sessionId);
                            isChanged = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A new session id alone is enough to notify the listener and resend the log
                // context.
                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(action);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onStop() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On API 21 and above the decision uses this process's own importance and returns here, so
        // the task-based check below is reached only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.app.ActivityManager.RunningAppProcessInfo processInfo = new android.app.ActivityManager.RunningAppProcessInfo();
            android.app.ActivityManager.getMyMemoryState(processInfo);
            // Any importance other than foreground, for example visible or cached, counts as
            // background.
            if (processInfo.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isBackGround = true;
                changedBackgroundTime = System.currentTimeMillis() / 1000;
            }
            return;
        }
        // On older versions the package of the top activity of the most recent task is compared
        // with this app's package.
        List<android.app.ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        // With no task information the state is left unchanged and only a debug line is logged.
        if (taskInfo == null || taskInfo.size() == 0) {
            Log.d(TAG, "onStop. taskInfo is null or empty");
            return;
        }

        String runningActivityName = taskInfo.get(0).topActivity.getPackageName();
        final String packageName = context.getPackageName();
        if (!runningActivityName.equals(packageName)) {
            // foreground와 다른 패키지명의 activity가 실행되고 있다면, background로 전환된 것으로 체크
            isBackGround = true;
            changedBackgroundTime = System.currentTimeMillis() / 1000;
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                try {
                    // Despite its name, currentLang holds the stored value, while currentConfig
                    // holds the locale now in effect.
                    String currentLang = commonLogJSON.optString("I_LanguageCD", "");
                    String currentConfig = Locale.getDefault().toString();
                    if (!currentLang.equals(currentConfig)) {
                        commonLogJSON.put("I_LanguageCD", currentConfig);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(action);
    }

    @Override
    public synchronized void notifyElementRemoved(final Map<String, Object> cacheData, final String key) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                // A key that is not present causes no change and no notification.
                if(commonLogJSON.has(key)) {
                    commonLogJSON.remove(key);
                    isChanged = true;
                }

                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };
        LogThread.getInstance().put(action);
    }

    @Override
    public synchronized void notifyElementPut(final Map<String, Object> cacheData, final String name) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;

                try {
                    if (commonLogJSON.has(name)) {
                        String remoteValue = commonLogJSON.getString(name);
                        // The cache value is cast to String; if it is null, JSONObject.put with a
                        // null value removes the key instead of storing it.
                        String localValue = (String)cacheData.get(name);
                        // Equal values cause no notification, so putting the same value twice only
                        // notifies once.
                        if (!remoteValue.equals(localValue)) {
                            commonLogJSON.put(name, localValue);
                            isChanged = true;
                        }
                    } else {
                        String localValue = (String)cacheData.get(name);
                        commonLogJSON.put(name, localValue);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(action);
    }

    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> cacheData, final String name) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;

                try {
                    if (commonLogJSON.has(name)) {
                        String remoteValue = commonLogJSON.getString(name);
                        String localValue = (String)cacheData.get(name);
                        if (!remoteValue.equals(localValue)) {
                            commonLogJSON.put(name, localValue);
                            isChanged = true;
                        }
                    } else {
                        String localValue = (String)cacheData.get(name);
                        commonLogJSON.put(name, localValue);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged) {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(action);
    }

    /**
     * Skipped while either log state is 0, because the pending onSignedSession run is the one that
     * sends the first context.
     */
    private void updateLogContext() {
        if (LogManager.getInstance().getGameLogState() == 0
                || LogManager.getInstance().getPlatformLogState() == 0) {
            Log.d(TAG, "cannot update: current state is init state");
        } else {
            boolean dietGameLog = LogConfiguration.isDietGameLog();
            boolean dietPlatformLog = LogConfiguration.isDietPlatformLog();
            sendLogContextKey(dietGameLog, dietPlatformLog);
        }
    }

    /**
     * Forces both states to 1 (pending), then, depending on the diet flags, creates new context
     * keys and sends the matching contexts; success callbacks later move a state to 2.
     */
    private void sendLogContextKey(boolean dietGameLog, boolean dietPlatformLog) {
        JSONObject gameContext;
        JSONObject platformContext;

        // The states are set to 1 even when neither diet flag is set and nothing is sent.
        if (LogManager.getInstance().getGameLogState() != 1) {
            LogManager.getInstance().changeGameLogState(1);
        }

        if (LogManager.getInstance().getPlatformLogState() != 1) {
            LogManager.getInstance().changePlatformLogState(1);
        }

        if (dietGameLog && dietPlatformLog){ // game & platform
            gameContext = getGameLogContext();
            platformContext = getPlatformLogContext();
            // If either context cannot be built, nothing is sent and both keys keep their previous
            // values.
            if (gameContext == null) {
                Log.e(TAG, "game log context is null");

            } else if (platformContext == null) {
                Log.e(TAG, "platform log context is null");
            } else {
                // New keys are stored before sending, so a success for an older request no longer
                // matches and is ignored.
                gameLogContextKey = generateLogContextKey();
                platformLogContextKey = generateLogContextKey();
                LogContextSender sender = createLogContextSender();
                sender.send(gameLogContextKey, platformLogContextKey, gameContext, platformContext);
            }
        } else if (dietGameLog && !dietPlatformLog) { // only game
            gameContext = getGameLogContext();
            if (gameContext == null) {
                Log.e(TAG, "game log context is null");
            } else {
                gameLogContextKey = generateLogContextKey();
                LogContextSender sender = createLogContextSender();
                // The boolean chooses the game side (true) or the platform side (false) of the
                // single-context send.
                sender.send(true, gameLogContextKey, gameContext);
            }
        } else if (!dietGameLog && dietPlatformLog){ // only platform
            platformContext = getPlatformLogContext();
            if (platformContext == null) {
                Log.e(TAG, "platform log context is null");
            } else {
                platformLogContextKey = generateLogContextKey();
                LogContextSender sender = createLogContextSender();
                sender.send(false, platformLogContextKey, platformContext);
            }
        } else { // origin
            Log.d(TAG, "game & platform Log is origin Log");
        }
    }

    /**
     * Returns "" until a game context has been sent.
     */
    public String getGameLogContextKey() {
        return gameLogContextKey;
    }

    /**
     * Returns "" until a platform context has been sent.
     */
    public String getPlatformLogContextKey() {
        return platformLogContextKey;
    }

    /**
     * A fresh object built from the serialized fields; null means the serialization could not be
     * parsed and makes sendLogContextKey skip the send.
     */
    private JSONObject getGameLogContext() {
        JSONObject result;
        try {
            result = new JSONObject(getCommonLog()); // game code is included
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Same as the game context except I_GameCode is replaced by a fixed value, leaving
     * commonLogJSON unchanged.
     */
    private JSONObject getPlatformLogContext() {
        JSONObject result;
        try {
            result = new JSONObject(getCommonLog());
            result.put("I_GameCode", "netmarbles"); // change game code
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Each send gets its own sender; the callbacks move the matching state to 2 only when their
     * key is still the current one.
     */
    private LogContextSender createLogContextSender() {
        LogContextSender sender = new LogContextSender();
        sender.setOnSendListener(new LogContextSender.OnSendListener() {
            @Override
            public void onSuccessGame(final String logContextKey) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // 가장 최근 로그 컨텍스트 키에 대한 정보만 Success 상태로 처리한다.
                        if (logContextKey.equals(gameLogContextKey)) {
                            LogManager.getInstance().changeGameLogState(2);
                        }
                    }
                };
                LogThread.getInstance().put(action);
            }

            @Override
            public void onSuccessPlatform(final String logContextKey) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // 가장 최근 로그 컨텍스트 키에 대한 정보만 Success 상태로 처리한다.
                        if (logContextKey.equals(platformLogContextKey)) {
                            LogManager.getInstance().changePlatformLogState(2);
                        }
                    }
                };
                LogThread.getInstance().put(action);
            }

            // On failure the state stays at 1, so a later updateLogContext or signed session can
            // send again.
            @Override
            public void onFailureGame() {
            }

            @Override
            public void onFailurePlatform() {
            }
        });

        return sender;
    }

    /**
     * 32 lowercase hex characters from a random UUID, in the same format as the per-log key.
     */
    private String generateLogContextKey() {
        return UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Maps null or empty to "" so the stored IP field is always a string.
     */
    private String getClientIP() {
        String clientIp = SessionImpl.getInstance().getClientIP();
        if(TextUtils.isEmpty(clientIp)) {
            clientIp = "";
        }

        return clientIp;
    }

    private String getRegion() {
        String region = SessionImpl.getInstance().getRegion();
        if(TextUtils.isEmpty(region)) {
            region = "";
        }

        return region;
    }

    /**
     * Logs an error in addition to falling back to "", because an empty device id is unexpected
     * here.
     */
    private String getAndroidID(Context context) {
        String androidId = Utils.getAndroidID(context);
        if(TextUtils.isEmpty(androidId)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            androidId = "";
        }

        return androidId;
    }

    /**
     * Returns the currently known advertising id at once; when the callback later delivers one, an
     * action on LogThread writes it, or "" for an empty result.
     */
    private String getAdvertisingID(Context context) {
        String adID = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(final String advertisingId) {
                synchronized (this) {
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The asynchronous write does not notify the listener or update
                                // the log context, so consumers see the new id only with the next
                                // snapshot.
                                if (TextUtils.isEmpty(advertisingId)) {
                                    commonLogJSON.put("I_PlatformADID", "");
                                } else {
                                    commonLogJSON.put("I_PlatformADID", advertisingId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    LogThread.getInstance().put(action);
                }
            }
        });
        if(TextUtils.isEmpty(adID)) {
            adID = "";
        }

        return adID;
    }

    /**
     * Works like getAdvertisingID: an immediate value, possibly empty, plus a later asynchronous
     * write of the same key on LogThread.
     */
    private String getAppSetId(Context context) {
        String appSetId = Utils.getAppSetId(context, new Utils.OnGetAppSetIdListener() {
            @Override
            public void onGetAppSetId(String appSetId) {
                synchronized (this) {
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (TextUtils.isEmpty(appSetId)) {
                                    commonLogJSON.put(KEY_APP_SET_ID, "");
                                } else {
                                    commonLogJSON.put(KEY_APP_SET_ID, appSetId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    LogThread.getInstance().put(action);
                }
            }
        });
        // The synchronous result may be null or empty before the asynchronous value arrives; it is
        // stored as "".
        if(TextUtils.isEmpty(appSetId)) {
            appSetId = "";
        }

        return appSetId;
    }

    /**
     * Empty until the session provides it; onSignedSession and onUpdatedSession compare against
     * this normalized value.
     */
    private String getJoinedCountryCode() {
        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        if(TextUtils.isEmpty(joinedCountryCode)) {
            joinedCountryCode = "";
        }

        return joinedCountryCode;
    }

    /**
     * Normalized to "" so comparisons in onInitializedSession and onUpdatedSession never see null.
     */
    private String getWorld() {
        String world = SessionImpl.getInstance().getWorld();
        if(TextUtils.isEmpty(world)) {
            world = "";
        }

        return world;
    }

    /**
     * Normalized to "" like the other session-derived fields; it is only written at construction
     * and on session creation.
     */
    private String getCity() {
        String city = SessionImpl.getInstance().getCity();
        if(TextUtils.isEmpty(city)) {
            city = "";
        }

        return city;
    }

    /**
     * Joins with commas the codes of every channel that has a connected channel id, in the order
     * getChannelKeys returns; if none are connected the result is "100".
     */
    private String getChannelTypeData() {
        StringBuffer channelType = new StringBuffer();
        boolean isEmptyTypeList = true;
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();

        for (String key : channelManager.getChannelKeys()) {
            // A channel counts only when a non-empty connected channel id is stored for it.
            if (!TextUtils.isEmpty(ChannelDataManager.getConnectedChannelID(context, key))) {
                isEmptyTypeList = false;
                // The comma goes before every code except the first, so codes 3 and 5 become "3,5"
                // with no trailing comma.
                if (channelType.length() > 0) {
                    channelType.append(",");
                }
                channelType.append(channelManager.getChannel(key).getCode());
            }
        }

        // Nothing connected, including an empty key list, yields "100", matching the initial
        // channel type.
        if (isEmptyTypeList) {
            channelType.append("100");
        }
        return channelType.toString();
    }

    /**
     * Uppercases only the first character: "pixel" becomes "Pixel", "Pixel" is returned as is, and
     * null or empty gives "".
     */
    private String capitalize(String str) {
        if(str == null || str.length() == 0) {
            return "";
        }

        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Seconds between changeable device data logs; the default is 300.
     */
    private long getDeviceDataTimeInterval() {
        long interval = 60 * 5;

        String strInterval = SessionImpl.getInstance().getUrl("deviceDataTimeInterval");
        if(!TextUtils.isEmpty(strInterval)) {

            try {
                long deviceDataTimeInterval = Long.parseLong(strInterval);

                // Only values strictly between 60 and 3600 are used: "600" gives 600, while "60",
                // "3600" or a non-number keep 300.
                if (deviceDataTimeInterval > 60 && deviceDataTimeInterval < 60 * 60) {
                    interval = deviceDataTimeInterval;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return interval;
    }

    /**
     * Seconds in the background before onResume starts a new session id; the default is 1800.
     */
    private long getSessionIdTimeout() {
        long timeout = 60 * 30;

        String strTimeout = SessionImpl.getInstance().getUrl("sessionIdTimeout");
        if(!TextUtils.isEmpty(strTimeout)) {

            try {
                long sessionIdTimeout = Long.parseLong(strTimeout);

                // Accepts 1 to 43199: "3600" gives 3600, while "0", "43200" or a non-number keep
                // 1800.
                if (sessionIdTimeout > 0 && sessionIdTimeout < 60 * 60 * 12) {
                    timeout = sessionIdTimeout;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return timeout;
    }

    /**
     * The holder class is loaded on the first call, so the constructor runs then, once, with class
     * initialization making creation thread-safe.
     */
    public static CommonLogManager getInstance()
    {
        return CommonLogHolder.instance;
    }

    private static class CommonLogHolder
    {
        static final CommonLogManager instance = new CommonLogManager();
    }


    /**
     * Reacts only when the changed key set contains playerID, then rewrites I_PlatformADID with a
     * freshly read advertising id.
     */
    private Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit> authDataManagerListener(){
        return new Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit>() {

            @Override
            public Unit invoke(Set<String> changedKeys, Map<String, ?> newValues, Map<String, ?> oldValues) {
                // Other changed keys are ignored and the method returns at once.
                if(changedKeys.contains("playerID")) {
                    Log.d(TAG, "PLAYER_ID Changed");
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    // Without a context the advertising id cannot be read, so the field is left
                    // unchanged.
                    if (context == null) {
                        Log.w(TAG, "context == null");
                        return null;
                    }

                    try {
                        // This write happens on whatever thread AuthDataManager calls the listener
                        // from, not through LogThread, and does not notify the listener or update
                        // the log context.
                        commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
    }
}
