/*
 * Builds deep-link URIs under a scheme of "nm" plus the configured game code, and dispatches them.
 * The get methods build fresh URIs from a host and a fixed path, and the append methods add one
 * query parameter to an existing URI string. startDeepLink routes a URI by its scheme, either into
 * the app through ActivityManager or out to the system.
 */
package com.zalvovan.uiview.gamereview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

public class GameReviewDeepLinkManager {
    private static final String TAG = GameReviewDeepLinkManager.class.getName();

    /**
     * Yields nm<code>://app.event.manager/purchase?resultCode=0. Uri.Builder makes the path
     * absolute because an authority is set.
     */
    public static Uri getRewardedUri() {
        Uri uri = null;
        
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");
        uri = builder.build();
        Log.i(TAG, uri.toString());
        
        return uri;
    }
    
    public static Uri getCallbackUri(String callbackHost) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(callbackHost);
        builder.path("callback");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }
    
    public static Uri getCloseUri(String closeHost) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(closeHost);
        builder.path("close");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }
    
    public static Uri appendClose(String callbackAuthority) {
        Uri.Builder builder = Uri.parse(callbackAuthority).buildUpon();
        builder.appendQueryParameter("close", "review");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }
    
    /**
     * appendQueryParameter percent-encodes the nested deep link, so its own "?" and "&" do not
     * split the outer query.
     */
    public static Uri appendCallback(String callbackAuthority, String deepLinkURI) {
        Uri.Builder builder = Uri.parse(callbackAuthority).buildUpon();
        builder.appendQueryParameter("callback", deepLinkURI);
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }
    
    public static void startDeepLink(Uri deepLinkURI) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(deepLinkURI);
        
        // A URI in this game's own scheme goes straight to ActivityManager as a new intent instead
        // of being resolved by the system. Anything else is started from the application context,
        // which needs FLAG_ACTIVITY_NEW_TASK, and a missing handler is only printed.
        if (deepLinkURI.getScheme().equals(getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Recomputed from the current configuration on each call, so a game code of "abc" gives
     * "nmabc".
     */
    public static String getScheme() {
        StringBuffer scheme = new StringBuffer();
        scheme.append("nm").append(ConfigurationImpl.getInstance().getGameCode());
        return scheme.toString();
    }
    
}
