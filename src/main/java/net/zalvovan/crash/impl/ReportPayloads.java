/*
 * Builds the payloads a crash reporter sends: session, app-info, HTTP-stat and ping headers, small
 * positional records, network breadcrumbs, short crash records and full crash reports. The header
 * payloads copy values from a CoreComponent, the app's PackageInfo and device constants when they
 * are constructed, and serialize on request through FlatbuffersUtils or as JSON built with
 * org.json and turned into bytes. Where a class has toBytes, a flag fixed at construction picks
 * the format. CrashRequest and CrashReport can also write a compact JSON form and rebuild
 * themselves from it through a loading constructor, so the key names on both sides must stay in
 * step.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload classes used by the crash reporter.
 *
 * <p>Each payload owns its field defaults and can be serialized either as a flatbuffer
 * ({@code toFlatbuffers()}) or as JSON ({@code toJson()}).
 */
class ReportPayloads {

    // Device constants read once when the class is loaded.
    private static final String deviceModel = Build.MODEL;
    private static final String product = Build.PRODUCT;
    private static final String brand = Build.BRAND;
    private static final String osVersion = Build.VERSION.RELEASE;
    private static final String cpuType = CrashUtils.getCpuAbi();
    /**
     * Captured once at class load, so a later change of the default locale does not reach reports
     * built afterwards.
     */
    private static final String locale = Locale.getDefault().toString();
    /**
     * Holds 1 when CrashUtils.isDeviceRooted() returns true and 0 otherwise; CrashReport.toJson
     * writes it as the string "1" or "0", while toFlatbuffers passes the int.
     */
    private static final int pirated = CrashUtils.isDeviceRooted() ? 1 : 0;
    private static final String timeZone = CrashUtils.getTimezoneOffset();

    /**
     * Session record carrying a context string and the report time.
     */
    static class SessionPayload {
        private String gameCode = "";
        private String context = "";
        /**
         * -1 marks an unset time; the constructor replaces it with the caller's value.
         */
        private long reportDatetime = -1L;
        private String sessionKey = "";

        /**
         * Takes the app id and session id from reportInfo once, at construction. The class has no
         * toBytes, so the caller picks toFlatbuffers or toJson directly.
         */
        SessionPayload(CoreComponent reportInfo, String context, long reportDatetime, boolean flatbuffers) {
            this.gameCode = reportInfo.getAppId();
            this.context = context;
            this.sessionKey = reportInfo.getSessionId2();
            this.reportDatetime = reportDatetime;
        }

        String getGameCode() {
            return this.gameCode;
        }

        String getSessionKey() {
            return this.sessionKey;
        }

        public byte[] toFlatbuffers() {
            // The OS name is the fixed text "android" and sits second, in the same order as the
            // keys written by toJson.
            return FlatbuffersUtils.serializeSession(this.gameCode, "android", this.context, this.reportDatetime, this.sessionKey);
        }

        public byte[] toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("gameCd", gameCode);
                j.put("deviceOs", "android");
                j.put("context", context);
                j.put("reportDatetime", reportDatetime);
                j.put("sessionKey", sessionKey);

