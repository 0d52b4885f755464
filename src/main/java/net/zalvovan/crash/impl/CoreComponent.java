/*
 * Holds the core state of a crash reporter: string settings from a config map, flags kept in
 * several SharedPreferences files, device and network facts, and a one-time emulator check. The
 * constructor validates its arguments, creates a session ID and runs emulator detection, which can
 * block for up to one second while it samples the accelerometer. enable() must run before any
 * preference-backed getter or setter has an effect, because those methods do nothing or return
 * defaults while the static preference handles are null. Report URLs and hosts are cached in
 * static fields, so every instance in the process shares them.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CoreComponent extends CrashModule{
	/**
	 * Static caches for URLs read from the config map; each getter fills its field on first use,
	 * and an empty config value leaves the field empty, so later calls read the map again.
	 */
	private static String httpStatUrl = "";
	private static String exceptionUrl = "";
	private static String platformUrl = "";
	private static String customUrl = "";
	private static String metaInfoUrl = "";
	private static String agreementUrl = "";
	private static String sendInfoUrl = "";
	private static String agreementHost = "";
	private static String crashHost = "";
	/**
	 * Preference handles are static and are opened once per process, so a second instance reuses
	 * them and skips the first-open cleanup in enable().
	 */
	private static SharedPreferences authPrefs = null;
	private static SharedPreferences crashPrefs = null;
	private static SharedPreferences securePrefs = null;
	private static ConnectivityManager connectivityManager = null;
	/**
	 * Defaults used until enable() reads the network operator; getMccMnc() joins them as "000/00".
	 */
	private static String mobileCountryCode = "000";
	private static String mobileNetworkCode = "00";
	private static String latencyUrl = "";
	private static String appLoadUrl = "";
	private static String crashUrl = "";
	private static String minimalReportUrl = "";
	private static String anrUrl = "";
	private static String pingUrl = "";

	private enum HashAlgorithm{
		MD5,
		SHA256
	}

	private boolean didCrashOnLastSession = false;
    /** User name */
    private String userName;
    /** Android ID */
    private String androidId;
    /** Device Key */
    private String deviceKey;
    /** Player ID */
    private String playerId;
    /** Game application ID */
    private String appId;
    /**
     * Guards detectEmulator() so the sensor and radio checks run at most once per instance.
     */
    private AtomicBoolean detectionStarted;
    private boolean emulator;
    /**
     * Raw string settings consulted by getConfigValue() and the geo/IP/city getters; missing or
     * empty entries mean "use the default".
     */
    private Map<String, String> configMap;
    private CrashReportConfig config;
    /** Session ID */
    private String sessionId;
    /**
     * Relative directories created under the app's files dir. "/nmscrash" must stay first, because
     * File.mkdir() creates only the last path element and fails when the parent is missing.
     */
    private static final List<String> dumpPaths;
    static {
        dumpPaths = new ArrayList<>();
        dumpPaths.add("/nmscrash");
        dumpPaths.add("/nmscrash/dump_current");
        dumpPaths.add("/nmscrash/dump_last");
        dumpPaths.add("/nmscrash/dump_context");
        dumpPaths.add("/nmscrash/dump_cached");
        dumpPaths.add("/nmscrash/bc_current");
        dumpPaths.add("/nmscrash/bc_last");
        dumpPaths.add("/nmscrash/load");
        dumpPaths.add("/nmscrash/network");
        dumpPaths.add("/nmscrash/ndk_crashes");
        dumpPaths.add("/nmscrash/lib");
        dumpPaths.add("/nmscrash/console_current");
        dumpPaths.add("/nmscrash/console_last");
    }
    /**
     * Static per-process switches for report types. Only these five types are present at start,
     * all false; isReportDisabled() returns false for any other type.
     */
    private static final Map<ReportType, Boolean> reportEnabled;
    static {
        reportEnabled = new ConcurrentHashMap<>(5);
        reportEnabled.put(ReportType.EXCEPTION, false);
        reportEnabled.put(ReportType.CUSTOM, false);
        reportEnabled.put(ReportType.PLATFORM, false);
        reportEnabled.put(ReportType.NETWORK, false);
        reportEnabled.put(ReportType.ANR, false);
    }

	/**
	 * Fields get defaults before the null check, so the object is left consistent if the check
	 * throws. Any null argument aborts construction with a generic exception.
	 */
	public CoreComponent(Context context, final String pAppID, final HashMap<String, String> pConfigMap, final CrashReportConfig pConfig, final String pUserName) throws Exception {
		this.androidId = "";
		this.deviceKey = "";
		this.playerId = "";
		this.appId = "";
		this.detectionStarted = new AtomicBoolean(false);
		this.emulator = false;
		this.configMap = new HashMap<>();
		this.config = new CrashReportConfig();
		if(context == null ||  pAppID == null || pConfigMap == null || pConfig == null || pUserName == null) {
			throw new Exception("Invalid construct arguments.");
		}

		this.context = context;
		this.appId = pAppID;
		this.configMap = pConfigMap;
		this.config = pConfig;
		this.userName = pUserName;
		// A fresh 32-character uppercase hex session ID is made for each instance.
		this.sessionId = createUuid();

		// Runs synchronously and may wait up to a second for sensor samples; on a device without
		// an accelerometer the field takes the radio-check result.
		emulator = detectEmulator();
	}

    private String createUuid() {
    	// Strips the four dashes from the random UUID and upper-cases it, e.g. "1b4e28ba-2fa1-..."
    	// becomes "1B4E28BA2FA1...".
    	return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }
    private String getAnrUrl() {
        if (!TextUtils.isEmpty(anrUrl)) {
            return anrUrl;
        }

        anrUrl = getConfigValue("anr_url", "");
        return anrUrl;
    }

	private String getAppLoadUrl() {
		if (!TextUtils.isEmpty(appLoadUrl)) {
			return appLoadUrl;
		}

		appLoadUrl = getConfigValue("appload_url", "");
		return appLoadUrl;
	}

	/**
	 * Returns "" instead of null when the "geoLocation" entry is absent, so callers can test with
	 * TextUtils.isEmpty().
	 */
	private String getGeoLocation() {
		String geoLocation = configMap.get("geoLocation");
		if (TextUtils.isEmpty(geoLocation)) return "";
		return geoLocation;
	}

	private String getMinimalReportUrl() {
		if (!TextUtils.isEmpty(minimalReportUrl)) {
			return minimalReportUrl;
		}

		minimalReportUrl = getConfigValue("minimal_report_url", "");
		return minimalReportUrl;
	}

	private String getCrashUrl() {
		if (!TextUtils.isEmpty(crashUrl)) {
			return crashUrl;
		}

		crashUrl = getConfigValue("crash_url", "");
		return crashUrl;
	}

	private String getCustomUrl() {
		if (!TextUtils.isEmpty(customUrl)) {
			return customUrl;
		}

		customUrl = getConfigValue("custom_url", "");
		return customUrl;
	}

	private String getExceptionUrl() {
		if (!TextUtils.isEmpty(exceptionUrl)) {
			return exceptionUrl;
		}

		exceptionUrl = getConfigValue("exception_url", "");
		return exceptionUrl;
	}

	private String getHttpStatUrl() {
		if (!TextUtils.isEmpty(httpStatUrl)) {
			return httpStatUrl;
		}
		httpStatUrl = getConfigValue("httpstat_url", "");
		return httpStatUrl;
	}

	private String getLatencyUrl() {
		if (!TextUtils.isEmpty(latencyUrl)) {
			return latencyUrl;
		}

		latencyUrl = getConfigValue("latency_url", "");
		return latencyUrl;
	}

	private String getMetaInfoUrl() {
		if (!TextUtils.isEmpty(metaInfoUrl)) {
			return metaInfoUrl;
		}

		metaInfoUrl = getConfigValue("metainfo_url", "");
		return metaInfoUrl;
	}

	private String getPingUrl() {
		if (!TextUtils.isEmpty(pingUrl)) {
			return pingUrl;
		}

		pingUrl = getConfigValue("ping_url", "");
		return pingUrl;
	}

	private String getPlatformUrl() {
		if (!TextUtils.isEmpty(platformUrl)) {
			return platformUrl;
		}

		platformUrl = getConfigValue("platform_url", "");
		return platformUrl;
	}

	private boolean createDirectories() {
        // Stops at the first directory that cannot be made and reports false; enable() turns that
        // into a disabled component.
        for (String dumpPath : dumpPaths) {
            // A child path with a leading slash is still resolved under getFilesDir(), giving
            // paths such as <filesDir>/nmscrash/dump_last.
            File file = new File(context.getFilesDir(), dumpPath);
            if (!file.exists()) {
                if (!file.mkdir()) {
                    return false;
                }
            }
        }
        return true;
    }

    String getClientIp() {
        String clientIp = configMap.get("clientIp");
        if (TextUtils.isEmpty(clientIp)) return "";
        return clientIp;
    }

	/**
	 * The flag is stored per user name, so switching users via setUserName() reads a different
	 * key; false before enable() opens the preferences.
	 */
	boolean isSendButtonFlag(){
		String userName = getUserName();
		if (crashPrefs != null) {
			return crashPrefs.getBoolean("SendButtonFlag." + userName, false);
		}

		return false;
	}

	/**
	 * A configured value is cached; the built-in fallback address is returned but not cached, so
	 * each call checks the config map again until a value appears.
	 */
	String getSendInfoUrl() {
		if (!TextUtils.isEmpty(sendInfoUrl)) {
			return sendInfoUrl;
		}
		String url = getConfigValue("send_info_url", "");
		if (TextUtils.isEmpty(url)) {
			url = "https://help.zalvovan.com/terms/crash_report";
		} else {
			sendInfoUrl = url;
		}

		return url;
	}

	/**
	 * Re-creates the session ID only if it has been cleared to empty; otherwise the constructor's
	 * ID lasts for the object's lifetime.
	 */
	String getSessionId2() {
		if (TextUtils.isEmpty(sessionId)) {
			sessionId = createUuid();
		}
		return sessionId;
	}

	String getUnityVersion() {
		return config.getUnityVersion();
	}

	String getUnrealVersion() {
		return config.getUnrealVersion();
	}

	boolean isAgreementApi() {
		// True only for the exact value "1"; a missing entry means false.
		String agreementApi = getConfigValue("agreement_api", "");
		return (!TextUtils.isEmpty(agreementApi) && agreementApi.equals("1"));
	}

	boolean isAgreementPopup() {
		String agreementPopup = getConfigValue("agreement_popup", "");
		// Default-on switch: false only when the value is exactly "0", so a missing or any other
		// value yields true. The next two methods follow the same rule.
		return !(!TextUtils.isEmpty(agreementPopup) && agreementPopup.equals("0"));
	}

	boolean isMinimalInfoSendUse() {
		String minimalInfo = getConfigValue("minimal_info_send_use", "");
		return !(!TextUtils.isEmpty(minimalInfo) && minimalInfo.equals("0"));
	}

	boolean isAgreementMoreInfo() {
		String agreementPopup = getConfigValue("agreement_more_info", "");
		return !(!TextUtils.isEmpty(agreementPopup) && agreementPopup.equals("0"));
	}

	/**
	 * Fallback chain: in-memory name, then the stored "CrashReport.UserName", then the Android ID,
	 * then "anonymous". Only the stored name is copied back into the field.
	 */
	String getUserName() {
		if (!TextUtils.isEmpty(userName)) {
			return userName;
		}

		if (crashPrefs != null) {
			String userKey = crashPrefs.getString("CrashReport.UserName", "");
			if (!TextUtils.isEmpty(userKey)) {
				userName = userKey;
				return userKey;
			}
		}
		return getAndroidId();
	}

	/**
	 * Reads the auth preferences on every call; an empty stored key leaves the last known value in
	 * place, and "" is returned before any key is seen.
	 */
	String getDeviceKey() {
		if (authPrefs != null) {
			String deviceKey = authPrefs.getString("ZalvovanS.DeviceKey", "");
			if (!TextUtils.isEmpty(deviceKey)) {
				this.deviceKey = deviceKey;
			}
		}

		return this.deviceKey;
	}

	/**
	 * Same refresh rule as getDeviceKey(): a non-empty stored player ID replaces the cached one,
	 * an empty one keeps it.
	 */
	String getPlayerId() {
		if (authPrefs != null) {
			String nmapID = authPrefs.getString("ZalvovanS.PlayerID", "");
			if (!TextUtils.isEmpty(nmapID)) {
				this.playerId = nmapID;
			}
		}

		return this.playerId;
	}

    /**
     * Set only in enable(), from the value saved by the previous process, before that saved value
     * is reset.
     */
    boolean isDidCrashOnLastSession(){
        return didCrashOnLastSession;
    }

	boolean isNdkSupported() {
		return config.getNdkSupport();
	}

	/**
	 * Treats a missing entry and an empty string the same, e.g. "logcat_line" -> "" yields the
	 * given default.
	 */
	String getConfigValue(final String pName, final String pDefValue) {
		if (configMap == null) {
			return pDefValue;
		}
		String value = configMap.get(pName);

		if ((value == null) || value.isEmpty()) {
			return pDefValue;
		}		
		return value;
	}

    String getApiLevel(){
		// "-1" means the config map has no "API" entry.
		return getConfigValue("API", "-1");
	}

	void setSendButtonFlag(boolean flag){
		String userName = getUserName();
		if (crashPrefs != null) {
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putBoolean("SendButtonFlag." + userName, flag);
			// commit() writes synchronously, so the flag is on disk before this returns.
			prefsEdit.commit();
		}
	}

	void removeKey(final String key) {
		if (crashPrefs != null) {
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.remove(key);
			prefsEdit.commit();
		}
	}

	public void deactivate() {
		// enabled comes from the CrashModule base class; clearing it makes isEnabled() false so
		// enable() may be called again.
		enabled.set(false);
	}

	public void enable() throws Exception {
		try {
			// Calling enable() twice without deactivate() is rejected; the catch below then
			// deactivates and rethrows.
			if (isEnabled()) {
				throw new Exception("Already enabled component.");
			}
			if (authPrefs == null) {
				authPrefs = context.getApplicationContext().getSharedPreferences("ZalvovanS.Auth", 0);
			}
			if (crashPrefs == null) {
				crashPrefs = context.getApplicationContext().getSharedPreferences("ZalvovanS.CrashReport", 0);
				// On the first open per process, stale keys are removed and the current user, OS
				// release and SDK version label are written in a single commit.
				SharedPreferences.Editor prefsEdit = crashPrefs.edit();
				prefsEdit.remove("CrashReport.LastCrashPopup");
				prefsEdit.remove("CrashReport.Logging");
				prefsEdit.remove("CrashReport.Immediately");
				prefsEdit.remove("CrashReport.NDKSupport");
				prefsEdit.remove("CrashReport.UnityVersion");
				prefsEdit.remove("CrashReport.UnityScriptingBackend");

				if (!TextUtils.isEmpty(userName)) {
					prefsEdit.putString("CrashReport.UserName", userName);
				}
				prefsEdit.putString("CrashReport.OsVersion", android.os.Build.VERSION.RELEASE);
				prefsEdit.putString("CrashReport.CrashReportSDKVersion", "v1.4.1");

				// Reads last session's crash flag, then queues a reset to false, so the next
				// launch sees true only if setDidCrashOnLastSession(true) is called during this
				// session.
				didCrashOnLastSession = crashPrefs.getBoolean("CrashReport.DidCrashOnLastSession", false);
				prefsEdit.putBoolean("CrashReport.DidCrashOnLastSession", false);
				prefsEdit.commit();
			}

			final PackageManager packageManager = context.getPackageManager();
			final TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
			connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

			boolean hasSystemFeatureTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			// The operator string holds MCC followed by MNC, e.g. "45005" gives MCC "450" and MNC
			// "05"; without telephony the defaults stay in place.
			final String operator = telephonyManager.getNetworkOperator();

			if (!TextUtils.isEmpty(operator)) {
				if (hasSystemFeatureTelephony) {
					mobileCountryCode = operator.substring(0, 3);
					mobileNetworkCode = operator.substring(3);
				}
			}

			// The component counts as enabled only if every dump directory exists or was created.
			enabled.set(createDirectories());
			CrashLog.logInfo(CoreComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
		}catch(Exception e) {
			deactivate();
			throw new Exception("Exception occurred during CoreComponent initializing. Exception Message : "+e.getMessage());
		}
	}

	/**
	 * Derives the host from the agreement URL and caches it; a malformed URL yields "", which is
	 * not treated as cached, so the parse is retried on the next call.
	 */
	String getAgreementHost() {
		if (!TextUtils.isEmpty(agreementHost)) {
			return agreementHost;
		}

		String agreementUrl = getAgreementUrl();
		try {
			URL url = new URL(agreementUrl);
			agreementHost = url.getHost();
			return agreementHost;
		} catch (MalformedURLException e) {
			agreementHost = "";
		}

		return agreementHost;
	}

	/**
	 * Configured values are cached; the built-in default is returned uncached, as in
	 * getSendInfoUrl().
	 */
	String getAgreementUrl() {
		if (!TextUtils.isEmpty(agreementUrl)) {
			return agreementUrl;
		}
		String url = getConfigValue("agreement_url", "");
		if (TextUtils.isEmpty(url)) {
			url = "https://agreement-rest.zalvovan.com";
		} else {
			agreementUrl = url;
		}

		return url;
	}

	/**
	 * Per-user flag like isSendButtonFlag(); false before enable() or when never set.
	 */
	boolean isAlwaysAgreement() {
		String userName = getUserName();
		if (crashPrefs != null) {
			return crashPrefs.getBoolean("AlwaysAgreement." + userName, false);
		}

		return false;
	}

	/**
	 * Returns marker strings instead of null, so callers always get text to put in a report.
	 */
	String getAppVersionName(){
		PackageInfo packageInfo = CrashUtils.getPackageInfo(context);
		if (packageInfo != null) {
			if (packageInfo.versionName != null) {
				return packageInfo.versionName;
			} else {
				return "versionNameIsNull";
			}
		} else {
			return "packageInfoIsNull";
		}
	}

	/**
	 * Missing or non-numeric values give 100; a parsed number is returned unclamped, so "0" or
	 * "-5" pass through.
	 */
	int getBreadcrumbLimit() {
		int defaultVlue = 100;
		String value = getConfigValue("breadcrumb_limit", "");
		if (TextUtils.isEmpty(value)) {
			return defaultVlue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultVlue;
		}

	}

	/**
	 * Built from the fields set in enable(), e.g. "450/05", or "000/00" before an operator was
	 * read.
	 */
	String getMccMnc(){
		final String mccmnc = mobileCountryCode + "/" + mobileNetworkCode;
		if (TextUtils.isEmpty(mccmnc)) {
			return "000/00";
		}
		return mccmnc;
	}

	/**
	 * Returns "" for a missing "isoCity" entry; any exception during lookup also yields "".
	 */
	String getIsoCity() {
		try {
			String isoCity = configMap.get("isoCity");
			if (TextUtils.isEmpty(isoCity))
				return "";
			else
				return isoCity;
		} catch (Exception e) {}
		return "";
	}

	/**
	 * Hands out a clone so callers can change it without touching the config this component reads.
	 */
	public CrashReportConfig getConfigCopy() {
		return config.clone();
	}

	Context getContext() {
		return context;
	}

	/**
	 * Unlike getConfigCopy(), returns the live instance shared with this component.
	 */
	CrashReportConfig getConfig() {
		return config;
	}

	/**
	 * Same caching rule as getAgreementHost(), but with no default URL: an empty crash URL makes
	 * new URL("") throw and the host is "".
	 */
	String getCrashHost() {
		if (!TextUtils.isEmpty(crashHost)) {
			return crashHost;
		}

		String crash = getCrashUrl();
		try {
			URL url = new URL(crash);
			crashHost = url.getHost();
			return crashHost;
		} catch (MalformedURLException e) {
			crashHost = "";
		}

		return crashHost;
	}

	/**
	 * A null or empty system ID yields "anonymous" without caching, so later calls query the
	 * system again.
	 */
	String getAndroidId(){
		if (!TextUtils.isEmpty(androidId)) {
			return androidId;
		}

		final String id = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (TextUtils.isEmpty(id)) {
			return "anonymous";
		}
		androidId = id;
		return androidId;
	}

	/**
	 * "unknown" stands in for an empty app ID.
	 */
	String getAppId(){
		if (TextUtils.isEmpty(appId)) {
			return "unknown";
		}
		return appId;
	}

	/**
	 * Prefers the configured geoLocation; otherwise the default locale's country, which can itself
	 * be "" for a locale without a region.
	 */
	String getCountryCode() {
		String geoLocation = getGeoLocation();

		if (TextUtils.isEmpty(geoLocation)) {
			geoLocation = Locale.getDefault().getCountry();
		}
		return geoLocation;
	}

    boolean isEmulator(){
		return emulator;
    }

	boolean isLogcatLogging(){
		// Only the exact value "y" enables logcat capture; "Y" or "yes" do not.
		if (getConfigValue("logcat_logging", "n").equals("y")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clamped to 0..1000. Missing entry -> default "0" -> 0 lines; "abc" -> 100; "5000" -> 1000;
	 * "-3" -> 0.
	 */
	int getLogcatLines() {
		String lines = getConfigValue("logcat_line", "0");
		int value = 100;
		try {
			value = Integer.parseInt(lines);
		} catch (NumberFormatException e) {
			value = 100;
		}

		if (value > 1000) {
			value = 1000;
		} else if (value < 0) {
			value = 0;
		}

		return value;
	}
    
	String getNetworkType() {
		// "unknown" before enable() has fetched the connectivity service.
		if (connectivityManager == null) {
			return "unknown";
		}
		
		if (connectivityManager.getActiveNetworkInfo() == null)
			return "disconnected";
		
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo == null)
			return "unknown";
	
		final int type = networkInfo.getType();

		if (ConnectivityManager.TYPE_MOBILE == type) {
			// Mobile subtypes map to generation labels; a subtype not listed, e.g. 5G, falls
			// through to the VPN check and ends as "unknown".
			switch (networkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2g";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return "3g";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "lte";
			}
		} else if (ConnectivityManager.TYPE_WIFI == type) {
			return "wifi";
		} else if (ConnectivityManager.TYPE_ETHERNET == type) {
			return "ethernet";
		} else if (ConnectivityManager.TYPE_WIMAX == type) {
			return "wimax";
		}

		// TYPE_VPN is only checked from API 21 on; on older devices a VPN type reports "unknown".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (ConnectivityManager.TYPE_VPN == type) {
				return "vpn";
			}
		}

		return "unknown";
	}

	String getPreviousNetworkInfo(){
		if (crashPrefs != null) {
			return crashPrefs.getString("CrashReport.PreviousNetworkInfo", "");
		}
		return "";
	}

	String getPackageName2(){
		if (context == null) {
			return "Unknown";
		}
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * NETWORK maps to the latency URL; any type not listed, such as a future enum value, yields
	 * "".
	 */
	String getReportUrl(ReportType reportType) {
		switch (reportType) {
		case EXCEPTION:
			return getExceptionUrl();
		case ANR:
			return getAnrUrl();
		case PLATFORM:
			return getPlatformUrl();
		case CUSTOM:
			return getCustomUrl();
		case METAINFO:
			return getMetaInfoUrl();
		case NETWORK:
			return getLatencyUrl();
		case LOAD:
			return getAppLoadUrl();
		case PING:
			return getPingUrl();
		case HTTPSTAT:
			return getHttpStatUrl();
		case CRASH:
			return getCrashUrl();
		case CRASH_MINIMAL:
			return getMinimalReportUrl();
		default:
			return "";
		}
	}

	void removeIgnoredCrash(String pName) {
		if (crashPrefs != null) {
			// The set returned by SharedPreferences must not be changed in place, so a copy is
			// edited and written back whole.
			Set<String> ignoreSet = new HashSet<String>(crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
			ignoreSet.remove(pName);
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putStringSet("CrashReport.IgnoreCrashSet", ignoreSet);
			prefsEdit.commit();
		}
	}

    boolean detectEmulator(){
        // run the detection only once
        if (!detectionStarted.compareAndSet(false, true)) {
            return emulator;
        }
		// check ABI
        boolean isX86ABI = false;
        // API 21+ lists all ABIs; older releases expose only the primary and secondary ABI fields.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(String arch : Build.SUPPORTED_ABIS) {
                if(arch.startsWith("x86")) {
                    isX86ABI = true;
                    break;
                }
            }
        } else { // Under LOLLIPOP
            if((!TextUtils.isEmpty(Build.CPU_ABI) && Build.CPU_ABI.startsWith("x86"))
                    || (!TextUtils.isEmpty(Build.CPU_ABI2) && Build.CPU_ABI2.startsWith("x86"))){
                isX86ABI = true;
            }
        }

        // check ril version and network operator
        boolean noRIL = false;
        String version = Build.getRadioVersion();
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operator = telephonyManager.getNetworkOperator();
        // A network operator with no baseband radio version is treated as a sign of emulated
        // telephony.
        if(TextUtils.isEmpty(version) && !TextUtils.isEmpty(operator)){
            noRIL = true;
        }

        // check sensor
        boolean sensorFlat = false;
        final SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            // without an accelerometer only the radio check decides
            return noRIL;
        } else {
            // Waits for 10 accelerometer events or one second, whichever comes first; fewer
            // samples still feed the flatness test.
            CountDownLatch latch = new CountDownLatch(10);
            final SensorChecker sensorChecker = new SensorChecker("CrashReportSensorChecker", latch);
            // The thread must be started before getLooper(), which blocks until the looper exists
            // and would return null on an unstarted thread.
            sensorChecker.start();
            // Events are delivered on the checker's own thread, so the await below does not block
            // delivery; 100 is the requested sampling period in microseconds.
            sensorManager.registerListener(sensorChecker, sensor, 100, new Handler(sensorChecker.getLooper()));
            try {
                latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {}
            sensorFlat = sensorChecker.isSensorFlat();
            // Unregister before quitting so no event is posted to a looper that is shutting down.
            sensorManager.unregisterListener(sensorChecker, sensor);
            if (18 <= android.os.Build.VERSION.SDK_INT) {
                sensorChecker.quitSafely();
            } else {
                sensorChecker.quit();
            }
        }
        // An emulator verdict needs an x86 ABI plus at least one of a motionless sensor or a
        // missing radio; ARM devices are never flagged.
        if(isX86ABI && (sensorFlat || noRIL)){
            emulator = true;
        }

        return emulator;
    }

    boolean isIgnoredCrash(String pName) {
		if (crashPrefs != null) {
			// Read-only membership test, so the returned set is used without copying; false before
			// enable().
			Set<String> ignoreSet = crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>());
			return ignoreSet.contains(pName);
		}
		return false;
	}

	void setAlwaysAgreement(boolean isAlways) {
		String userName = getUserName();
		if (crashPrefs != null) {
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putBoolean("AlwaysAgreement." + userName, isAlways);
			prefsEdit.commit();
		}
	}

    /**
     * Updates memory even when the preferences are not open; the stored copy is what getUserName()
     * falls back to later.
     */
    void setUserName(String pName) {
        this.userName = pName;
		if (crashPrefs != null) {
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putString("CrashReport.UserName", pName);
			prefsEdit.commit();
		}
	}

	private static String computeChecksum(String value) {
        // A fixed suffix is appended before hashing, so equal inputs always give equal checksums
        // and an empty input still hashes to a fixed value.
        value += "CheckSumGenerate";

        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] byteArray = value.getBytes("UTF-8");
            byteArray = md.digest(byteArray);

            for (int i = 0; i < byteArray.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps two, preserving
                // leading zeros: byte 0x0a -> 266 -> "10a" -> "0a". SHA-256 thus yields 64
                // characters.
                sb.append(Integer.toString((byteArray[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Returns "" if SHA-256 or UTF-8 are unavailable instead of throwing.
            return "";
        }

        return sb.toString();
    }

	void addIgnoredCrash(String pName) {
		if (crashPrefs != null) {
			// Copied for the same reason as in removeIgnoredCrash(); adding a name already present
			// leaves the set unchanged.
			Set<String> ignoreSet = new HashSet<String>(crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
			ignoreSet.add(pName);
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putStringSet("CrashReport.IgnoreCrashSet", ignoreSet);
			prefsEdit.commit();
		}
	}

    /**
     * Static so it can be used without an instance; values are stored under the name plus the
     * suffix "real".
     */
    static void putEncryptedValue(final Context context, final String pName, final String pValue) {
		if (securePrefs == null) {
			initSecurePrefs(context);
		}

		SharedPreferences.Editor prefsEdit = securePrefs.edit();
		prefsEdit.putString(pName + "real", pValue);
		prefsEdit.commit();

	}

	/**
	 * Returns the checksum of the stored string, not the string itself; a missing entry gives the
	 * checksum of "" plus the suffix.
	 */
	static String getEncryptedValue(final Context context, final String pName){
		if (securePrefs == null) {
			initSecurePrefs(context);
		}
		return computeChecksum(securePrefs.getString(pName + "real", ""));
	}

	/**
	 * Returns the stored boolean for the five seeded types and false for all others.
	 */
	boolean isReportDisabled(ReportType reportType) {
        if (reportEnabled.containsKey(reportType)) {
            return reportEnabled.get(reportType);
        }
        return false;
    }

    /**
     * Writes to the static map, so the change applies to every instance in the process.
     */
    void setReportDisabled(ReportType reportType, boolean isEnable) {
        reportEnabled.put(reportType, isEnable);
    }

	/**
	 * First open per process also deletes three legacy keys in one synchronous commit.
	 */
	private static void initSecurePrefs(Context context) {
		if (securePrefs == null) {
			securePrefs = context.getSharedPreferences("ZalvovanS.CrashReport.GMC2", 0);
			SharedPreferences.Editor prefsEdit = securePrefs.edit();
			prefsEdit.remove("ZalvovanS.CountryCode");
			prefsEdit.remove("ZalvovanS.CityCode");
			prefsEdit.remove("ZalvovanS.PublicIP");
			prefsEdit.commit();
		}
	}

    void setDidCrashOnLastSession(boolean stat){
		if (crashPrefs != null) {
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putBoolean("CrashReport.DidCrashOnLastSession", stat);
			prefsEdit.commit();
		}
	}

	void putPrefString(String pName, String pValue) {
		if (crashPrefs != null) {
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putString(pName, pValue);
			prefsEdit.commit();
		}
	}

	String getPrefString(String pName) {
		if (crashPrefs != null) {
			return crashPrefs.getString(pName, "");
		}
		return "";
	}

	/**
	 * Expects a JSON array of {"key":..,"value":..} objects; entries with an empty key are skipped
	 * and a repeated key keeps its last value.
	 */
	static HashMap<String, String> getEncryptedMap(final Context context, final String pName) {
		if (securePrefs == null) {
			initSecurePrefs(context);
		}

		HashMap<String, String> map = new HashMap<>();
		final String value = securePrefs.getString(pName +"real", "");
		if (TextUtils.isEmpty(value)) {
			return map;
		}

		try {
			JSONObject obj = null;
			JSONArray arrayObj = new JSONArray(value);
			String key = "";

			for (int i = 0; i < arrayObj.length(); i++) {
				obj = arrayObj.getJSONObject(i);
				key = obj.optString("key", "");
				if (key.length() != 0) {
					map.put(key, obj.optString("value", ""));
				}
			}

		} catch (JSONException e) {
			CrashLog.logError("Error to parse. Error message : " + e.getMessage());
			// Any parse error discards entries already read and returns an empty map.
			map = new HashMap<String, String>();
		}

		return map;
	}

	void setPreviousNetworkInfo(String str) {
		if (crashPrefs != null) {
			SharedPreferences.Editor prefsEdit = crashPrefs.edit();
			prefsEdit.putString("CrashReport.PreviousNetworkInfo", str);
			prefsEdit.commit();
		}

	}

    /**
     * Runs on its own looper thread and sums how far each axis moves between samples; the sums are
     * read after the latch wait.
     */
    private static class SensorChecker extends HandlerThread implements SensorEventListener{
        private CountDownLatch latch;
        private float baseX;
        private float baseY;
        private float baseZ = 0;
        private float lastX;
        private float lastY;
        private float lastZ = 0;
        private float totalDeltaX;
        private float totalDeltaY;
        private float totalDeltaZ = 0;

        public SensorChecker(String name, CountDownLatch latch) {
            super(name);
            this.latch = latch;
        }

        /**
         * Flat means the summed movement equals the first reading. Example: ten readings of (0,
         * 9.8, 0) give base 9.8, a first delta of 9.8 (last values start at 0) and nine deltas of
         * 0, so total minus base is 0 and the result is true; any later change adds to total and
         * gives false.
         */
        boolean isSensorFlat(){
            float total = totalDeltaX + totalDeltaY + totalDeltaZ;
            float base = baseX + baseY + baseZ;

            // An all-zero base means no usable sample arrived, which is reported as not flat.
            if(base == 0){
                return false;
            }

            if(total - base == 0){
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The base is captured from the first non-zero event; if readings stay all zero, it
            // keeps being retried.
            if(baseX == 0 && baseY == 0 && baseZ == 0){
                baseX = Math.abs(event.values[0]);
                baseY = Math.abs(event.values[1]);
                baseZ = Math.abs(event.values[2]);
            }
            totalDeltaX += Math.abs(event.values[0] - lastX);
            totalDeltaY += Math.abs(event.values[1] - lastY);
            totalDeltaZ += Math.abs(event.values[2] - lastZ);

            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];

            // Counting down on each event lets detectEmulator() stop waiting once ten samples are
            // in.
            latch.countDown();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {}
    }
}
