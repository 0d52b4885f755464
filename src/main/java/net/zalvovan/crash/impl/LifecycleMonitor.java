package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Logs the activity lifecycle of the session, so that debug logs and the console capture show it.
 */
class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final CoreComponent config;

    LifecycleMonitor(Context context, CoreComponent config) throws Exception {
        if (context == null || !ReflectionUtils.isComponentEnabled(config)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.config = config;
    }

    void register() {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    private void log(Activity activity, String state) {
        CrashLog.logDebug("[" + config.getSessionId2() + "] " + activity.getClass().getName() + " > " + state);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, "onCreate");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "onStart");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "onResume");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "onPause");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "onStop");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "onDestroy");
    }
}
