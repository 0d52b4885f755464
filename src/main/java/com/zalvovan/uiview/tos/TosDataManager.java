/*
 * Static accessors that persist per-player consent and purchase-limit values in SharedPreferences.
 * One private file is opened lazily and cached by createPreference; it holds the version, COPPA
 * status and age, buy-limit level and expiry, and birth date, under keys suffixed with "_" plus
 * the player id. The app's default preferences hold the LBS and terms-of-service agreement flags,
 * keyed by a prefix joined directly to the player id. A third file is only read, for the common
 * web view version. Most setters on the private file use apply(), which is asynchronous, while
 * setVersion and the agreement setters use commit().
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class TosDataManager {

	static final String TAG = "TosDataManager";

	public static final String SETTING_FILENAME = "ZalvovanS.Tos";
	public static final String KEY_VERSION = "ZalvovanS.TosVersion";
	public static final String KEY_COPPA_STATUS = "ZalvovanS.Tos.Coppa.Status";
	public static final String KEY_COPPA_AGE = "ZalvovanS.Tos.Coppa.Age";
	public static final String KEY_BUY_LIMIT_LEVEL = "ZalvovanS.Tos.Buy.Limit.Level";
	public static final String KEY_BUY_LIMIT_EXPIRE = "ZalvovanS.Tos.Buy.Limit.Expire";
	public static final String KEY_AGE_GATE_BIRTH_DATE = "ZalvovanS.Tos.AgeGate.BirthDate";

	/**
	 * Cached for the process from the first context passed in; later contexts are not used to
	 * reopen it.
	 */
	private static SharedPreferences preferences = null;

	/**
	 * Every accessor of the private file calls this first. On a null context it throws
	 * NullPointerException, but only while nothing is cached yet.
	 */
	static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	public static void setVersion(Context context, String version) {
		if (context == null) return;

		createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();

		// A null or empty version removes the key, so the next getVersion returns the default
		// "1.0.0.4000".
		if (TextUtils.isEmpty(version)) {
			editor.remove(KEY_VERSION);
		} else {
			editor.putString(KEY_VERSION, version);
		}
		editor.commit();
	}

	public static String getVersion(Context context) {
		if (context == null) return null;

		createPreference(context);
		// Returns null for a null context, otherwise the stored version or "1.0.0.4000".
		return preferences.getString(KEY_VERSION, "1.0.0.4000");
	}

	public static boolean setCoppaStatus(Context context, String playerId, int status) {
		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();
		// For player "p1" the key is "ZalvovanS.Tos.Coppa.Status_p1"; a null playerId yields the
		// suffix "_null".
		editor.putInt(KEY_COPPA_STATUS + "_" + playerId, status);
		editor.apply();

		// Always true, because apply() reports no write failure.
		return true;
	}

	public static int getCoppaStatus(Context context, String playerId) {
		createPreference(context);
		// Defaults to 1 for a player with no stored status.
		return preferences.getInt(KEY_COPPA_STATUS + "_" + playerId, 1);
	}

	public static boolean setCoppaAge(Context context, String playerId, int age) {
		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_COPPA_AGE + "_" + playerId, age);
		editor.apply();

		return true;
	}

	public static int getCoppaAge(Context context, String playerId) {
		createPreference(context);
		// Defaults to 16 when no age is stored.
		return preferences.getInt(KEY_COPPA_AGE + "_" + playerId, 16);
	}

	public static String getCommonWebViewVersion(Context context) {
		if (context == null) return null;

		// A separate preference file that this class only reads.
		final String PREFERENCES = "ZalvovanS.CommonWebView";
		final String VERSION = "ZalvovanS.CommonWebViewVersion";

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Empty string when the version is unset.
		return pref.getString(VERSION, "");
	}

	public static boolean setLocalLBSAgreement(Context context, String playerId) {
		// No "_" separator here, so player "p1" gives "LOCAL_LBS_AGREEMENTp1".
		final String key = "LOCAL_LBS_AGREEMENT" + playerId;
		SharedPreferences permissionPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = permissionPrefs.edit();
		editor.putBoolean(key, true);
		// The flag is only ever set to true; the result of commit() reports whether the write
		// succeeded.
		return editor.commit();
	}

	public static boolean getLocalLBSAgreement(Context context, String playerId) {
		final String key = "LOCAL_LBS_AGREEMENT" + playerId;
		SharedPreferences permissionPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// False until the matching setter has run for this player.
		return permissionPrefs.getBoolean(key, false);
	}

	public static boolean setServerLBSAgreement(Context context, String playerId) {
		final String key = "SERVER_LBS_AGREEMENT" + playerId;
		SharedPreferences permissionPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = permissionPrefs.edit();
		editor.putBoolean(key, true);
		return editor.commit();
	}

	public static boolean getServerLBSAgreement(Context context, String playerId) {
		final String key = "SERVER_LBS_AGREEMENT" + playerId;
		SharedPreferences permissionPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		return permissionPrefs.getBoolean(key, false);
	}

	/**
	 * Same pattern as the LBS flags, in the default preferences.
	 */
	public static boolean setAgreeTermsOfServicePermission(Context context, String playerId) {
		final String key = "TERMS_OF_SERVICE_PERMISSION" + playerId;
		SharedPreferences permissionPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = permissionPrefs.edit();
		editor.putBoolean(key, true);
		return editor.commit();
	}

	public static boolean getAgreeTermsOfServicePermission(Context context, String playerId) {
		final String key = "TERMS_OF_SERVICE_PERMISSION" + playerId;
		SharedPreferences permissionPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		return permissionPrefs.getBoolean(key, false);
	}

	public static int getBuyLimitLevel(Context context, String playerId) {
		createPreference(context);
		// Returns -10 when no level is stored.
		return preferences.getInt(KEY_BUY_LIMIT_LEVEL + "_" + playerId, -10);
	}

	public static void setBuyLimitLevel(Context context, String playerId, int level) {
		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_BUY_LIMIT_LEVEL + "_" + playerId, level);
		editor.apply();
	}

	public static long getBuyLimitExpire(Context context, String playerId) {
		createPreference(context);
		// Returns -1 when no expiry is stored.
		return preferences.getLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerId, -1);
	}

	public static void setBuyLimitExpire(Context context, String playerId, long expireDate) {
		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerId, expireDate);
		editor.apply();
	}

	public static String getAgeGateBirthDate(Context context, String playerId) {
		createPreference(context);
		// Returns an empty string when no birth date is stored.
		return preferences.getString(KEY_AGE_GATE_BIRTH_DATE + "_" + playerId, "");
	}

	public static void setAgeGateBirthDate(Context context, String playerId, String birthDate) {
		createPreference(context);
		// The birth date string is stored exactly as given.
		preferences.edit().putString(KEY_AGE_GATE_BIRTH_DATE + "_" + playerId, birthDate).apply();
	}
}
