/*
 * Shows a UI view for a location on the current activity's UI thread and reports its lifecycle to
 * Unity. A handlerNum of 0 shows the view with no listener; any other number gets one message per
 * callback with a numeric uiviewState.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.UIView;

public class NMGUIViewUnity {

    private static final String TAG = NMGUIViewUnity.class.getSimpleName();

    public static void nmg_uiview_show(final int location, final int handlerNum) {
        Log.i(TAG, "nmg_uiview_show (location: " + location + ")");
        // In both branches UIView.show is posted to the UI thread; 0 means the caller wants no
        // callbacks, so null is passed as the listener.
        if(handlerNum == 0) {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIView.show(location, null);
                }
            });
            return;
        }
        NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The uiviewState codes are fixed here (0 opened, 1 closed, 2 failed, 3 rewarded),
                // and the Unity side must use the same numbers.
                UIView.show(location, new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        NMGMessage message = new NMGMessage(handlerNum);
                        message.put("uiviewState", 0);
                        NMGUnityPlayer.sendMessage(message);
                    }

                    @Override
                    public void onClosed() {
                        NMGMessage message = new NMGMessage(handlerNum);
                        message.put("uiviewState", 1);
                        NMGUnityPlayer.sendMessage(message);
                    }

                    @Override
                    public void onFailed() {
                        NMGMessage message = new NMGMessage(handlerNum);
                        message.put("uiviewState", 2);
                        NMGUnityPlayer.sendMessage(message);
                    }

                    @Override
                    public void onRewarded() {
                        NMGMessage message = new NMGMessage(handlerNum);
                        message.put("uiviewState", 3);
                        NMGUnityPlayer.sendMessage(message);
                    }
                });
            }
        });
    }
}
