/*
 * Runs one HTTP request per call on a single shared background thread and reports the outcome to a
 * ResponseCallback. The constructor stores URL, method and headers; send writes a body for
 * crash-report and console-log types, while get appends query parameters and sends no body.
 * Requests from all instances queue on the same executor, so they run one at a time in submission
 * order, and callbacks for sent requests run on that thread.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpTask {

    // Callback Interface
    interface ResponseCallback {
        /**
         * On timeout, I/O failure or an empty URL, headers and responseBody are null.
         */
        void onResponse(OperationResult result, Map<String, List<String>> headers, String responseBody);
    }

    interface StringCallback {
        void onResult(OperationResult result, String response);
    }

    public enum RequestType {
        TYPE_GMC2,
        TYPE_CRASH_REPORT,
        TYPE_CONSOLE_LOG,
        TYPE_CUSTOM_LOG
    }

    /**
     * Shared by every instance; one worker thread means requests never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String urlString;
    private String method;
    private URL url;
    private HttpURLConnection connection;
    private ResponseCallback callback;
    /**
     * Starts empty; a non-null map passed to the constructor replaces it by reference, so
     * addHeader then writes into the caller's map.
     */
    private Map<String, String> headers = new HashMap<>();
    private static final OperationResult RESULT_SUCCESS = new OperationResult(0, "Success");
    private static final OperationResult RESULT_INVALID_URL = new OperationResult(65538, "url is null or empty");
    private static final OperationResult RESULT_TIMEOUT = new OperationResult(65540, "network timeout occurred");
    private static final OperationResult RESULT_UNKNOWN_ERROR = new OperationResult(65537, "unknown error occurred");

    HttpTask(String url, String method, Map<String, String> headers) {

        // An empty URL or method leaves urlString null, so later send or get calls report an
        // invalid URL instead of sending.
        initialize(url, method, "application/json; charset=utf-8", headers);
    }

    public void addHeader(String key, String value) {

        headers.put(key, value);
    }

    private void initialize(final String url, final String method, String contentType, Map<String, String> headers) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method)) {
            CrashLog.logError("Invalid arguments during HttpAsyncTask.initialize(" +
                    "String url, String method, String contentType, Map<String, String> headers)");
            return;
        }

        this.urlString = url;
        this.method = method;
        if (headers != null) {
            this.headers = headers;
        }
    }

    /**
     * Connect and read each time out after 15000 ms. The response is read line by line and joined
     * without line breaks; a status of 400 or more makes getInputStream throw, so such replies
     * reach the IOException branch rather than the Fail result.
     */
    private void executeRequest(final byte[] data, final RequestType type) {

        Runnable requestTask = new Runnable() {
            @Override
            public void run() {
                try {
                    url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);

                    connection.setDoInput(true);
                    connection.setRequestMethod(method);

                    // Only these two types set the stored headers and write data; the other types
                    // send neither.
                    if (type == RequestType.TYPE_CRASH_REPORT || type == RequestType.TYPE_CONSOLE_LOG) {

                        connection.setDoOutput(true);
                        if (!headers.isEmpty()) {

                            Set<String> keys = headers.keySet();

                            for (String key : keys) {

                                connection.setRequestProperty(key, headers.get(key));
                            }
                        }

                        OutputStream wr = connection.getOutputStream();
                        wr.write(data);
                        wr.flush();
                        wr.close();
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder strBuilder = new StringBuilder();
                    String temp;
                    while ((temp = reader.readLine()) != null) {
                        strBuilder.append(temp);
                    }

                    reader.close();

                    // A code other than 200 that still returns a body, such as 201, gives result
                    // code 1 with the status attached.
                    if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                        if (callback != null) {
                            callback.onResponse(RESULT_SUCCESS, connection.getHeaderFields(), strBuilder.toString());
                        }
                    } else {
                        if (callback != null) {
                            OperationResult failResult = new OperationResult(1, "Fail", connection.getResponseCode());
                            callback.onResponse(failResult, connection.getHeaderFields(), strBuilder.toString());
                        }
                    }
                } catch (IOException ioex) {
                    CrashLog.logError("IOException Occurred on Http Request / Exception : " + ioex.getClass().getName());
                    // Exact class match: only SocketTimeoutException maps to the timeout result,
                    // and any other IOException, including a malformed URL, maps to the
                    // unknown-error result.
                    if (ioex.getClass() == SocketTimeoutException.class) {
                        if (callback != null) {
                            callback.onResponse(RESULT_TIMEOUT, null, null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResponse(RESULT_UNKNOWN_ERROR, null, null);
                        }
                    }
                }
            }
        };

        executor.execute(requestTask);
    }

    /**
     * Null data returns with no callback at all. The callback is kept in a field, so a later call
     * on the same instance replaces it before an earlier request answers.
     */
    public void send(final byte[] data, ResponseCallback callback, final RequestType type) {
        if (data == null) {
            return;
        }

        if (TextUtils.isEmpty(this.urlString)) {
            if (callback != null) {

                callback.onResponse(new OperationResult(65538, "url is null or empty", -1), null, null);
            }

            return;
        }
        this.callback = callback;
        executeRequest(data, type);
    }

    /**
     * Query parameters are appended to urlString itself, so they stay on this instance's URL for
     * later calls; the request goes out as TYPE_GMC2 without headers or body.
     */
    public void get(Map<String, String> queryParams, ResponseCallback callback) {

        if (TextUtils.isEmpty(this.urlString)) {
            if (callback != null) {
                callback.onResponse(RESULT_INVALID_URL, null, null);
            }

            return;
        }
        this.callback = callback;
        appendQueryParams(queryParams);
        executeRequest(null, RequestType.TYPE_GMC2);
    }

    /**
     * Values are appended as-is, without URL encoding, in the map's iteration order. Example: base
     * "api" with {a=1, b=2} becomes "api?a=1&b=2", or gets "&a=1&b=2" added when a "?" is already
     * there.
     */
    private void appendQueryParams(Map<String, String> queryParams) {

        if (queryParams == null) {
            return;
        }

        Set<String> keys = queryParams.keySet();
        for (String key : keys) {

            Object value = queryParams.get(key);
            if (!urlString.contains("?")) {
                urlString = urlString + "?" + key + "=" + value;
            } else {
                urlString = urlString + "&" + key + "=" + value;
            }
        }
    }
}
