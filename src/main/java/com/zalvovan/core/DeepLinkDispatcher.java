/*
 * Routes incoming view intents to handlers registered by URI host. addDeepLink stores a handler
 * under a host key, and onNewIntent parses the intent's data URI and calls the handler stored for
 * that host. Both calls use the one map held by the single instance from getInstance, so a handler
 * must be added before the intent arrives to receive it.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkDispatcher {

    private static final String TAG = DeepLinkDispatcher.class.getName();

    /**
     * Keyed by URI host; adding the same key again replaces the earlier handler.
     */
    Map<String, IDeepLink> deepLinkMap = new HashMap<>();

    // NewIntent가 들어 올때마다 적절한 작업을 수행해주는..
    void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String dataString = intent.getDataString();

        Log.i(TAG, "onNewIntent: " + dataString);
        if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
            try {
                Uri deepLink = Uri.parse(dataString);
                String path = deepLink.getHost();
                Log.i(TAG, "uri host: " + path);
                IDeepLink deepLinks = deepLinkMap.get(path);

                if (deepLinks != null) {
                    deepLinks.onDeepLink(deepLink);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    void addDeepLink(String key, IDeepLink deepLink) {
        deepLinkMap.put(key, deepLink);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Singleton.
    ////////////////////////////////////////////////////////////////////////////

    // Only access internally
    private DeepLinkDispatcher() {
    }


    private static class DeepLinkDispatcherHolder {
        /**
         * Created on the first getInstance call through lazy holder initialization.
         */
        static final DeepLinkDispatcher instance = new DeepLinkDispatcher();
    }


    /**
     * Returns the DeepLinkDispatcher singleton object.
     *
     * @return the DeepLinkDispatcher singleton object
     */
    public static DeepLinkDispatcher getInstance() {
        return DeepLinkDispatcherHolder.instance;
    }
}
