/*
 * Collects game log records, sends them to the log server as gzip-compressed POST requests, and
 * keeps failed ones in a QueueFile for periodic resending. addGameLogData sends one record at
 * once, while saveGameLogData only stores it. Both merge the caller's fields into a copy of the
 * required-log JSON and run on the single LogThread consumer, so they execute in submission order.
 * makeLogTimer schedules a repeating task that peeks up to SEND_LOG_COUNT queued records and sends
 * them as one batch. Every send goes through sendGameLogListToServer and sendGameLog, and on
 * failure each record is tagged with a retry count and reason and appended back to the queue file.
 */
package com.zalvovan.log;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.ChannelDataManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {

    public static final String PREFS_NAME = "GAME_LOG_DATA";
    public static final String PREFS_KEY = "GAME_LOG_DATA_KEY";
    public static final String PREFS_FAIL_COUNT = "GAME_LOG_FAIL_COUNT";
    private static final String TAG = "LogManager";
    /**
     * Upper bound on how many queued records the timer task packs into one request.
     */
    private final int SEND_LOG_COUNT = 5;
    /**
     * Minimum estimated free heap, in megabytes, below which the timer task skips a round instead
     * of loading queued records.
     */
    private final long SEND_LOG_LIMIT_MEMORY = 2;//MB
    static final Object lock = new Object();
    /**
     * Guards the cancel-and-replace of task in makeLogTimer.
     */
    static final Object timer_lock = new Object();

    private Context getContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * Created lazily through LogManagerHolder, so the instance is built on first call with the
     * JVM's class-initialization thread safety.
     */
    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    /**
     * Single background consumer that runs queued Runnables one at a time in FIFO order; all
     * record merging and queue-file writes from addGameLogData and saveGameLogData happen on this
     * thread.
     */
    public static class LogThread {
        private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
        private Thread consumerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops forever; catching InterruptedException and RuntimeException keeps one
                // failing task or an interrupt from ending the thread and stranding later tasks.
                while(true) {
                    try {
                        Runnable runnable = blockingQueue.take();
                        if(runnable != null)
                            runnable.run();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        /**
         * The consumer starts when the holder class initializes, that is, on the first getInstance
         * call.
         */
        private LogThread() {
            consumerThread.start();
        }

        /**
         * The queue is unbounded, so put does not wait for space; if the calling thread is
         * interrupted, the runnable is dropped after the stack trace is printed.
         */
        public void put(Runnable runnable) {
            try {
                blockingQueue.put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public static LogThread getInstance() {
            return LogThreadHolder.instance;
        }

        private static class LogThreadHolder {
            static LogThread instance = new LogThread();
        }
    }


    protected LogManager() {

    }

    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    /**
     * Daemon timer, so it does not keep the process alive; its one thread runs the periodic send
     * task.
     */
    private Timer timer = new Timer("ZalvovanSLog",true);
    private TimerTask task;

    /**
     * Cancels any previous task and schedules a fresh one with a one-minute delay and one-minute
     * period, so calling it again restarts the schedule rather than adding a second sender. The
     * task runs on the timer thread, not on LogThread.
     */
    public void makeLogTimer() {
        synchronized (timer_lock) {
            if (task != null) {
                task.cancel();
            }
            task = new TimerTask() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context == null) {
                        Log.e(TAG, "It is the time to saved log. but context is null");
                        return;
                    }

                    // Returns before the memory check or any reading when nothing is queued.
                    int savedGameLogCount = QueueFile.getInstance().size();
                    if (savedGameLogCount == 0) {
                        Log.v(TAG, "It is the time to saved log. but saved fail log is null or empty");
                        return;
                    }

                    Runtime runtime = Runtime.getRuntime();
                    // Estimated heap still available: headroom up to the max plus the free part of
                    // the current heap. Example: max 256 MB, total 200 MB, free 10 MB gives 256 -
                    // 200 + 10 = 66 MB, which passes the 2 MB limit.
                    long remainMemoryMB = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
                    if (remainMemoryMB < SEND_LOG_LIMIT_MEMORY) {
                        Log.v(TAG, "It is the time to saved log. but remainMemoryMB : " + remainMemoryMB);
                        return;
                    }
                    QueueFile queueFile = QueueFile.getInstance();
                    JSONArray gameLogDataList = new JSONArray();
                    JSONObject gameLogData;
                    // Collects up to SEND_LOG_COUNT records from the queue head; null entries are
                    // skipped, and an exception stops collecting but whatever was gathered is
                    // still sent.
                    for (int i = 0; i < savedGameLogCount; i++) {
                        try {
                            gameLogData = queueFile.peek();
                            if (gameLogData != null) {
                                gameLogDataList.put(gameLogData);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        if (SEND_LOG_COUNT == gameLogDataList.length())
                            break;
                    }

                    // An empty list returns early inside sendGameLogListToServer, so no request is
                    // made.
                    sendGameLogListToServer(context, gameLogDataList);
                }
            };
        }
        int getSendGameLogDataIntervalMin = 1;
        Log.v(TAG, "getSendGameLogDataIntervalMin : " + getSendGameLogDataIntervalMin);
        try {
            // schedule throws IllegalStateException if the timer was cancelled or the task was
            // already scheduled or cancelled; that is caught, and the task then never runs.
            timer.schedule(task, 60 * 1000, 60 * 1000 * getSendGameLogDataIntervalMin);//delay, period
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * 게임로그 데이터 추가 후 즉시 전송
     *
     * @param gameLogData 전송하고자 하는 로그 데이터
     */
    //sendImmediate
    public void addGameLogData(final JSONObject gameLogData) {
        // Work is deferred to LogThread so the caller returns immediately; the context and null
        // checks happen later, when the runnable runs.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) {
                    Log.e(TAG, "addGameLogData. context is null");
                    return;
                }

                if (gameLogData == null) {
                    Log.e(TAG, "addGameLogData. gameLogData is null");
                    return;
                }

                Log.v(TAG, "addGameLogData . gameLogData : " + gameLogData);
                // Starts from a copy of the required fields and copies the caller's keys over it,
                // so a caller key with the same name replaces the required value; a key whose put
                // fails is skipped and the rest are still copied.
                JSONObject data =  RequiredLog.getInstance().getRequiredLogJSONCopy();
                Iterator<String> keys = gameLogData.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    try {
                        data.put(key, gameLogData.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                JSONArray gameLogDataList = new JSONArray();
                gameLogDataList.put(data);
                // Sent as a one-element batch; if the send fails, the record goes into the queue
                // file with retry info instead of being lost.
                sendGameLogListToServer(context, gameLogDataList);
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * 전달받은 로그 데이터를 큐 파일에 추가한다.
     *
     */
    private synchronized void addGameLogDataList(Context context, JSONArray gameLogDatas) {
        // Called from the send-failure callback; being synchronized on the LogManager instance
        // makes concurrent failure callbacks append their records one batch at a time.
        Log.v(TAG, "addGameLogDataList.");
        if (context == null) {
            Log.e(TAG, "addGameLogDataList. context is null");
            return;
        }
        if (gameLogDatas == null || gameLogDatas.length() == 0) {
            Log.v(TAG, "addGameLogDataList. gameLogDatas is null or empty");
            return;
        }
        QueueFile queueFile = QueueFile.getInstance();
            // Each record is added independently; one that is not a JSONObject or fails to write
            // is skipped and the loop continues.
            for (int i = 0; i < gameLogDatas.length(); i++) {
                try {
                    queueFile.add(gameLogDatas.getJSONObject(i));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


    }

    /**
     * 게임로그 저장
     *
     * @param context
     * @param gameLogData 저장하고자 하는 로그 데이터
     */
    public synchronized void saveGameLogData(Context context, final JSONObject gameLogData) {
        // Null or empty input is rejected on the caller's thread before anything is queued; the
        // merge and queue-file write then run on LogThread, and the record is only stored, not
        // sent, until the timer picks it up.
        if (gameLogData == null || gameLogData.length() == 0) {
            Log.e(TAG, "saveGameLogData. gameLogData is null or empty");
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JSONObject data =  RequiredLog.getInstance().getRequiredLogJSONCopy();
                Iterator<String> keys = gameLogData.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    try {
                        data.put(key, gameLogData.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    QueueFile queueFile = QueueFile.getInstance();
                    queueFile.add(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * Callback for sendGameLog: a success flag plus, on failure, a reason string such as timeout
     * or an HTTP status code as text.
     */
    private interface SendGameLogDataListener {
        void onSend(boolean isSuccess, String value);
    }

    /**
     * Builds a comma-separated list of the codes of channels that have a connected channel ID.
     * Example: if two channels with codes A and B have stored IDs, the result is A,B; if none do,
     * the result is 100.
     */
    private String getChannelTypeData() {
        StringBuffer channels = new StringBuffer();
        Context context = ActivityManager.getInstance().getApplicationContext();

        boolean bAllPlatform = true;

        ChannelManager channelManager = ChannelManager.getInstance();
        for (String key : channelManager.getChannelKeys()) {
            String result = ChannelDataManager.getConnectedChannelID(context, key);
            if (!TextUtils.isEmpty(result))
            {
                bAllPlatform = false;
                if (channels.length() > 0)
                {
                        channels.append(",");
                }

                channels.append(channelManager.getChannel(key).getCode());
            }
        }

        if(bAllPlatform)
            channels.append("100");

        return channels.toString();
    }

    /**
     * 요청 리스트의 내용을 전송한다.
     *
     */
    private void sendGameLogListToServer(final Context context, final JSONArray gameLogDataList) {
        if (gameLogDataList == null || gameLogDataList.length() == 0) {
            Log.e(TAG, "gameLogDataList is null");
            return;
        }

        JSONObject body = new JSONObject();

        try {
            // Envelope around the batch: the records go under I_LogDes, and the other fields are
            // fixed values except the player ID and request time.
            body.put("I_LogId", 0);
            body.put("I_LogDetailId", 0);
            body.put("I_PCSeq", 0);
            body.put("I_PID", SessionImpl.getInstance().getPlayerID());
            body.put("I_GameCode", "netmarbles");
            body.put("I_ConnectIP", "0");
            // Request time includes milliseconds after a colon and uses Locale.US so the digits
            // are not localized.
            body.put("I_RequestTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(Calendar.getInstance().getTime()));
            body.put("I_LogDes", gameLogDataList);
        } catch (JSONException e) {
            // A put failure is only printed; the possibly incomplete body is still sent.
            e.printStackTrace();
        }

        sendGameLog(body, new SendGameLogDataListener() {
            @Override
            public void onSend(boolean isSuccess, String value) {
                if (isSuccess) {
                    Log.d(TAG, "Send game log success");

                } else {
                    Log.d(TAG, "Send game log failed. add fail log");
                    // Failed records are copied with an incremented I_RetryCount and the failure
                    // reason, then appended to the queue file for the timer to resend.
                    JSONArray retryGameLogDataList = getRetryGameLogDataList(gameLogDataList, value);
                    addGameLogDataList(context, retryGameLogDataList);
                }
            }
        });
    }

    private void sendGameLog(final JSONObject gameLogData, final SendGameLogDataListener fListener) {
        // A missing log URL is reported as an unavailableNetwork failure, so callers still requeue
        // their records.
        String url = SessionImpl.getInstance().getUrl("logUrl");

        if (url == null) {
            if (fListener == null) {
                Log.v(TAG, "sendGameLog. listener is null");
                return;
            }

            // The callback is posted to the UI thread when an activity exists; otherwise it runs
            // directly on the calling thread.
            Activity activity = ActivityManager.getInstance().getActivity();
            if (activity == null) {
                Log.v(TAG, "sendGameLog. Activity is null");
                fListener.onSend(false, "unavailableNetwork");

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fListener.onSend(false, "unavailableNetwork");
                    }
                });
            }

            return;
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Content-Encoding", "gzip");
        task.addHeader("Charset", "UTF-8");
        task.addHeader("Content-type", "application/octet-stream");
        task.setRetryCount(2);
        task.setRetryMultiplier(2f);

        StringBuffer stringBuffer = new StringBuffer();
        // The payload is the text body= followed by the JSON, encoded as UTF-8 and then
        // gzip-compressed.
        stringBuffer.append("body=").append(gameLogData.toString());
        Log.v(TAG, "Request sendGameLog\nbody : " + stringBuffer.toString());
        byte[] data = encodeToGZip(stringBuffer.toString());

        task.execute(data, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                // Response mapping: exactly the quoted string OK means success, empty text is
                // failure responseNull, quoted RETRY is failure responseRetry, and any other text
                // is logged but treated as success, so those records are not requeued.
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(resultData)) {
                        if (fListener != null) {
                            fListener.onSend(false, "responseNull");
                        }

                    } else if (resultData.equals("\"OK\"")) {
                        if (fListener != null) {
                            fListener.onSend(true, null);
                        }

                    } else if (resultData.equals("\"RETRY\"")) {
                        if (fListener != null) {
                            fListener.onSend(false, "responseRetry");
                        }

                    } else {
                        Log.w(TAG, "Unexpected result : " + resultData);
                        if (fListener != null) {
                            fListener.onSend(true, null);
                        }
                    }

                } else {
                    // A non-zero HTTP status becomes the failure reason as text, so 500 becomes
                    // the string 500; with no status, the result code separates a timeout from
                    // other network errors.
                    if (result.getHttpStatusCode() != 0) {
                        if (fListener != null) {
                            fListener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                        }

                    } else {
                        // 65540: timeout result code
                        if (result.getCode() == 65540) {
                            if (fListener != null) {
                                fListener.onSend(false, "timeout");
                            }

                        } else {
                            if (fListener != null) {
                                fListener.onSend(false, "unavailableNetwork");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 재전송할 게임로그 리스트 생성
     *
     */
    private JSONArray getRetryGameLogDataList(JSONArray gameLogDataList, String failReason) {
        // Null input gives an empty list, so addGameLogDataList returns without writing.
        if (gameLogDataList == null) {
            return new JSONArray();
        }

        // An empty reason returns the input array itself, with no tags added.
        if (TextUtils.isEmpty(failReason)) {
            return gameLogDataList;
        }

        JSONArray retryGameLogDataList = new JSONArray();
        JSONObject retryGameLogData;

        for (int index = 0; index < gameLogDataList.length(); ++index) {
            try {
                JSONObject gameLogData = gameLogDataList.getJSONObject(index);
                // Copies each record through a string round trip so the tags do not change the
                // caller's objects. Example: a record with I_RetryCount 1 failing with timeout
                // becomes I_RetryCount 2 and I_RetryReason timeout; a record without the key gets
                // 1.
                retryGameLogData = new JSONObject(gameLogData.toString());
                int currentRetryCount = 0;
                if (retryGameLogData.has("I_RetryCount")) {
                    currentRetryCount = (int) retryGameLogData.get("I_RetryCount");
                }

                retryGameLogData.put("I_RetryCount", ++currentRetryCount);
                retryGameLogData.put("I_RetryReason", failReason);
                retryGameLogDataList.put(retryGameLogData);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retryGameLogDataList;
    }

    /**
     * close must run before toByteArray because it writes the remaining compressed data and the
     * gzip trailer, so reading earlier would give an incomplete stream; on an encoding or I/O
     * error, the bytes written so far are returned.
     */
    private byte[] encodeToGZip(String data) {
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            gzip = new GZIPOutputStream(baos);
            gzip.write(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (gzip != null)
                    gzip.close();
            } catch (IOException e) {
                // close failure is ignored
            }
        }

        return baos.toByteArray();
    }
}
