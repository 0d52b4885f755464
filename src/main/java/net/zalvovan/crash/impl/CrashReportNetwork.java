/*
 * Static helpers that wrap HttpTask for the SDK's outgoing traffic. They cover the constants GET,
 * which also syncs a server clock offset from the response Date header, gzip-compressed POSTs for
 * crash reports and console logs, GET and POST calls for agreement status, and UDP datagrams. The
 * two private dispatch helpers map only "GET" and "POST"; any other method string makes no request
 * and never calls the callback.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for sending HTTP requests, reports and UDP datagrams to the server.
 *
 */
class CrashReportNetwork {


    /**
     * Sends a raw body through HttpTask.send; a GET drops extraHeaders and passes null.
     */
    private static void sendRequestWithType(final String url, String method, byte[] params, Map<String, String> extraHeaders, final HttpTask.RequestType requestType, final HttpTask.ResponseCallback callback) {
        HttpTask httpTask = null;
        if (method.equals("POST")) {
            httpTask = new HttpTask(url, "POST", extraHeaders);
        } else if (method.equals("GET")) {
            httpTask = new HttpTask(url, "GET", null);
        }

        if (httpTask != null) {
            httpTask.send(params, callback, requestType);
        }
    }

    /**
     * Passes a parameter map to HttpTask.get for both methods; as above, headers are kept only for
     * POST.
     */
    private static void sendRequestWithParams(String url, String method, Map<String, String> params, Map<String, String> extraHeaders, HttpTask.ResponseCallback callback) {
        HttpTask httpTask = null;
        if (method.equals("POST")) {
            httpTask = new HttpTask(url, "POST", extraHeaders);
        } else if (method.equals("GET")) {
            httpTask = new HttpTask(url, "GET", null);
        }

        if (httpTask != null) {
            httpTask.get(params, callback);
        }
    }


