/*
 * Persists push-related settings in one private SharedPreferences file opened once in the
 * constructor: a migration flag, a push-info JSON string, a registration id, a first-registration
 * flag, push-allow flags, a local notification counter and a JSON list of local notification ids.
 * Each accessor except the two contains checks returns a fixed default when the preference object
 * is null. Allow flags live either under one shared key or under keys built from "pushAllowFlag_",
 * a game code and a user key. saveUseLocalNotifications reads the stored list, parses it with
 * makeJSonArray, updates or appends an entry through checkExistNotificationID, and writes the
 * whole array back.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataManager {
	private final String TAG = "PushDataManager";
	private SharedPreferences preference;

	public PushDataManager(Context context) {
		// Every key used below lives in this single file, so the key strings must stay distinct
		// across features.
		preference = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE);
	}

	public boolean loadMigrate() {
		if (null == preference) {
			return false;
		}

		// Defaults to false when the flag was never saved.
		return preference.getBoolean("gcmMigration", false);
	}

	public void saveMigrate(boolean isMigrate) {
		if (null == preference) {
			return;
		}

		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("gcmMigration", isMigrate);
		// commit writes synchronously, so a load right after this call sees the new value.
		editor.commit();
	}

	public String loadPushInfo() {
		if (null == preference) {
			return null;
		}
		return preference.getString("pushInfo", null);
	}

	public void savePushInfo(String osAndPushInfoJson) {
		if (null == preference) {
			return;
		}
		SharedPreferences.Editor edit = preference.edit();
		edit.putString("pushInfo", osAndPushInfoJson);
		edit.commit();
	}

	public String loadRegistrationId() {
		if (null == preference) {
			return null;
		}
		return preference.getString("gcmRegistrationId", null);
	}

	public void saveRegistrationId(String registrationID) {
		if (null == preference) {
			return;
		}
		SharedPreferences.Editor editor = preference.edit();

		// Passing null removes the key, so loadRegistrationId returns null again instead of a
		// stored empty value.
		if (null == registrationID) {
			editor.remove("gcmRegistrationId");
		} else {
			editor.putString("gcmRegistrationId", registrationID);
		}

		editor.commit();
	}

	public boolean isFirstPushRegistration() {
		if (null == preference) {
			return true;
		}
		// Defaults to true, so a fresh install counts as a first registration until false is
		// saved.
		return preference.getBoolean("isFirstPushRegistration", true);
	}

	public void saveIsFirstPushRegistration(boolean isFirstRegistration) {
		if (null == preference) {
			return;
		}
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("isFirstPushRegistration", isFirstRegistration);
		editor.commit();
	}

	@SuppressWarnings("unused")
	public boolean isContainPushAllowFlag(String userKey) {
		return preference.contains("pushAllowFlag_" + userKey);
	}

	/**
	 * Key format example: game code "G1" and user key "u9" give "pushAllowFlag_G1_u9", the same
	 * key the two-argument load and the three-argument save use.
	 */
	public boolean isContainPushAllowFlag(String gameCode, String userKey) {
		return preference.contains("pushAllowFlag_" + gameCode + "_" + userKey);
	}

	public int loadPushAllowFlag(String userKey) {
		if (null == preference) {
			return 1000110;
		}

		// -1 serves as the "absent" marker here, so a stored -1 is treated the same as no value.
		int pushAllowFlag = preference.getInt("pushAllowFlag", -1);

		if (-1 == pushAllowFlag) {
			// Fall back to the older per-user key and copy it to the shared key
			Integer oldPushAllowFlag = preference.getInt("pushAllowFlag_" + userKey, -1);
			if (-1 != oldPushAllowFlag) {
				// Copies the per-user value to the shared key with apply, so later calls read it
				// directly; for example a missing shared key and "pushAllowFlag_u9" = 5 stores 5
				// under "pushAllowFlag" and returns 5.
				preference.edit().putInt("pushAllowFlag", oldPushAllowFlag).apply();
				pushAllowFlag = oldPushAllowFlag;
			} else {
				pushAllowFlag = 1000110;
			}
		}

		return pushAllowFlag;
	}

	public int loadPushAllowFlag(String gameCode, String userKey) {
		if (null == preference) {
			return 1000110;
		}

		return preference.getInt("pushAllowFlag_" + gameCode + "_" + userKey,
				1000110);
	}

	/**
	 * userKey does not take part in the key; only the shared key is written, and apply makes the
	 * write asynchronous.
	 */
	public void savePushAllowFlag(String userKey, int allowFlagStatus) {
		if (null == preference) {
			return;
		}

		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("pushAllowFlag", allowFlagStatus);
		editor.apply();

	}

	public void savePushAllowFlag(String gameCode, String userKey, int allowFlagStatus) {
		if (null == preference) {
			return;
		}

		SharedPreferences.Editor editor = preference.edit();

		// A negative status removes the per-game entry, so the two-argument load returns its
		// default afterwards.
		if (allowFlagStatus < 0) {
			editor.remove("pushAllowFlag_" + gameCode + "_" + userKey);
		} else {
			editor.putInt("pushAllowFlag_" + gameCode + "_" + userKey, allowFlagStatus);
		}

		editor.commit();
	}

	/**
	 * Each map value must be an Integer or the cast throws; all entries are written under one
	 * commit.
	 */
	public void savePushAllowFlag(String gameCode, Map<String, Object> userKeys) {
		if (null == preference) {
			return;
		}

		SharedPreferences.Editor editor = preference.edit();

		for (String key : userKeys.keySet()) {
			editor.putInt("pushAllowFlag_" + gameCode + "_" + key, (Integer) userKeys.get(key));
		}

		editor.commit();
	}

	public int loadCurrentLocalNotificationID() {
		if (null == preference) {
			return 0;
		}

		// Defaults to 0 when no id was saved.
		return preference.getInt("localNotificationID", 0);
	}

	public void saveCurrentLocalNotificationID(int notificationID) {
		if (null == preference) {
			return;
		}

		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("localNotificationID", notificationID);
		editor.commit();
	}

	public String loadUseLocalNotifications() {
		if (null == preference) {
			return null;
		}

		return preference.getString("useNotificationIDs", null);
	}

	/**
	 * Modifies the given array in place and returns it: the first element whose notificationID
	 * matches gets isUse updated, otherwise a new object is appended. On a JSON error, such as an
	 * element without notificationID, the exception is printed and the array is returned as it
	 * stands.
	 */
	private JSONArray checkExistNotificationID(JSONArray useNotifications, boolean isUse,
											   int notificationID) {
		try {
			boolean checkNotificationID = false;

			for (int i = 0; i < useNotifications.length(); i++) {
				JSONObject obj = useNotifications.getJSONObject(i);

				if (notificationID == obj.getInt("notificationID")) {
					Log.v(TAG, "Already saved notifitionID : " + notificationID);
					checkNotificationID = true;
					if (obj.getBoolean("isUse") == isUse) {
						Log.v(TAG, "Same value : " + isUse);
					} else {
						obj.put("isUse", isUse);
					}

					break;
				}
			}

			if (false == checkNotificationID) {
				JSONObject obj = new JSONObject();
				obj.put("isUse", isUse);
				obj.put("notificationID", notificationID);
				useNotifications.put(obj);
				Log.v(TAG, "New notificationID saved. notificationID : " + notificationID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return useNotifications;
	}

	private JSONArray makeJSonArray(String loadNotiInfo) {
		JSONArray useNotifications = null;

		// Null or empty input yields an empty array.
		if (TextUtils.isEmpty(loadNotiInfo)) {
			useNotifications = new JSONArray();
		} else {
			try {
				useNotifications = new JSONArray(loadNotiInfo);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "wrong data format delete data");
				// Unparsable stored data is replaced by an empty array, so the next save
				// overwrites it.
				useNotifications = new JSONArray();
			}
		}

		return useNotifications;
	}

	/**
	 * Read-modify-write of the stored list; for example stored [{"isUse":true,"notificationID":3}]
	 * with (false, 3) flips that entry's isUse, while (true, 7) appends a new entry.
	 */
	public void saveUseLocalNotifications(boolean isUse, int notificationID) {
		if (null == preference) {
			return;
		}

		String loadNotiInfo = this.loadUseLocalNotifications();
		JSONArray useNotifications = makeJSonArray(loadNotiInfo);
		useNotifications = checkExistNotificationID(useNotifications, isUse, notificationID);

		SharedPreferences.Editor editor = preference.edit();
		editor.putString("useNotificationIDs", useNotifications.toString());
		editor.commit();
	}
}
