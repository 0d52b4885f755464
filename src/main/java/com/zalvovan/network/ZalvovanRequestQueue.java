/*
 * Keeps one Volley RequestQueue per tag, created on first use with the application context from
 * ActivityManager, behind a lazily built singleton.
 */
package com.zalvovan.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import java.util.concurrent.ConcurrentHashMap;

public class ZalvovanRequestQueue {
    private static final String TAG = ZalvovanRequestQueue.class.getName();

    /**
     * Maps each tag to its queue. Nothing here removes an entry, so each queue lives as long as
     * the singleton.
     */
    private final ConcurrentHashMap<String, RequestQueue> requestQueues;

    private ZalvovanRequestQueue() {
        requestQueues = new ConcurrentHashMap<>();

        // Volley debug logging follows the configuration flag, read once when the singleton is
        // built.
        VolleyLog.DEBUG = ConfigurationImpl.getInstance().getUseLog();
    }

    public static ZalvovanRequestQueue getInstance() {
        return RequestQueueHolder.instance;
    }

    public <T> void add(Request<T> request) {
        add(request, null);
    }

    /**
     * Synchronized so that two threads adding under a new tag do not each create a queue. A null
     * tag shares the "Default" queue.
     */
    public synchronized <T> void add(Request<T> request, String tag) {
        if (tag == null) {
            tag = "Default";
        }

        if (requestQueues.get(tag) == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            requestQueues.put(tag, Volley.newRequestQueue(context));
        }
        requestQueues.get(tag).add(request);
    }

    /**
     * The instance is built when getInstance first touches this holder, and JVM class
     * initialization makes that happen exactly once.
     */
    public static class RequestQueueHolder {
        static final ZalvovanRequestQueue instance = new ZalvovanRequestQueue();
    }
}