    /**
     * Sends a GET request and syncs the server time from the response "Date" header.
     *
     * @param url                the HTTP url for the request.
     * @param params             the get parameters for the request.
     * @param responseCallback   callback for asynchronous request processing.
     */
    static void requestGet(String url, Map<String, String> params, final HttpTask.StringCallback responseCallback) {
        // params must be non-null because toString is called on it for the debug log.
        CrashLog.logDebug("params : " + params.toString() + "\nMethod : GET\nurl : " + url);
        sendRequestWithParams(url, "GET", params, null, new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(OperationResult result, Map<String, List<String>> responseHeaders, String content) {

                // Local time
                long localTime = System.nanoTime();
                long localTimeMillis = System.currentTimeMillis();
                long dateToServerTime;

                String responseHeadersDate = "";
                if (responseHeaders != null && responseHeaders.get("Date") != null && responseHeaders.get("Date").size() != 0) {
                    responseHeadersDate = responseHeaders.get("Date").get(0);
                }

                if (!TextUtils.isEmpty(responseHeadersDate)) {
                    // Matches the HTTP Date header format, with an English locale so day and month
                    // names parse whatever the device language is.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    try {
                        Date dateTemp = dateFormat.parse(responseHeadersDate);
                        dateToServerTime = dateTemp.getTime();
                    } catch (ParseException e) {
                        dateToServerTime = 0;
                    }
                } else {
                    dateToServerTime = 0;
                }

                // A missing or unparsable Date header falls back to the local wall-clock time.
                if (dateToServerTime == 0) {
                    dateToServerTime = localTimeMillis;
                }

                // Sync server time offset
                CrashUtils.syncServerTime(dateToServerTime, localTime);

                if (result.isSuccess()) {
                    if (responseCallback != null) {
                        responseCallback.onResult(result, content);
                    }
                } else {
                    // On failure the content is replaced with null, which requestConstants takes
                    // as its cue to load the saved constants.
                    if (responseCallback != null) {
                        responseCallback.onResult(result, null);
                    }
                }
            }
        });
    }

    static void sendRequestBody(String url, String method, byte[] params, Map<String, String> extraHeaders, final HttpTask.ResponseCallback responseCallback) {
        HttpTask httpTask = null;
        httpTask = new HttpTask(url, method, extraHeaders);

        // A null or empty body sends no request, and the callback is then never called.
        if (params != null && params.length > 0) {
            httpTask.send(params, responseCallback, HttpTask.RequestType.TYPE_CRASH_REPORT);
        }
    }

    /**
     * Entries in metaInfo are copied into the request headers, and the compressed body is POSTed
     * with the crash-report request type.
     */
    static void reportCrash(final String reportUrl, boolean isGZip, byte[] content, Map<String, String> metaInfo, final HttpTask.ResponseCallback responseCallback) {
        CrashLog.logDebug("report to url = " + reportUrl);

        byte[] compressedContent = null;
        Map<String, String> headers = new HashMap<>();

        if (isGZip) {
            compressedContent = CrashUtils.gzipCompressBytes(content);
        } else {
            compressedContent = CrashUtils.gzipCompressBytes(content);
        }

        if (metaInfo != null && !metaInfo.isEmpty()) {
            headers.putAll(metaInfo);
        }

        sendRequestWithType(reportUrl, "POST", compressedContent, headers, HttpTask.RequestType.TYPE_CRASH_REPORT, responseCallback);
    }

    static void getAgreementStatus(String agreementUrl, String userId, String gameCode, HttpTask.ResponseCallback responseCallback) {
        CrashLog.logDebug("getAgreementStatus API called");

        // Queries the "/agreement" path with playerId, gameCode and type "crashreport" as GET
        // parameters.
        String reportUrl = agreementUrl + "/agreement";

        HttpTask httpTask = new HttpTask(reportUrl, "GET", null);

        httpTask.addHeader("Content-Type", "application/json; charset=utf-8");

        Map<String, String> params = new HashMap<>();

        params.put("playerId", userId);
        params.put("gameCode", gameCode);
        params.put("type", "crashreport");

        httpTask.get(params, responseCallback);
    }

    static void updateAgreementStatus(String agreementUrl, String userId, String gameCode, boolean isAgree, HttpTask.ResponseCallback responseCallback) {
        CrashLog.logDebug("updateAgreementStatus API called");

        String reportUrl = agreementUrl + "/agreement";

        JSONObject params = new JSONObject();

        try {
            params.put("playerId", userId);
            params.put("gameCode", gameCode);
            params.put("type", "crashreport");
            // The agreement is sent as the string flag "Y" or "N" in a JSON body POSTed to the
            // same "/agreement" path.
            if (isAgree) {
                params.put("agreementFlag", "Y");
            } else {
                params.put("agreementFlag", "N");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json; charset=utf-8");

        HttpTask httpTask = new HttpTask(reportUrl, "POST", headers);

        byte[] data = null;

        try {
            data = params.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        httpTask.send(data, responseCallback, HttpTask.RequestType.TYPE_CRASH_REPORT);
    }

    /**
     * Reads the whole file line by line, so every line, the last one included, ends with '\n'; the
     * result is gzipped and POSTed with a gzip Content-Encoding.
     */
    static void uploadConsoleLog(String transactionUrl, File logFile) {
        if (logFile == null) {
            return;
        }

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line;

            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            byte[] compressedContent = CrashUtils.gzipCompressString(text.toString());

            reader.close();

            HashMap<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("Content-Encoding", "gzip");
            sendRequestWithType(transactionUrl, "POST", compressedContent, headers, HttpTask.RequestType.TYPE_CONSOLE_LOG, new HttpTask.ResponseCallback() {

                @Override
                public void onResponse(OperationResult result, Map<String, List<String>> responseHeaders,
                                       String content) {
                   // The log file is deleted whatever the upload result was.
                   CrashFiles.deleteFile(logFile);
                }
            });
        }
        catch (IOException e) {
            return;
        }

    }

    /**
     * Sends one gzipped JSON array of device id, "android", build UUID and format as a single
     * datagram from a new socket, and does nothing when format is empty.
     */
    static void sendUdpDatagram2(String hostname, int port, String format, String deviceId, String buildUUID) {
        if (TextUtils.isEmpty(format)){
            return;
        }
        try {
            final DatagramSocket ds = new DatagramSocket();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(deviceId);
            jsonArray.put("android");
            jsonArray.put(buildUUID);
            if (!TextUtils.isEmpty(format)) {
                jsonArray.put(format);
            }

            byte[] content = CrashUtils.gzipCompressString(jsonArray.toString());
            final InetAddress ina = InetAddress.getByName(hostname);
            final DatagramPacket dp = new DatagramPacket(content, content.length, ina, port);
            ds.send(dp);
            ds.close();
        } catch (IOException e) {
            CrashLog.logError("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }

    /**
     * The send is skipped if the socket is already closed, and release closes it afterwards so
     * that the caller can reuse one socket for several packets.
     */
    static void sendUdpPacket(DatagramSocket ds, DatagramPacket dp, boolean release) {
        try {
            if (!ds.isClosed()) {
                ds.send(dp);
            }
            if (release) {
                ds.close();
            }
        } catch (IOException e) {
            CrashLog.logError("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }

}
