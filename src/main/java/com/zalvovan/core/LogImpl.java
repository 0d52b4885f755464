package com.zalvovan.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalvovan.Log;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.Transfer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * platform / game log 를 Log kit (Transfer "Log") 으로 넘기고, LogEvent plugin 에 알림.
 * trace log (QA 용 API / HTTP 기록) 를 파일로 보관.
 */
public class LogImpl {
    private static final String TAG = "LogImpl";
    private static final String KIT_NAME = "Log";
    private static final String ACTION_SEND_GAME_LOG = "log/send/game";
    private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";
    private static final String SETTING_FILENAME = "ZalvovanS.Log";
    private static final String KEY_SAVED_PLATFORM_LOG = "ZalvovanS.SavedPlatformLog";
    private static final String TRACE_LOG_FILENAME = "ZalvovanS.TraceLog";

    private static final LogImpl instance = new LogImpl();

    private final Vector<ILogEvent> logEvents = new Vector<>();

    public static LogImpl getInstance() {
        return instance;
    }

    public void addLogEvent(ILogEvent logEvent) {
        logEvents.add(logEvent);
    }

    public void sendPlatformLog(int logId, int logDetailId, Map<String, Object> logDes) {
        sendSavedPlatformLog();
        send(ACTION_SEND_PLATFORM_LOG, makeLogData(logId, logDetailId, "0", logDes));
        notifyLogEvents(logId, logDetailId, logDes);
    }

    public void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> logDes) {
        send(ACTION_SEND_GAME_LOG, makeLogData(logId, logDetailId, pcSeq, logDes));
        notifyLogEvents(logId, logDetailId, logDes);
    }

    /** 지금 보내지 않고 보관. 다음 platform log 전송 때 함께 전송 */
    public synchronized void savePlatformLog(Context context, int logId, int logDetailId, Map<String, Object> logDes) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        JSONArray saved = readSaved(preferences);
        saved.put(makeLogData(logId, logDetailId, "0", logDes));
        preferences.edit().putString(KEY_SAVED_PLATFORM_LOG, saved.toString()).apply();
    }

    private void sendSavedPlatformLog() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        JSONArray saved;
        synchronized (this) {
            SharedPreferences preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
            saved = readSaved(preferences);
            preferences.edit().remove(KEY_SAVED_PLATFORM_LOG).apply();
        }
        for (int i = 0; i < saved.length(); i++) {
            send(ACTION_SEND_PLATFORM_LOG, saved.optJSONObject(i));
        }
    }

    private JSONArray readSaved(SharedPreferences preferences) {
        try {
            return new JSONArray(preferences.getString(KEY_SAVED_PLATFORM_LOG, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private JSONObject makeLogData(int logId, int logDetailId, String pcSeq, Map<String, Object> logDes) {
        JSONObject logData = new JSONObject();
        try {
            logData.put("I_LogId", logId);
            logData.put("I_LogDetailId", logDetailId);
            logData.put("I_PCSeq", pcSeq == null ? "0" : pcSeq);
            JSONObject des = new JSONObject();
            if (logDes != null) {
                for (Map.Entry<String, Object> entry : logDes.entrySet()) {
                    des.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : JSONObject.wrap(entry.getValue()));
                }
            }
            logData.put("I_LogDes", des);
        } catch (JSONException e) {
            Log.e(TAG, "makeLogData : " + e.getMessage());
        }
        return logData;
    }

    private void send(String action, JSONObject logData) {
        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", logData.toString());
        TransferManager.getInstance().send(KIT_NAME, new Transfer.TransferMessage(action, bundle));
    }

    private void notifyLogEvents(int logId, int logDetailId, Map<String, Object> logDes) {
        for (ILogEvent logEvent : logEvents.toArray(new ILogEvent[0])) {
            logEvent.onSendLog(logId, logDetailId, logDes);
        }
    }

    public synchronized String readTraceLog(Context context) {
        File file = new File(context.getFilesDir(), TRACE_LOG_FILENAME);
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** trace 를 덧붙임. null 이면 trace log 를 지움 */
    public synchronized void writeTraceLog(Context context, String trace) {
        File file = new File(context.getFilesDir(), TRACE_LOG_FILENAME);
        if (trace == null) {
            file.delete();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(trace.getBytes("UTF-8"));
        } catch (IOException e) {
            android.util.Log.w(TAG, "writeTraceLog : " + e.getMessage());
        }
    }
}
