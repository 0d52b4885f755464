/*
 * Wraps one HTTP call on the Volley request queue: a task is built with a URL and method, can be
 * adjusted with headers, timeout and retry settings, and is then sent by one execute variant. The
 * constructors attach common device, locale, region and cookie headers, except when the URL
 * matches the session's game-log URLs. All execute overloads end in the byte-body execute, which
 * checks the URL and method, records a start time and enqueues a request. The result goes back
 * through a listener as a Result plus the response text or bitmap. Responses from the configured
 * latency host are reported through the latency log instead of the listener.
 */
package com.zalvovan.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask {
  private static final String TAG = HttpAsyncTask.class.getName();

  public static final String POST = "POST";
  public static final String PUT = "PUT";
  public static final String DELETE = "DELETE";
  public static final String GET = "GET";
  public static final String METHOD_DEFAULT = HttpAsyncTask.POST;
  /**
   * These defaults feed Volley's DefaultRetryPolicy: 5 seconds becomes 5000 ms, with one retry and
   * a backoff multiplier of 2, so the retry may wait up to 5000 + 5000*2 = 15000 ms.
   */
  public static final int MAX_RETRIES_DEFAULT = 1;
  public static final float MAX_MULT_DEFAULT = 2;
  public static final int TIMEOUT_DEFAULT = 5;
  public static final int IMAGE_MAX_RETRIES_DEFAULT = 2;
  public static final float IMAGE_MAX_MULT_DEFAULT = 2;
  public static final int LOG_MAX_RETRIES_DEFAULT = 2;
  public static final float LOG_MAX_MULT_DEFAULT = 2;
  public static final boolean SHOULD_CACHE_DEFAULT = false;
  public static final boolean IMAGE_SHOULD_CACHE_DEFAULT = true;
  public static final boolean LOG_SHOULD_CACHE_DEFAULT = false;
  public static final String ENCODING_DEFAULT = "utf-8";

  protected String url;
  protected String method;
  protected String encoding;
  /**
   * Holds the body's Content-Type separately from headers; addHeader routes any "Content-Type" key
   * here, and the execute variants only fill it when still empty.
   */
  protected String contentType;
  protected int retryCount;
  protected float retryMultiplier;
  protected int timeOutSec;
  /**
   * startTime is a System.nanoTime value taken at enqueue; latency is the elapsed milliseconds
   * stored when a response arrives and later read by the latency log.
   */
  protected long startTime;
  protected long latency;

  protected Map<String, String> headers = new HashMap<>();

  public HttpAsyncTask(String url) {
    initialize(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
  }

  public HttpAsyncTask(String url, String method) {
    initialize(url, method, ENCODING_DEFAULT, null);
  }

  public HttpAsyncTask(String url, String method, String encoding) {
    initialize(url, method, encoding, null);
  }

  public HttpAsyncTask(String url, String method, Map<String, String> headers) {
    initialize(url, method, ENCODING_DEFAULT, headers);
  }

  /**
   * url must be assigned before isGameLogUrl runs, because that check reads it; requests to a log
   * URL get no common headers and no Cookie header.
   */
  protected void initialize(String url, String method, String encoding, Map<String, String> headers) {
    this.url = url;
    this.method = method;
    this.encoding = encoding;
    this.timeOutSec = TIMEOUT_DEFAULT;
    this.retryCount = MAX_RETRIES_DEFAULT;
    this.retryMultiplier = MAX_MULT_DEFAULT;

    if (!isGameLogUrl()) {
      setCommonHeader(headers);
    }
  }

  /**
   * Later addHeader calls replace earlier ones with the same key, so device-info entries can
   * override the fixed headers above them and extension-cache entries override both. The Cookie
   * header is written last and replaces any Cookie value set earlier.
   */
  private void setCommonHeader(Map<String, String> headers) {
    SessionImpl session = SessionImpl.getInstance();

    Context context = ActivityManager.getInstance().getApplicationContext();
    Activity currentActivity = ActivityManager.getInstance().getActivity();

    String countryCode = session.getCountryCode();
    // GeoLocation is always sent, either as the country code or as an empty string; countryCode is
    // sent only when known.
    if (countryCode != null) {
      addHeader("countryCode", countryCode);
      addHeader("GeoLocation", countryCode);
    } else {
      addHeader("GeoLocation", new String());
    }

    addHeader("DeviceModel", Utils.getDeviceModelName());
    addHeader("TimeZone", Utils.getTimeZoneOnLog());
    addHeader("NetworkStatus", Utils.getNetwork(context));
    addHeader("ScreenSize", Utils.getScreenSize(currentActivity));

    String locale = Locale.getDefault().toString();
    addHeader("locale", locale);
    addHeader("platform", "android");
    addHeader("version", Configuration.getSDKVersion());
    addHeader("module", "sdk");

    String region = session.getRegion();
    Map<String, String> deviceInfoMap = session.getZalvovanSDeviceInfo();
    if(deviceInfoMap != null) {
      for(String key : deviceInfoMap.keySet()) {
        String value = deviceInfoMap.get(key);
        // Null values become "" so addHeader, which drops null values, still sends the key.
        if (value == null) {
          value = new String();
        }

        addHeader(key, value);
      }
    }

    addHeader("NMLanguage", locale);

    if(region != null) {
      addHeader("NMRegion", region);
    } else {
      addHeader("NMRegion", new String());
    }

    Set<String> keys = NetworkExtensionCache.getInstance().keySet();
    if(keys != null) {
      for (String key : keys) {
        String value = NetworkExtensionCache.getInstance().get(key);
        // Unlike device info, empty extension values are skipped rather than sent as empty
        // headers.
        if (!TextUtils.isEmpty(value)) {
          addHeader(key, value);
        }
      }
    }

    // For locale en_US and no region this starts as ["NS_Lang=en_US", "NS_Region="].
    List<String> cookies = new ArrayList<String>();
    cookies.add("NS_Lang=" + locale);

    if(region != null) {
      cookies.add("NS_Region=" + region);
    } else {
      cookies.add("NS_Region=");
    }

    // The map given to the constructor is not added as headers; its entries are appended as extra
    // cookies.
    setCookies(headers, cookies);
    addCookie(cookies);
  }

  /**
   * On failure, response is null and the Result carries the error text and HTTP status code.
   */
  public interface HttpAsyncTaskListener {
    public void onReceive(Result result, String response);
  }

  public interface HttpAsyncTaskBitmapListener {
    public void onReceive(Result result, Bitmap response);
  }

  /**
   * Sends a GET-style image request through the shared queue. It uses the task's timeout, but the
   * fixed image retry count and multiplier replace retryCount and retryMultiplier, and caching is
   * on. Latency is measured, but no latency log is sent.
   */
  public void executeBitmap(final HttpAsyncTaskBitmapListener listener) {
    if (TextUtils.isEmpty(url)) {
      if (listener != null) listener.onReceive(new Result(Result.SERVICE, "url is null or empty"), null);
      return;
    }

    int method = convertRequestMethod(this.method);
    // A method outside GET, POST, PUT and DELETE ends here with Result.SERVICE and no request.
    if(method < 0) {
      if (listener != null) {
        String errorMessage = "wrong method :  " + this.method;
        Log.e(TAG, errorMessage);
        listener.onReceive(new Result(Result.SERVICE, errorMessage), null);
      }

      return;
    }

    ZalvovanImageRequest request = new ZalvovanImageRequest(url, headers,
      new Response.Listener<Bitmap>() {
        @Override
        public void onResponse(Bitmap response) {
          setLatency();
          httpEndSuccess("bitmap");

          if(listener != null) {
            Result result = new Result(0, "Success");
            listener.onReceive(result, response);
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // The error text has the form "SimpleName [Error Message] msg [Response Data] body". The
          // two bracketed parts appear only when present, and errorCode stays 0 without a network
          // response.
          int errorCode = 0;
          if(error != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(error.getClass().getSimpleName());

            if(!TextUtils.isEmpty(error.getMessage())) {
              sb.append(" [Error Message] ");
              sb.append(error.getMessage());
            }

            if(error.networkResponse != null) {
              errorCode = error.networkResponse.statusCode;
              if(error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                sb.append(" [Response Data] ");
                sb.append(new String(error.networkResponse.data));
              }
            }

            httpEndFail(sb.toString());

            if(listener != null) {
              Result result;
              // Timeouts get the fixed code 65540; every other Volley error uses
              // ERROR_CUSTOM_NETWORK, and both keep the HTTP status as the third argument.
              if (error instanceof TimeoutError) {
                result = new Result(65540, sb.toString(), errorCode);
              } else {
                result = new Result(Result.ERROR_CUSTOM_NETWORK, sb.toString(), errorCode);
              }

              listener.onReceive(result, null);
            }
          } else {
            httpEndFail(null);

            if(listener != null) {
              Result result = new Result(Result.ERROR_CUSTOM_NETWORK, "Unknown Error");
              listener.onReceive(result, null);
            }
          }
        }
      });

    // timeOutSec is in seconds, so the default 5 becomes 5000 ms here.
    RetryPolicy policy = new DefaultRetryPolicy(timeOutSec * 1000, IMAGE_MAX_RETRIES_DEFAULT, IMAGE_MAX_MULT_DEFAULT);
    request.setRetryPolicy(policy);
    request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT);

    // The start is logged and timed just before enqueueing, so latency covers queue wait, network
    // time and retries.
    httpStart(null);
    setStartTime();

    ZalvovanRequestQueue.getInstance().add(request);
  }

  public void execute(final HttpAsyncTaskListener listener) {
    execute((Map<String, String>) null, listener);
  }

  /**
   * Matching is case-sensitive against the constants, so "get" or "Post" returns -1 and the
   * request is rejected.
   */
  private int convertRequestMethod(String method) {
    if (TextUtils.isEmpty(method)) {
      return -1;
    }

    int result = -1;
    switch (method) {
      case GET:
        result = Request.Method.GET;
        break;
      case POST:
        result = Request.Method.POST;
        break;
      case PUT:
        result = Request.Method.PUT;
        break;
      case DELETE:
        result = Request.Method.DELETE;
        break;
    }
    return result;
  }

  public void execute(byte[] sendData, final HttpAsyncTaskListener listener) {
    // A null body falls back to the map path with no parameters, which sends an empty form-encoded
    // body, or no query for GET.
    if (sendData == null) {
      execute((Map<String, String>) null, listener);
      return;
    }

    // contentType is kept once set, so a Content-Type added through addHeader, or set by an
    // earlier execute on this task, takes precedence.
    if (TextUtils.isEmpty(contentType)) {
      contentType = "application/octet-stream";
    }

    RetryPolicy policy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
    // Raw byte bodies are queued at NORMAL priority, while the JSON and map variants use
    // IMMEDIATE.
    execute(Request.Priority.NORMAL, SHOULD_CACHE_DEFAULT, policy, sendData, listener);
  }

  public void execute(JSONObject sendData, final HttpAsyncTaskListener listener) {
    if (sendData == null) {
      execute((Map<String, String>) null, listener);
      return;
    }

    if (TextUtils.isEmpty(contentType)) {
      contentType = "application/json";
    }

    RetryPolicy policy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
    // The JSON is serialized with toString and converted to bytes with the platform default
    // charset, not with the encoding field.
    execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, policy, sendData.toString().getBytes(), listener);
  }

  /**
   * The parameters are URL-encoded with the task's encoding. For GET they are appended to url, and
   * the request body is null. Other methods send the same string as a form body.
   */
  public void execute(Map<String, String> sendData, final HttpAsyncTaskListener listener) {
    if (TextUtils.isEmpty(contentType)) {
      contentType = "application/x-www-form-urlencoded";
    }

    String strSendData = encodeParameters(sendData);

    RetryPolicy policy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
    if (method != null && method.equals(GET)) {
      makeGetUrl(strSendData);
      execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, policy, null, listener);
    } else {
      execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, policy, strSendData.getBytes(), listener);
    }
  }

  /**
   * The common end point of every text request: it validates url and method, builds the Volley
   * request with headers and body, logs the start and enqueues it. Failures in validation call the
   * listener synchronously with Result.SERVICE; network outcomes arrive later through Volley's
   * callbacks.
   */
  public void execute(Request.Priority priority, boolean shouldCache, RetryPolicy policy, byte[] sendData, final HttpAsyncTaskListener listener) {
    if (TextUtils.isEmpty(url)) {
      if (listener != null) listener.onReceive(new Result(Result.SERVICE, "url is null or empty"), null);
      return;
    }

    int method = convertRequestMethod(this.method);
    if(method < 0) {
      if (listener != null) {
        String errorMessage = "wrong method :  " + this.method;
        Log.e(TAG, errorMessage);
        listener.onReceive(new Result(Result.SERVICE, errorMessage), null);
      }

      return;
    }

    ZalvovanRequest request = new ZalvovanRequest(method, url, priority, headers,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          // Latency has to be computed before sendGlobalLatencyLog, which reports the latency
          // field.
          setLatency();

          // When the response came from the latency host, the listener is not called at all and
          // the success log is skipped.
          if (sendGlobalLatencyLog(response)) {
            Log.v(TAG, "isSendGlobalLatencyLog true. return");
            return;
          }

          httpEndSuccess(response);

          if(listener != null) {
            Result result = new Result(0, "Success");
            listener.onReceive(result, response);
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          int errorCode = 0;
          if(error != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(error.getClass().getSimpleName());

            if(!TextUtils.isEmpty(error.getMessage())) {
              sb.append(" [Error Message] ");
              sb.append(error.getMessage());
            }

            if(error.networkResponse != null) {
              errorCode = error.networkResponse.statusCode;
              if(error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                sb.append(" [Response Data] ");
                sb.append(new String(error.networkResponse.data));
              }
            }

            httpEndFail(sb.toString());

            if(listener != null) {
              Result result;
              if (error instanceof TimeoutError) {
                result = new Result(65540, sb.toString(), errorCode);
              } else {
                result = new Result(Result.ERROR_CUSTOM_NETWORK, sb.toString(), errorCode);
              }

              listener.onReceive(result, null);
            }
          } else {
            httpEndFail(null);

            if(listener != null) {
              Result result = new Result(Result.ERROR_CUSTOM_NETWORK, "Unknown Error");
              listener.onReceive(result, null);
            }
          }
        }
      });

    // The content type and charset are set along with the body, which is null for GET requests
    // built from a map.
    request.setShouldCache(shouldCache);
    request.setRetryPolicy(policy);
    request.setBodyContentType(contentType, encoding);
    request.setBody(sendData);

    httpStart(sendData);
    setStartTime();

    ZalvovanRequestQueue.getInstance().add(request);
  }

  private void setStartTime() {
    this.startTime = System.nanoTime();
  }

  private void setLatency() {
    // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 250,400,000 ns becomes 250
    // ms.
    this.latency = ((System.nanoTime() - this.startTime) / 1000000);
    Log.v(TAG, url + " : " + latency + "ms");
  }

  /**
   * hashCode() identifies this task, so the start line can be matched with its later success or
   * failure line; log-URL traffic is not logged.
   */
  private void httpStart(byte[] requestData) {
    if (!isGameLogUrl()) {
      String requestDataString = null;
      if (requestData != null) {
        requestDataString = new String(requestData);
      }
      Log.HttpStart(hashCode(), method, url, headers, requestDataString);
    }
  }

  private void httpEndSuccess(String responseString) {
    if (!isGameLogUrl()) {
      Log.HttpEndSuccess(hashCode(), method, url, responseString);
    }
  }

  private void httpEndFail(String errorMessage) {
    if (!isGameLogUrl()) {
      Log.HttpEndFail(hashCode(), method, url, errorMessage);
    }
  }

    /**
     * Turns each map entry into a "key=value" cookie. Empty keys are skipped, and so are NS_Lang
     * and NS_Region in any letter case, because those are already present. Null values become "",
     * so the cookie reads "key=".
     */
    private void setCookies(Map<String, String> parameters, List<String> cookies) {
        if (parameters == null) {
            return;
        }

        for (String key : parameters.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Log.w(TAG, "key is null or empty");
                continue;
            }

            if (key.equalsIgnoreCase("NS_Lang")) {
                Log.v(TAG, "already contains : NS_Lang");
                continue;
            }

            if (key.equalsIgnoreCase("NS_Region")) {
                Log.v(TAG, "already contains : NS_Region");
                continue;
            }

            String value = parameters.get(key);
            if (value == null) {
                value = new String();
            }

            cookies.add(key + "=" + value);
        }
    }

  /**
   * Each cookie gets "; " appended, including the last one, e.g. ["NS_Lang=en_US", "NS_Region=kr"]
   * becomes "NS_Lang=en_US; NS_Region=kr; ".
   */
  private void addCookie(List<String> cookies) {
    if (cookies == null) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    for (String cookie : cookies) {
      sb.append(cookie.concat("; "));
    }

    addHeader("Cookie", sb.toString());
  }

    /**
     * Silently ignores an empty key, a null value or any value with a character outside printable
     * ASCII. "Content-Type", in any case, goes to contentType; any other key replaces an existing
     * header with the same name.
     */
    public void addHeader(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) {
            Log.v(TAG, "Header key or value is null.");
            return;
        }

        int valueLength = value.length();
        for (int i = 0; i < valueLength; i++) {
            char letter = value.charAt(i);
            // Control characters and anything from 0x7F up reject the whole value, e.g. a value
            // with a tab or "é" is not added, while an empty string is accepted.
            if (letter <= 0x1F || letter >= 0x7F) {
                return;
            }
        }

        if (key.equalsIgnoreCase("Content-Type")) {
            contentType = value;
        } else {
            headers.put(key, value);
        }
    }

  private void makeGetUrl(String queryString) {
    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(queryString)) {

      if (url.contains("?")) {
        if (!url.substring(url.length() - 1).equals("&")) {
          url += "&";
        }

        url += queryString;
      } else {
        url += "?";
        url += queryString;
      }
    }
  }

    /**
     * Builds "k1=v1&k2=v2" with URLEncoder in the task's encoding, e.g. {"name": "a b"} gives
     * "name=a+b". Pairs follow the map's iteration order, entries with empty keys are skipped, and
     * null values are sent as empty. A null or empty map returns "".
     */
    private String encodeParameters(Map<String, String> sendData) {
        String ret = "";

        if (sendData != null && sendData.size() > 0) {
            StringBuilder sb = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : sendData.entrySet()) {
                    String key = entry.getKey();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }

                    String value = entry.getValue();
                    if (value == null) {
                        value = "";
                    }
                    sb.append(URLEncoder.encode(key, encoding));
                    sb.append('=');
                    sb.append(URLEncoder.encode(value, encoding));
                    sb.append('&');
                }

                // Removes the trailing '&' left after the last pair.
                sb.deleteCharAt(sb.length() - 1);

                ret = sb.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                ret = "";
            }
        }

        return ret;
    }

  protected String getDomain() {
    if (TextUtils.isEmpty(url)) {
      return null;
    }

    int pos = url.indexOf("://");
    if (-1 == pos) {
      return null;
    }

    pos += "://".length();

    String out = url.substring(pos);

    pos = out.indexOf("/");
    if (-1 == pos) {
      pos = out.indexOf("?");
      if (-1 == pos) {
        return out;
      } else {
        return out.substring(0, pos);
      }
    } else {
      return out.substring(0, pos);
    }
  }

  /**
   * A substring match: any url containing the session's logUrl or secureLogUrl counts, so a URL
   * with extra path or query after it still matches.
   */
  protected boolean isGameLogUrl() {
    if (TextUtils.isEmpty(url)) {
      return false;
    }

    SessionImpl session = SessionImpl.getInstance();

    String logUrl = session.getUrl("logUrl");
    String secureLogUrl = session.getUrl("secureLogUrl");

    if(logUrl != null && url.contains(logUrl)) {
      return true;
    }

    return secureLogUrl != null && url.contains(secureLogUrl);
  }

  /**
   * Unlike setTimeoutSecond, this also sets retries to zero, so the request is tried only once.
   */
  @Deprecated
  public void setTimeOutSec(int sec) {
    this.timeOutSec = sec;
    this.retryCount = 0;
  }

  public void setTimeoutSecond(int second) { this.timeOutSec = second; }

  /**
   * Only the text requests use this value; executeBitmap always applies IMAGE_MAX_RETRIES_DEFAULT.
   */
  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public void setRetryMultiplier(float retryMultiplier) {
    this.retryMultiplier = retryMultiplier;
  }

  /**
   * Returns true when the response belongs to the latency host and has been consumed here, which
   * makes the caller skip its listener. It returns false when the session has no latencyUrl, the
   * latencyUrl does not contain this URL's host, or there is no application context. In those
   * cases the response is handled normally.
   */
  private boolean sendGlobalLatencyLog(String responseString) {
    final SessionImpl session = SessionImpl.getInstance();
    final String latencyUrl = session.getUrl("latencyUrl");

    if (TextUtils.isEmpty(latencyUrl)) {
      Log.v(TAG, "latencyUrl is null or empty");
      return false;
    }

    // Matches when latencyUrl contains this request's domain, e.g. a latencyUrl on host
    // "lat.example.com" matches any request to that host.
    if (!latencyUrl.contains(getDomain())) {
      Log.v(TAG, "Url is not latencyUrl.");
      return false;
    }

    Context context = ActivityManager.getInstance().getApplicationContext();
    if (context == null) {
      Log.v(TAG, "Activity is null. don't send");
      return false;
    }

    String serverIp = "0";
    try {
      JSONObject obj = new JSONObject(responseString);
      // A JSON body without "serverIp" reports "0".
      serverIp = obj.optString("serverIp", "0");
    } catch (JSONException e) {
      e.printStackTrace();
      // A body that is not valid JSON still returns true, so no latency record is sent and the
      // listener is not called.
      return true;
    }

    Map<String, Object> sendData = new HashMap<>();
    sendData.put("serverIp", serverIp);

    String clientIp = session.getClientIP();
    if (TextUtils.isEmpty(clientIp)) {
      clientIp = "0";
    }
    sendData.put("clientIp", clientIp);

    // The record has the current wall-clock time in milliseconds and the measured latency in
    // milliseconds. It also has the network type and the carrier, or "NONE" when the carrier is
    // empty.
    sendData.put("decimalTimestamp", System.currentTimeMillis());
    sendData.put("latency", latency);
    sendData.put("networkKind", Utils.getNetwork(context));

    String operator = Utils.getNetworkOperater(context);
    if(!TextUtils.isEmpty(operator)) {
      sendData.put("carrier", operator);
    } else {
      sendData.put("carrier", "NONE");
    }

    ZalvovanLog.sendLatency(3, sendData);
    return true;
  }
}
