package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * ANR watchdog: posts a tick to the main thread and reports an ANR with the main thread's stack
 * when the tick has not run within 5 seconds. Reports at most {@code maxCount} ANRs per session.
 */
class AnrMonitor extends Thread {
    private static final long TIMEOUT_MS = 5000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExceptionHandlerComponent exceptionHandler;
    private final int maxCount;
    private volatile boolean ticked;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    AnrMonitor(Context context, CoreComponent config, BreadcrumbComponent breadcrumbs,
               ExceptionHandlerComponent exceptionHandler, int maxCount) throws Exception {
        super("|ANR-Monitor|");
        if (context == null || !ReflectionUtils.isComponentEnabled(config) || !ReflectionUtils.isComponentEnabled(exceptionHandler)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.exceptionHandler = exceptionHandler;
        this.maxCount = maxCount;
        setDaemon(true);
    }

    @Override
    public void run() {
        int reported = 0;
        boolean blocked = false;
        try {
            while (reported < maxCount) {
                ticked = false;
                mainHandler.post(tick);
                Thread.sleep(TIMEOUT_MS);
                if (ticked) {
                    blocked = false;
                } else if (!blocked) {
                    blocked = true;     // one report for each blocking
                    if (exceptionHandler.handleAnrException(mainThreadStack(), CrashType.ANR)) {
                        reported++;
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    private static String mainThreadStack() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder sb = new StringBuilder("ANR : main thread not responding for " + TIMEOUT_MS + " ms\n");
        for (StackTraceElement element : main.getStackTrace()) {
            sb.append("\tat ").append(element).append('\n');
        }
        return sb.toString();
    }
}
