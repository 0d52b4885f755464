/*
 * Fans Android activity lifecycle events out to registered ApplicationCallback objects and tracks
 * whether the app has gone to the background. The host activity forwards resume, pause, stop,
 * destroy, configuration, permission and activity-result events here, and each handler copies the
 * callback list and calls the callbacks newest first. onStop sets isBackGround when the process is
 * no longer foreground and onResume clears it, so ZalvovanLog gets one foreground event per
 * detected background event. onPause also refreshes the session's game token over the network, and
 * resume and configuration changes reapply the configured locale.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;

import java.util.List;
import java.util.Vector;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public class ActivityManager {

    private static final String TAG = ActivityManager.class.getName();

    private Activity activity;
    private Context  applicationContext;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * calls getInstance; onResume keeps at most one delayed locale task queued on it.
     */
    private Handler onResumeHandler = new Handler();

    /**
     * Set by onStop, cleared by onResume; volatile so a value written in one lifecycle call is
     * visible to the next across threads.
     */
    private volatile boolean isBackGround = false;

    /**
     * Registration order matters: every dispatch loop walks this list from the end, so the last
     * callback added is notified first. Duplicates are not filtered.
     */
    private Vector<ApplicationCallback> applicationCallbacks = new Vector<>();

    private ActivityManager() {}

    public Activity getActivity() {
        return activity;
    }

    /**
     * A non-null activity also replaces the stored application context; passing null clears the
     * activity but keeps the last context.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            setApplicationContext(activity.getApplicationContext());
        }
    }

    public void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * Prefers the stored context, then falls back to the activity's; returns null only when
     * neither is set.
     */
    public Context getApplicationContext() {
        if (applicationContext != null) {
            return applicationContext;
        }
        if (activity == null) {
            return null;
        }
        return activity.getApplicationContext();
    }

    public void onResume() {
        final String language = ConfigurationImpl.getInstance().getLanguage();

        ConfigurationImpl.getInstance().changeApplicationLocale(language);
        // Drops any locale task still pending from an earlier resume, so repeated resumes leave
        // only one queued.
        onResumeHandler.removeCallbacksAndMessages(null);
        // Applies the same language a second time 700 ms later, using the value captured at resume
        // time, in addition to the immediate call above.
        onResumeHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ConfigurationImpl.getInstance().changeApplicationLocale(language);
                    }
                },
                700);

        // Only a resume that follows a background-detecting onStop reports foreground, and the
        // flag is reset so the event fires once.
        if (isBackGround) {
            ZalvovanLog.foreGround();
            isBackGround = false;
        }

        Object[] tempCallbacks = null;
        // Copies the list under a lock so callbacks can add or remove registrations during
        // dispatch without affecting this loop.
        synchronized (this) {
            tempCallbacks = applicationCallbacks.toArray();
        }

        // Iterates from the last index down to 0, newest registration first; an empty list skips
        // the loop.
        for (int i = tempCallbacks.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallbacks[i];
            applicationCallback.onResume();
        }
    }

    public void onPause() {
        Object[] tempCallbacks = null;
        synchronized (this) {
            tempCallbacks = applicationCallbacks.toArray();
        }

        for (int i = tempCallbacks.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallbacks[i];
            applicationCallback.onPause();
        }

        // With no game token (null or empty) there is no session to refresh, so only the callbacks
        // run.
        String gameToken = SessionImpl.getInstance().getGameToken();

        if (TextUtils.isEmpty(gameToken)) {
            return;
        }

        String playerID = SessionImpl.getInstance().getPlayerID();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String gameCode = Configuration.getGameCode();

        String gatewayUrl = PlatformDetails.INSTANCE.getGateWayUrl();
        // The refresh is not awaited: the response only produces a debug log on success, and
        // failures are ignored.
        SessionNetwork.INSTANCE.refresh(gatewayUrl, playerID, deviceKey, gameCode, gameToken, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject jsonObject) {
                if (result.isSuccess()) {
                    Log.d(TAG, "refresh gameToken is succeed");
                }

                return null;
            }
        });
    }

    public void onStop() {
        Object[] tempCallbacks = null;
        synchronized (this) {
            tempCallbacks = applicationCallbacks.toArray();
        }

        for (int i = tempCallbacks.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallbacks[i];
            applicationCallback.onStop();
        }

        // On Lollipop and later the process importance decides: anything other than
        // IMPORTANCE_FOREGROUND counts as background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.app.ActivityManager.RunningAppProcessInfo processInfo = new android.app.ActivityManager.RunningAppProcessInfo();
            android.app.ActivityManager.getMyMemoryState(processInfo);
            Log.d(TAG, "onStop. importance : " + processInfo.importance);
            if (processInfo.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isBackGround = true;
                ZalvovanLog.backGround();
            }
            return;
        }

        // Older releases instead compare the package of the top task's activity with this app's
        // package; a different package means another app is in front.
        android.app.ActivityManager activityManager = (android.app.ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

        // With no task info the background state is left unchanged.
        if(taskInfo == null || taskInfo.size() == 0) {
            Log.d(TAG, "onStop. taskInfo is null or empty");
        } else {
            String packageName = taskInfo.get(0).topActivity.getPackageName();
            Log.d(TAG, "onStop. packageName : " + packageName);
            if (!packageName.equals(getApplicationContext().getPackageName())) {
                isBackGround = true;
                ZalvovanLog.backGround();
            }
        }
    }

    public void onDestroy() {
        Object[] tempCallbacks = null;
        synchronized (this) {
            tempCallbacks = applicationCallbacks.toArray();
        }

        for (int i = tempCallbacks.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallbacks[i];
            applicationCallback.onDestroy();
        }
    }

    /**
     * Reapplies the configured locale first, then passes newConfig to every callback, newest
     * first.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        final String language = ConfigurationImpl.getInstance().getLanguage();

        ConfigurationImpl.getInstance().changeApplicationLocale(language);

        Object[] tempCallback = null;
        synchronized (this) {
            tempCallback = applicationCallbacks.toArray();
        }

        for (int i = tempCallback.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallback[i];
            applicationCallback.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object[] tempCallbacks = null;
        synchronized (this) {
            tempCallbacks = applicationCallbacks.toArray();
        }

        for (int i = tempCallbacks.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallbacks[i];
            applicationCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
        Object[] tempCallbacks = null;
        synchronized (this) {
            tempCallbacks = applicationCallbacks.toArray();
        }

        for (int i = tempCallbacks.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallbacks[i];
            applicationCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Not sent to the callbacks; the intent goes only to DeepLinkDispatcher.
     */
    public void onNewIntent (Intent intent) {
        DeepLinkDispatcher.getInstance().onNewIntent(intent);
    }

    /**
     * The no-argument variant reads the current configuration from the stored activity and, unlike
     * the other overload, does not reapply the locale; the activity must be set.
     */
    public void onConfigurationChanged() {
        android.content.res.Configuration newConfig = activity.getResources().getConfiguration();

        Object[] tempCallbacks = null;
        synchronized (this) {
            tempCallbacks = applicationCallbacks.toArray();
        }

        for (int i = tempCallbacks.length-1; 0 <= i; i--) {
            ApplicationCallback applicationCallback = (ApplicationCallback)tempCallbacks[i];
            applicationCallback.onConfigurationChanged(newConfig);
        }
    }

    /**
     * No lock on this; the Vector's own synchronization guards the add, and dispatch loops see the
     * change on their next snapshot.
     */
    public void addApplicationCallback(ApplicationCallback applicationCallback) {
        applicationCallbacks.add(applicationCallback);
    }

    public void removeApplicationCallback(ApplicationCallback applicationCallback) {
        applicationCallbacks.remove(applicationCallback);
    }

    /**
     * Holder idiom: the single instance is created when getInstance first loads this class.
     */
    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }
}
