/*
 * Defines a Logger that carries the PushNotification log context and fills its default context map
 * from the current session, the configuration and the device ID. The tag defaults to null, and
 * @JvmOverloads also gives Java callers a no-argument constructor.
 */
package com.zalvovan.pushnotification.impl

import com.zalvovan.Configuration
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

open class BasePushNotificationLogger
@JvmOverloads constructor(
    tag: String? = null
) : Logger(tag, LogContext("PushNotification", "4.8.0.1.3")) {
    // Builds a new map on each call, so the values match the session and configuration at that
    // moment.
    override fun makeDefaultContext(): HashMap<String, Any?> = hashMapOf(
        LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
        LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
        LogConst.contextKey("region") to SessionImpl.getInstance().region,
        LogConst.contextKey("zone") to Configuration.getZone().run {
            // Renames two zone values, ignoring case: "DEV" becomes cp-dev and "real" becomes
            // prod, while any other zone, such as "qa", passes through unchanged.
            when {
                equals("dev", ignoreCase = true) -> "cp-dev"
                equals("real", ignoreCase = true) -> "prod"
                else -> this
            }
        },
        LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
        LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
        LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
        LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
        LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext),
    )
}
