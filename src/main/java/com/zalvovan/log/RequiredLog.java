/*
 * Maintains one JSON object of fields common to every log record: device, OS, locale, time zone,
 * session IDs, region, channel type and entries copied from LogExtensionCache. The constructor
 * fills it once, from the session where an application context exists and with empty strings where
 * it does not. Lifecycle callbacks, session callbacks and cache change events do not edit the
 * object directly. Each one queues a Runnable on LogManager.LogThread, which re-reads the sources,
 * writes any value that differs, and calls RequiredLogEventListener.onUpdated only if something
 * changed. onCreatedSession rewrites every field without notifying the listener, then registers
 * for cache events. getRequiredLogJSONCopy produces a separate copy for each record and stamps it
 * with a time and a unique key.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequiredLog implements IRequest, LogExtensionCache.CacheEventListener {

    private final static String TAG = RequiredLog.class.getSimpleName();

    public interface RequiredLogEventListener {
        void onUpdated();
    }

    /**
     * The shared base record. After construction it is changed only by work queued on the log
     * thread, and it is read through getRequiredLogElements.
     */
    private JSONObject requiredLogJSON;

    /**
     * May be null. Every queued task checks it before calling onUpdated.
     */
    private RequiredLogEventListener requiredLogEventListener;

    public void setRequiredLogEventListener(RequiredLogEventListener requiredLogEventListener) {
        this.requiredLogEventListener = requiredLogEventListener;
    }

    /**
     * Serializes the whole object under this instance's lock. The text form is what lets callers
     * get an independent copy.
     */
    synchronized String getRequiredLogElements() {
        return this.requiredLogJSON.toString();
    }

    /**
     * Reparses the serialized base, so later changes to requiredLogJSON do not alter a record
     * already handed out. It then adds three per-record fields. If parsing or a put fails, it
     * returns an empty object with none of the base fields or stamps.
     */
    JSONObject getRequiredLogJSONCopy() {
        JSONObject result = null;

        final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";

        Calendar cal = Calendar.getInstance();
        // Locale.US keeps ASCII digits whatever the device locale is. Milliseconds follow a colon,
        // giving the form HH:mm:ss:SSS.
        String nowTime = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(cal.getTime());
        // A random UUID has 36 characters. Removing its 4 hyphens leaves a 32-character upper-case
        // hex key.
        String logKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        try {
            result = new JSONObject(getRequiredLogElements());

            result.put("I_Now", nowTime);
            result.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
            result.put("I_LogKey", logKey);
        } catch (JSONException e) {
            e.printStackTrace();
            result = new JSONObject();
        }

        return result;
    }

    /**
     * The synchronized method only queues the work. The comparison and the write run later on the
     * log thread. A missing I_TimeZone reads as "", so it counts as a change and gets filled in.
     */
    @Override
    public synchronized void onResume() {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                try {
                    String timeZoneStr = requiredLogJSON.optString("I_TimeZone", "");
                    String deviceTimeZone = Utils.getTimeZoneOnLog();
                    if (!timeZoneStr.equals(deviceTimeZone)) {
                        requiredLogJSON.put("I_TimeZone", deviceTimeZone);
                        if (isChanged == false)
                            isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };

        // Queuing the work keeps every mutation of requiredLogJSON on the one log thread, in the
        // order the events arrived.
        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * newConfig is not read. The current default locale is compared instead, in its toString form,
     * for example "en_US".
     */
    @Override
    public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                try {
                    String languageStr = requiredLogJSON.optString("I_LanguageCD", "");
                    String locale = Locale.getDefault().toString();
                    if (!languageStr.equals(locale)) {
                        requiredLogJSON.put("I_LanguageCD", locale);
                        if (isChanged == false)
                            isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };
        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * Required by IRequest. No field depends on this or the other empty callbacks below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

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

    /**
     * Rebuilds the full field set from the current session and device, then reapplies the
     * extension entries. It does not call the listener, unlike the other callbacks.
     */
    @Override
    public synchronized void onCreatedSession() {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();
                try {
                    requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                    requiredLogJSON.put("I_OS", "1");
                    requiredLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                    requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                    requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                    requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                    requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                    requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                    // Resets the channel type to "100", the same value getChannelTypeData returns
                    // when no channel is connected.
                    requiredLogJSON.put("I_ChannelType", "100");
                    requiredLogJSON.put("I_ConnectIP", getClientIP());
                    requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                    requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                    requiredLogJSON.put("I_Region", getRegion());
                    requiredLogJSON.put("I_UDID", getAndroidID(context));
                    // Stores whatever ID is available right now. The callback inside
                    // getAdvertisingID may overwrite this field later on the log thread.
                    requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                    requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
                    requiredLogJSON.put("I_World", getWorld());
                    requiredLogJSON.put("I_City", getCity());
                    requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

                    // Extension entries are applied after the fixed fields, so an entry whose key
                    // matches a base field replaces it. Null values are skipped.
                    for (String key : LogExtensionCache.getInstance().keySet()) {
                        String value = LogExtensionCache.getInstance().get(key);
                        if (value != null) {
                            requiredLogJSON.put(key, value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Registration comes after the initial copy. From then on, put, update and remove
                // events on the cache reach the notifyElement methods and keep the JSON in step.
                LogExtensionCache.getInstance().registerListener(RequiredLog.this);
            }
        };

        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * Refreshes region, joined country code and channel type after sign-in. Each field is compared
     * against "" by default, except channel type, which defaults to "100".
     */
    @Override
    public synchronized void onSignedSession() {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                try {
                    String regionStr = requiredLogJSON.optString("I_Region", "");
                    String regionData = getRegion();
                    if (!regionStr.equals(regionData)) {
                        requiredLogJSON.put("I_Region", regionData);
                        if (isChanged == false)
                            isChanged = true;
                    }

                    String joinedCountryCodeStr = requiredLogJSON.optString("I_JoinedCountryCode", "");
                    String joinedCountryCodeData = getJoinedCountryCode();
                    if(!joinedCountryCodeStr.equals(joinedCountryCodeData)){
                        requiredLogJSON.put("I_JoinedCountryCode",joinedCountryCodeData);
                        if(isChanged == false)
                            isChanged = true;
                    }

                    String channelTypeStr = requiredLogJSON.optString("I_ChannelType", "100");
                    String channelTypeData = getChannelTypeData();
                    if (!channelTypeStr.equals(channelTypeData)) {
                        requiredLogJSON.put("I_ChannelType", channelTypeData);
                        if (isChanged == false)
                            isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };

        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * actionCode picks which fields to refresh. 1 and 2 refresh the world. 5 refreshes the channel
     * type. 3 and 4 refresh region, joined country code, channel type and player ID. Any other
     * code changes nothing and notifies no one.
     */
    @Override
    public synchronized void onUpdatedSession(final int actionCode) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                switch (actionCode) {
                    case 1:
                    case 2: {
                        try {
                            String worldStr = requiredLogJSON.optString("I_World", "");
                            String worldData = getWorld();
                            if (!worldStr.equals(worldData)) {
                                requiredLogJSON.put("I_World", worldData);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 5: {
                        try {
                            String channelTypeStr = requiredLogJSON.optString("I_ChannelType", "100");
                            String channelTypeData = getChannelTypeData();
                            if (!channelTypeStr.equals(channelTypeData)) {
                                requiredLogJSON.put("I_ChannelType", channelTypeData);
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
                            String regionStr = requiredLogJSON.optString("I_Region", "");
                            String regionData = getRegion();
                            if (!regionStr.equals(regionData)) {
                                requiredLogJSON.put("I_Region", regionData);
                                isChanged = true;
                            }

                            String joinedCountryCodeStr = requiredLogJSON.optString("I_JoinedCountryCode", "");
                            String joinedCountryCodeData = getJoinedCountryCode();
                            if(!joinedCountryCodeStr.equals(joinedCountryCodeData)){
                                requiredLogJSON.put("I_JoinedCountryCode",joinedCountryCodeData);
                                isChanged = true;
                            }

                            String channelTypeStr = requiredLogJSON.optString("I_ChannelType", "100");
                            String channelTypeData = getChannelTypeData();
                            if (!channelTypeStr.equals(channelTypeData)) {
                                requiredLogJSON.put("I_ChannelType", channelTypeData);
                                isChanged = true;
                            }

                            String pidStr = requiredLogJSON.optString("I_PID", "");
                            String pidData = SessionImpl.getInstance().getPlayerID();
                            if (!pidStr.equals(pidData)) {
                                requiredLogJSON.put("I_PID", pidData);
                                isChanged = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };

        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * Refreshes the player ID and sets the channel type back to "100" without checking connected
     * channels. The listener fires if either value differed.
     */
    @Override
    public synchronized void onInitializedSession() {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;

                try {
                    String pidStr = requiredLogJSON.optString("I_PID", "");
                    String pidData = SessionImpl.getInstance().getPlayerID();
                    if (!pidStr.equals(pidData)) {
                        requiredLogJSON.put("I_PID", pidData);
                        isChanged = true;
                    }

                    String channelTypeStr = requiredLogJSON.optString("I_ChannelType", "100");
                    String channelTypeData = "100";
                    if (!channelTypeStr.equals(channelTypeData)) {
                        requiredLogJSON.put("I_ChannelType", channelTypeData);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };

        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * The cache argument is not used. Any key present in the JSON is removed, including a base
     * field with the same name, and that removal counts as a change.
     */
    @Override
    public synchronized void notifyElementRemoved(Map<String, Object> cache, final String key) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                if (requiredLogJSON.has(key)) {
                    requiredLogJSON.remove(key);
                    isChanged = true;
                }
                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };
        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * Copies the cache value for key into the JSON. An existing value is replaced only if it
     * differs; for example, "A" replaced by "B" fires onUpdated, while "A" replaced by "A" does
     * not. An absent key is always added and counts as a change.
     */
    @Override
    public synchronized void notifyElementPut(final Map<String, Object> cache, final String key) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                try {
                    if (requiredLogJSON.has(key)) {
                        String source = requiredLogJSON.getString(key);
                        String target = (String) cache.get(key);
                        if (source.equals(target) == false) {
                            // If the cache value is null, JSONObject.put removes the key rather
                            // than storing null.
                            requiredLogJSON.put(key, target);
                            isChanged = true;
                        }
                    } else {
                        String target = (String) cache.get(key);
                        requiredLogJSON.put(key, target);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };
        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * Same comparison and copy as notifyElementPut, for entries the cache reports as updated.
     */
    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> cache, final String key) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;
                try {
                    if (requiredLogJSON.has(key)) {
                        String source = requiredLogJSON.getString(key);
                        String target = (String) cache.get(key);
                        if (source.equals(target) == false) {
                            requiredLogJSON.put(key, target);
                            isChanged = true;
                        }
                    } else {
                        String target = (String) cache.get(key);
                        requiredLogJSON.put(key, target);
                        isChanged = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isChanged && requiredLogEventListener != null)
                    requiredLogEventListener.onUpdated();
            }
        };
        LogManager.LogThread.getInstance().put(work);
    }

    /**
     * A null or empty session value becomes "". JSONObject.put with null would remove the key, so
     * this keeps the field present. The getters below follow the same rule.
     */
    private String getClientIP() {
        String clientIP = SessionImpl.getInstance().getClientIP();
        if (TextUtils.isEmpty(clientIP)) {
            clientIP = new String();
        }

        return clientIP;
    }

    private String getRegion() {
        String value = SessionImpl.getInstance().getRegion();
        if (TextUtils.isEmpty(value)) {
            value = new String();
        }
        return value;
    }

    /**
     * Also logs when no Android ID is available, then stores "".
     */
    private String getAndroidID(Context context) {
        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            com.zalvovan.Log.e(TAG, "ANDROID_ID is null or empty");
            androidID = new String();
        }
        return androidID;
    }

    /**
     * Returns the ID that Utils can supply right away, or "" if it has none. The callback, when it
     * fires, queues a log-thread write of the received ID, or "" if the ID is empty. That late
     * write does not call the listener.
     */
    private String getAdvertisingID(Context context) {
        String advertisingId = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(final String advertisingId) {
                synchronized (this) {
                    Runnable work = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (TextUtils.isEmpty(advertisingId)) {
                                    requiredLogJSON.put("I_PlatformADID", new String());
                                } else {
                                    requiredLogJSON.put("I_PlatformADID", advertisingId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    LogManager.LogThread.getInstance().put(work);
                }
            }
        });
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = new String();
        }

        return advertisingId;
    }

    private String getJoinedCountryCode() {
        String countryCode = SessionImpl.getInstance().getJoinedCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = new String();
        }
        return countryCode;
    }
    private String getWorld() {
        String world = SessionImpl.getInstance().getWorld();
        if (TextUtils.isEmpty(world)) {
            world = new String();
        }
        return world;
    }

    private String getCity() {
        String city = SessionImpl.getInstance().getCity();
        if (TextUtils.isEmpty(city)) {
            city = new String();
        }
        return city;
    }

    /**
     * Joins with commas the code of each channel whose stored connected ID is non-empty, in the
     * order getChannelKeys yields. For example, keys a, b and c where only a and c are connected,
     * with codes 101 and 103, give "101,103". With no connected channel the result is "100".
     * Callers compare strings, so a different key order counts as a change.
     */
    private String getChannelTypeData() {
        StringBuffer sb = new StringBuffer();
        boolean sdkChannelTypeFlag = true;
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        for (String key : channelManager.getChannelKeys()) {
            String tid = ChannelDataManager.getConnectedChannelID(context, key);
            if (!TextUtils.isEmpty(tid)) {
                if (sdkChannelTypeFlag)
                    sdkChannelTypeFlag = false;

                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(channelManager.getChannel(key).getCode());
            }
        }
        if (sdkChannelTypeFlag) {
            sb.append("100");
        }
        return sb.toString();
    }

    /**
     * Runs once, on the first getInstance call. Without an application context, the session and
     * app-specific fields are set to "". Device-wide fields, the default channel type "100" and
     * the extension entries are set in both cases. A JSONException leaves the object only partly
     * filled.
     */
    private RequiredLog() {
        requiredLogJSON = new JSONObject();

        Context context = ActivityManager.getInstance().getApplicationContext();

        try {
            if (context == null) {
                requiredLogJSON.put("I_CountryCD", new String());
                requiredLogJSON.put("I_PID", new String());
                requiredLogJSON.put("I_TID", new String());
                requiredLogJSON.put("I_GameVersion", new String());
                requiredLogJSON.put("I_UDID", new String());
                requiredLogJSON.put("I_PlatformADID", new String());
                requiredLogJSON.put("I_City", new String());
                requiredLogJSON.put("I_World", new String());
                requiredLogJSON.put("I_Region", new String());
                requiredLogJSON.put("I_JoinedCountryCode",new String());
            } else {
                requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                requiredLogJSON.put("I_UDID", getAndroidID(context));
                requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                requiredLogJSON.put("I_City", getCity());
                requiredLogJSON.put("I_World", getWorld());
                requiredLogJSON.put("I_Region", getRegion());
                requiredLogJSON.put("I_JoinedCountryCode",getJoinedCountryCode());
            }

            requiredLogJSON.put("I_OS", "1");
            requiredLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
            requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
            requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
            requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
            requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
            requiredLogJSON.put("I_ChannelType", "100");
            requiredLogJSON.put("I_ConnectIP", getClientIP());
            requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

            for (String key : LogExtensionCache.getInstance().keySet()) {
                String value = LogExtensionCache.getInstance().get(key);
                if (value != null) {
                    requiredLogJSON.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder idiom: the single instance is created lazily and made thread-safe by JVM class
     * initialization.
     */
    private static class CRequiredLogHolder {
        static final RequiredLog instance = new RequiredLog();
    }

    public static RequiredLog getInstance() {
        return CRequiredLogHolder.instance;
    }
}
