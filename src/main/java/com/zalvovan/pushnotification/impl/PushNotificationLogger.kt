/*
 * Shares one logger per tag: the first tag(tag) call creates and caches a
 * BasePushNotificationLogger, and later calls with that tag return the same instance.
 */
package com.zalvovan.pushnotification.impl

import java.util.Hashtable

object PushNotificationLogger : BasePushNotificationLogger() {
    const val ERROR_CODE_GET_TOKEN_ERROR = "PUSH_GET_TOKEN_ERROR"

    private val tagLoggerMap = Hashtable<String, BasePushNotificationLogger>()

    fun tag(tag: String): BasePushNotificationLogger {
        var logger = tagLoggerMap[tag]
        if (logger == null) {
            logger = BasePushNotificationLogger(tag)
            tagLoggerMap[tag] = logger
        }
        return logger
    }
}
