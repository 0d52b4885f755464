/*
 * Static helpers that build requests for push-related server endpoints and hand them to
 * HttpAsyncTask, which reports the outcome to the caller's listener. GET requests pass their
 * parameters as a string map, while POST and DELETE requests send a JSON body; most requests add
 * the game code taken from Configuration. When building the JSON body throws, the listener
 * receives an error Result at once and no request is created. Images go through getBitmap, which
 * serves a cached file from the app's files directory when present and otherwise downloads through
 * requestBitmap, which stores the file before notifying the listener.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNetwork {
	/**
	 * Sends a GET to the base URL plus "/v1/push/allow", with game code, registration id and user
	 * key as parameters; a base "X" becomes "X/v1/push/allow".
	 */
	public static void getAllowPush(String url, String pushID, String userKey,
									HttpAsyncTask.HttpAsyncTaskListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceCode", Configuration.getGameCode());
		params.put("registrationId", pushID);
		params.put("userKey", userKey);

		url = String.format("%s/v1/push/allow", url);
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.addHeader("Accept", "application/json");
		Log.d("ZalvovanS.Push", "getAllowPush");
		task.execute(params, listener);
	}

	/**
	 * Here channelCode travels as the string "100" in the parameter map, while the JSON bodies
	 * below carry it as the number 100.
	 */
	public static void getDevicesV3(String Url, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listen) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("deviceKey", deviceKey);
		param.put("serviceCode", Configuration.getGameCode());
		param.put("channelCode", "100");

		String url = String.format("%s/v3/devices", Url);
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.addHeader("Accept", "application/json");
		Log.d("ZalvovanS.Push", "getDevicesV3");
		task.execute(param, listen);
	}

	/**
	 * The DELETE body nests the device fields under a "pushInformation" object, the same shape
	 * postDevicesV3 uses.
	 */
	public static void deleteDevicesV3(String url, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject params = new JSONObject();

		//pushInformation
		JSONObject pushInfo = new JSONObject();
		try {
			pushInfo.put("serviceCode", Configuration.getGameCode());
			pushInfo.put("channelCode", 100);
			pushInfo.put("deviceKey", deviceKey);
			params.put("pushInformation", pushInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			// Failure goes to the listener with a null body, and the early return keeps the
			// request from being sent.
			listener.onReceive(new Result(196613, e.getMessage()), null);
			return;
		}

		url = String.format("%s/v3/devices", url);
		HttpAsyncTask task = new HttpAsyncTask(url, "DELETE");
		task.addHeader("Content-Type", "application/json");
		Log.d("ZalvovanS.Push", "deleteDevicesV3");
		task.execute(params, listener);
	}

	/**
	 * Each of the three settings is sent only when it is not NONE, as true for ON and false
	 * otherwise; for example allowPush ON, allowAd NONE and allowNightPush OFF give
	 * allowNoticePush true, allowNightNoticePush false and no allowGamePush.
	 */
	public static void postAllowPush(String url, String pushID, Push.AllowPushNotification allowPush, Push.AllowPushNotification allowAd, Push.AllowPushNotification allowNightPush, String userKey, String gameToken, String gameVersion,
									 HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject params = new JSONObject();

		try {
			params.put("serviceCode", Configuration.getGameCode());
			params.put("registrationId", pushID);
			params.put("userKey", userKey);

			if (Push.AllowPushNotification.NONE != allowPush) {
				params.put("allowNoticePush", (Push.AllowPushNotification.ON == allowPush));
			}

			if (Push.AllowPushNotification.NONE != allowAd) {
				params.put("allowGamePush", (Push.AllowPushNotification.ON == allowAd));
			}

			if (Push.AllowPushNotification.NONE != allowNightPush) {
				params.put("allowNightNoticePush", (Push.AllowPushNotification.ON == allowNightPush));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReceive(new Result(196613, -110004,
					e.getMessage()), null);
			return;
		}

		String reqUrl = String.format("%s/v1/push/allow", url);
		HttpAsyncTask task = new HttpAsyncTask(reqUrl, "POST");
		task.addHeader("Content-Type", "application/json");
		// The game token and version travel as headers, not in the JSON body.
		task.addHeader("gameToken", gameToken);
		task.addHeader("gameVersion", gameVersion);

		Log.d("ZalvovanS.Push", "postAllowPush");
		task.execute(params, listener);
	}

	/**
	 * The game code is placed in the path rather than in the parameters, and deviceOs is fixed to
	 * "A".
	 */
	public static void getWorldAllowPush(String url, String pushID, HttpAsyncTask.HttpAsyncTaskListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("registrationId", pushID);
		params.put("deviceOs", "A");

		String requestUrl = url + "/device/v1/pushAllow/world/" + Configuration.getGameCode();
		HttpAsyncTask task = new HttpAsyncTask(requestUrl, "GET");
		task.addHeader("Accept", "application/json");
		Log.d("ZalvovanS.Push", "getWorldAllowPush");
		task.execute(params, listener);
	}

	public static void postWorldsAllowPush(String url, String pushID, Map<String, Object> pushInfo, HttpAsyncTask.HttpAsyncTaskListener listener) {
		// The caller's map becomes the body; the cast requires Utils.toJSON to produce a
		// JSONObject for a map.
		JSONObject params = (JSONObject) Utils.toJSON(pushInfo);

		// Registration id and device OS go into the query string, while the body carries only the
		// converted map; pushID is inserted into the URL unchanged.
		String requestUrl = String.format("%s/device/v1/pushAllow/world/%s?deviceOs=A&registrationId=%s", url, Configuration.getGameCode(), pushID);
		HttpAsyncTask task = new HttpAsyncTask(requestUrl, "POST");
		task.addHeader("Accept", "application/json");
		Log.d("ZalvovanS.Push", "postWorldsAllowPush");
		task.execute(params, listener);
	}

	/**
	 * Posts device registration to the "v3.1" path, with every field nested under
	 * "pushInformation".
	 */
	public static void postDevicesV3(String url, String pushID, String deviceKey, int pushAllowFlag, String
			userKey, String gameToken, String gameVersion, String opType, String accessToken,
									 HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject JSONparams = new JSONObject();
		JSONObject PushInformation = new JSONObject();

		try {
			PushInformation.put("serviceCode", Configuration.getGameCode());
			PushInformation.put("channelCode", 100);
			PushInformation.put("deviceKey", deviceKey);
			PushInformation.put("pushServiceType", 0);
			PushInformation.put("pushAllowFlag", pushAllowFlag);
			PushInformation.put("pushRegistrationID", pushID);
			PushInformation.put("userKey", userKey);
			PushInformation.put("operateType", opType);

			JSONparams.put("pushInformation", PushInformation);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReceive(new Result(196613, e.getMessage()), null);
			return;
		}

		String reqUrl = String.format("%s/v3.1/devices", url);
		HttpAsyncTask task = new HttpAsyncTask(reqUrl, "POST");
		task.addHeader("Content-Type", "application/json");
		task.addHeader("gameToken", gameToken);
		task.addHeader("gameVersion", gameVersion);
		// The NMWorld header is added only when an access token is supplied.
		if (null != accessToken) {
			task.addHeader("NMWorld", accessToken);
		}
		Log.d("ZalvovanS.Push", "postDevicesV3");
		task.execute(JSONparams, listener);
	}

	/**
	 * Only keys present in params are copied, while sender type, channel code and game code are
	 * always set.
	 */
	public static void postMessagesInGame(String url, String gameCode, Map<String, ?> params, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
		JSONObject jsonParams = new JSONObject();

		try {
			// sender type
			jsonParams.put("senderType", 0);
			// channel code
			jsonParams.put("channelCode", 100);
			// game code
			jsonParams.put("serviceCode", gameCode);
			// user key
			if (params.containsKey("userKey")) {
				jsonParams.put("userKey", params.get("userKey"));
			}
			// payload - message
			if (params.containsKey("message")) {
				// "message" must be a String holding a JSON object; invalid JSON throws and goes
				// to the listener as an error.
				jsonParams.put("payload", new JSONObject((String) params.get("message")));
			}
			// target user list
			if (params.containsKey("to")) {
				String toValue = (String) params.get("to");
				// Spaces are removed before splitting on commas, so "a, b" becomes "a,b" and then
				// the array ["a","b"].
				toValue = toValue.replace(" ", "");
				String userKeys[] = toValue.split(",");
				JSONArray userKeyArray = new JSONArray();
				for (String key : userKeys) {
					userKeyArray.put(key);
				}
				jsonParams.put("targetUserList", userKeyArray);
			}
			if (params.containsKey("reserveDate")) {
				jsonParams.put("reserveDate", params.get("reserveDate"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReceive(new Result(196613, -109004, e.getMessage()), null);
			return;
		}

		String reqUrl = String.format("%s/v2/messages/ingame", url);
		HttpAsyncTask task = new HttpAsyncTask(reqUrl, "POST");
		task.addHeader("Content-Type", "application/json");
		task.addHeader("gameToken", gameToken);
		Log.d("ZalvovanS.Push", "postMessagesInGame");
		task.execute(jsonParams, listener);
	}

	/**
	 * Writes the bitmap as PNG under the app's files directory; exceptions are printed and
	 * swallowed, so the caller still receives the bitmap it already holds.
	 */
	private static void saveBitmapToFile(Context context, String filename, Bitmap pushBitmap) {
		try {
			File file = new File(context.getFilesDir(), filename);
			OutputStream out = new FileOutputStream(file);
			pushBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the image is cached under the URL's last path segment before onGet(0, bitmap)
	 * runs; on failure onGet(-1, null) is called with nothing saved.
	 */
	private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
			@Override
			public void onReceive(Result result, Bitmap bitmap) {
				if (result.isSuccess()) {
					int filenameStart = url.lastIndexOf('/');
					// Uses the same filename rule as getBitmap, so a later call finds this file;
					// "X/img/icon.png" becomes "icon.png".
					String filename = url.substring(filenameStart + 1);
					saveBitmapToFile(context, filename, bitmap);
					getBitmapListener.onGet(0, bitmap);
				} else {
					getBitmapListener.onGet(-1, null);
				}
			}
		});
	}

	/**
	 * resultCode is 0 when a bitmap was loaded from the cache or downloaded, and -1 when the
	 * download failed.
	 */
	public interface GetBitmapListener {
		void onGet(int resultCode, Bitmap pushBitmap);
	}

	/**
	 * Decides between cache and network from whether the file named after the URL's last segment
	 * exists in the files directory.
	 */
	public static void getBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
		int filenameStart = url.lastIndexOf('/');
		String filename = url.substring(filenameStart + 1);
		File file = new File(context.getFilesDir(), filename);

		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap pushIcon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename, options);
			// A cache hit is reported synchronously on the calling thread, while a download
			// reports later through the task's callback.
			getBitmapListener.onGet(0, pushIcon);
		} else {
			requestBitmap(context, url, getBitmapListener);
		}
	}
}
