/*
 * Keeps JSON log records in a queue stored in a file in the app's private files directory, using
 * Tape's FileObjectQueue, and exposes it through one shared instance. The queue is opened lazily:
 * add, size and peek each call init first. If there is no application context, or opening fails,
 * the queue stays null. Each operation then logs the problem and falls back to a neutral result,
 * and the next call tries to open it again. JSONConverter turns each record into UTF-8 JSON text
 * for storage and parses it back when read.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueFile {

    private final String TAG = QueueFile.class.getSimpleName();

    FileObjectQueue<JSONObject> fileObjectQueue;

    /**
     * Does nothing once the queue exists. When it fails, the field stays null, so opening is
     * retried on every later call.
     */
    private void init() {
        if (fileObjectQueue != null)
            return;

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return;
        }

        try {
            JSONConverter jsonConverter = new JSONConverter();
            File logFile = new File(context.getFilesDir(), "Zalvovan_Fail_Log");
            // The fixed file name means every run reopens the same file, so records queued earlier
            // stay in the queue.
            fileObjectQueue = new FileObjectQueue<>(logFile, jsonConverter);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null record is dropped with a log entry and not stored. Exceptions thrown by the queue
     * itself propagate to the caller.
     */
    public void add(JSONObject jsonObject) throws Exception {
        init();

        if (jsonObject == null) {
            com.zalvovan.Log.e(TAG, "jsonObject is null");
            return;
        }

        if (fileObjectQueue == null) {
            com.zalvovan.Log.e(TAG, "fileObjectQueue is null");
            return;
        }

        fileObjectQueue.add(jsonObject);
    }

    /**
     * Returns 0 when the queue could not be opened, so callers cannot tell that case apart from an
     * empty queue.
     */
    public int size() {
        init();

        if (fileObjectQueue == null) {
            com.zalvovan.Log.e(TAG, "fileObjectQueue is null");
            return 0;
        }
        return fileObjectQueue.size();
    }

    /**
     * Despite the name, this consumes the head record: it reads it and then removes it, like a
     * poll. Returns null when the queue is unavailable or empty.
     */
    public JSONObject peek() throws Exception {
        init();

        JSONObject result = null;
        if (fileObjectQueue == null) {
            com.zalvovan.Log.e(TAG, "fileObjectQueue is null");
            return result;
        }

        int queueLength = fileObjectQueue.size();
        com.zalvovan.Log.v(TAG, "fileObjectQueue.size() " + queueLength);
        if (queueLength == 0)
            return result;

        // The record is read before it is removed, so if reading throws, nothing is lost. If the
        // stored bytes fail to parse, from returns null, yet the entry is still removed. A null
        // result can therefore also mean a discarded record.
        result = fileObjectQueue.peek();
        fileObjectQueue.remove();

        return result;
    }

    /**
     * Inner rather than static so it can use the outer TAG for logging. It carries no state of its
     * own.
     */
    public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {

        @Override
        public JSONObject from(byte[] bytes) throws IOException {
            if (bytes == null) {
                com.zalvovan.Log.e(TAG, "bytes is null");
                return null;
            }

            try {
                // Decodes with the platform default charset, which on Android is UTF-8, the same
                // charset toStream writes.
                return new JSONObject(new String(bytes));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached only when the bytes are not valid JSON. The caller receives null instead of
            // an exception.
            return null;
        }

        @Override
        public void toStream(JSONObject jsonObject, OutputStream outputStream) throws IOException {
            // add already rejects null records, so this guard matters only if the converter is
            // called some other way.
            if (jsonObject == null) {
                com.zalvovan.Log.e(TAG, "jsonObject is null");
                return;
            }
            if (outputStream == null) {
                com.zalvovan.Log.e(TAG, "outputStream is null");
                return;
            }
            try {
                outputStream.write(jsonObject.toString().getBytes("UTF-8"));
                outputStream.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holder idiom: the instance is built when getInstance first loads this class, and JVM class
     * initialization guarantees a single instance without explicit locking.
     */
    private static class QueueFileHolder {
        static final QueueFile instance = new QueueFile();
    }

    public static QueueFile getInstance() {
        return QueueFileHolder.instance;
    }

    /**
     * The private constructor does no I/O; the file is opened only on first use.
     */
    private QueueFile() {
    }
}
