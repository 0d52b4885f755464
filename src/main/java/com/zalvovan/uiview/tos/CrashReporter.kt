package com.zalvovan.uiview.tos

import com.zalvovan.Log
import com.zalvovan.Result

/**
 * A utility object for reporting errors that occur within the plugin.
 */
internal object CrashReporter {
    /**
     * Volatile so a disable on one thread is seen by the others. Once it is false, no later call
     * looks the class up again.
     */
    @Volatile
    private var containsCrashReportSDK = true

    /**
     * Report platform log.
     * @param message error message
     * @param detailCode error code
     */
    fun reportPlatformLog(message: String?, detailCode: Int) {
        if (containsCrashReportSDK) {
            // A zero detailCode is never reported. reportError always passes text that contains at
            // least a space, so there the message check never blocks.
            if (!message.isNullOrEmpty() && detailCode != 0) {
                try {
                    val clazz = Class.forName("net.zalvovan.crash.CrashReporter")
                    val method = clazz.getDeclaredMethod("reportPlatformLog",
                        String::class.java,
                        String::class.java,
                        Int::class.java,
                        String::class.java
                    )
                    method.invoke(null, "show", "NETMARBLES_DOMAIN", detailCode, message)
                } catch (e: Exception) {
                    // Any failure turns reporting off for the rest of the process, since nothing
                    // sets the flag back to true. That includes a missing class, a changed
                    // signature, or an exception thrown inside the invoked method.
                    containsCrashReportSDK = false
                }
            }
        }
    }

    /**
     * Report an API failure as platform log.
     * @param result failed result
     * @param tag log tag
     * @param code error code
     * @param message error message
     */
    fun reportError(result: Result, tag: String, code: Int, message: String = "") {
        Log.w(tag, "$message $result")
        // With the default empty message the text starts with a space, for example " <result>".
        reportPlatformLog("$message $result", code)
    }

    /**
     * Adds detailCode to the message text only, so message "load" with detailCode 12 becomes "load
     * (12)". Only code is sent as the numeric code.
     */
    fun reportError(result: Result, tag: String, code: Int, detailCode: Int, message: String) {
        reportError(result, tag, code, "$message ($detailCode)")
    }

    /**
     * Reports exceptions that occur within the plugin.
     */
    fun reportException(e: Exception) {
        // Unlike reportPlatformLog, this looks the class up again on every call and ignores every
        // failure.
        try {
            Class.forName("net.zalvovan.crash.CrashReporter")
                .getDeclaredMethod("logHandledException", Throwable::class.java)
                .invoke(null, e)
        } catch (ignored: Exception) {
        }
    }
}
