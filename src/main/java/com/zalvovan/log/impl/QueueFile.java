/*
 * Keeps JSON objects in a first-in, first-out queue file from the Tape library, in the
 * application's files directory. Every operation tries to open the file first, because the
 * application context may not exist when the object is built. Until the file opens, size returns
 * 0, peek returns null, and add and remove do nothing. JSONConverter turns each entry into UTF-8
 * JSON text and back.
 */
package com.zalvovan.log.impl;

import android.content.Context;

import com.zalvovan.Log;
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

    String filename;
    FileObjectQueue<JSONObject> fileObjectQueue;

    public QueueFile(String filename){
        this.filename = filename;
    }

    /**
     * Returns at once when the queue is already open; a missing context or a failed open leaves it
     * null, so the next call tries again.
     */
    private void init(){
        if(this.fileObjectQueue != null){
            return;
        }

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        if(applicationContext == null){
            Log.e(TAG, "context is null");
            return;
        }

        try {
            if(this.fileObjectQueue == null){
                FileObjectQueue.Converter<JSONObject> converter = new JSONConverter();
                File file = new File(applicationContext.getFilesDir(), this.filename);
                this.fileObjectQueue = new FileObjectQueue<JSONObject>(file, converter);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * from returns null for bytes that are not JSON, so peek can return null even when the queue
     * is not empty.
     */
    public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {

        @Override
        public JSONObject from(byte[] bytes) throws IOException {
            if (bytes == null) {
                Log.e(TAG, "bytes is null");
                return null;
            }
            try {
                return new JSONObject(new String(bytes));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void toStream(JSONObject jsonObject, OutputStream outputStream) throws IOException {
            if (jsonObject == null) {
                Log.e(TAG, "jsonObject is null");
                return;
            }
            if (outputStream == null) {
                Log.e(TAG, "outputStream is null");
                return;
            }
            try {
                // The converter closes the stream itself after writing one entry.
                outputStream.write(jsonObject.toString().getBytes("UTF-8"));
                outputStream.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void add(JSONObject jsonObject) throws Exception {
        init();
        if (jsonObject == null) {
            Log.e(TAG, "jsonObject is null");
            return;
        }
        if(fileObjectQueue == null){
            Log.e(TAG,"fileObjectQueue is null");
            return;
        }
        this.fileObjectQueue.add(jsonObject);
    }

    public int size(){
        init();
        if(fileObjectQueue == null){
            Log.e(TAG,"fileObjectQueue is null");
            return 0;
        }
        return fileObjectQueue.size();
    }

    /**
     * Reads the head without removing it, so callers can copy the entry before calling remove.
     */
    public JSONObject peek() throws Exception {
        init();
        if(fileObjectQueue == null){
            Log.e(TAG,"fileObjectQueue is null");
            return null;
        }
        int fileObjectQueueSize = fileObjectQueue.size();
        Log.v(TAG, "fileObjectQueue.size() " + fileObjectQueueSize);
        if(fileObjectQueueSize == 0){
            return null;
        }
        return this.fileObjectQueue.peek();
    }

    /**
     * Removes the head entry; on an empty queue it returns without error.
     */
    public void remove() throws Exception {
        init();
        if(fileObjectQueue == null){
            Log.e(TAG,"fileObjectQueue is null");
            return;
        }
        int fileObjectQueueSize = fileObjectQueue.size();
        Log.v(TAG, "fileObjectQueue.size() " + fileObjectQueueSize);
        if(fileObjectQueueSize == 0){
            return;
        }
        this.fileObjectQueue.remove();
    }
}