                // getBytes uses the platform default charset, which is UTF-8 on Android.
                return j.toString().getBytes();
            } catch (JSONException e) {
                // A JSONException yields an empty byte array rather than a partial object, so
                // callers see zero length on failure.
                return "".getBytes();
            }
        }
    }

    /**
     * HTTP network-statistics record.
     */
    static class HttpStatPayload {
        /**
         * Model and OS release are read from Build for each instance; on a running device they
         * match the static copies in the outer class.
         */
        private final String deviceModel = android.os.Build.MODEL;
        private String osVersion = android.os.Build.VERSION.RELEASE;
        /**
         * The SDK version is a literal repeated in several payload classes; changing it here
         * leaves the others on their own copy.
         */
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCode = "";
        private String geoLocation = "";
        private String city = "";
        private String ip = "";
        private String targetUrl = "";
        /**
         * Empty until setData runs, so toJson writes an empty data array and the flatbuffer gets
         * an empty list in that case.
         */
        private List<byte[]> data = new ArrayList<>();
        private String carrier = "";
        private String sessionKey = "";
        private boolean emulator;
        /**
         * Kept so that player id, device key and, in toJson, the user name are read when
         * serializing rather than when constructing.
         */
        private CoreComponent info;

        /**
         * Copies identity, location and network values from reportInfo once; later changes in
         * reportInfo only show up in the values that toFlatbuffers and toJson read through info.
         */
        HttpStatPayload(Context context, CoreComponent reportInfo, String targetHost, boolean flatbuffers) {
            this.info = reportInfo;
            final PackageInfo packageInfo = CrashUtils.getPackageInfo(context);
            // A null PackageInfo or a null versionName both give "not set", so appVersion is never
            // null.
            this.appVersion = packageInfo == null || packageInfo.versionName == null ? "not set" : packageInfo.versionName;
            this.packageName = context.getPackageName();
            this.userKey = reportInfo.getUserName();
            this.deviceId = reportInfo.getAndroidId();
            this.gameCode = reportInfo.getAppId();
            this.geoLocation = reportInfo.getCountryCode();
            this.city = reportInfo.getIsoCity();
            this.carrier = reportInfo.getMccMnc();
            this.ip = reportInfo.getClientIp();
            this.sessionKey = reportInfo.getSessionId2();
            this.emulator = reportInfo.isEmulator();
            this.targetUrl = targetHost;
        }

        String getAppVersion() {
            return this.appVersion;
        }

        String getGameCode() {
            return this.gameCode;
        }

        String getSessionKey() {
            return this.sessionKey;
        }

        /**
         * Builds a new list, keeping each entry that FlatbuffersUtils.verify accepts as
         * HTTPSTAT_LOG_DATA and dropping the rest; for three entries where the second fails, data
         * ends up holding the first and third in their original order. The previous list is
         * replaced rather than appended to, and a null argument throws NullPointerException from
         * the loop.
         */
        void setData(List<byte[]> data) {
            List<byte[]> deserializedData = new ArrayList<>();
            for (byte[] e : data) {
                if (FlatbuffersUtils.verify(FlatbuffersUtils.DataType.HTTPSTAT_LOG_DATA, e)) {
                    deserializedData.add(e);
                }
            }
            this.data = deserializedData;
        }

        public byte[] toFlatbuffers() {
            // The values travel in a positional Object array of nineteen entries, so each value is
            // identified to serializeHttpStat only by its index; emulator is autoboxed to Boolean,
            // and player id and device key are read from info at this call.
            return FlatbuffersUtils.serializeHttpStat(new Object[]{this.deviceModel, "android", this.osVersion, this.sdkVersion, this.appVersion,
                    this.packageName, this.userKey, this.deviceId, this.gameCode, this.geoLocation, this.city, this.ip, this.targetUrl,
                    this.data, this.carrier, this.sessionKey, this.emulator, this.info.getPlayerId(), this.info.getDeviceKey()});
        }

        public byte[] toJson() {
            JSONObject j = new JSONObject();

            try {
                j.put("deviceOs", "android");
                j.put("deviceOsVer", osVersion);
                j.put("version", appVersion);
                j.put("packageName", packageName);
                j.put("gameCd", gameCode);
                j.put("geoLocation", geoLocation);
                j.put("deviceModel", deviceModel);
                j.put("ip", ip);
                j.put("targetUrl", targetUrl);
                // String.valueOf turns a null city into the text "null", keeping the key; a plain
                // null put on Android's JSONObject would remove the key instead.
                j.put("city", String.valueOf(city));
                // userKey is read again from info here, so it can differ from the value stored at
                // construction.
                j.put("userKey", this.info.getUserName());
                j.put("deviceId", deviceId);
                j.put("sdkVersion", sdkVersion);
                j.put("carrier", this.carrier);
                j.put("sessionKey", this.sessionKey);

                JSONArray array = new JSONArray();
                for (byte[] e : this.data) {
                    // Each stored entry is decoded with the platform charset and parsed as a JSON
                    // array; an entry that is not one throws JSONException, which sends the whole
                    // method to the empty result.
                    array.put(new JSONArray(new String(e)));
                }
                j.put("data", array);

                j.put("emulator", this.emulator);
                j.put("vendorUserKey", this.info.getPlayerId());
                j.put("vendorDeviceId", this.info.getDeviceKey());

                return j.toString().getBytes();
            } catch (JSONException e) {
                return "".getBytes();
            }
        }
    }

    /**
     * Record of a label, five int values, extra text and a timestamp; eight positional entries.
     */
    static class DataRecord {

        /**
         * Every field has a sentinel default, but the constructor overwrites each one, so these
         * defaults never reach the output.
         */
        private String label = "";
        private int valueOne = -1;
        private int valueTwo = -1;
        private int valueThree = -1;
        private int valueFour = -1;
        private int valueFive = -1;
        private String extra = "";
        private long timestamp = -1L;
        private boolean useFlatbuffers;

        /**
         * Only extra is null-checked and turned into an empty string; label is stored as given.
         */
        DataRecord(String label, int v1, int v2, int v3, int v4, int v5, String extra, long timestamp, boolean useFlatbuffers) {
            this.label = label;
            this.valueOne = v1;
            this.valueTwo = v2;
            this.valueThree = v3;
            this.valueFour = v4;
            this.valueFive = v5;
            this.extra = extra == null ? "" : extra;
            this.timestamp = timestamp;
            this.useFlatbuffers = useFlatbuffers;
        }

        public byte[] toBytes() {
            // The format flag is fixed at construction, so a caller holding many records can call
            // toBytes on each without checking which format was chosen.
            return this.useFlatbuffers ? this.toFlatbuffers() : this.toJson();
        }

        public byte[] toFlatbuffers() {
            return FlatbuffersUtils.serializeDataRecord(this.label, this.valueOne, this.valueTwo, this.valueThree, this.valueFour, this.valueFive, this.extra, this.timestamp);
        }

        public byte[] toJson() {
            // Positional array of eight entries: label, the five ints, extra, then timestamp; for
            // label "a", values 1 to 5, extra "" and time 100 the output is
            // ["a",1,2,3,4,5,"",100].
            JSONArray array = new JSONArray();
            array.put(this.label);
            array.put(this.valueOne);
            array.put(this.valueTwo);
            array.put(this.valueThree);
            array.put(this.valueFour);
            array.put(this.valueFive);
            array.put(this.extra);
            array.put(this.timestamp);

            return array.toString().getBytes();
        }
    }

    /**
     * Ping record; same header layout as {@link HttpStatPayload} but carries a target host.
     */
    static class PingPayload {
        private final String deviceModel = android.os.Build.MODEL;
        private String osVersion = android.os.Build.VERSION.RELEASE;
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCode = "";
        private String geoLocation = "";
        private String city = "";
        private String ip = "";
        /**
         * Takes the place of HttpStatPayload's targetUrl, both in the flatbuffer array slot and
         * under the JSON key "targetHost".
         */
        private String targetHost = "";
        private List<byte[]> data = new ArrayList<>();
        private String carrier = "";
        private String sessionKey = "";
        private boolean emulator;
        private CoreComponent info;

        /**
         * Same copying as the HTTP-stat constructor; reportInfo values are fixed here except those
         * read through info when serializing.
         */
        PingPayload(Context context, CoreComponent reportInfo, String targetHost, boolean flatbuffers) {
            this.info = reportInfo;
            final PackageInfo packageInfo = CrashUtils.getPackageInfo(context);
            this.appVersion = packageInfo == null || packageInfo.versionName == null ? "not set" : packageInfo.versionName;
            this.packageName = context.getPackageName();
            this.userKey = reportInfo.getUserName();
            this.deviceId = reportInfo.getAndroidId();
            this.gameCode = reportInfo.getAppId();
            this.geoLocation = reportInfo.getCountryCode();
            this.city = reportInfo.getIsoCity();
            this.carrier = reportInfo.getMccMnc();
            this.ip = reportInfo.getClientIp();
            this.sessionKey = reportInfo.getSessionId2();
            this.emulator = reportInfo.isEmulator();
            this.targetHost = targetHost;
        }

        String getAppVersion() {
            return this.appVersion;
        }

        String getGameCode() {
            return this.gameCode;
        }

        String getSessionKey() {
            return this.sessionKey;
        }

        /**
         * Same filtering as the HTTP-stat variant, but an entry is kept only when it verifies as
         * PING_LOG_DATA; the old list is replaced by the filtered copy.
         */
        void setData(List<byte[]> data) {
            List<byte[]> deserializedData = new ArrayList<>();
            for (byte[] e : data) {
                if (FlatbuffersUtils.verify(FlatbuffersUtils.DataType.PING_LOG_DATA, e)) {
                    deserializedData.add(e);
                }
            }
            this.data = deserializedData;
        }

        public byte[] toFlatbuffers() {
            // Same nineteen-slot layout as the HTTP-stat array, with targetHost in the thirteenth
            // slot.
            return FlatbuffersUtils.serializePing(new Object[]{this.deviceModel, "android", this.osVersion, this.sdkVersion, this.appVersion,
                    this.packageName, this.userKey, this.deviceId, this.gameCode, this.geoLocation, this.city, this.ip, this.targetHost,
                    this.data, this.carrier, this.sessionKey, this.emulator, this.info.getPlayerId(), this.info.getDeviceKey()});
        }

        public byte[] toJson() {
            JSONObject j = new JSONObject();

            try {
                j.put("deviceOs", "android");
                j.put("deviceOsVer", osVersion);
                j.put("version", appVersion);
                j.put("packageName", packageName);
                j.put("gameCd", gameCode);
                j.put("geoLocation", geoLocation);
                j.put("deviceModel", deviceModel);
                j.put("ip", ip);
                j.put("targetHost", targetHost);
                j.put("city", String.valueOf(city));
                // The user name is read from info at this call rather than from the stored
                // userKey.
                j.put("userKey", this.info.getUserName());
                j.put("deviceId", deviceId);
                j.put("sdkVersion", sdkVersion);
                j.put("carrier", carrier);
                j.put("sessionKey", this.sessionKey);

                JSONArray array = new JSONArray();
                for (byte[] e : this.data) {
                    // Each entry must parse as a JSON array; any entry that does not makes the
                    // method return an empty byte array.
                    array.put(new JSONArray(new String(e)));
                }
                j.put("data", array);

                j.put("emulator", this.emulator);
                j.put("vendorUserKey", this.info.getPlayerId());
                j.put("vendorDeviceId", this.info.getDeviceKey());

                return j.toString().getBytes();
            } catch (JSONException e) {
                return "".getBytes();
            }
        }
    }

    /**
     * Single-float record with a label and a timestamp; three positional entries.
     */
    static class FloatRecord {

        /**
         * -1 defaults are replaced by the constructor; only the label gets a null check.
         */
        private float floatValue = -1F;
        private String label = "";
        private long timestamp = -1L;
        private boolean useFlatbuffers;

        FloatRecord(float floatValue, String label, long timestamp, boolean useFlatbuffers) {
            this.floatValue = floatValue;
            // A null label becomes an empty string so the JSON array always holds text in the
            // second slot.
            this.label = label == null ? "" : label;
            this.timestamp = timestamp;
            this.useFlatbuffers = useFlatbuffers;
        }

        public byte[] toBytes() {
            return this.useFlatbuffers ? this.toFlatbuffers() : this.toJson();
        }

        public byte[] toFlatbuffers() {
            return FlatbuffersUtils.serializeFloatRecord(this.floatValue, this.label, this.timestamp);
        }

        /**
         * JSONArray.put widens the float to double, and Android's org.json rejects NaN and
         * infinite doubles with JSONException, which returns an empty byte array here. For 1.5F,
         * "fps" and 200 the output is [1.5,"fps",200].
         */
        public byte[] toJson() {
            JSONArray array = new JSONArray();
            try {
                array.put(this.floatValue);
                array.put(this.label);
                array.put(this.timestamp);
            } catch (JSONException e) {
                return new byte[0];
            }

            return array.toString().getBytes();
        }
    }

    /**
     * Device and app header carrying a list of serialized entries under "data".
     */
    static class CrashRequest {
        private final String deviceModel = android.os.Build.MODEL;
        private String osVersion = android.os.Build.VERSION.RELEASE;
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCode = "";
        private String geoLocation = "";
        private String city = "";
        private String ip = "";
        /**
         * Breadcrumb entries in serialized form; toJson expects each to be a JSON array in text.
         */
        private ArrayList<byte[]> breadcrumbs = new ArrayList<>();
        private String carrier = "";
        private String sessionKey = "";
        private boolean emulator;
        /**
         * Kept so that player id, device key, emulator and the user name in toJsonString are read
         * at serialization time.
         */
        private CoreComponent gameInfo;

        CrashRequest(Context context, CoreComponent gameInfo, boolean flatbuffers) {
            this.gameInfo = gameInfo;

            // A null PackageInfo or a null versionName gives "not set" for the app version.
            final PackageInfo packageInfo = CrashUtils.getPackageInfo(context);
            this.appVersion = packageInfo == null || packageInfo.versionName == null ? "not set" : packageInfo.versionName;
            this.packageName = context.getPackageName();

            // Identity fields are copied only when ReflectionUtils.isComponentEnabled accepts
            // gameInfo; otherwise they keep their empty-string defaults and emulator stays false,
            // while app version and package name are set either way.
            if (ReflectionUtils.isComponentEnabled(gameInfo)) {
                this.userKey = gameInfo.getUserName();
                this.deviceId = gameInfo.getAndroidId();
                this.gameCode = gameInfo.getAppId();
                this.geoLocation = gameInfo.getCountryCode();
                this.city = gameInfo.getIsoCity();
                this.carrier = gameInfo.getMccMnc();
                this.ip = gameInfo.getClientIp();
                this.sessionKey = gameInfo.getSessionId2();
                this.emulator = gameInfo.isEmulator();
            }
        }

        /**
         * Stores the caller's list itself, not a copy, and returns this so the call can be chained
         * after the constructor; toJson iterates the list, so it must not be null.
         */
        CrashRequest setBreadcrumbs(ArrayList<byte[]> breadcrumbs) {
            this.breadcrumbs = breadcrumbs;

            return this;
        }

        public String getGameCode() {
            return this.gameCode;
        }

        public String getSessionKey() {
            return this.sessionKey;
        }

        public byte[] toFlatbuffers() {
            // Eighteen positional slots: the HTTP-stat layout without a target, with breadcrumbs
            // in the thirteenth slot and player id and device key read from gameInfo now.
            return FlatbuffersUtils.serializeCrashRequest(new Object[]{this.deviceModel, "android", this.osVersion, this.sdkVersion, this.appVersion,
                    this.packageName, this.userKey, this.deviceId, this.gameCode, this.geoLocation, this.city, this.ip, this.breadcrumbs,
                    this.carrier, this.sessionKey, this.emulator, this.gameInfo.getPlayerId(), this.gameInfo.getDeviceKey()});
        }

        public byte[] toJson() {
            JSONObject j = new JSONObject();

            try {
                j.put("deviceOs", "android");
                j.put("deviceOsVer", osVersion);
                j.put("version", appVersion);
                j.put("packageName", packageName);
                j.put("gameCd", gameCode);
                j.put("geoLocation", geoLocation);
                j.put("deviceModel", deviceModel);
                j.put("ip", ip);
                j.put("city", String.valueOf(city));
                j.put("userKey", userKey);
                j.put("deviceId", deviceId);
                j.put("sdkVersion", sdkVersion);
                j.put("carrier", carrier);
                j.put("sessionKey", sessionKey);
                // emulator is read from gameInfo here instead of the stored field, so it is
                // reported even when the constructor skipped the copy because the component check
                // failed.
                j.put("emulator", this.gameInfo.isEmulator());
                j.put("vendorUserKey", this.gameInfo.getPlayerId());
                j.put("vendorDeviceId", this.gameInfo.getDeviceKey());

                JSONArray array = new JSONArray();
                for (byte[] e : this.breadcrumbs) {
                    // Each breadcrumb is decoded and parsed as a JSON array; one that fails makes
                    // the method return an empty byte array.
                    array.put(new JSONArray(new String(e)));
                }
                j.put("data", array);

                return j.toString().getBytes();
            } catch (JSONException e) {
                return "".getBytes();
            }
        }

        /**
         * Writes exactly the twelve text keys that the JSON-string constructor reads back; device
         * model, emulator, vendor ids and breadcrumbs are left out, since on reload they come from
         * Build, reportInfo, gameInfo or setBreadcrumbs.
         */
        public String toJsonString() {
            JSONObject j = new JSONObject();

            try {
                j.put("deviceOsVer", osVersion);
                j.put("version", appVersion);
                j.put("packageName", packageName);
                j.put("gameCd", gameCode);
                j.put("geoLocation", geoLocation);
                j.put("ip", ip);
                j.put("city", String.valueOf(city));
                // The saved user key comes from gameInfo.getUserName(), not from the field, so a
                // value set with setUserKey is not the one written here.
                j.put("userKey", this.gameInfo.getUserName());
                j.put("deviceId", deviceId);
                j.put("sdkVersion", sdkVersion);
                j.put("carrier", carrier);
                j.put("sessionKey", sessionKey);

                return j.toString();
            } catch (JSONException e) {
                // An empty string on failure, which the loading constructor treats as nothing to
                // load.
                return "";
            }
        }

        /**
         * Replaces the user key used by toJson and the flatbuffer output.
         */
        public void setUserKey(String gamerId) {
            this.userKey = gamerId;
        }

        public String getAppVersion() {
            return this.appVersion;
        }

        /**
         * Reads back what toJsonString wrote. getString throws JSONException when any of the
         * twelve keys is missing, and the exception reaches the caller. Fields the string does not
         * carry keep their declared defaults, and emulator comes from reportInfo.
         */
        CrashRequest(CoreComponent reportInfo, String jsonString) throws JSONException {
            // Null or empty input returns at once, leaving every field, gameInfo included, at its
            // declared default.
            if (TextUtils.isEmpty(jsonString)) {
                return;
            }

            this.gameInfo = reportInfo;
            final JSONObject jsonObject = new JSONObject(jsonString);
            this.osVersion = jsonObject.getString("deviceOsVer");
            this.appVersion = jsonObject.getString("version");
            this.packageName = jsonObject.getString("packageName");
            this.gameCode = jsonObject.getString("gameCd");
            this.geoLocation = jsonObject.getString("geoLocation");
            this.ip = jsonObject.getString("ip");
            this.city = jsonObject.getString("city");
            this.userKey = jsonObject.getString("userKey");
            this.deviceId = jsonObject.getString("deviceId");
            this.sdkVersion = jsonObject.getString("sdkVersion");
            this.carrier = jsonObject.getString("carrier");
            this.sessionKey = jsonObject.getString("sessionKey");
            this.emulator = reportInfo.isEmulator();
        }
    }

    /**
     * One network breadcrumb entry.
     */
    static class NetworkBreadcrumb {

        private String pageName = "";
        private String requestUrl = "";
        private String referrer = "";
        private String title = "";
        private int statusCode = -1;
        private String errorText = "";
        private int retryCount = -1;
        private long startTime = -1L;
        private long endTime = -1L;
        private String contentType = "";
        private long byteCount = -1L;
        private String origin = "";
        private String detail = "";
        private boolean useNative;

        /**
         * Every string argument is null-checked and stored as an empty string instead, so the
         * serializers never receive null text; numeric arguments are stored as given.
         */
        NetworkBreadcrumb(String pageName, String method, String url, String contentType, int statusCode,
                          String errorText, int retryCount, long startTime, long endTime, String origin,
                          long byteCount, String status, String trace, boolean useNative) {
            this.pageName = pageName == null ? "" : pageName;
            this.requestUrl = method == null ? "" : method;
            this.referrer = url == null ? "" : url;
            this.title = contentType == null ? "" : contentType;
            this.statusCode = statusCode;
            this.errorText = errorText == null ? "" : errorText;
            this.retryCount = retryCount;
            this.startTime = startTime;
            this.endTime = endTime;
            this.contentType = origin == null ? "" : origin;
            this.byteCount = byteCount;
            this.origin = status == null ? "" : status;
            this.detail = trace == null ? "" : trace;
            this.useNative = useNative;
        }

        /**
         * Serializes with two values the object does not store, the device time and an order
         * number, placed ahead of the thirteen breadcrumb values.
         */
        byte[] toNativeBytes(long deviceTimeMillis, int orderNum) {
            return FlatbuffersUtils.serializeNetworkBreadcrumbNative(
                    deviceTimeMillis, orderNum,
                    pageName, requestUrl, referrer, title,
                    statusCode, errorText, retryCount, startTime, endTime,
                    contentType, byteCount, origin, detail);
        }

        /**
         * Returns the JSONArray itself so a caller can nest it without reparsing; its thirteen
         * entries start with title and match toJson slot for slot.
         */
        JSONArray toJsonArray() {
            JSONArray array = new JSONArray();
            array.put(this.title);
            array.put(this.pageName);
            array.put(this.requestUrl);
            array.put(this.referrer);
            array.put(this.statusCode);
            array.put("");              // error text slot is always written empty
            array.put(this.retryCount);
            array.put(this.startTime);
            array.put(this.endTime);
            array.put(this.contentType);
            array.put(this.byteCount);
            array.put(this.origin);
            array.put(this.detail);
            return array;
        }

        /**
         * Unlike toNativeBytes, carries no device time or order number, and it passes the stored
         * error text, which the JSON forms leave empty.
         */
        public byte[] toFlatbuffers() {
            return FlatbuffersUtils.serializeNetworkLogDataNative(
                    pageName, requestUrl, referrer, title,
                    statusCode, errorText, retryCount,
                    startTime, endTime, contentType, byteCount,
                    origin, detail);
        }

        /**
         * Same thirteen slots as toJsonArray, rendered to bytes; for a status of 200 the fifth
         * slot holds 200 and the sixth holds "".
         */
        public byte[] toJson() {
            JSONArray array = new JSONArray();
            array.put(this.title);
            array.put(this.pageName);
            array.put(this.requestUrl);
            array.put(this.referrer);
            array.put(this.statusCode);
            array.put("");              // error text slot is always written empty
            array.put(this.retryCount);
            array.put(this.startTime);
            array.put(this.endTime);
            array.put(this.contentType);
            array.put(this.byteCount);
            array.put(this.origin);
            array.put(this.detail);
            return array.toString().getBytes();
        }

        public byte[] toBytes() {
            // useNative, fixed at construction, picks flatbuffers or JSON.
            return this.useNative ? this.toFlatbuffers() : this.toJson();
        }
    }

    /**
     * Short crash record: game code, version, type, crash time and session key.
     */
    static class CrashRecord {
        /**
         * The OS name is fixed; neither constructor changes it.
         */
        private String osName = "android";
        private String gameCode;
        private String version;
        private String sdkVersion = "v1.4.1";
        private int type;
        private long crashDatetime;
        private String sessionKey;
        private boolean useFlatbuffers;

        /**
         * Parses a record written by toJson. Missing keys fall back to "" for text and -1 for type
         * and crashDatetime, which isValid rejects. Android's org.json converts numeric strings in
         * optInt and optLong, so "type":"3" as written by toJson reads back as 3. useFlatbuffers
         * stays false here, so toBytes on a parsed record gives JSON.
         */
        CrashRecord(String jsonString) {
            // For null or empty input, and also when the JSON fails to parse, gameCode, version
            // and sessionKey stay null and type and crashDatetime stay 0, so isValid returns false
            // on the empty gameCode.
            if (TextUtils.isEmpty(jsonString)) {
                return;
            }

            try {
                final JSONObject jsonObject = new JSONObject(jsonString);
                this.gameCode = jsonObject.optString("gameCd", "");
                this.version = jsonObject.optString("version", "");
                // Reads the same "SDKVer" key that toJson writes; when absent it becomes "" rather
                // than the class default.
                this.sdkVersion = jsonObject.optString("SDKVer", "");
                this.type = jsonObject.optInt("type", -1);
                this.crashDatetime = jsonObject.optLong("crashDatetime", -1);
                this.sessionKey = jsonObject.optString("sessionKey", "");
            } catch (JSONException ignored) {
            }
        }

        /**
         * Builds a fresh record; the flatbuffers flag here is what toBytes later uses.
         */
        CrashRecord(String gameCode, String version, int crashTypeId, long crashDatetime, String sessionKey, boolean flatbuffers) {
            this.gameCode = gameCode;
            this.version = version;
            this.sdkVersion = "v1.4.1";
            this.type = crashTypeId;
            this.crashDatetime = crashDatetime;
            this.sessionKey = sessionKey;
            this.useFlatbuffers = flatbuffers;
        }

        public String getVersion() {
            return this.version;
        }

        public long getCrashDatetime() {
            return this.crashDatetime;
        }

        public int getType() {
            return this.type;
        }

        public String getGameCode() {
            return this.gameCode;
        }

        public String getSessionKey() {
            return this.sessionKey;
        }

        /**
         * All five must be present: the three strings non-empty and type and crashDatetime not -1.
         * A record with type 0 and time 0 still passes when the strings are set.
         */
        boolean isValid() {
            return !TextUtils.isEmpty(gameCode)
                    && !TextUtils.isEmpty(version)
                    && !TextUtils.isEmpty(sessionKey)
                    && type != -1
                    && crashDatetime != -1;
        }

        public byte[] toBytes() {
            return this.useFlatbuffers ? this.toFlatbuffers() : this.toJson();
        }

        public byte[] toFlatbuffers() {
            // Positional arguments in the same order as the JSON keys, starting with the fixed OS
            // name.
            return FlatbuffersUtils.serializeCrashRecord(this.osName, this.gameCode, this.version, this.sdkVersion, this.type, this.crashDatetime, this.sessionKey);
        }

        public byte[] toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("os", this.osName);
                object.put("gameCd", this.gameCode);
                object.put("version", this.version);
                object.put("SDKVer", this.sdkVersion);
                // type and crashDatetime are written as strings, so type 3 appears as "3"; the
                // JSON constructor converts them back.
                object.put("type", String.valueOf(this.type));
                object.put("crashDatetime", String.valueOf(this.crashDatetime));
                object.put("sessionKey", this.sessionKey);
                return object.toString().getBytes();
            } catch (JSONException e) {
                return new byte[0];
            }
        }
    }

    /**
     * Full crash report payload.
     */
    static class CrashReport {
        /**
         * Starts as the OS release from the static copy; it is written as userInfo os and replaced
         * on reload by the saved value.
         */
        private String osName = osVersion;
        private String sdkVersion = "v1.4.1";
        private String appVersion = "";
        private String versionCode = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCode = "";
        private String unityVersion = "";
        private String unrealVersion = "";
        private String geoLocation = "";
        private String city = "";
        /**
         * Flatbuffer-encoded library entries, filled only in flatbuffers mode and only with
         * entries that pass verification.
         */
        private ArrayList<byte[]> binaryFiles = new ArrayList<>();
        /**
         * Name and hash pairs for each library, filled whatever the format, because toJsonCompact
         * saves them and the loading constructor rebuilds binaryFiles from them.
         */
        private JSONArray soFileInfo = new JSONArray();
        private long crashDatetime = -1;
        private int tag = -1;
        private int type = -1;
        private String exceptionName = "";
        private String exceptionDetail = "";
        /**
         * ndkDump holds the Base64 text of a native dump for JSON output and ndkDumpBytes the raw
         * bytes for flatbuffers; only the loading constructor fills either, and only one of the
         * two.
         */
        private String ndkDump = "";
        private byte[] ndkDumpBytes = new byte[]{};
        private ArrayList<byte[]> breadcrumbs = new ArrayList<>(0);
        /**
         * -1 marks a memory or storage figure not yet supplied; withCrashDetails overwrites every
         * one of these.
         */
        private long memFree = -1;
        private long memTotal = -1;
        private long memFreeVm = -1;
        private long memMaxVm = -1;
        private long diskTotal = -1;
        private long diskFree = -1;
        private long sdTotal = -1;
        private long sdFree = -1;
        private long nativeHeapTotalSize = -1;
        private long nativeHeapAllocatedSize = -1;
        private long nativeHeapFreeSize = -1;
        private String carrier = "";
        private int battery = -1;
        private int orientation = -1;
        /**
         * toJsonCompact saves this path, and the loading constructor reads the file it names and
         * then deletes it.
         */
        private String ndkDumpPath = "";
        private String lastLogcat = "";
        private String platformVersion = "";
        private String platformErrorLocation = "";
        private String platformErrorApiName = "";
        private int platformErrorCode = -1;
        private String sessionKey = "";
        private boolean emulator;
        private String vendorUserKey = "";
        private String vendorDeviceId = "";
        /**
         * Text snapshot of ExtraData taken by withCrashDetails, or on reload the contents of the
         * per-session context file.
         */
        private String context = "";
        private CoreComponent reportInfo;
        private boolean useFlatbuffers;

        /**
         * Builds a report from the current app and device state.
         */
        CrashReport(Context context, CoreComponent reportInfo, boolean flatbuffers) {
            this.reportInfo = reportInfo;

            final PackageInfo packageInfo = CrashUtils.getPackageInfo(context);
            this.appVersion = packageInfo == null || packageInfo.versionName == null ? "not set" : packageInfo.versionName;
            // versionCode is kept as text; a null PackageInfo gives an empty string while
            // appVersion falls back to "not set".
            this.versionCode = packageInfo == null ? "" : String.valueOf(packageInfo.versionCode);
            this.packageName = context.getPackageName();
            this.deviceId = reportInfo.getAndroidId();
            this.geoLocation = reportInfo.getCountryCode();
            this.city = reportInfo.getIsoCity();

            // Each map entry is a library name with its hash, as computed by
            // CrashUtils.getLibraryHashes from the application context.
            Map<String, String> libs = CrashUtils.getLibraryHashes(context.getApplicationContext());

            for (Map.Entry<String, String> entry : libs.entrySet()) {
                String name = entry.getKey();
                String hash = entry.getValue();

                // Flatbuffer entries are built only in flatbuffers mode and dropped when
                // BINARY_FILE verification fails, so binaryFiles can be shorter than soFileInfo.
                if (flatbuffers) {
                    byte[] binaryFileData = FlatbuffersUtils.serializeBinaryFile(hash, name);

                    if (FlatbuffersUtils.verify(FlatbuffersUtils.DataType.BINARY_FILE, binaryFileData)) {
                        this.binaryFiles.add(binaryFileData);
                    }
                }

                JSONObject soObject = new JSONObject();
                // A JSONException here is ignored and the object is still added, so soFileInfo
                // keeps one entry per library.
                try {
                    soObject.put("name", name);
                    soObject.put("hash", hash);
                } catch (JSONException ignored) {
                }
                this.soFileInfo.put(soObject);
            }

            // userKey is not set here; withCrashDetails or setUserKeyFrom fills it.
            this.gameCode = reportInfo.getAppId();
            this.unityVersion = reportInfo.getUnityVersion();
            this.unrealVersion = reportInfo.getUnrealVersion();
            this.sessionKey = reportInfo.getSessionId2();
            this.emulator = reportInfo.isEmulator();
            this.useFlatbuffers = flatbuffers;
        }

        /**
         * Picks the format chosen at construction or load; withCrashDetails or the loading
         * constructor should have filled the crash fields first, or their -1 and empty defaults
         * are sent.
         */
        public byte[] toBytes() {
            return this.useFlatbuffers ? this.toFlatbuffers() : this.toJson();
        }

        /**
         * Fills the crash-specific fields and returns this for chaining after the constructor. It
         * also re-reads user name, Android id, player id and device key from reportInfo, so a user
         * key set with setUserKeyFrom before this call is overwritten. The breadcrumbs list is
         * stored by reference and ndkDumpPath without a null check.
         */
        CrashReport withCrashDetails(long crashDatetime, int dataType, int crashType, String exceptionName, String exceptionDetail,
                                     String ndkDumpPath, ArrayList<byte[]> breadcrumbs, long memoryFree, long memoryTotal, long virtualMemoryFree,
                                     long virtualMemoryMax, long diskTotal, long diskFree, long sdTotal, long sdFree,
                                     long nativeHeapTotal, long nativeHeapAllocated, long nativeHeapFree, String carrier,
                                     int battery, int batteryStatus, String logcat, String platformVersion, String unxoSessionId,
                                     String exceptionPosition, int handled) {
            this.crashDatetime = crashDatetime;
            this.tag = dataType;
            this.type = crashType;
            this.exceptionName = exceptionName == null ? "" : exceptionName;
            this.exceptionDetail = exceptionDetail == null ? "" : exceptionDetail;
            this.ndkDumpPath = ndkDumpPath;
            this.breadcrumbs = breadcrumbs;
            this.memFree = memoryFree;
            this.memTotal = memoryTotal;
            this.memFreeVm = virtualMemoryFree;
            this.memMaxVm = virtualMemoryMax;
            this.diskTotal = diskTotal;
            this.diskFree = diskFree;
            this.sdTotal = sdTotal;
            this.sdFree = sdFree;
            this.nativeHeapTotalSize = nativeHeapTotal;
            this.nativeHeapAllocatedSize = nativeHeapAllocated;
            this.nativeHeapFreeSize = nativeHeapFree;
            this.carrier = carrier == null ? "" : carrier;
            this.battery = battery;
            this.orientation = batteryStatus;
            this.lastLogcat = logcat == null ? "" : logcat;
            this.platformVersion = platformVersion == null ? "" : platformVersion;
            this.platformErrorLocation = unxoSessionId == null ? "" : unxoSessionId;
            this.platformErrorApiName = exceptionPosition == null ? "" : exceptionPosition;
            this.platformErrorCode = handled;
            this.userKey = this.reportInfo.getUserName();
            this.deviceId = this.reportInfo.getAndroidId();
            this.vendorUserKey = this.reportInfo.getPlayerId();
            this.vendorDeviceId = this.reportInfo.getDeviceKey();
            // Snapshots ExtraData as text at this moment, so later changes to ExtraData do not
            // reach this report.
            this.context = ExtraData.getInstance().toString();

            return this;
        }

        /**
         * Full JSON upload form: most numeric fields become strings, so memFree 2048 is written as
         * "2048", while platformErrorCode and emulator keep their JSON types. Device constants
         * come from the static fields, and ndkDump is empty unless the report was loaded in JSON
         * mode with a dump path.
         */
        public byte[] toJson() {
            JSONObject j = new JSONObject();

            try {
                j.put("version", appVersion);
                j.put("versionCode", versionCode);
                j.put("packageName", packageName);
                j.put("userKey", userKey);
                j.put("deviceId", deviceId);
                j.put("gameCd", gameCode);
                j.put("unityVersion", unityVersion);
                j.put("unrealVersion", unrealVersion);

                JSONObject userInfo = new JSONObject();
                userInfo.put("device", deviceModel);
                userInfo.put("os", this.osName);
                userInfo.put("city", city);
                userInfo.put("geo", geoLocation);
                j.put("userInfo", userInfo);

                j.put("deviceOs", "android");
                j.put("locale", locale);
                j.put("timeZone", timeZone);
                j.put("product", product);
                j.put("brand", brand);
                j.put("cpuType", cpuType);
                j.put("pirated", String.valueOf(pirated));
                j.put("soFileInfo", soFileInfo);

                j.put("crashDatetime", String.valueOf(crashDatetime));
                j.put("tag", String.valueOf(tag));
                j.put("type", String.valueOf(type));
                j.put("exceptionName", exceptionName);
                j.put("exceptionDetail", exceptionDetail);

                j.put("memfree", String.valueOf(memFree));
                j.put("memtotal", String.valueOf(memTotal));
                j.put("memFreeVm", String.valueOf(memFreeVm));
                j.put("memMaxVm", String.valueOf(memMaxVm));
                j.put("disktotal", String.valueOf(diskTotal));
                j.put("diskfree", String.valueOf(diskFree));
                j.put("sdtotal", String.valueOf(sdTotal));
                j.put("sdfree", String.valueOf(sdFree));
                j.put("nativeHeapTotalSize", String.valueOf(nativeHeapTotalSize));
                j.put("nativeHeapAllocatedSize", String.valueOf(nativeHeapAllocatedSize));
                j.put("nativeHeapFreeSize", String.valueOf(nativeHeapFreeSize));
                j.put("carrier", carrier);
                j.put("battery", String.valueOf(battery));
                j.put("orientation", String.valueOf(orientation));
                j.put("lastLogcat", lastLogcat);
                j.put("platformVersion", platformVersion);
                j.put("platformErrorLocation", platformErrorLocation);
                j.put("platformErrorApiName", platformErrorApiName);
                j.put("platformErrorCode", platformErrorCode);
                j.put("sessionKey", sessionKey);

                j.put("ndkDump", ndkDump);
                j.put("SDKVer", sdkVersion);
                j.put("emulator", emulator);
                j.put("vendorUserKey", vendorUserKey);
                j.put("vendorDeviceId", vendorDeviceId);

                j.put("context", context);

                JSONArray array = new JSONArray();
                for (byte[] breadcrumb : breadcrumbs) {
                    // Unlike the other payloads, each breadcrumb must parse as a JSON object; one
                    // that does not throws JSONException and the whole report becomes an empty
                    // byte array.
                    array.put(new JSONObject(new String(breadcrumb)));
                }
                j.put("breadcrumbs", array);

                return j.toString().getBytes();
            } catch (JSONException e) {
                return new byte[0];
            }
        }

        /**
         * Storage form for the loading constructor: numbers stay numbers, the dump path is saved
         * instead of dump contents, and context, breadcrumbs, locale, time zone, brand, product,
         * CPU and rooted flag are left out.
         */
        public byte[] toJsonCompact() {
            // Keeps raw values and the dump path so the loading constructor can read the report back
            try {
                JSONObject j = new JSONObject();
                j.put("version", this.appVersion);
                j.put("versionCode", this.versionCode);
                j.put("packageName", this.packageName);
                // The user key is read from reportInfo at save time rather than taken from the
                // field.
                j.put("userKey", this.reportInfo.getUserName());
                j.put("deviceId", this.deviceId);
                j.put("gameCd", this.gameCode);
                j.put("unityVersion", this.unityVersion);
                j.put("unrealVersion", this.unrealVersion);

                JSONObject userInfo = new JSONObject();
                userInfo.put("device", deviceModel);
                // Uses the static OS release directly; on a freshly built report this equals
                // osName.
                userInfo.put("os", osVersion);
                userInfo.put("city", city);
                userInfo.put("geo", geoLocation);
                j.put("userInfo", userInfo);

                j.put("soFileInfo", soFileInfo);

                j.put("crashDatetime", crashDatetime);
                j.put("tag", tag);
                j.put("type", type);
                j.put("exceptionName", exceptionName);
                j.put("exceptionDetail", exceptionDetail);

                j.put("memfree", memFree);
                j.put("memtotal", memTotal);
                j.put("memFreeVm", memFreeVm);
                j.put("memMaxVm", memMaxVm);
                j.put("disktotal", diskTotal);
                j.put("diskfree", diskFree);
                j.put("sdtotal", sdTotal);
                j.put("sdfree", sdFree);
                j.put("nativeHeapTotalSize", nativeHeapTotalSize);
                j.put("nativeHeapAllocatedSize", nativeHeapAllocatedSize);
                j.put("nativeHeapFreeSize", nativeHeapFreeSize);
                j.put("carrier", carrier);
                j.put("battery", battery);
                j.put("orientation", orientation);
                j.put("lastLogcat", lastLogcat);
                j.put("platformVersion", platformVersion);
                j.put("platformErrorLocation", platformErrorLocation);
                j.put("platformErrorApiName", platformErrorApiName);
                j.put("platformErrorCode", platformErrorCode);
                j.put("sessionKey", sessionKey);

                j.put("ndkDumpPath", ndkDumpPath);
                j.put("SDKVer", "v1.4.1");
                j.put("emulator", emulator);
                j.put("vendorUserKey", this.reportInfo.getPlayerId());
                j.put("vendorDeviceId", this.reportInfo.getDeviceKey());

                return j.toString().getBytes();
            } catch (JSONException e) {
                return new byte[0];
            }
        }

        /**
         * Passes fifty-two positional values with primitives autoboxed; binaryFiles, ndkDumpBytes
         * and breadcrumbs go in as the list and array objects themselves, and pirated as the int.
         */
        public byte[] toFlatbuffers() {
            return FlatbuffersUtils.serializeCrashReport(new Object[]{deviceModel, product, brand, "android", osName,
                    cpuType, sdkVersion, locale, pirated, timeZone, appVersion,
                    versionCode, packageName, userKey, deviceId, gameCode,
                    unityVersion, unrealVersion, geoLocation, city, binaryFiles, crashDatetime, tag,
                    type, exceptionName, exceptionDetail, ndkDumpBytes, breadcrumbs, memFree, memTotal,
                    memFreeVm, memMaxVm, diskTotal, diskFree, sdTotal, sdFree,
                    nativeHeapTotalSize, nativeHeapAllocatedSize, nativeHeapFreeSize,
                    carrier, battery, orientation, lastLogcat, platformVersion,
                    platformErrorLocation, platformErrorApiName, platformErrorCode,
                    sessionKey, emulator, vendorUserKey, vendorDeviceId, context});
        }

        /**
         * Overrides userKey; withCrashDetails resets it from reportInfo, so the order of the two
         * calls decides which value is sent.
         */
        void setUserKeyFrom(String gamerId) {
            this.userKey = gamerId;
        }

        /**
         * Rebuilds a report from the form written by {@link #toJsonCompact()}.
         */
        CrashReport(CoreComponent reportInfo, byte[] reportData, ArrayList<byte[]> breadcrumbs, boolean useFlatbuffers) throws JSONException {
            this.reportInfo = reportInfo;
            this.useFlatbuffers = useFlatbuffers;

            // Decodes with the platform charset, UTF-8 on Android, the same one toJsonCompact
            // encodes with.
            final String jsonString = new String(reportData);
            final JSONObject jsonObject = new JSONObject(jsonString);

            // getString, getLong and getInt throw JSONException for a missing key, so a save
            // lacking any required field fails the whole load; only ndkDumpPath, emulator and the
            // two vendor ids are optional.
            this.appVersion = jsonObject.getString("version");
            this.versionCode = jsonObject.getString("versionCode");
            this.packageName = jsonObject.getString("packageName");
            this.userKey = jsonObject.getString("userKey");
            this.deviceId = jsonObject.getString("deviceId");
            this.gameCode = jsonObject.getString("gameCd");
            this.unityVersion = jsonObject.getString("unityVersion");
            this.unrealVersion = jsonObject.getString("unrealVersion");
            this.sdkVersion = jsonObject.getString("SDKVer");

            final JSONObject userInfo = jsonObject.getJSONObject("userInfo");
            this.geoLocation = userInfo.getString("geo");
            this.city = userInfo.getString("city");
            // Restores osName from the saved userInfo os, so the reloaded report keeps the OS
            // release from save time.
            this.osName = userInfo.getString("os");

            JSONArray soFiles = jsonObject.getJSONArray("soFileInfo");

            ArrayList<byte[]> binaryFiles = new ArrayList<>();
            for (int i = 0; i < soFiles.length(); i++) {
                JSONObject soInfo = soFiles.getJSONObject(i);
                String name = soInfo.getString("name");
                String hash = soInfo.getString("hash");

                // binaryFiles is rebuilt from the saved pairs only for flatbuffers output, with
                // the same verification as the building constructor; soFileInfo keeps the saved
                // array as is.
                if (useFlatbuffers) {
                    byte[] binaryFileData = FlatbuffersUtils.serializeBinaryFile(hash, name);

                    if (FlatbuffersUtils.verify(FlatbuffersUtils.DataType.BINARY_FILE, binaryFileData)) {
                        binaryFiles.add(binaryFileData);
                    }
                }
            }
            this.binaryFiles = binaryFiles;
            this.soFileInfo = soFiles;

            // Read as raw numbers, which is how toJsonCompact writes them.
            this.crashDatetime = jsonObject.getLong("crashDatetime");
            this.tag = jsonObject.getInt("tag");
            this.type = jsonObject.getInt("type");
            this.exceptionName = jsonObject.getString("exceptionName");
            this.exceptionDetail = jsonObject.getString("exceptionDetail");

            this.memFree = jsonObject.getLong("memfree");
            this.memTotal = jsonObject.getLong("memtotal");
            this.memFreeVm = jsonObject.getLong("memFreeVm");
            this.memMaxVm = jsonObject.getLong("memMaxVm");
            this.diskTotal = jsonObject.getLong("disktotal");
            this.diskFree = jsonObject.getLong("diskfree");
            this.sdTotal = jsonObject.getLong("sdtotal");
            this.sdFree = jsonObject.getLong("sdfree");
            this.nativeHeapTotalSize = jsonObject.getLong("nativeHeapTotalSize");
            this.nativeHeapAllocatedSize = jsonObject.getLong("nativeHeapAllocatedSize");
            this.nativeHeapFreeSize = jsonObject.getLong("nativeHeapFreeSize");
            this.carrier = jsonObject.getString("carrier");
            this.battery = jsonObject.getInt("battery");
            this.orientation = jsonObject.getInt("orientation");
            this.lastLogcat = jsonObject.getString("lastLogcat");
            this.platformVersion = jsonObject.getString("platformVersion");
            this.platformErrorLocation = jsonObject.getString("platformErrorLocation");
            this.platformErrorApiName = jsonObject.getString("platformErrorApiName");
            this.platformErrorCode = jsonObject.getInt("platformErrorCode");
            this.sessionKey = jsonObject.getString("sessionKey");

            // optString gives "" when the key is absent, which skips the dump step.
            this.ndkDumpPath = jsonObject.optString("ndkDumpPath");
            if (!TextUtils.isEmpty(this.ndkDumpPath)) {
                // The dump is read once and kept in one form only: raw bytes for flatbuffers,
                // Base64 text for JSON.
                final byte[] ndkDumpDatas = CrashUtils.readDumpFile(this.ndkDumpPath);
                if (useFlatbuffers) {
                    this.ndkDumpBytes = ndkDumpDatas;
                } else {
                    this.ndkDump = CrashUtils.encodeBase64(ndkDumpDatas);
                }

                try {
                    // The file is deleted after its contents are copied, so loading the same saved
                    // JSON a second time finds no dump; a SecurityException from the delete is
                    // ignored.
                    new File(this.ndkDumpPath).delete();
                } catch (SecurityException ignored) {
                }
            }

            // Supplied by the caller, since the compact form does not save breadcrumbs; stored by
            // reference.
            this.breadcrumbs = breadcrumbs;

            // Each of these three keys falls back to reportInfo when absent, so a save written
            // without them still loads.
            if (jsonObject.has("emulator")) {
                this.emulator = jsonObject.optBoolean("emulator", false);
            } else {
                this.emulator = reportInfo.isEmulator();
            }
            if (jsonObject.has("vendorUserKey")) {
                this.vendorUserKey = jsonObject.optString("vendorUserKey", "");
            } else {
                this.vendorUserKey = reportInfo.getPlayerId();
            }
            if (jsonObject.has("vendorDeviceId")) {
                this.vendorDeviceId = jsonObject.optString("vendorDeviceId", "");
            } else {
                this.vendorDeviceId = reportInfo.getDeviceKey();
            }

            // Context lives in a separate file named by the session key under the app files
            // directory; it is read when non-empty and then deleted whatever its contents, so it
            // is consumed once. With an empty session key the file step is skipped and context
            // stays empty.
            if (!TextUtils.isEmpty(this.sessionKey)) {
                File file = new File(reportInfo.getContext().getFilesDir() + File.separator + "/nmscrash" + File.separator + "/dump_context" + File.separator + this.sessionKey);
                byte[] contextBytes = CrashFiles.readFileBytes(file);
                if (contextBytes != null && contextBytes.length > 0) {
                    this.context = new String(contextBytes);
                }
                file.delete();
            }
        }
    }

    /**
     * App-level info report.
     */
    static class AppInfoReport {
        /**
         * Qualified with the outer class name because a bare name here would refer to the field
         * being declared; the same holds for osVersion below.
         */
        private String deviceModel = ReportPayloads.deviceModel;
        private String osName = "android";
        private String osVersion = ReportPayloads.osVersion;
        private String sdkVersion = "v1.4.1";
        private String appVersion;
        private String packageName;
        private String userKey;
        private String deviceId;
        private String gameCode;
        private String geoLocation;
        private String city;
        /**
         * Field initializers run before the constructor body, so this is the value of
         * CrashUtils.getServerTimeMillis() when the object is built, not when it is serialized.
         */
        private long reportDatetime = CrashUtils.getServerTimeMillis();
        /**
         * toFlatbuffers passes an empty literal in the memory-warning position, while toJson
         * writes this field; both are empty.
         */
        private String memoryWarning = "";
        private String carrier;
        private String sessionKey;
        private boolean emulator;
        private String networkKind;
        private CoreComponent reportInfo;
        boolean useFlatbuffers;

        /**
         * Copies every value from reportInfo, app version and package name included, instead of
         * reading PackageInfo as the other header payloads do.
         */
        AppInfoReport(CoreComponent reportInfo, boolean flatbuffers) {
            this.reportInfo = reportInfo;
            this.appVersion = reportInfo.getAppVersionName();
            this.packageName = reportInfo.getPackageName2();
            this.userKey = reportInfo.getUserName();
            this.deviceId = reportInfo.getAndroidId();
            this.gameCode = reportInfo.getAppId();
            this.geoLocation = reportInfo.getCountryCode();
            this.city = reportInfo.getIsoCity();
            this.carrier = reportInfo.getMccMnc();
            this.sessionKey = reportInfo.getSessionId2();
            this.emulator = reportInfo.isEmulator();
            this.networkKind = reportInfo.getNetworkType();
            this.useFlatbuffers = flatbuffers;
        }

        public byte[] toBytes() {
            return this.useFlatbuffers ? this.toFlatbuffers() : this.toJson();
        }

        public byte[] toFlatbuffers() {
            // Nineteen positional arguments; player id and device key are read from reportInfo at
            // this call.
            return FlatbuffersUtils.serializeAppInfo(this.deviceModel, this.osName, this.osVersion, this.sdkVersion, this.appVersion,
                    this.packageName, this.userKey, this.deviceId, this.gameCode, this.geoLocation,
                    this.city, this.reportDatetime, "", this.carrier, this.sessionKey,
                    this.emulator, this.networkKind, this.reportInfo.getPlayerId(), this.reportInfo.getDeviceKey());
        }

        public byte[] toJson() {
            JSONObject j = new JSONObject();

            try {
                j.put("gameCd", this.gameCode);
                j.put("packageName", this.packageName);
                j.put("deviceOs", this.osName);
                j.put("appVersion", this.appVersion);
                j.put("deviceModel", this.deviceModel);
                j.put("deviceOsVer", this.osVersion);
                j.put("geoLocation", this.geoLocation);
                j.put("city", this.city);
                j.put("userKey", this.userKey);
                j.put("deviceId", this.deviceId);
                j.put("sdkVersion", this.sdkVersion);
                // Written as a number, unlike CrashReport, which writes its time as a string.
                j.put("reportDatetime", reportDatetime);
                j.put("memoryWarning", memoryWarning);
                j.put("carrier", this.carrier);
                j.put("sessionKey", this.sessionKey);
                j.put("emulator", this.emulator);
                j.put("networkKind", this.networkKind);
                j.put("vendorUserKey", this.reportInfo.getPlayerId());
                j.put("vendorDeviceId", this.reportInfo.getDeviceKey());

                return j.toString().getBytes();
            } catch (JSONException e) {
                // An empty byte array signals that the JSON could not be built.
                return new byte[0];
            }
        }
    }
}
