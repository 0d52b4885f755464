package com.n2.backgrounddownload;

import android.util.Log;

public class Util {

    private static boolean onLogActive = true;
    private static final String TAG = "BackgroundDownload";

    public static void setOnLogActive(boolean onLogActive) {
        Util.onLogActive = onLogActive;
    }

    public static void Log(String string) {
        if (onLogActive) {
            Log.d(TAG, string);
        }
    }

    public static void Log_Info(String string) {
        if (onLogActive) {
            Log.i(TAG, string);
        }
    }

    public static void Log_Error(String string) {
        if (onLogActive) {
            Log.e(TAG, string);
        }
    }

    public static void Log_Verbose(String string) {
        if (onLogActive) {
            Log.v(TAG, string);
        }
    }

    public static void Log_Warn(String string) {
        if (onLogActive) {
            Log.w(TAG, string);
        }
    }
}
