/*
 * Static entry points register deep-link and reward listeners on AppEvents, and each listener
 * reports its event as an NMGMessage tagged with the caller's handler number. Passing 0 clears the
 * listener instead.
 */
package com.zalvovan.unity;

import android.net.Uri;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;

public class NMGAppEventsUnity {
    private static final String TAG = NMGAppEventsUnity.class.getSimpleName();

    /**
     * Each call replaces the previous deep-link listener. handlerNum is captured by the anonymous
     * listener so that every later deep link carries it.
     */
    public static void nmg_appEvents_setDeepLinkDelegate(final int handlerNum) {
        Log.i(TAG, "nmg_appEvents_setDeepLinkDelegate");
        if (handlerNum == 0) {
            AppEvents.setDeepLinkListener(null);
            return;
        }

        AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
            @Override
            public void onDeepLink(Uri uri) {
                NMGMessage message = new NMGMessage(handlerNum);
                // The Uri is flattened to its string form under the "uri" key, which is the only
                // field added to the message.
                message.put("uri", uri.toString());
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    public static void nmg_appEvents_setRewardDelegate(final int handlerNum) {
        Log.i(TAG, "nmg_appEvents_setRewardDelegate");
        if (handlerNum == 0) {
            AppEvents.setRewardListener(null);
            return;
        }

        AppEvents.setRewardListener(new AppEvents.RewardListener() {
            @Override
            public void onRewarded() {
                NMGMessage message = new NMGMessage(handlerNum);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }
}
