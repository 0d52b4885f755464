/*
 * Builds log records from game or platform input, wraps them in a request envelope, gzips it and
 * posts it to the configured log URL. Failed batches go to a reprocessing thread. Work arriving
 * through onReceived or enqueueGameLog is put on LogThread, so parsing, building and sending all
 * happen off the caller's thread. Each record's shape depends on a per-type state (init, origin or
 * diet) and on LogConfiguration: ids it marks as diet follow the current state, and all others get
 * the full common-log fields. Counters in LogDataManager are raised for every log, and platform
 * log 3/1 drains them into its own description.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the transfer kit named Log; the private constructor means the holder's instance is
 * the only one.
 */
public class LogManager implements ITransfer {
    /**
     * Envelope field carrying the context key of a batch; sendLogListToServer adds it only when
     * the key is not origin.
     */
    static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";
    static final String DEFAULT_LOG_CONTEXT_KEY = "origin";

    private static final String KIT_NAME = "Log";

    private static final String ACTION_SEND_GAME_LOG = "log/send/game";
    private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";

    /**
     * Values held in gameLogState and platformLogState. INIT and ORIGIN take the same path in
     * makeLog, getLogContextKey and doExecuteLog; only DIET changes the record shape and the
     * context key.
     */
    static final int STATE_INIT = 0;
    static final int STATE_ORIGIN = 1;
    static final int STATE_DIET = 2;

    static final int TYPE_GAME_LOG = 0;
    static final int TYPE_PLATFORM_LOG = 1;

    private static final String TAG = "LogManager";

    /**
     * Both start at INIT and change only through changeGameLogState and changePlatformLogState.
     */
    private int gameLogState = STATE_INIT;
    private int platformLogState = STATE_INIT;

    /**
     * Started by startReprocessLog; reprocessLog forwards failed batches to it.
     */
    private LogReprocessingThread logReprocessingThread = new LogReprocessingThread();

    private static class LogManagerHolder {
        final static LogManager instance = new LogManager();
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    private LogManager() {
    }

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    @Override
    public void onReceived(final Transfer.TransferMessage transferMessage) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (transferMessage == null) {
                    Log.e(TAG, "transferMessage is null");
                    return;
                }

                Bundle bundle = transferMessage.requestParams;
                if (bundle == null) {
                    Log.e(TAG, "transferMessage.requestParams is null");
                    return;
                }

                String data = bundle.getString("logDataJSON");
                if (data == null) {
                    Log.w(TAG, "wrong log data : data is null");
                    return;
                }

                try {
                    JSONObject logData = new JSONObject(data);
                    int logId = logData.getInt("I_LogId");
                    int logDetailId = logData.getInt("I_LogDetailId");

                    Context context = ActivityManager.getInstance().getApplicationContext();

                    // The game branch shares sendGameLog with enqueueGameLog, so both entry points
                    // count and shape game logs the same way.
                    switch (transferMessage.action) {
                        case ACTION_SEND_GAME_LOG:
                            sendGameLog(context, logId, logDetailId, logData);
                            break;

                        case ACTION_SEND_PLATFORM_LOG:
                            // The counters are drained before this log counts itself. The reported
                            // totals therefore cover logs since the previous 3/1, and the platform
                            // counter restarts at 1 with this very log.
                            if (logId == 3 && logDetailId == 1) {
                                Map<String, Integer> logCount = LogDataManager.clearLogCount(context);
                                try {
                                    // A missing I_LogDes throws here but is caught locally, so the
                                    // log is still sent without the counts.
                                    JSONObject logDes = logData.getJSONObject("I_LogDes");
                                    logDes.put("gameLogCount", logCount.get("gameLogCount"));
                                    logDes.put("platformLogCount", logCount.get("platformLogCount"));
                                    logData.put("I_LogDes", logDes);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            LogDataManager.addPlatformLogCount(context);
                            // Same diet-or-origin choice as sendGameLog, using the platform state
                            // and the platform context key.
                            if (LogConfiguration.isDietPlatformLog(logId, logDetailId)) {
                                JSONObject newLogData = makeLog(platformLogState, TYPE_PLATFORM_LOG, logData);
                                String logContextKey = getLogContextKey(platformLogState, TYPE_PLATFORM_LOG);
                                doExecuteLog(platformLogState, logContextKey, newLogData);
                            } else {
                                JSONObject newLogData = makeOriginLog(TYPE_PLATFORM_LOG, logData);
                                doExecuteLog(platformLogState, DEFAULT_LOG_CONTEXT_KEY, newLogData);
                            }

                            break;

                        default:
                            Log.w(TAG, "Log Kit received unknown TransferMessage");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data : data is null");
                }
            }
        };

        LogThread.getInstance().put(task);
    }

    public int getGameLogState() {
        return gameLogState;
    }

