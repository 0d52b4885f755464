/*
 * Builds requests to three endpoints under an auth server base URL: a channel lookup sent as GET,
 * and channel linking and profile retrieval sent as POST. Each request method first validates the
 * base URL. If the URL is empty, it reports a failure to the listener and sends nothing. Otherwise
 * it appends the endpoint path, asks for JSON and hands a parameter map to HttpAsyncTask.execute,
 * which encodes the map as a query string or a form body. The shorter overloads read the base URL
 * from PlatformDetails and the game code from Configuration, and turn an int channel code into
 * text.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelNetwork {
  private static final String TAG = ChannelNetwork.class.getName();

  private static final String CHANNEL_GET = "/channel/get";
  private static final String CHANNEL_SET = "/channel/set";
  private static final String PROFILES = "/profiles";

  public static void requestPlayerInfoByChannelID(String authUrl, String gameToken, String gameCode, String playerId, String channelCode, String channelUserKey, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
    Log.d(TAG, "Request PlayerInfoByChannelID");

    // Returning here means no HttpAsyncTask is created, so the listener's failure callback is the
    // only outcome.
    if(!checkAuthUrl(authUrl, listener)) {
      return;
    }

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(authUrl);
    urlBuilder.append(CHANNEL_GET);

    // Because the method is GET, execute moves these parameters into the URL's query string
    // instead of a body; null values are encoded as empty strings, e.g. playerId null gives
    // "playerId=".
    final HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlBuilder.toString(), HttpAsyncTask.GET);
    httpAsyncTask.addHeader("Accept", "application/json");

    Map<String, String> params = new HashMap<>();
    params.put("gameToken", gameToken);
    params.put("gameCode", gameCode);
    params.put("playerId", playerId);
    params.put("channelCode", channelCode);
    params.put("channelUserKey", channelUserKey);
    params.put("deviceKey", deviceKey);

    httpAsyncTask.execute(params, listener);
  }

  /**
   * The int channel code is sent as its decimal text, e.g. 3 becomes "3".
   */
  public static void requestPlayerInfoByChannelID(String gameToken, String playerId, int channelCode, String channelUserKey, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
    requestPlayerInfoByChannelID(PlatformDetails.INSTANCE.get("authUrl"), gameToken, Configuration.getGameCode(), playerId, String.valueOf(channelCode), channelUserKey, deviceKey, listener);
  }

  public static void setChannel(Map<String, String> auth, String authUrl, String channelCode, String gameToken, String gameCode, String playerId, String deviceKey, String targetPlayerId, String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
    Log.d(TAG, "Request setChannel");

    if(!checkAuthUrl(authUrl, listener)) {
      return;
    }

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(authUrl);
    urlBuilder.append(CHANNEL_SET);

    final HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlBuilder.toString(), HttpAsyncTask.POST);
    httpAsyncTask.addHeader("Accept", "application/json");

    Map<String, String> params = new HashMap<>();
    params.put("channelCode", channelCode);
    params.put("gameToken", gameToken);
    params.put("gameCode", gameCode);
    params.put("playerId", playerId);
    params.put("deviceKey", deviceKey);
    params.put("targetPlayerId", targetPlayerId);
    params.put("nmDeviceKey", nmDeviceKey);

    // Auth entries are copied after the fixed parameters, so an auth key such as "playerId"
    // replaces the value set above; a null map adds nothing.
    if(auth != null) {
      for(String key : auth.keySet()) {
        params.put(key, auth.get(key));
      }
    }

    httpAsyncTask.execute(params, listener);
  }

  public static void setChannel(Map<String, String> auth, int channelCode, String gameToken, String playerId, String deviceKey, String targetPlayerId, String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
    setChannel(auth, PlatformDetails.INSTANCE.get("authUrl"), String.valueOf(channelCode), gameToken, Configuration.getGameCode(), playerId, deviceKey, targetPlayerId, nmDeviceKey, listener);
  }

  public static void profiles(String authUrl, String playerId, String channelCode, String gameCode, List<String> channelKeys, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
    Log.d(TAG, "Request profiles");

    if(!checkAuthUrl(authUrl, listener)) {
      return;
    }

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(authUrl);
    urlBuilder.append(PROFILES);

    final HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlBuilder.toString(), HttpAsyncTask.POST);
    httpAsyncTask.addHeader("Accept", "application/json");

    Map<String, String> params = new HashMap<>();
    params.put("gameCode", gameCode);
    params.put("playerId", playerId);

    // Unlike the other fields, channelCode is left out entirely when null rather than sent as an
    // empty value.
    if (channelCode != null) {
      params.put("channelCode", channelCode);
    }

    // Joins the keys with commas and no trailing separator, e.g. ["a", "b"] gives "a,b" and an
    // empty list gives ""; the list is iterated directly, so it has to be non-null.
    StringBuffer channelKeysBuilder = new StringBuffer();

    for (String channelKey : channelKeys) {
      if (channelKeysBuilder.length() > 0) {
        channelKeysBuilder.append(",");
      }

      channelKeysBuilder.append(channelKey);
    }

    params.put("channelKeys", channelKeysBuilder.toString());
    params.put("gameToken", gameToken);

    httpAsyncTask.execute(params, listener);
  }

  /**
   * The failure is delivered synchronously on the caller's thread, with Result.SERVICE and a null
   * response; the listener is used without a null check, so callers must pass one.
   */
  private static boolean checkAuthUrl(String authUrl, HttpAsyncTask.HttpAsyncTaskListener listener) {
    if (TextUtils.isEmpty(authUrl)) {
      listener.onReceive(new Result(Result.SERVICE, "authUrl is null or empty"), null);
      return false;
    }

    return true;
  }
}
