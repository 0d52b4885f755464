/*
 * Static helpers used across the SDK for device and app facts such as version, model, network
 * kind, screen size, manifest metadata and resource IDs, along with hashing, JSON and Map
 * conversion, time zone strings and cookie removal. The advertising ID, OAID and app set ID
 * lookups share one pattern. Each returns a value cached in static fields or persisted through
 * UtilsDataManager right away, and when nothing is cached it starts an asynchronous fetch. The
 * fresh value arrives later through a callback that updates both the cache and storage. Whether
 * the advertising ID is exposed is decided per player by getAdvertisingIdEnabled, which combines
 * ConfigurationImpl, SessionImpl and stored choices, so a saved choice only takes effect once
 * ActivityManager has an application context and a player ID exists.
 */
package com.zalvovan.util;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.UtilsDataManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	static final String TAG = "Utils";
	/**
	 * Looked up by reflection in getAdvertisingId; when the class is absent, the callback gets ""
	 * and null is returned without starting any thread.
	 */
	public static final String GoogleAdvertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
	static final String getAdvertisingIdThreadName = "getAdvertisingIdThread";

	/** 광고ID 값 저장 */
    static String advertisingId = new String();
    /**
     * Cached limit-ad-tracking flag and fetch marker, both written from the background handler's
     * callback; while isGetAdId is false, readers fall back to values persisted by
     * UtilsDataManager.
     */
    static boolean isLimitAdTrackingEnabled = false;
    static boolean isGetAdId = false;
	/** 광고ID 콜백 */
	public interface AdvertisingIdCallback {
		/**
		 * Receives the cached or fetched ID, or "" when the feature is disabled for the current
		 * player or the ads library is not on the classpath.
		 */
		public void onReceived(String id);
	}
	
    /**
     * Cache for the OAID; isGetOaid turns true after a fetch completes or when the identifier
     * class is absent, after which getOaid returns this value without fetching again.
     */
    static String oaid = "";
    static boolean isGetOaid = false;

	/** MD5 다이제스트 추출 */
	public static String getMD5Digest(String input) {
		if (TextUtils.isEmpty(input)) {
			Log.e(TAG, "input is null or empty");
			return null;
		}

		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			byte messageDigest[] = algorithm.digest(input.getBytes("UTF-8"));
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// Each byte is masked to 0–255 and printed in base 16, and a single-digit result
				// is left-padded: byte 0x0A gives "a", padded to "0a", so the final string is 32
				// uppercase hex characters.
				String hex = Integer.toString(0xff & messageDigest[i], 16);
				if (1 == hex.length()) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			return hexString.toString().toUpperCase(Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static String getAppVersion(Context context) {
		if (context == null) {
			return "";
		}

		String version = "";

		try {
			// Reads versionName from the manifest; the result stays "" if the package lookup
			// fails.
			version = context.getApplicationContext().getPackageManager()
					.getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	public static String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        
        // The case-sensitive prefix test avoids repeating the maker when the model already
        // includes it; manufacturer "acme" with model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
	}
	
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
            return "";
        }
		
		// Only the first character changes; the rest keeps its original case.
		char firstChar = s.charAt(0);
		
		if (Character.isUpperCase(firstChar)) {
            return s;
        } else {
        	return Character.toUpperCase(firstChar) + s.substring(1);
        }
	}

	@SuppressWarnings("ConstantConditions")
	public static boolean checkPermission(Context context, String permission) {
		if (context == null) {
			return false;
		}

		if (permission == null) {
			return false;
		}

		return (context.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	public static String getNetworkOperater(Context context) {
		if (context == null) {
			return null;
		}

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager.getNetworkOperatorName();
	}

	public static String getCellularKind(Context context) {
		if (context == null) {
			return null;
		}

		// Without READ_PHONE_STATE this returns null rather than "unknown", so callers can tell a
		// missing permission from an unrecognised network.
		if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			Log.e(TAG, "READ_PHONE_STATE permission not granted");
			return null;
		}

		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType;

		// From API 24 the type of the data connection is queried; older versions use the general
		// network type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			networkType = telephonyManager.getDataNetworkType();
		} else {
			networkType = telephonyManager.getNetworkType();
		}

		switch (networkType) {
			case 20: // NETWORK_TYPE_NR
				return "5G";

				// 2G 네트워크
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return "2G";

				// 3G 네트워크
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "3G";

				// 4G 네트워크
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";

			// Any type not listed, including NETWORK_TYPE_UNKNOWN, maps to "unknown".
			default:
				return "unknown";
		}
	}
	
	/** Network 종류 가져옴 */
	public static String getNetwork(Context context) {
		if (context == null) {
			Log.w(TAG, "context is null");
			return "NONE";
		}
		
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			Log.w(TAG, "connectivityManager is null");
			return "NONE";
		}
		
		// From API 23 only the active network is inspected, and cellular is tested before Wi-Fi,
		// so a network reporting both transports gives "WWAN".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
			if (networkCapabilities == null) {
				return "NONE";
			}
			
			if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				return "WWAN";
			} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				return "WIFI";
			} else {
				return "NONE";
			}
		} else {
			// TRANSPORT_CELLULAR and TRANSPORT_WIFI have the values 0 and 1, the same as
			// ConnectivityManager.TYPE_MOBILE and TYPE_WIFI, so the loop queries mobile first,
			// then Wi-Fi, and the type tests below match.
			int connectType[] = {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI};
			
			for (int i = 0; i < connectType.length; ++i) {
				int networkType = connectType[i];
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);

				if (networkInfo != null) {
					NetworkInfo.State state = networkInfo.getState();

					// A network that is still connecting counts as available, just like a
					// connected one.
					if ((state != null && state == NetworkInfo.State.CONNECTED) || state == NetworkInfo.State.CONNECTING) {
						if (networkType == ConnectivityManager.TYPE_MOBILE) {
							return "WWAN";
						}
						if (networkType == ConnectivityManager.TYPE_WIFI) {
							return "WIFI";
						}
					}
				}
			}
		}
		
		return "NONE";
	}
	
	public static int getResourceId(Context context, String resourceType, String name) {
		if (context == null) {
			return 0;
		}

		if (resourceType == null) {
			return 0;
		}

		if (name == null) {
			return 0;
		}

		Resources resources = context.getResources();

		// getIdentifier returns 0 when no resource of that type and name exists in this package,
		// the same value returned for null arguments.
		return resources.getIdentifier(name, resourceType, context.getPackageName());
	}

	public static int getTheme(Context context){
		if (context == null) {
			return 0;
		}

		int theme = 0;

		try {
			// Returns 0 when the manifest declares no application theme or the package lookup
			// fails.
			theme = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.theme;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return theme;
	}
	
	@SuppressWarnings("ConstantConditions")
	public static boolean isAvailableIntent(Context context, String scheme) {
		if (context == null) {
			return false;
		}
		
		if (scheme == null) {
			return false;
		}
		
		Uri uri = Uri.parse(scheme);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (infoList == null) {
			return false;
		}
		
		return (infoList.size() > 0);
	}
	
	/**
	 * 설치 여부 확인
	 */
	@Deprecated
	public static boolean isInstalledPackage(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		
		try {
			// The flag only affects what data is returned; installation is decided solely by
			// whether NameNotFoundException is thrown.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Synchronized on the Utils class monitor; the value is simply the wall-clock time in
	 * milliseconds.
	 */
	public static synchronized long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long getTime(final String stringFormat) {
		// Expects date and time, a literal T, then a numeric zone offset such as +0900, parsed
		// with the default locale; unparseable input is printed and yields 0.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		Date date = null;

		try {
			date = format.parse(stringFormat);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (date == null) {
			return 0L;
		}

		return date.getTime();
	}
	
	public static String getApplicationName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		
		if (packageManager == null) {
			return "";
		}
		
		ApplicationInfo applicationInfo = context.getApplicationInfo();

		return applicationInfo.loadLabel(packageManager).toString();
	}

	public static boolean containsClass(String className) {
		boolean isExist = false;
		
		try {
			// Class.forName also initializes the class when it is found; only
			// ClassNotFoundException is caught, and isExistClass below behaves the same way.
			Class.forName(className);
			isExist = true;
		} catch (ClassNotFoundException e) {
			isExist = false;
		}
		
		return isExist;
	}

	public static String getFacebookKeyHash(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 
					PackageManager.GET_SIGNATURES);
			
			Signature[] signatures = info.signatures;

			// Only the first signing certificate is used; with an empty array the method falls
			// through to null.
			if (0 < signatures.length) {
				Signature signature = signatures[0];
				MessageDigest messageDigest = MessageDigest.getInstance("SHA");
				messageDigest.update(signature.toByteArray());
				// The SHA-1 ("SHA") digest is Base64-encoded with flag 0 (DEFAULT), whose output
				// ends with a newline character.
				String signatureString = new String(Base64.encode(messageDigest.digest(), 0));
				
				return signatureString;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Removes the listed cookies for one host: each is overwritten with an empty value and an
	 * expiry in the past, which makes the cookie store drop it.
	 */
	private static void setCookie(final Context context, final String host) {
		CookieHelper.startSync(context);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		try {

			cookieManager.setCookie(host, "PublicToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "UserToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "PersistentToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "PersistentSignToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "MobileVerification=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "UserNumber=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "DisplayCn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
			cookieManager.setCookie(host, "cn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");

			// Below API 21, the entries that have just expired are purged explicitly.
			if (Build.VERSION.SDK_INT < 21) {
				cookieManager.removeExpiredCookie();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Persists the changes: from API 21 CookieManager flushes to disk, while older versions go
		// through CookieSyncManager.
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().sync();
		} else {
			CookieManager.getInstance().flush();
		}
	}
	
	/**
	 * 넷마블 쿠키 삭제
	 */
	public static void clearEveryZalvovanCookies(final Activity context) {
		if (context == null) {
			return;
		}

		// Each domain is cleared both with and without a leading dot, covering cookies set for the
		// whole domain and for the exact host.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				setCookie(context, ".zalvovan.net");
				setCookie(context, "zalvovan.net");
				setCookie(context, ".zalvovan.com");
				setCookie(context, "zalvovan.com");
				setCookie(context, ".zalvovan.com.cn");
				setCookie(context, "zalvovan.com.cn");
			}
		};


		// runOnUiThread runs the block immediately when already on the UI thread, otherwise posts
		// it there.
		context.runOnUiThread(runnable);
	}
	
	/** 클립보드 데이터 가져옴 */
	public static String getClipData(Context context){

		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		//클립보드에 데이터가 있는지 확인
		if(clipboard.hasPrimaryClip()){
			// A clip whose first item has no text, such as one holding only a URI, yields null.
			ClipData clipData = clipboard.getPrimaryClip();
            if(clipData.getItemCount() > 0 && clipData.getItemAt(0).getText() != null) {
            	return clipData.getItemAt(0).getText().toString();
    		}
		}
		
		return null;
	}
	
	public static Object toJSON(Object object) {
	    try {
	        // Maps become JSONObjects keyed by each key's toString(), and Iterables become
	        // JSONArrays, both converted recursively; any other value, including null and plain
	        // arrays, is returned unchanged.
	        if (object instanceof Map) {
	            JSONObject json = new JSONObject();
	            Map map = (Map) object;
	            for (Object key : map.keySet()) {
	                json.put(key.toString(), toJSON(map.get(key)));
	            }
	            return json;
			} else if (object instanceof Iterable) {
	        	JSONArray jsonArray = new JSONArray();
	            for (Object value : ((Iterable) object)) {
	            	jsonArray.put(toJSON(value));
	            }
	            return jsonArray;
			} else {
	        	return object;
	        }
	    } catch (Exception e) {
			// An exception anywhere in the conversion replaces the whole result with an empty
			// JSONObject.
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/**
	 * key에 해당하는 JSONObject를 Map으로 변환함
	 * @throws JSONException key가 없거나 JSONObject가 아닌 경우
     */
	public static Map<String, Object> getMap(final JSONObject jsonObject, final String key) throws JSONException {
		return toMap(jsonObject.getJSONObject(key));
	}

	/**
	 * JsonObject를 Map<String, Object> 형태로 변환처리 이 때 Map key값은 JsonObject Key값과 같다.
	 * @param jsonObject 변환 처리할 JsonObject
	 * @throws JSONException
     */
	public static Map<String, Object> toMap(final JSONObject jsonObject) throws JSONException {
		Map<String, Object> result = new HashMap<String, Object>();
		// Keys land in a HashMap, so the JSON key order is not kept.
		Iterator iterator = jsonObject.keys();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Object object = fromJson(jsonObject.get(key));
			result.put(key, object);
		}

		return result;
	}

	/**
	 * JSONArray를 List<Object> 그대로 변환 처리한다.
	 * @param jsonArray 변환 처리 할 JSONArray
	 * @throws JSONException
     */
	public static List<Object> toList(final JSONArray jsonArray) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		int size = jsonArray.length();

		for (int i = 0; i < size; ++i) {
			list.add(fromJson(jsonArray.get(i)));
		}

		return list;
	}

	private static Object fromJson(final Object object) throws JSONException {
		// JSONObject.NULL becomes Java null, so nested maps and lists hold null instead of the
		// sentinel; nested objects and arrays recurse through toMap and toList.
		if (object == JSONObject.NULL) {
			return null;
		} else if (object instanceof JSONObject) {
			return toMap((JSONObject) object);
		} else if (object instanceof JSONArray) {
			return toList((JSONArray) object);
		}

		return object;
	}

	/**
	 * JsonObject가 빈 Object {} 인지 아닌지 판단해서 값을 return 해줌
	 * @param jo JsonObject
	 */
	public static boolean isEmptyObject(JSONObject jo) {
		// names() returns null when the object has no keys, so {} gives true; a null argument
		// throws.
		return jo.names() == null;
	}

	public static int getAnimId(Context context, String fileName) {
		// This and the four lookups below return 0 when no resource with that name and type
		// exists.
		return context.getResources().getIdentifier(fileName, "anim", context.getPackageName());
	}

	public static int getStringId(Context context, String fileName) {
		return context.getResources().getIdentifier(fileName, "string", context.getPackageName());
	}

	public static int getDrawableId(Context context, String fileName) {
		return context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
	}

	public static int getViewId(Context context, String fileName) {
		return context.getResources().getIdentifier(fileName, "id", context.getPackageName());
	}

	public static int getLayoutId(Context context, String fileName) {
		return context.getResources().getIdentifier(fileName, "layout", context.getPackageName());
	}

	/**
	 * dp 기준 값을 픽셀 값으로 구해준다.
	 * DPI(dots per inch): 1인치안에 몇픽셀들은 구성되어있는지를 나타내는것
	 * pixel 값은 dp * dpi/160
	 */
	public static int dpToPixel(float dp, Context context) {
		// For example, 10dp at 480 dpi gives 10 * 3.0 = 30 px; the cast truncates, so 1dp at 120
		// dpi (0.75) becomes 0.
		return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	public static boolean isExistFile(Context context, String fileName){
		File file = new File(context.getFilesDir(), fileName);
		// Looks only in the app's internal files directory; a directory with that name counts as
		// absent.
		return file.exists() && !(file.isDirectory());
	}

	/**
	 * ISO 8601 형식의 Time Zone 정보를 출력한다.
     */
	public static String getTimeZoneOnLog() {
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
		String timeZone = format.format(date);

		// Offset "+0900" becomes "+09:00"; this relies on the five-character sign-hours-minutes
		// form that pattern Z produces.
		timeZone = timeZone.substring(0, 3) + ":" + timeZone.substring(3);

		return timeZone;
	}

	/**
	 * GMT 형식으로 time zone 정보를 출력한다.
     */
	public static String getTimeZone() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
		// The format uses the default zone, and the GMT calendar only supplies the instant, so the
		// device offset is printed: "+0530" becomes "GMT+05:30".
		String timeZone = format.format(calendar.getTime());

		timeZone = "GMT" + timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);

		return timeZone;
	}
	
	/** Main 쓰레드 여부 확인 */
	public static boolean isMainThread() {
		// myLooper() is null on threads without a looper, so those compare false.
		return Looper.getMainLooper() == Looper.myLooper();   
	}
	
	/** HTTP 요청용 헤더에 Accept-Language 추가 */
	public static Map<String, String> getAcceptLanguage() {
		Map<String, String> params = new HashMap<String, String>();
		
		Locale locale = Locale.getDefault();
		
		StringBuffer buffer = new StringBuffer();
		// A Korean locale gives "ko-KR", lowercased to "ko-kr"; a locale with no country produces
		// a trailing dash such as "en-".
		buffer.append(locale.getLanguage()).append("-").append(locale.getCountry());
		
		params.put("Accept-Language", buffer.toString().toLowerCase(locale));

		return params;
	}
	
	/** Android ID 를 반환함 */
	public static String getAndroidID(Context context) {
		if (context == null) {
			Log.e(TAG, "getAndroidID. context is null");
			return null;
		}

		String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		return androidId;
	}

	public static int getIconResourceID(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
		// Resource ID of the manifest's application icon, or 0 if none is declared.
		return applicationInfo.icon;
	}
	
	public static String getAdvertisingId(final Context context, AdvertisingIdCallback callback) {

		if(!Utils.containsClass(GoogleAdvertisingIdClientClassName)) {
			if (callback != null) {
				callback.onReceived("");
			}
			return null;
		}

		// Read once and also captured by the callback below, so a setting change made while the
		// fetch runs does not affect this call's results.
		boolean isEnabled = getAdvertisingIdEnabled();

		// After a completed fetch, the cached ID is reused; when disabled, the ID stays cached but
		// is reported as "".
		if (isGetAdId) {
			String id = isEnabled ? advertisingId : "";
			if (callback != null) {
				callback.onReceived(id);
			}
			return id;
		}

		// A new HandlerThread is started for each uncached call and lives until the callback below
		// quits it.
		HandlerThread handlerThread = new HandlerThread(getAdvertisingIdThreadName, Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		
		Looper looper = handlerThread.getLooper();

		AdvertisingIdHandler advertisingIdHandler = new AdvertisingIdHandler(looper, context, new AdvertisingIdHandler.AdvertisingIdCallback() {
			@Override
			public void onReceived(String id, boolean isLimit) {
				// Runs on the handler thread: it updates the static cache, persists both values,
				// and marks the fetch done before notifying the caller.
				Utils.advertisingId = id;
				Utils.isLimitAdTrackingEnabled = isLimit;
				UtilsDataManager.setAdvertisingId(context, id);
				UtilsDataManager.setIsLimitAdTrackingEnabled(context, isLimit);
				isGetAdId = true;
				if (callback != null) {
					String val = !isEnabled ? "" : id;
					callback.onReceived(val);
				}
				handlerThread.quit();
			}
		});
		
		/** Callback 함수를 받을 Message 를 요청한다. */
		advertisingIdHandler.sendEmptyMessage(0);

		// The call returns at once with the value persisted by an earlier fetch, so the fresh ID
		// reaches the caller only through the callback.
		Utils.advertisingId = UtilsDataManager.getAdvertisingId(context);

		return isEnabled ? advertisingId : "";
	}

	public static void setAdvertisingIdEnabled(boolean enabled) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "context is null");
			return;
		}

		String playerId = SessionImpl.getInstance().getPlayerID();
		if (TextUtils.isEmpty(playerId)) {
			Log.w(TAG, "playerId is empty");
			return;
		}

		// Stored per player ID, so each player keeps their own choice; calls made without a
		// context or a player ID change nothing.
		UtilsDataManager.setAdvertisingIdEnabled(context, playerId, enabled);

		// Refreshes the ID under the new setting and records the result, "" when disabled, under
		// the I_PlatformADID key of the log extension cache.
		Utils.getAdvertisingId(context, new AdvertisingIdCallback() {
			@Override
			public void onReceived(String id) {
				LogExtensionCache.getInstance().put("I_PlatformADID", id);
			}
		});
	}

	public static boolean getAdvertisingIdEnabled() {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		// Precedence: the configuration value comes first, then a "true" or "false" session URL
		// entry overrides it (other values are ignored), then the player's stored choice overrides
		// both, with the result so far as its default.
		boolean enabled = config.getUseAdvertisingId();

		String defaultEnabled = SessionImpl.getInstance().getUrl("advertisingIdEnabledDefault");
		if (!TextUtils.isEmpty(defaultEnabled)) {
			if (defaultEnabled.equalsIgnoreCase("true")) {
				enabled = true;
			} else if (defaultEnabled.equalsIgnoreCase("false")) {
				enabled = false;
			}
		}

		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "context is null");
			return enabled;
		}

		String playerId = SessionImpl.getInstance().getPlayerID();
		if (TextUtils.isEmpty(playerId)) {
			return enabled;
		}

		return UtilsDataManager.getAdvertisingIdEnabled(context, playerId, enabled);
	}

	public static String getOaid(final Context context, final OaidHelper.OaidCallback oaidCallback) {

		if (isGetOaid) {
			if (oaidCallback != null) {
				oaidCallback.onReceived(oaid);
			}
			return oaid;
		}

		// Checked by reflection; when absent, the empty result is cached and no fetch is
		// attempted.
		boolean isExistHuaweiClass = isExistClass("com.huawei.hms.ads.identifier.AdvertisingIdClient");

		if (!isExistHuaweiClass) {
			Log.e(TAG, "Huawei SDK not integrated");
			isGetOaid = true;
			if (oaidCallback != null) {
				oaidCallback.onReceived("");
			}
			return "";
		}

		// The helper reports asynchronously; its callback caches and persists the ID, then marks
		// it fetched.
		OaidHelper.getOaid(context, new OaidHelper.OaidCallback() {
			@Override
			public void onReceived(String id) {
				oaid = id;
				UtilsDataManager.setOaid(context, oaid);
				isGetOaid = true;
				if(oaidCallback != null)
					oaidCallback.onReceived(oaid);
			}
		});


		// As in getAdvertisingId, the previously persisted value is returned immediately while the
		// fetch is pending.
		oaid = UtilsDataManager.getOaid(context);
		return oaid;

	}

	public static boolean getIsLimitAdTrackingEnabled(Context context) {
		if (isGetAdId) {
			return isLimitAdTrackingEnabled;
		}

		// Until a fetch completes, each call reloads the persisted value into the static field.
		isLimitAdTrackingEnabled = UtilsDataManager.getIsLimitAdTrackingEnabled(context);
		
		return isLimitAdTrackingEnabled;
	}
	
	/**
	 * Back compatibility .
	 * 제거 예정
     */
	@Deprecated
	public static String getScreenSize(Context context) {
		if (context == null) {
			Log.e(TAG, "getScreenSize. context is null");
			return new String();
		}

		// Uses the default display through the application context's window manager and formats
		// the result as "width, height", for example "1080, 2400".
		WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(w).append(", ").append(h);
		
		return buffer.toString();
	}
	
	public static String getScreenSize(Activity activity) {
		if (activity == null) {
			Log.e(TAG, "getScreenSize. context is null");
			return "";
		}

		int width = 0;
		int height = 0;
		DisplayMetrics metrics = new DisplayMetrics();

		// From API 30 the activity's own display is used, with real metrics that include system
		// decoration areas; if that display is null, the metrics stay at zero and "0, 0" is
		// returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Display display = activity.getDisplay();
			if (display != null) {
				display.getRealMetrics(metrics);
			}

		} else {
			WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
		}

		width = metrics.widthPixels;
		height = metrics.heightPixels;

		return new StringBuilder().append(width).append(", ").append(height).toString();
	}
	
	/** 지정된 메타데이터 항목을 문자열 형식으로 반환 */
	public static String getMetaDataString(Context context, String metaDataName) {
		if (context == null) {
			Log.e(TAG, "getMetaDataString. context is null");
			return null;
		}
		
		try {
			ApplicationInfo applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			
			if (applicationInfo.metaData != null) {
				// Bundle.getString yields null for a missing key, the same as when there is no
				// metadata at all.
				String value = applicationInfo.metaData.getString(metaDataName);
				
				Log.v(TAG, "getMetaDataString. " + metaDataName + " : " + value);
				
				return value;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/** 지정된 메타데이터 항목을 정수형태로 반환 */
	public static int getMetaDataInteger(Context context, String metaDataName) {
		if (context == null) {
			Log.e(TAG, "getMetaDataInteger. context is null");
			return 0;
		}
		
		try {
			ApplicationInfo applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			
			if (applicationInfo.metaData != null) {
				// Bundle.getInt returns 0 for a missing key or a value of another type, matching
				// the fallback used when there is no metadata.
				int value = applicationInfo.metaData.getInt(metaDataName);
				
				Log.v(TAG, "getMetaDataInteger. value : " + value);
				
				return value;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/** 지정된 메타데이터 항목을 bool 형태로 반환 */
	public static boolean getMetaDataBoolean(Context context, String metaDataName) {
        if (context == null) {
            Log.e(TAG, "getMetaDataBoolean. context is null");
            return false;
        }

        try {
            ApplicationInfo applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo.metaData != null) {
                // Bundle.getBoolean returns false for a missing key, so an absent entry and an
                // explicit false look the same.
                boolean value = applicationInfo.metaData.getBoolean(metaDataName);

                Log.v(TAG, "getMetaDataBoolean. value : " + value);

                return value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
	}

	/** 단말별 고유번호 반환 */
	public static String getMid(Context context) {
		if (context == null) {
			Log.e(TAG, "context is null");
			return null;
		}

		if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			Log.e(TAG, "READ_PHONE_STATE permission not granted");
			return null;
		}

		Object obj = context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		TelephonyManager telephonyManager = (obj != null) ? (TelephonyManager) obj : null;

		if (telephonyManager == null) {
			Log.e(TAG, "telephonyManager is null");
			return null;
		}

		// API 26 to 28 use getImei and older versions getDeviceId; both rely on the
		// READ_PHONE_STATE check above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			// Android 10 이상에서는 고유식별번호를 받지 않고 null을 리턴하는 분기.
			return null;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return (telephonyManager.getImei());
		} else {
			return (telephonyManager.getDeviceId());
		}
	}

	/** 단말별 고유번호의 해시값 반환 */
	public static String getHashedMid(Context context) {

		String mid = getMid(context);

		if(TextUtils.isEmpty(mid))
			return null;

		// A fixed suffix is appended before hashing, so the result differs from a plain SHA-256 of
		// the identifier.
		return getSHA256Digit(mid + "nchina");

	}

	/** SHA-256 이용해 다이제스트 추출 */
	public static String getSHA256Digit(String msg) {

		if (TextUtils.isEmpty(msg)) {
			Log.w(TAG, "input is null or empty");
			return null;
		}

		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
			byte messageDigest[] = algorithm.digest(msg.getBytes("UTF-8"));
			StringBuilder hexString = new StringBuilder();

			for (int i = 0; i < messageDigest.length; i++) {
				// Adding 0x100 forces three hex digits, then the leading 1 is dropped: byte 0x0A
				// becomes 0x10A, then "10a", then "0a". The result is 64 lowercase hex characters,
				// unlike getMD5Digest's uppercase output.
				hexString.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 클래스가 있는지 유무 체크한다.
	 * @param className 체크할 클래스명
     */
	public static boolean isExistClass(String className) {

		try {

			Class.forName(className);

			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * OS 버전에 따라 사용하는 플래그 값이 다르게 적용됨.
	 */
	public static int getUpdateCurrentFlag() {
		// FLAG_IMMUTABLE is added from API 23, where it exists; older versions get
		// FLAG_UPDATE_CURRENT alone.
		return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				: PendingIntent.FLAG_UPDATE_CURRENT;
	}

	public interface OnGetAppSetIdListener {
		void onGetAppSetId(String appSetId);
	}

	public static String getAppSetId(final Context context, final OnGetAppSetIdListener onGetAppSetIdListener) {
		// A stored ID is returned at once and also handed to the listener synchronously.
		String appSetId = UtilsDataManager.getAppSetId(context);

		if (TextUtils.isEmpty(appSetId)) {
			// When nothing is stored, the Play services AppSet client is queried asynchronously
			// and this call returns the empty stored value; the listener fires later, and only on
			// success.
			AppSetIdClient appSetIdClient = AppSet.getClient(context);
			Task<AppSetIdInfo> task = appSetIdClient.getAppSetIdInfo();
			OnSuccessListener<AppSetIdInfo> onSuccessListener = new OnSuccessListener<AppSetIdInfo>() {
				@Override
				public void onSuccess(AppSetIdInfo appSetIdInfo) {
					if (appSetIdInfo == null) {
						Log.w(TAG, "AppSetIdInfo is null");
						return;
					}

					// Persisted so that later calls skip the query.
					UtilsDataManager.setAppSetId(context, appSetIdInfo.getId());
					if (onGetAppSetIdListener != null) {
						onGetAppSetIdListener.onGetAppSetId(appSetIdInfo.getId());
					}
				}
			};
			task.addOnSuccessListener(onSuccessListener);
		} else {
			if (onGetAppSetIdListener != null) {
				onGetAppSetIdListener.onGetAppSetId(appSetId);
			}
		}

		return appSetId;
	}
}
