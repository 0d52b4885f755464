package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.Map;

/**
 * SDK 내부 로그 출력. useLog 설정 시에만 출력하며, useTraceLog 설정 시 API / HTTP 호출을 trace log 에 기록.
 */
public class Log {
    private static final String TAG = "ZalvovanS";

    public static boolean useTraceLog = false;

    private static boolean isPrint() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    public static void v(String tag, String msg) {
        if (isPrint()) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (isPrint()) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isPrint()) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isPrint()) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isPrint()) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void APICalled(String api, String params) {
        trace("[API Called] " + api + (params == null ? "" : "\n" + params));
    }

    public static void APIReturn(String api, String ret) {
        trace("[API Return] " + api + (ret == null ? "" : "\n" + ret));
    }

    public static void APICallback(String api, String result) {
        trace("[API Callback] " + api + (result == null ? "" : "\n" + result));
    }

    public static void HttpStart(int id, String method, String url, Map<String, String> headers, String body) {
        trace("[HTTP Start] " + id + " " + method + " " + url + "\nheaders : " + headers + "\nbody : " + body);
    }

    public static void HttpEndSuccess(int id, String method, String url, String response) {
        trace("[HTTP Success] " + id + " " + method + " " + url + "\nresponse : " + response);
    }

    public static void HttpEndFail(int id, String method, String url, String error) {
        trace("[HTTP Fail] " + id + " " + method + " " + url + "\nerror : " + error);
    }

    /** 게임 로그 전송: Log kit 로 전달 */
    public static void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> logDes) {
        LogImpl.getInstance().sendGameLog(logId, logDetailId, pcSeq, logDes);
    }

    private static void trace(String message) {
        d(TAG, message);
        if (!useTraceLog) {
            return;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            LogImpl.getInstance().writeTraceLog(context, message + "\n");
        }
    }
}
