package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.AppEventManager;

public class AppEvents {
    private static final String TAG = AppEvents.class.getName();

    public interface RewardListener {
        void onRewarded();
    }

    public static void setRewardListener(RewardListener listener) {

        String parametersString = "Parameters\nlistener : " + listener;

        Log.APICalled("void AppEvents.setRewardListener()", parametersString);
        Log.d(TAG, parametersString);

        final RewardListener _listener = listener;
        RewardListener rewardListener = new RewardListener() {
            @Override
            public void onRewarded() {

                String callbackString = "void AppEvents.setRewardListener()";

                Log.d(TAG, "setRewardListener_callback onRewarded");
                Log.APICallback(callbackString, "onRewarded");

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_listener != null) {
                            _listener.onRewarded();
                        }
                    }
                });
            }
        };

        AppEventManager.getInstance().setRewardListener(rewardListener);
    }

    public interface DeepLinkListener {
        void onDeepLink(Uri uri);
    }

    public static void setDeepLinkListener(DeepLinkListener listener) {

        String parametersString = "Parameters\nlistener : " + listener;

        Log.APICalled("void AppEvents.setDeepLinkListener()", parametersString);
        Log.d(TAG, parametersString);

        final DeepLinkListener _listener = listener;
        DeepLinkListener deepLinkListener = new DeepLinkListener() {
            @Override
            public void onDeepLink(final Uri uri) {

                String callbackString = "void AppEvents.setDeepLinkListener()";

                Log.d(TAG, "setDeepLinkListener_callback onDeepLink");
                Log.APICallback(callbackString, "onDeepLink: " + uri);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_listener != null) {
                            _listener.onDeepLink(uri);
                        }
                    }
                });

            }
        };

        AppEventManager.getInstance().setDeepLinkListener(deepLinkListener);
    }
}