    public int getPlatformLogState() {
        return platformLogState;
    }

    public void changeGameLogState(int newLogState) {
        Log.d(TAG, "game log state change: " + gameLogState + "->" + newLogState);
        gameLogState = newLogState;
    }

    public void changePlatformLogState(int newLogState) {
        Log.d(TAG, "platform log state change: " + platformLogState + "->" + newLogState);
        platformLogState = newLogState;
    }

    public void startReprocessLog() {
        logReprocessingThread.start();
    }

    /**
     * 실패 시 retry log 처리
     * @param logListKey
     * @param jsonLogList
     */
    public void reprocessLog(String logListKey, JSONArray jsonLogList) {
        logReprocessingThread.reprocessLog(logListKey, jsonLogList);
    }

    /**
     * Game에서 LOG 전송 시 바로 전송하지 않고 Looper Thread에 넣은다음에 처리
     * @param logId
     * @param logDetailId
     * @param pcSeq
     * @param logDescription
     */
    public void enqueueGameLog(final int logId, final int logDetailId, final String pcSeq, final Map<String, Object> logDescription) {
        // The Context is fetched when the task runs, not when it is queued, so a log queued before
        // a session exists is dropped. NullPointerException is caught alongside JSONException, so
        // bad description data drops only this log.
        LogThread.getInstance().put(new Runnable() {
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();
                if (context == null) {
                    Log.w(TAG, "Context is null. try again after createSession.");
                    return;
                }

                try {
                    JSONObject gameLogData = new JSONObject();
                    gameLogData.put("I_LogId", logId);
                    gameLogData.put("I_LogDetailId", logDetailId);
                    gameLogData.put("I_PCSeq", pcSeq);
                    gameLogData.put("I_LogDes", new JSONObject(logDescription));

                    sendGameLog(context, logId, logDetailId, gameLogData);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data.");
                }
            }
        });
    }


    /**
     * Counts every game log before the diet check, so the counter includes logs that later fail to
     * build or send.
     */
    private void sendGameLog(Context context, int logId, int logDetailId, JSONObject logData) {
        // 이벤트 게임로그 전송횟수 적용함
        LogDataManager.addGameLogCount(context);

        if (LogConfiguration.isDietGameLog(logId, logDetailId)) {
            JSONObject newLogData = makeLog(gameLogState, TYPE_GAME_LOG, logData);
            String logContextKey = getLogContextKey(gameLogState, TYPE_GAME_LOG);
            doExecuteLog(gameLogState, logContextKey, newLogData);
        } else {
            JSONObject newLogData = makeOriginLog(TYPE_GAME_LOG, logData);
            doExecuteLog(gameLogState, DEFAULT_LOG_CONTEXT_KEY, newLogData);
        }
    }

    /**
     * An unknown state yields null, which doExecuteLog then drops with a warning.
     */
    private JSONObject makeLog(int logState, int logType, JSONObject logData) {
        JSONObject newLogData = null;
        switch (logState) {
            case STATE_INIT:
                newLogData = makeOriginLog(logType, logData);
                break;

            case STATE_ORIGIN:
                newLogData = makeOriginLog(logType, logData);
                break;

            case STATE_DIET:
                newLogData = makeDietLog(logType, logData);
                break;

            default:
                Log.w(TAG, "unknown log state");
                break;
        }

        return newLogData;
    }

