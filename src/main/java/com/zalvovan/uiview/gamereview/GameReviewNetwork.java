/*
 * Issues the good-review HTTP requests and fetches images through a file cache. The two request
 * methods send a GET or a POST to the same "/v2/goodReview" path under the given base address, put
 * the game token in a header, and hand results to the caller's HttpAsyncTask listener. getBitmap
 * decodes an image from the app's files directory when a file of that name exists; otherwise it
 * first downloads the image on a pool thread or a new thread.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class GameReviewNetwork {
    private static final String TAG = GameReviewNetwork.class.getName();
    
    public interface GetBitmapListener
    {
        /**
         * result is -1 with null data after an I/O error, and 0 otherwise.
         */
        void onGet(int result, Bitmap data);
    }

    /**
     * "/v2/goodReview" is appended to haeString as it is, so a trailing slash on the base address
     * would give a double slash.
     */
    public static void requestGoodReview(String haeString, String userKey, String gameToken, String kitVersion, HttpAsyncTask.HttpAsyncTaskListener httpNetworkListener) {
        StringBuffer url = new StringBuffer();
        url.append(haeString).append("/v2/goodReview");
        Log.d(TAG, "requestGoodReview");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url.toString(), "GET");
        httpAsyncTask.addHeader("gameToken", gameToken);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channelCode", "100");
        params.put("serviceCode", Configuration.getGameCode());
        params.put("userKey", userKey);
        params.put("kitVersion", kitVersion);
        httpAsyncTask.execute(params, httpNetworkListener);
    }
    
    /**
     * Same endpoint as requestGoodReview, but as a POST and without kitVersion.
     */
    public static void requestRewardGoodReview(String haeString, String userKey, String gameToken, HttpAsyncTask.HttpAsyncTaskListener httpNetworkListener) {
        StringBuffer url = new StringBuffer();
        url.append(haeString).append("/v2/goodReview");
        Log.d(TAG, "requestRewardGoodReview");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url.toString(), "POST");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userKey", userKey);
        params.put("channelCode", "100");
        params.put("serviceCode", Configuration.getGameCode());
        httpAsyncTask.addHeader("gameToken", gameToken);
        httpAsyncTask.execute(params, httpNetworkListener);
    }
    
    public static void getBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        // The cache key is everything after the last '/', so a URL ending in "/img/bg.png" is
        // stored as "bg.png". Two URLs with the same last segment share one cache file.
        final String filename = url.substring(url.lastIndexOf('/') + 1);
        File dirFile = new File(context.getFilesDir(), filename);
        if (dirFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename);
            // On a cache hit the listener runs synchronously on the caller's thread. A download
            // calls it from a background thread instead, so listeners must handle both.
            getBitmapListener.onGet(0, bitmap);
        } else {
            final File file = dirFile;
            requestBitmap(context, url, filename, file, getBitmapListener);
        }
        
    }
    
    private static void requestBitmap(final Context context, final String url, final String filename, 
            final File file, final GetBitmapListener getBitmapListener) {
        
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The image is written to a separate "_temp" file and renamed only when the
                    // download ends. This keeps a partly downloaded image from passing the
                    // exists() check in getBitmap.
                    File tempFile = new File(context.getFilesDir(), filename + "_temp");
                    
                    URL imageUrl = new URL(url);
                    InputStream is = imageUrl.openStream();
                    OutputStream os = new FileOutputStream(tempFile);
                    
                    byte[] b = new byte[2048];
                    int length;
                    
                    while ((length = is.read(b)) != -1) {
                        os.write(b, 0, length);
                    }
                    
                    is.close();
                    os.close();
                    
                    if (tempFile.canRead() && tempFile.renameTo(file)) {
                        tempFile.delete();
                    }

                    Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename);
                    getBitmapListener.onGet(0, bitmap);
                } catch (IOException e) {
                    getBitmapListener.onGet(-1, null);
                }
            }
        };

        // Uses a dedicated thread when the shared pool is unavailable.
        ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getThreadPool();
        if (threadPool == null) {
            new Thread(runnable).start();
        } else {
            threadPool.execute(runnable);
        }
    }
}
