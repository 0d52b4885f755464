package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashReportManager;

/**
 * Public entry point of the CrashReport SDK.
 * Other modules reach {@link #reportPlatformLog} and {@link #logHandledException} by reflection.
 */
public class CrashReporter {

    public interface OnCrashListener {
        void onCrash();
    }

    public interface OnCrashWithContextListener {
        void onCrash(CrashContext context);
    }

    public interface OnGetListener {
        void onGet(boolean requestResult, boolean agreement);
    }

    private CrashReporter() {
    }

    /**
     * Sets the address of the CrashReport constants server. Null or empty values are ignored.
     */
    public static void setGMCUrl(String url) {
        CrashReportManager.getInstance().setGMCUrl(url);
    }

    /**
     * Initializes & starts the SDK.
     */
    public static void init(Context context, String gameCode) {
        CrashReportManager.getInstance().init(context, gameCode);
    }

    public static void logHandledException(Throwable exception) {
        CrashReportManager.getInstance().logHandledException(exception);
    }

    public static void reportPlatformLog(String platform, String error, int errorCode, String errorChunks) {
        CrashReportManager.getInstance().reportPlatformLog(platform, error, errorCode, errorChunks);
    }
}