    /**
     * Starts from getCommonLogJSONCopy, sets I_GameCode, then copies every top-level key of
     * logData over it, so a key present in both ends with logData's value. For platform logs the
     * game's code is added to I_LogDes as GameCode unless a key matching gamecode in any letter
     * case already exists. That write lands in logData's own I_LogDes object, which the copy then
     * shares. Any JSON failure, including a platform log without I_LogDes, returns null.
     */
    JSONObject makeOriginLog(int logType, JSONObject logData) {
        // 공통로그 불러와서, 공통로그에 로그내용 붙이기
        CommonLogManager commonLogManager = CommonLogManager.getInstance();
        JSONObject newLogData = commonLogManager.getCommonLogJSONCopy();
        switch (logType) {
            case TYPE_GAME_LOG:
                try {
                    newLogData.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                break;

            case TYPE_PLATFORM_LOG:
                try {
                    // I_LogDes에 GameCode가 존재하는지 확인
                    newLogData.put("I_GameCode", "netmarbles");
                    JSONObject logDes = logData.getJSONObject("I_LogDes");
                    boolean gameCodeExist = false;
                    Iterator<String> iteratorLogDes = logDes.keys();
                    while (iteratorLogDes.hasNext()) {
                        String key = iteratorLogDes.next();
                        if (key.equalsIgnoreCase("gamecode")) {
                            gameCodeExist = true;
                            break;
                        }
                    }

                    if (!gameCodeExist) {
                        logDes.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                break;

            default:
                Log.w(TAG, "unknown log type");
                return null;
        }

        // Copies values by reference, so nested objects are shared with logData, not duplicated.
        Iterator<String> iterator = logData.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                newLogData.put(key, logData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return newLogData;
    }
    
    /**
     * Leaves out the common-log fields entirely. It shallow-copies logData and adds I_Now as
     * local-time text, I_NMTimestamp and I_NMEventTime from one Utils.getCurrentTimeMillis
     * reading, and I_LogKey.
     */
    private JSONObject makeDietLog(int logType, JSONObject logData) {
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        String currentDate = sdfNow.format(Calendar.getInstance().getTime());

        // A UUID string has 36 characters including 4 dashes, so the key is 32 lowercase hex
        // characters.
        String key = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);

        JSONObject newLogData = new JSONObject();
        Iterator<String> iterator = logData.keys();
        while (iterator.hasNext()) {
            String keyName = iterator.next();
            try {
                newLogData.put(keyName, logData.get(keyName));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            newLogData.put("I_Now", currentDate);

            long currentTimeMillis = Utils.getCurrentTimeMillis();
            newLogData.put("I_NMTimestamp", currentTimeMillis);
            newLogData.put("I_LogKey", key);
            newLogData.put("I_NMEventTime", currentTimeMillis);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return newLogData;
    }

    /**
     * Only DIET picks a per-type key from CommonLogManager; every other state, and an unknown
     * type, keeps origin.
     */
    private String getLogContextKey(int logState, int logType) {
        String logContextKey = DEFAULT_LOG_CONTEXT_KEY;
        switch (logState) {
            case STATE_INIT:
            case STATE_ORIGIN:
                // log context key use default
                break;
            case STATE_DIET:
                if (logType == TYPE_GAME_LOG) {
                    logContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                } else if (logType == TYPE_PLATFORM_LOG) {
                    logContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                } else {
                    Log.w(TAG, "unknown log type");
                }

                break;

            default:
                Log.w(TAG, "unknown log state");
                break;
        }

        return logContextKey;
    }

    /**
     * Each known state sends the same one-element batch; only an unknown state drops it.
     */
    private void doExecuteLog(int logState, String logContextKey, JSONObject logData) {
        if (logData == null) {
            Log.w(TAG, "logData is null");
            return;
        }

        JSONArray logList = new JSONArray();
        logList.put(logData);

        switch (logState) {
            case STATE_INIT:
                sendLogListToServer(logContextKey, logList);
                break;

            case STATE_ORIGIN:
                sendLogListToServer(logContextKey, logList);
                break;

            case STATE_DIET:
                sendLogListToServer(logContextKey, logList);
                break;

            default:
                Log.w(TAG, "unknown log state");
                break;
        }
    }

    private void sendLogListToServer(String logListKey, JSONArray jsonLogList) {
        String logUrl = LogConfiguration.getLogUrl();
        sendLogListToServer(logListKey, jsonLogList, logUrl);
    }

    /**
     * Wraps the batch as I_LogDes of an envelope with zeroed ids, the player id and two request
     * times. On failure the batch goes back, unchanged except for retry fields, under the same
     * key.
     */
    void sendLogListToServer(final String jsonLogListKey, final JSONArray jsonLogList, String logUrl) {
        if (jsonLogList == null || jsonLogList.length() == 0) {
            Log.e(TAG, "logDataList is null or empty");
            return;
        }

        // A JSONException stops filling the envelope midway, but the partly filled envelope is
        // still sent.
        JSONObject emptyLog = new JSONObject();
        try {
            emptyLog.put("I_LogId", 0);
            emptyLog.put("I_LogDetailId", 0);
            emptyLog.put("I_PCSeq", 0);
            emptyLog.put("I_PID", SessionImpl.getInstance().getPlayerID());
            emptyLog.put("I_GameCode", "netmarbles");
            emptyLog.put("I_ConnectIP", "0");

            SimpleDateFormat requestTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            Calendar calendar = Calendar.getInstance();
            // I_RequestTime is formatted in the device's default zone, and the same text is then
            // parsed as UTC. For example, 12:00 local in a UTC+9 zone gives the millis of 12:00
            // UTC, not 03:00 UTC.
            String requestTime = requestTimeFormat.format(calendar.getTime());
            emptyLog.put("I_RequestTime", requestTime);
            emptyLog.put("I_LogDes", jsonLogList);

            SimpleDateFormat requestTimeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            requestTimeStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date parsedDate = requestTimeStampFormat.parse(requestTime);
                emptyLog.put("I_NMRequestTime", parsedDate.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // for retry
            if (!jsonLogListKey.equals(DEFAULT_LOG_CONTEXT_KEY))
                emptyLog.put(LOG_CONTEXT_KEY, jsonLogListKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener's description becomes the retry reason stamped on every record of the
        // batch.
        sendLog(logUrl, emptyLog, new SendLogDataListener() {
            @Override
            public void onSend(boolean success, String description) {
                // log 전송 실패 시 다시 재시도 처리
                if (success) {
                    Log.d(TAG, "Send log success");
                } else {
                    Log.d(TAG, "Send log failed. add fail log");
                    // jsonLogList에다가 재시도 cnt정보 알아야 함. 루프처리
                    JSONArray logList = getRetryLogDataList(jsonLogList, description);
                    reprocessLog(jsonLogListKey, logList);
                }
            }
        });
    }

    private interface SendLogDataListener {
        void onSend(boolean success, String description);
    }

    /**
     * Serialises the envelope as a form-style "body=" string, gzips it and posts it with a gzip
     * content encoding. NetworkHelper is set to retry twice with a multiplier of 2.0 before the
     * result arrives here.
     */
    private void sendLog(String logUrl, JSONObject logData, final SendLogDataListener sendLogDataListener) {
        // With no URL the request is never made, and the batch goes straight to the failure path
        // with reason unavailableNetwork.
        if (TextUtils.isEmpty(logUrl)) {
            sendLogDataListener.onSend(false, "unavailableNetwork");
            return;
        }

        String url = logUrl + "/";
        NetworkHelper<String> networkHelper = new NetworkHelper(url, "POST", NetworkHelper.getCONVERTER_STRING());
        networkHelper.addHeader("Content-Encoding", "gzip");
        networkHelper.addHeader("Content-type", "application/octet-stream");
        networkHelper.setRequestQueueTag("Log");
        networkHelper.setRetryCount(2);
        networkHelper.setRetryMultiplier(2.0f);

        String body = "body=" + logData.toString();
        Log.v(TAG, new StringBuffer().append("Request sendGameLog\nbody : ").append(body).toString());

        byte[] zippedBody = encodeToGZip(body);
        networkHelper.execute(zippedBody, new Function2<Result, String, Unit>() {
            @Override
            public Unit invoke(Result result, String data) {
                // Responses map as follows: an empty body fails with responseNull; OK, quoted or
                // not, succeeds; RETRY, quoted or not, fails with responseRetry; any other text
                // counts as success after a warning, so it is never retried.
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(data)) {
                        sendLogDataListener.onSend(false, "responseNull");
                    } else if (data.equals("\"OK\"") || data.equals("OK")) {
                        sendLogDataListener.onSend(true, null);
                    } else if (data.equals("\"RETRY\"") || data.equals("RETRY")) {
                        sendLogDataListener.onSend(false, "responseRetry");
                    } else {
                        Log.w(TAG, "Unexpected result : " + data);
                        sendLogDataListener.onSend(true, null);
                    }
                } else {
                    // A non-zero HTTP status becomes the reason text, for example "503". Without a
                    // status, result code 65540 is reported as timeout and anything else as
                    // unavailableNetwork.
                    if (result.getHttpStatusCode() != 0) {
                        sendLogDataListener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                    } else {
                        if (result.getCode() == 65540) {
                            sendLogDataListener.onSend(false, "timeout");
                        } else {
                            sendLogDataListener.onSend(false, "unavailableNetwork");
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * A null list gives an empty array, and an empty reason returns the same array untouched.
     * Otherwise each record is deep-copied through a string round-trip, with I_RetryCount raised
     * by one (a missing count becomes 1, and 2 becomes 3) and I_RetryReason set. Records that fail
     * to copy are left out.
     */
    private JSONArray getRetryLogDataList(JSONArray logDataList, String reason) {
        if (logDataList == null) {
            return new JSONArray();
        }

        if (TextUtils.isEmpty(reason)) {
            return logDataList;
        }

        JSONArray retryLogDataList = new JSONArray();
        int logDataSize = logDataList.length();

        for (int index = 0; index < logDataSize; index++) {
            try {
                JSONObject logData = logDataList.getJSONObject(index);
                JSONObject newLogData = new JSONObject(logData.toString());

                int retryCount = 1;
                if (newLogData.has("I_RetryCount")) {
                    retryCount = retryCount + ((Integer) newLogData.get("I_RetryCount")).intValue();
                }

                newLogData.put("I_RetryCount", retryCount);
                newLogData.put("I_RetryReason", reason);
                retryLogDataList.put(newLogData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retryLogDataList;
    }

    /**
     * Closing the stream writes the gzip trailer before the buffer is read. If the write fails,
     * whatever bytes were already produced are still returned.
     */
    private byte[] encodeToGZip(String body) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = null;
        try {
            try {
                gzipOut = new GZIPOutputStream(baos);
                gzipOut.write(body.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (gzipOut != null) {
                try {
                    gzipOut.close();
                } catch (IOException e) {
                }
            }
        }
        return baos.toByteArray();
    }
}
