/*
 * Holds state shared by crash modules: the host context, an enabled flag that starts false, and a
 * session id fixed once per class load.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class CrashModule {

    /**
     * Computed once at class load from epoch milliseconds, so every module in the process shares
     * the same value.
     */
    static final String SESSION_ID = createTimestamp();

    private static String createTimestamp() {
        return Long.toString(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
    }

    // Application specific
    protected Context context;

    // Status information
    protected AtomicBoolean enabled = new AtomicBoolean(false);

    static String getSessionId() {
        return SESSION_ID;
    }

    public boolean isEnabled() {
        return enabled.get();
    }
}
