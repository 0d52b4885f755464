/*
 * Builds and sends the HTTP calls for a game session: sign-in, token refresh, and OTP issue,
 * lookup and verification against an auth base URL, plus the deprecated constants fetch. Each auth
 * call first passes the base URL through checkAuthUrl, appends a fixed path, sets a JSON Accept
 * header and hands a string parameter map to an HttpAsyncTask, whose listener receives the reply.
 * The constants calls may answer at once from saved constants, then query the constants server
 * with the saved checksum and retry once on a 502 reply. The reply body goes through parseResult,
 * which stores city, country and client IP and saves a new constants set only when checkConstants
 * accepts it.
 */
package com.zalvovan.network;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.CookieHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionNetwork {
    private static final String TAG = SessionNetwork.class.getName();

    /**
     * Keys that checkConstants requires in the constants map when the service code is
     * "netmarbles"; a reply missing any of them is not saved.
     */
    public static final String[] NETMARBLES_URLS = new String[] { "attributionUrl", "applicationSignUrl", "authUrl",
            "consultUrl", "couponUrl", "gameInfoUrl", "loginUrl", "logUrl", "marblePopUrl", "noticeUrl", "pushUrl",
            "reviewInfoUrl", "reviewUrl", "webviewUrl", "cafeUrl", "latencyUrl", "columbusPushUrl", "eventCalendarUrl"

    };
    /**
     * Keys that checkConstants requires for the "security" service code.
     */
    public static final String[] SECURITY_URLS = new String[] { "iv", "key", "salt" };

    /**
     * getConstants and getGMC2 compare against this with case-sensitive equals, while
     * checkConstants matches its literal case-insensitively.
     */
    public static final String SECURITY = "security";


    /**
     * Path suffixes appended to the auth base URL. For example, a base ending in /auth becomes
     * /auth/signin for sign-in.
     */
    private static final String SIGN_IN = "/signin";
    private static final String REFRESH = "/refresh";
    private static final String PROFILES = "/profiles";
    private static final String CHANNEL_GET = "/channel/get";
    private static final String CHANNEL_SET = "/channel/set";
    private static final String REQUEST_OTP_INFO = "/otp";
    private static final String OTP_ISSUE = "/otp/issue";
    private static final String OTP_VERIFY = "/otp/verify";

    /**
     * Values for signIn. Each field is sent as a parameter of the same name, and a null or empty
     * adId is sent as an empty string.
     */
    public static class SignInInfos {
        public String gameCode;
        public String deviceKey;
        public String playerId;
        public String nmDeviceKey;
        public String countryCode;
        public String adId;
    }

    /**
     * Values for otpIssue. The int fields are sent as decimal strings.
     */
    public static class OTPIssueInfos {
        public String gameCode;
        public String gameToken;
        public String playerId;
        public String deviceKey;
        public String nmDeviceKey;
        public int otpLength;
        public int otpLifeCycle;
        public int period;
    }

    /**
     * Values for requestOTPInfo. Unlike OTPIssueInfos, it carries the user's otpCode instead of a
     * length and a lifetime.
     */
    public static class OTPRequestInfos {
        public String gameCode;
        public String gameToken;
        public String playerId;
        public String deviceKey;
        public String nmDeviceKey;
        public String otpCode;
        public int period;
    }

    /**
     * Values for otpVerify, which sends no period.
     */
    public static class OTPVerifyInfos {
        public String gameCode;
        public String playerId;
        public String deviceKey;
        public String nmDeviceKey;
        public String otpCode;
        public String gameToken;
    }

    public static void signIn(String authUrl, SignInInfos signInInfos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request signIn");
        // On a null or empty authUrl, the listener has already received a SERVICE error, so
        // nothing is sent.
        if (!checkAuthUrl(authUrl, listener)) {
            return;
        }

        authUrl += SIGN_IN;
        HttpAsyncTask task = new HttpAsyncTask(authUrl, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("deviceKey", signInInfos.deviceKey);
        parameters.put("gameCode", signInInfos.gameCode);
        parameters.put("playerId", signInInfos.playerId);
        parameters.put("nmDeviceKey", signInInfos.nmDeviceKey);
        parameters.put("countryCode", signInInfos.countryCode);
        // The adId key is always present, as an empty string when the caller gave none. The other
        // values are put as given, null included.
        String adId = new String();
        if (!TextUtils.isEmpty(signInInfos.adId)) {
            adId = signInInfos.adId;
        }
        parameters.put("adId", adId);
        task.execute(parameters, listener);
    }

    public static void signIn(String playerId, String deviceKey, String nmDeviceKey,
            String countryCode, String adId, HttpAsyncTask.HttpAsyncTaskListener listener) {

        // The base URL comes from PlatformDetails and the game code from Configuration. A missing
        // authUrl ends in the same listener error as the other overload.
        String authUrl = PlatformDetails.INSTANCE.get("authUrl");

        SignInInfos signInInfos = new SignInInfos();
        signInInfos.gameCode = Configuration.getGameCode();
        signInInfos.deviceKey = deviceKey;
        signInInfos.playerId = playerId;
        signInInfos.nmDeviceKey = nmDeviceKey;
        signInInfos.countryCode = countryCode;
        signInInfos.adId = adId;

        signIn(authUrl, signInInfos, listener);
    }

    public static void refresh(String authUrl, String deviceKey, String playerId, String gameCode, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request refresh");
        if (!checkAuthUrl(authUrl, listener)) {
            return;
        }

        authUrl += REFRESH;
        // Refresh is the only auth call here that uses GET. The others POST.
        HttpAsyncTask task = new HttpAsyncTask(authUrl, "GET");
        task.addHeader("Accept", "application/json");

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("gameToken", gameToken);
        parameters.put("gameCode", gameCode);
        parameters.put("playerId", playerId);
        parameters.put("deviceKey", deviceKey);
        task.execute(parameters, listener);
    }

    public static void otpIssue(String authUrl, OTPIssueInfos otpIssueInfo, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request otp issue");
        if (!checkAuthUrl(authUrl, listener)) {
            return;
        }

        authUrl += OTP_ISSUE;
        HttpAsyncTask task = new HttpAsyncTask(authUrl, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("playerId", otpIssueInfo.playerId);
        parameters.put("deviceKey", otpIssueInfo.deviceKey);
        parameters.put("gameCode", otpIssueInfo.gameCode);
        parameters.put("gameToken", otpIssueInfo.gameToken);
        // Ints become decimal strings, so an otpLength of 6 is sent as "6". includeHistories is
        // always sent as "true".
        parameters.put("otpLength", String.valueOf(otpIssueInfo.otpLength));
        parameters.put("otpLifeCycle", String.valueOf(otpIssueInfo.otpLifeCycle));
        parameters.put("includeHistories", String.valueOf(true));
        parameters.put("period", String.valueOf(otpIssueInfo.period));
        parameters.put("nmDeviceKey", otpIssueInfo.nmDeviceKey);
        task.execute(parameters, listener);
    }

    public static void requestOTPInfo(String authUrl, OTPRequestInfos otpRequestInfo, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request opt info");
        if (!checkAuthUrl(authUrl, listener)) {
            return;
        }

        authUrl += REQUEST_OTP_INFO;
        // The request shape matches otpIssue except that otpCode replaces otpLength and
        // otpLifeCycle.
        HttpAsyncTask task = new HttpAsyncTask(authUrl, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("playerId", otpRequestInfo.playerId);
        parameters.put("deviceKey", otpRequestInfo.deviceKey);
        parameters.put("gameCode", otpRequestInfo.gameCode);
        parameters.put("gameToken", otpRequestInfo.gameToken);
        parameters.put("otpCode", otpRequestInfo.otpCode);
        parameters.put("includeHistories", String.valueOf(true));
        parameters.put("period", String.valueOf(otpRequestInfo.period));
        parameters.put("nmDeviceKey", otpRequestInfo.nmDeviceKey);
        task.execute(parameters, listener);
    }

    public static void otpVerify(String authUrl, OTPVerifyInfos otpVerifyInfo, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request otp verify");
        if (!checkAuthUrl(authUrl, listener)) {
            return;
        }

        authUrl += OTP_VERIFY;
        HttpAsyncTask task = new HttpAsyncTask(authUrl, "POST");
        task.addHeader("Accept", "application/json");

        // Verify sends neither period nor includeHistories.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("playerId", otpVerifyInfo.playerId);
        parameters.put("deviceKey", otpVerifyInfo.deviceKey);
        parameters.put("gameCode", otpVerifyInfo.gameCode);
        parameters.put("gameToken", otpVerifyInfo.gameToken);
        parameters.put("otpCode", otpVerifyInfo.otpCode);
        parameters.put("nmDeviceKey", otpVerifyInfo.nmDeviceKey);
        task.execute(parameters, listener);
    }

    /**
     * The urls map is null whenever the fetch or parse failed.
     */
    @Deprecated
    public interface GetGMC2Listener {
        void onGetGMC2(Result result, Map<String, String> urls);
    }

    public static final String CHANNEL_EMA = "0";
    public static final String CHANNEL_FACEBOOK = "1";
    public static final String CHANNEL_GOOGLE_PLUS = "5";

    /**
     * Default constants endpoint. It is used unless Configuration.getGMC2Url returns a non-empty
     * URL.
     */
    @Deprecated
    private static final String GMC2 = "https://mobileapi.gameportal.example/v2/commonCs/getKey";

    /**
     * Sent as localeCode on every constants request, whatever the device locale.
     */
    @Deprecated
    private static final String LOCALE = "ko_kr";

    /**
     * Service code used by the short getConstants overload.
     */
    @Deprecated
    private static final String SERVICE_CODE = "netmarbles";

    /**
     * Sends one GET for constants and reports the outcome to getGMC2Listener. On HTTP success, the
     * listener gets the parsed map, or an error Result with null when parseResult yields nothing.
     * On any other failure, it gets the server's Result with null. A 502 with isRetry set repeats
     * the request once with isRetry false, so at most two requests go out and only the last
     * outcome reaches the listener.
     */
    @Deprecated
    private static void getGMC2ToServer(final Context context, final String serviceCode, final String zone, String url, Map<String, String> parameters,
            final GetGMC2Listener getGMC2Listener, final boolean isRetry) {
        Log.d(TAG, "Request hubworksS constants");
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.execute(parameters, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String data) {
                if (result.isSuccess()) {
                    Map<String, String> urls = parseResult(context, serviceCode, zone, data);
                    if (urls == null) {
                        // The HTTP call succeeded but the body gave no usable constants, so the
                        // caller still sees a failure Result.
                        result = new Result(196610, "No constants, Error is occured.");
                    }
                    if (getGMC2Listener != null) {
                        getGMC2Listener.onGetGMC2(result, urls);
                    }
                } else {
                    if (HttpURLConnection.HTTP_BAD_GATEWAY == result.getCode()) {
                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + ((true == isRetry) ? "true" : "false"));
                        if (true == isRetry) {
                            // The repeat passes false, which ends the retry chain after this
                            // attempt.
                            getGMC2ToServer(context, serviceCode, zone, url, parameters, getGMC2Listener, false);
                            return;
                        }
                    }
                    if (getGMC2Listener != null) {
                        getGMC2Listener.onGetGMC2(result, null);
                    }
                }

            }
        });
    }

    /**
     * Stores the isoCity of the first geoIPs entry whose type is 1, then stops. Without such an
     * entry, nothing is stored. A missing isoCity is stored as null.
     */
    private static void parseCity(final Context context, JSONObject jsonObject) {
        JSONArray geoIPArray = jsonObject.optJSONArray("geoIPs");
        if (geoIPArray == null) {
            return;
        }
        for (int i = 0; i < geoIPArray.length(); i++) {
            JSONObject geoIP = geoIPArray.optJSONObject(i);
            if (geoIP != null) {
                int type = geoIP.optInt("type", -1);
                final int CITY = 1;
                if (CITY == type) {
                    String isoCity = geoIP.optString("isoCity", null);
                    Log.v(TAG, "isoCity : " + isoCity);
                    SessionDataManager.setCity(context, isoCity);
                    break;
                }
            }
        }
    }

    /**
     * Returns the url map, or null on an empty body, invalid JSON, resCode FAIL, a missing or
     * empty result array, or missing required keys. City, country and client IP are stored before
     * resCode is checked, so they are kept even when null is returned.
     */
    private static Map<String,String> parseResult(final Context context, final String serviceCode, final String zone, String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        parseCity(context, jsonObject);

        String countryCode = jsonObject.optString("geoLocation", null);
        if (countryCode != null) {
            SessionDataManager.setCountryCode(context, countryCode);
            // The cookie value is read back from SessionDataManager after storing, rather than
            // taken straight from the reply.
            countryCode = SessionDataManager.getCountryCode(context);
            Log.v(TAG, "countryCode : " + countryCode);
            // The same countryCode cookie is set on each domain, both with and without a leading
            // dot.
            CookieHelper.setCookie(context, ".gamesvc.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, "gamesvc.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, ".gameportal.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, "gameportal.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, ".gameportal-cn.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, "gameportal-cn.example", "countryCode", countryCode);
        }

        String clientIp = jsonObject.optString("clientIp", null);
        if (clientIp != null) {
            SessionDataManager.setClientIP(context, clientIp);
        }

        // A missing resCode counts as 1, which is FAIL.
        int resCode = jsonObject.optInt("resCode", 1);

        final int FAIL = 1;
        final int EQUAL = 2;

        Map<String, String> urls = null;
        if (EQUAL == resCode) {
            Log.d(TAG, "HubworksS constants is equals. return saved data.");
            // EQUAL follows the checksum sent with the request, so the set saved for this service,
            // zone and major version is returned unchanged.
            urls = SessionDataManager.loadConstants(context, serviceCode, zone, Configuration.getMajorVersion());
        } else if (FAIL == resCode) {
            Log.d(TAG, "HubworksS constants server error. return saved data.");
            urls = null;
        } else {
            urls = new HashMap<String, String>();
            JSONArray jsonArray = jsonObject.optJSONArray("result");

            // Takes the raw text after "result": up to, but not including, the body's last
            // character. For a body like {...,"result":[...]} this is the [...] text, and it is
            // what gets saved for later loads.
            String arr = data.substring(data.indexOf("\"result\":")+"\"result\":".length(), data.length()-1);
            if (jsonArray != null && jsonArray.length() != 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject resultObj = jsonArray.optJSONObject(i);
                    if (resultObj != null) {
                        // Entries without a non-empty key are skipped, and a missing value becomes
                        // an empty string. A later duplicate key overwrites the earlier one.
                        String key = resultObj.optString("key", "");
                        if (key.length() != 0) {
                            urls.put(key, resultObj.optString("value", ""));
                        }
                    }
                }

                Log.v(TAG, "serviceCode : " + serviceCode);
                Log.v(TAG, "before save contants, check required urls");
                // Only a set holding every required key is saved. Otherwise null is returned and
                // the previously saved set stays as it was.
                if (checkConstants(urls, serviceCode)) {
                    Log.v(TAG, "OK. done");
                    String majorVer = Configuration.getMajorVersion();
                    SessionDataManager.saveConstants(context, serviceCode, zone, majorVer, arr);
                } else {
                    Log.e(TAG, "Required url not contains. check Hubworks constants server");
                    urls = null;
                }
            } else {
                urls = null;
            }
        }

        return urls;
    }

    /**
     * Passes the fixed "netmarbles" service code and the configured major version as the version.
     * The last flag is passed on as isRefresh.
     */
    @Deprecated
    public static void getGMC2(Context context, String gameCode, String zone, final GetGMC2Listener getGMC2Listener, boolean isRetry) {
        getGMC2(context, "netmarbles", Configuration.getMajorVersion(), gameCode, zone, getGMC2Listener, isRetry);
    }

    /**
     * Sends the same request with the same single 502 retry as getGMC2ToServer. When
     * constantsRefresh is set, saved constants already went out through onGet, so the outcome goes
     * to onRefreshed. Otherwise it goes to onGet.
     */
    @Deprecated
    private static void getConstantsFromServer(final Context context, final String serviceCode, final String zone, String url, Map<String, String> parameters,
            final GetConstantsV2Listener listener, final boolean isRetry, final boolean constantsRefresh) {
        Log.d(TAG, "Request hubworksS constants");
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.execute(parameters, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String data) {
                if (result.isSuccess()) {
                    Map<String, String> urls = parseResult(context, serviceCode, zone, data);
                    if (urls == null) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }
                    if (listener != null) {
                        if (true == constantsRefresh) {
                            listener.onRefreshed(result, urls);
                        } else {
                            listener.onGet(result, urls);
                        }
                    }
                } else {
                    if (HttpURLConnection.HTTP_BAD_GATEWAY == result.getCode()) {
                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + ((true == isRetry) ? "true" : "false"));
                        if (true == isRetry) {
                            getConstantsFromServer(context, serviceCode, zone, url, parameters, listener, false, constantsRefresh);
                            return;
                        }
                    }
                    if (listener != null) {
                        if (true == constantsRefresh) {
                            listener.onRefreshed(result, null);
                        } else {
                            listener.onGet(result, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses SERVICE_CODE and the configured major version.
     */
    @Deprecated
    public static void getConstants(Context context, String gameCode, String zone, final GetConstantsV2Listener listener, boolean isRefresh) {
        getConstants(context, SERVICE_CODE, Configuration.getMajorVersion(), gameCode, zone, listener, isRefresh);
    }

    /**
     * When isRefresh is set and saved constants exist, they are delivered through onGet first
     * and the server result follows through onRefreshed.
     */
    @Deprecated
    public static void getConstants(Context context, String serviceCode, String version, String gameCode, String zone, final GetConstantsV2Listener listener,
            boolean isRefresh) {
        Log.d(TAG, "Get hubworksS constants");

        Map<String, String> urls = null;
        // Once set, this routes the server reply to onRefreshed, so the listener is called twice:
        // saved set first, server result second.
        boolean queried = false;
        // Saved constants and checksum are looked up by the configured major version. The version
        // argument is only sent to the server.
        String majorVer = Configuration.getMajorVersion();
        if (isRefresh) {
            urls = SessionDataManager.loadConstants(context, serviceCode, zone, majorVer);
            if (urls.size() > 0) {
                Log.d(TAG, "Already HubworksS constants saved. return success");
                listener.onGet(new Result(0, "Success"), urls);
                queried = true;
            }
        }

        String url = GMC2;
        if (!TextUtils.isEmpty(Configuration.getGMC2Url())) {
            url = Configuration.getGMC2Url();
            Log.v(TAG, "GMC2Url is set. " + url);
        }

        if (serviceCode.equals(SECURITY)) {
            url = url.replace("http://", "https://");
        }

        // The saved checksum lets the server answer EQUAL when nothing changed, in which case
        // parseResult returns the saved set.
        String shaKey = SessionDataManager.loadChecksum(context, serviceCode, zone, majorVer);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("serviceCode", serviceCode);
        parameters.put("localeCode", LOCALE);
        parameters.put("version", version);
        parameters.put("zone", zone);
        parameters.put("gameCode", gameCode);
        parameters.put("checksum", shaKey);
        // Sends the device's default time zone ID, for example "Europe/Paris".
        String timeZone = TimeZone.getDefault().getID();
        parameters.put("timeZoneID", timeZone);

        // Passing true for isRetry allows one repeat on a 502.
        getConstantsFromServer(context, serviceCode, zone, url, parameters, listener, true, queried);
    }

    /**
     * When isRefresh is set and saved constants exist, they are delivered at once;
     * the server is still queried to update the saved constants.
     */
    @Deprecated
    public static void getGMC2(Context context, String serviceCode, String version, String gameCode, String zone, GetGMC2Listener listener,
            boolean isRefresh) {
        Log.d(TAG, "Get hubworksS constants");

        Map<String, String> urls = null;
        String majorVer = Configuration.getMajorVersion();
        if (isRefresh) {
            urls = SessionDataManager.loadConstants(context, serviceCode, zone, majorVer);
            if (urls.size() > 0) {
                Log.d(TAG, "Already HubworksS constants saved. return success");
                listener.onGetGMC2(new Result(0, "Success"), urls);
                // getGMC2ToServer skips its callbacks when the listener is null, so here the
                // caller hears only the saved set.
                listener = null;
            }
        }

        String url = GMC2;
        if (!TextUtils.isEmpty(Configuration.getGMC2Url())) {
            url = Configuration.getGMC2Url();
            Log.v(TAG, "GMC2Url is setted. " + url);
        }

        if (serviceCode.equals(SECURITY)) {
            url = url.replace("http://", "https://");
        }

        String shaKey = SessionDataManager.loadChecksum(context, serviceCode, zone, majorVer);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("serviceCode", serviceCode);
        parameters.put("localeCode", LOCALE);
        parameters.put("version", version);
        parameters.put("zone", zone);
        parameters.put("gameCode", gameCode);
        parameters.put("checksum", shaKey);
        String timeZone = TimeZone.getDefault().getID();
        parameters.put("timeZoneID", timeZone);

        getGMC2ToServer(context, serviceCode, zone, url, parameters, listener, true);
    }

    /**
     * Checks that every url required for the given service code is present.
     */
    public static boolean checkConstants(Map<String,String> data, String serviceCode) {
        boolean ret = true;

        StringBuffer errorBuffer = new StringBuffer();
        errorBuffer.append("Required url not contains");

        // An empty or unknown service code fails at once. Known codes match case-insensitively.
        if (TextUtils.isEmpty(serviceCode)) {
            Log.e(TAG, "serviceCode is null or empty");
            return false;
        }

        String[] urls = null;
        if (serviceCode.equalsIgnoreCase("netmarbles")) {
            urls = NETMARBLES_URLS;
        } else if (serviceCode.equalsIgnoreCase("security")) {
            urls = SECURITY_URLS;
        } else {
            Log.e(TAG, "Invalid serviceCode : " + serviceCode);
            return false;
        }

        String value;
        // Scans every required key instead of stopping at the first gap, so one log lists all
        // missing keys. For example, a security map with only iv and key fails and logs salt. A
        // present key with an empty value passes.
        for (String url : urls) {
            if (!(data.containsKey(url))) {
                ret = false;
                errorBuffer.append("\n :" + url);
            } else {
                value = data.get(url);
                Log.v(TAG, url + " : " + value);
            }
        }
        if (!ret) {
            Log.e(TAG, errorBuffer.toString());
        }
        return ret;
    }

    /**
     * Reports a null or empty authUrl synchronously through listener.onReceive, with a SERVICE
     * Result and null data, then returns false so the caller stops. The listener must be non-null
     * here.
     */
    private static boolean checkAuthUrl(String authUrl, HttpAsyncTask.HttpAsyncTaskListener listener) {
        if (TextUtils.isEmpty(authUrl)) {
            Result result = new Result(Result.SERVICE, "authUrl is null or empty");
            listener.onReceive(result, null);
            return false;
        }

        return true;
    }
}
