/*
 * Retries delivery of log batches that could not be sent, on a dedicated HandlerThread whose
 * handler is the only code that reads or changes the retry state. The public methods only post
 * messages. The handler then cycles through its steps: START pulls a batch from one of two
 * file-backed queues, SEND gzips and posts it, and RESPONSE decides between success and failure.
 * Both outcomes schedule the next START after a delay. Batches are kept in the origin queue when
 * their context key is the default one, and in the diet queue, tagged with their key, otherwise.
 */
package com.zalvovan.log.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReprocessingThread {
    private static final String TAG = "LogReprocessingThread";

    private HandlerThread handlerThread;
    private Handler reprocessingHandler;

    /**
     * The thread is started before getLooper() is called because getLooper() blocks until the
     * started thread has prepared its looper.
     */
    public LogReprocessingThread(){
        handlerThread = new HandlerThread("NETMARBLES_SDK_LOG_REPROCESS_THREAD");
        handlerThread.start();

        Looper reprocessingLooper = handlerThread.getLooper();
        reprocessingHandler = new ReprocessingLogHandler(reprocessingLooper);
    }

    /**
     * Message codes read by ReprocessingLogHandler: START runs a pass, REPROCESS hands in a new
     * batch, and the handler posts SEND and RESPONSE to itself.
     */
    static final int START_REPROCESSING_LOG = 1;
    static final int REPROCESS_LOG = 2;
    static final int SEND_PROCESSING_LOG = 3;
    static final int RESPONSE_PROCESSING_LOG = 4;

    /**
     * Until this message is handled the handler is still in its initial waiting state, so batches
     * passed to reprocessLog before then are only stored.
     */
    public void start(){
        Message message = new Message();
        message.what = START_REPROCESSING_LOG;
        reprocessingHandler.sendMessage(message);
    }

    /**
     * The array travels as a string because a Bundle cannot hold a JSONArray; the handler parses
     * it again when it saves or sends it.
     */
    public void reprocessLog(String logContextKey, JSONArray logDataArray){
        Bundle bundle = new Bundle();
        bundle.putString("logContextKey", logContextKey);
        bundle.putString("logDataArray", logDataArray.toString());

        Message message = new Message();
        message.what = REPROCESS_LOG;
        message.setData(bundle);

        reprocessingHandler.sendMessage(message);
    }

    /**
     * Every method here runs from handleMessage on the reprocessing looper, so the fields below
     * are only touched from that one thread.
     */
    private class ReprocessingLogHandler extends Handler{
        /**
         * NOT_RUNNING means the last pass found both queues empty, so a new batch may go out at
         * once; RUNNING means a request is in flight; WAIT means a delayed pass is pending or
         * start has not yet been handled.
         */
        static final int STATE_NOT_RUNNING = 0;
        static final int STATE_RUNNING = 1;
        static final int STATE_WAIT = 2;

        /**
         * Bounds how many consecutive failures lengthen the delay.
         */
        private final static int MAX_WAIT_COUNT = 4;
        private final static int WAIT_MULTIPLIER = 2;
        /**
         * Field stored in each diet-queue entry to remember its batch's key; it is stripped before
         * sending and put once at the request's top level.
         */
        private final static String LOG_CONTEXT_KEY = "I_NMLogContextKey";
        /**
         * Key of plain batches; they go to the origin queue and their entries carry no key field.
         */
        private final static String DEFAULT_LOG_CONTEXT_KEY = "origin";
        private final static String FILENAME_ORIGIN_LOG = "ZalvovanOrigin_Fail_Log";
        private final static String FILENAME_DIET_LOG = "ZalvovanDiet_Fail_Log";

        private int waitCount = 0;
        /**
         * Seconds until the next pass; success resets it to 15.
         */
        private int waitTime = 15;

        private int reprocessingLogState = STATE_WAIT;
        private QueueFile originQueueFile;
        private QueueFile dietQueueFile;

        /**
         * QueueFile opens its file lazily, so building these before the application context exists
         * does not fail.
         */
        private ReprocessingLogHandler(Looper looper){
            super(looper);
            originQueueFile = new QueueFile(FILENAME_ORIGIN_LOG);
            dietQueueFile = new QueueFile(FILENAME_DIET_LOG);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case START_REPROCESSING_LOG:
                    startReprocessingLog();
                    break;
                case REPROCESS_LOG:
                    reprocessLog(msg.getData());
                    break;
                case SEND_PROCESSING_LOG:
                    sendProcessingLog(msg.getData());
                    break;
                case RESPONSE_PROCESSING_LOG:
                    responseProcessingLog(msg.getData());
                    break;
                default:
                    // Unknown codes are logged and passed to the base Handler.
                    Log.w(TAG,"not available message");
                    super.handleMessage(msg);
            }
        }

        /**
         * Builds a batch of at most getSendLogCount() entries from the head of one queue, taking
         * the origin queue first and the diet queue only when origin is empty. It acts only in
         * WAIT, so a stray START while a request is in flight cannot start a second one.
         */
        private void startReprocessingLog(){
            if(reprocessingLogState == STATE_WAIT){
                JSONArray reprocessingLogArray = new JSONArray();
                String reprocessingLogContextKey = DEFAULT_LOG_CONTEXT_KEY;

                int originQueueSize = originQueueFile.size();
                if(originQueueSize != 0){
                    // An entry is removed only after it has been added to the batch; any exception
                    // ends the loop and the entries gathered so far are still sent.
                    for(int i = 0; i < originQueueSize; i++){
                        try {
                            JSONObject json = originQueueFile.peek();
                            if(json != null) {
                                reprocessingLogArray.put(json);
                                originQueueFile.remove();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        // With a send count of 50 and 120 queued entries, the loop stops after 50
                        // and the other 70 wait for later passes.
                        if(LogConfiguration.getSendLogCount() <= reprocessingLogArray.length()){
                            break;
                        }
                    }
                }else{
                    int dietQueueSize = dietQueueFile.size();
                    if(dietQueueSize != 0){
                        for(int i = 0; i < dietQueueSize; i++){
                            try {
                                JSONObject json = dietQueueFile.peek();
                                if(json != null) {
                                    // The first diet entry fixes the batch key, and later entries
                                    // join only while their key matches, so a batch never mixes
                                    // keys. With stored keys A, A, B the batch holds the two A
                                    // entries and B waits for the next pass. An entry without the
                                    // key field throws and ends the pass.
                                    if(reprocessingLogContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)){
                                        reprocessingLogContextKey = json.getString(LOG_CONTEXT_KEY);
                                        json.remove(LOG_CONTEXT_KEY);
                                        reprocessingLogArray.put(json);
                                        dietQueueFile.remove();
                                    }else if(reprocessingLogContextKey.equals(json.getString(LOG_CONTEXT_KEY))){
                                        json.remove(LOG_CONTEXT_KEY);
                                        reprocessingLogArray.put(json);
                                        dietQueueFile.remove();
                                    }else{
                                        // logs with different logContextKey exist
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                            if(LogConfiguration.getSendLogCount() <= reprocessingLogArray.length()){
                                break;
                            }
                        }
                    }else{
                        Log.v(TAG, "saved fail log is null or empty");
                    }
                }

                // A non-empty batch is sent at once by posting SEND to this handler. An empty one
                // means both queues are drained, so the state becomes NOT_RUNNING and no pass is
                // scheduled until a new batch arrives.
                if(reprocessingLogArray.length() > 0) {
                    changeReprocessingLogState(STATE_RUNNING);
                    Bundle bundle = new Bundle();
                    bundle.putString("logDataArray", reprocessingLogArray.toString());
                    bundle.putString("logContextKey", reprocessingLogContextKey);

                    Message message = new Message();
                    message.what = SEND_PROCESSING_LOG;
                    message.setData(bundle);

                    this.sendMessage(message);
                }else{
                    changeReprocessingLogState(STATE_NOT_RUNNING);
                }
            }else{
                Log.w(TAG, "wrong state (reprocessingLogState : " + reprocessingLogState + ")");
            }
        }

        /**
         * In WAIT and RUNNING the batch is queued to go out with a later pass. Only in
         * NOT_RUNNING, when nothing is queued, is it sent at once, and the state is switched first
         * so the next incoming batch gets queued.
         */
        private void reprocessLog(Bundle data) {
            switch(reprocessingLogState) {
                case STATE_WAIT:
                    if(!saveLog(data)) {
                        Log.e(TAG, "save log failed.");
                    }
                    break;
                case STATE_NOT_RUNNING:
                    changeReprocessingLogState(STATE_RUNNING);
                    Message message = new Message();
                    message.what = SEND_PROCESSING_LOG;
                    message.setData(data);
                    this.sendMessage(message);
                    break;
                case STATE_RUNNING:
                default:
                    if(!saveLog(data)) {
                        Log.e(TAG, "save log failed.");
                    }
            }
        }

        /**
         * Wraps the batch in one request object, gzips it and posts it; the reply comes back as a
         * RESPONSE message. The unchanged batch string travels with the reply so a failure can
         * requeue exactly what was sent.
         */
        private void sendProcessingLog(Bundle data){
            String logDataArrayStr = data.getString("logDataArray");
            if(TextUtils.isEmpty(logDataArrayStr)){
                Log.e(TAG,"send reprocessing log is failed: logDataArray is null");
                return;
            }

            // setting logData
            JSONArray logDataArray = null;
            try {
                logDataArray = new JSONArray(logDataArrayStr);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG,"send reprocessing log is failed: json parse error");
                return;
            }

            // setting logContextKey
            final String logContextKey = data.getString("logContextKey");
            if(TextUtils.isEmpty(logContextKey)){
                Log.e(TAG, "send processing log is failed: logContextKey is null");
                return;
            }

            // setting url
            String url = LogConfiguration.getLogUrl();
            if (TextUtils.isEmpty(url)) {
                // With no log URL the batch is requeued as a network failure, which also schedules
                // a delayed retry.
                this.onSendFailed(logContextKey, logDataArrayStr, "unavailableNetwork");
                return;
            }
            url += "/";

            // setting json
            JSONObject json = new JSONObject();
            final String logDateFormat = "yyyy-MM-dd HH:mm:ss:SSS";

            try {
                json.put("I_LogId", 0);
                json.put("I_LogDetailId", 0);
                json.put("I_PCSeq", 0);
                json.put("I_PID", SessionImpl.getInstance().getPlayerID());
                json.put("I_GameCode", "netmarbles");
                json.put("I_ConnectIP", "0");

                // Locale.US keeps the digits and separators of the timestamp independent of the
                // device locale.
                SimpleDateFormat sdf = new SimpleDateFormat(logDateFormat, Locale.US);
                String currentDateString = sdf.format(Calendar.getInstance().getTime());
                json.put("I_RequestTime", currentDateString);

                json.put("I_LogDes", logDataArray);

                // The local wall-clock string is parsed back as UTC, so I_NMRequestTime holds the
                // local time read as UTC. On a device at UTC+9, 12:00 local gives the epoch value
                // of 12:00 UTC.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    json.put("I_NMRequestTime", sdf.parse(currentDateString).getTime());
                } catch(ParseException e) {
                    e.printStackTrace();
                }
                // Only non-default batches carry their key at the top level, matching how
                // startReprocessingLog stripped it from each entry.
                if(!logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)){
                    json.put(LOG_CONTEXT_KEY, logContextKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // setting Network Helper
            NetworkHelper<String> networkHelper = new NetworkHelper<>(url, "POST", NetworkHelper.getCONVERTER_STRING());
            networkHelper.addHeader("Content-Encoding", "gzip");
            networkHelper.addHeader("Content-type", "application/octet-stream");
            networkHelper.setRequestQueueTag("Log");
            networkHelper.setRetryCount(2);
            networkHelper.setRetryMultiplier(2.0F);

            // setting body
            String bodyStr = "body=" + json.toString();
            Log.v(TAG, "Request sendRetryLog\nbody : " + bodyStr);
            byte[] body = this.encodeToGZip(bodyStr);
            // The callback only copies the outcome into a Bundle and posts RESPONSE, so all state
            // handling stays on the handler thread whichever thread runs the callback.
            networkHelper.execute(body, new Function2<Result, String, Unit>() {
                @Override
                public Unit invoke(Result result, String response) {
                    Log.d(TAG, "sendRetryLog, result: " + result.toString());
                    Log.d(TAG, "sendRetryLog, response: " + response);
                    Bundle data = new Bundle();
                    data.putBoolean("isSuccess", result.isSuccess());
                    data.putInt("resultCode", result.getCode());
                    data.putInt("httpStatusCode", result.getHttpStatusCode());
                    // A null or empty response is stored as an empty string so
                    // responseProcessingLog can test it with isEmpty.
                    if (TextUtils.isEmpty(response)) {
                        data.putString("response", "");
                    } else {
                        data.putString("response", response);
                    }
                    data.putString("logContextKey", logContextKey);
                    data.putString("logDataArray", logDataArrayStr);

                    Message msg = new Message();
                    msg.what = RESPONSE_PROCESSING_LOG;
                    msg.setData(data);
                    sendMessage(msg);
                    return null;
                }
            });
        }

        /**
         * Counts as success only when the request succeeds and the body is OK, with or without
         * JSON quotes. Every other outcome is requeued through onSendFailed with the reason
         * responseNull, responseRetry, unexpectedResponse, the HTTP status as text, timeout or
         * unavailableNetwork.
         */
        private void responseProcessingLog(Bundle data){
            boolean isSuccess = data.getBoolean("isSuccess");
            int resultCode = data.getInt("resultCode");
            int httpStatusCode = data.getInt("httpStatusCode");
            String response = data.getString("response");
            String logContextKey = data.getString("logContextKey");
            String logDataArrayStr = data.getString("logDataArray");

            if (isSuccess) {
                if (TextUtils.isEmpty(response)) {
                    this.onSendFailed(logContextKey, logDataArrayStr, "responseNull");
                    return;
                } else if (response.equals("\"OK\"") || response.equals("OK")) {
                    // send success
                } else if (response.equals("\"RETRY\"") || response.equals("RETRY")) {
                    this.onSendFailed(logContextKey, logDataArrayStr, "responseRetry");
                    return;
                } else {
                    Log.w(TAG, "Unexpected result : " + response);
                    this.onSendFailed(logContextKey, logDataArrayStr, "unexpectedResponse");
                    return;
                }
            } else {
                // A non-zero HTTP status is checked before the result code, so a 500 is recorded
                // as reason 500 even if the code also signals a timeout.
                if (httpStatusCode != 0) {
                    this.onSendFailed(logContextKey, logDataArrayStr, Integer.toString(httpStatusCode));
                    return;
                } else if (resultCode == 65540) { // network timeout result code
                    this.onSendFailed(logContextKey, logDataArrayStr, "timeout");
                    return;
                } else {
                    this.onSendFailed(logContextKey, logDataArrayStr, "unavailableNetwork");
                    return;
                }
            }

            // Reached only after an OK response.
            if (TextUtils.isEmpty(logContextKey)) { // send success
                Log.e(TAG, "responseProcess failed: logContextKey is null");
                this.onSendFailed(logContextKey, logDataArrayStr, "unknown");
                return;
            }
            this.onSendSuccess();
        }

        /**
         * Appends each entry to the origin queue for the default key, or to the diet queue tagged
         * with its key. Returns false on missing data or on a parse or write error; entries added
         * before the error stay queued.
         */
        private boolean saveLog(Bundle data){
            boolean saveResult = true;

            switch(this.reprocessingLogState) {
                case STATE_WAIT:
                    // Trimming happens only in WAIT: a queue holding more than getSaveLogMaxSize()
                    // entries first loses getRemoveLogSize() of its oldest entries, and then the
                    // new batch is appended.
                    if (dietQueueFile.size() > LogConfiguration.getSaveLogMaxSize()) {
                        Log.w(TAG, "give up send diet log");
                        removeLog(dietQueueFile, LogConfiguration.getRemoveLogSize());
                    }

                    if (originQueueFile.size() > LogConfiguration.getSaveLogMaxSize()) {
                        Log.w(TAG, "give up send origin log");
                        removeLog(originQueueFile, LogConfiguration.getRemoveLogSize());
                    }

                    String logContextKey = data.getString("logContextKey");
                    String logDataArray = data.getString("logDataArray");

                    if(TextUtils.isEmpty(logContextKey)) {
                        Log.w(TAG, "saveLog is fail : logContextKey is null or empty");
                        return false;
                    }

                    if(TextUtils.isEmpty(logDataArray)) {
                        Log.w(TAG, "saveLog is fail : logDataArray is null or empty");
                        return false;
                    }

                    try {
                        JSONArray jsonArray = new JSONArray(logDataArray);
                        for(int i = 0; i < jsonArray.length(); i++){

                            JSONObject json = jsonArray.getJSONObject(i);
                            if (logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                                originQueueFile.add(json);
                            } else {
                                json.put(LOG_CONTEXT_KEY, logContextKey);
                                dietQueueFile.add(json);
                            }
                        }
                        Log.d(TAG, "save logContextKey: " + logContextKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        saveResult = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        saveResult = false;
                    }
                    break;
                // In RUNNING the batch is stored without trimming. onSendFailed also takes this
                // path, because the state is still RUNNING when it saves.
                case STATE_RUNNING:
                    logContextKey = data.getString("logContextKey");
                    logDataArray = data.getString("logDataArray");

                    if(TextUtils.isEmpty(logContextKey)) {
                        Log.w(TAG, "saveLog is fail : logContextKey is null or empty");
                        return false;
                    }

                    if(TextUtils.isEmpty(logDataArray)) {
                        Log.w(TAG, "saveLog is fail : logDataArray is null or empty");
                        return false;
                    }

                    try {
                        JSONArray jsonArray = new JSONArray(logDataArray);
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject json = jsonArray.getJSONObject(i);
                            if(logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)){
                                originQueueFile.add(json);
                            } else {
                                json.put(LOG_CONTEXT_KEY, logContextKey);
                                dietQueueFile.add(json);
                            }
                        }
                        Log.d(TAG, "save logContextKey: " + logContextKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        saveResult = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        saveResult = false;
                    }
                    break;
                case STATE_NOT_RUNNING:
                default:
                    // In NOT_RUNNING the batch goes to reprocessLog, which sends it instead of
                    // storing it, and true is returned.
                    this.reprocessLog(data);
            }
            return saveResult;
        }

        /**
         * Drops entries from the head, which holds the oldest, taking at most the current size:
         * with a remove size of 100 and 30 entries, 30 are removed. Stops at the first failing
         * remove.
         */
        private void removeLog(QueueFile queueFile, int removeLogSize){
            int fileSize = queueFile.size();
            int size = removeLogSize <= fileSize ? removeLogSize : fileSize;
            for(int i = 0; i < size; i++){
                try {
                    queueFile.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        private void changeReprocessingLogState(int newState) {
            Log.d(TAG, "reprocessing log state change: " + this.reprocessingLogState + "->" + newState);
            this.reprocessingLogState = newState;
        }

        /**
         * Closing the gzip stream writes the compression trailer, so the bytes are read only after
         * the finally block. If writing fails, whatever was produced up to then is returned.
         */
        private byte[] encodeToGZip(String targetStr) {
            GZIPOutputStream gzipOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutputStream.write(targetStr.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (gzipOutputStream != null) {
                        gzipOutputStream.close();
                    }
                } catch (IOException e) {

                }
            }
            return byteArrayOutputStream.toByteArray();
        }

        /**
         * Resets the backoff and schedules the next pass after 15 s. The state goes back to WAIT,
         * so logs that arrive meanwhile are queued.
         */
        private void onSendSuccess() {
            if(waitTime != 15){
                Log.d(TAG, "onSendSuccess, wait time change: " + waitTime + "->15");
            } else {
                Log.d(TAG, "onSendSuccess");
            }
            waitTime = 15;
            waitCount = 0;
            Message message = new Message();
            message.what = START_REPROCESSING_LOG;
            this.sendMessageDelayed(message, waitTime * 1000);
            changeReprocessingLogState(STATE_WAIT);
        }

        /**
         * Requeues the batch with each entry's I_RetryCount raised by one (starting at 1) and
         * I_RetryReason set to the latest reason, then lengthens the delay and schedules the next
         * pass. This scheduling happens even when requeuing fails, so every failure ends in WAIT
         * with a pass pending.
         */
        private void onSendFailed(String logContextKey, String logDataArrayStr, String reason) {
            if (TextUtils.isEmpty(logDataArrayStr)) {
                Log.e(TAG, "cannot save log: logDataArray is null or empty");
            } else {
                try {
                    JSONArray origin = new JSONArray(logDataArrayStr);
                    JSONArray modified = new JSONArray();
                    for (int i = 0; i < origin.length(); i++) {
                        JSONObject json = origin.getJSONObject(i);
                        // add retry properties
                        json.put("I_RetryCount", (json.has("I_RetryCount") ? json.getInt("I_RetryCount") + 1 : 1));
                        json.put("I_RetryReason", reason);
                        modified.put(json);
                    }

                    Bundle data = new Bundle();
                    data.putString("logContextKey", logContextKey);
                    data.putString("logDataArray", modified.toString());
                    this.saveLog(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "cannot save log: logDataArray is not json format");
                }
            }

            // Each of the first four failures triples the delay: 15, 45, 135, 405, then 1215 s,
            // where it stays until a success.
            if (waitCount < MAX_WAIT_COUNT) {
                waitCount++;
                waitTime += waitTime * WAIT_MULTIPLIER;
            }
            Log.d(TAG, "onSendFailed, wait time (sec): " + waitTime);
            Message message = new Message();
            message.what = START_REPROCESSING_LOG;
            // The delay is given in milliseconds; at most 1215 s, it becomes 1215000 ms, which
            // fits an int.
            this.sendMessageDelayed(message, waitTime * 1000);
            changeReprocessingLogState(STATE_WAIT);
        }
    }
}
