/*
 * Defines an open logger for in-app-purchase events, defaulting to a fixed tag and a context
 * carrying the IAP version, and holds market label and error-name constants. Each
 * makeDefaultContext call builds a new map from the current session and configuration singletons.
 */
package com.zalvovan.onestore.logger

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.onestore.IAP
import com.zalvovan.util.Utils

open class OnestoreLogger constructor(
    tag: String = "OneStoreIAP",
    context: LogContext = LogContext("IAP", IAP.getVersion()),
) : com.zalvovan.logger.Logger(tag, context) {
    companion object{
        /**
         * Stored under labels.market by Logger.setMarketContext.
         */
        const val MARKET_PARAM = "TST"

        /**
         * Error-name constants prefixed ONESTORE_, one each for consume, purchase, SKU and remain
         * failures.
         */
        const val CONSUME_MARKET_ERROR = "ONESTORE_CONSUME_MARKET_ERROR"
        const val PURCHASE_MARKET_ERROR = "ONESTORE_PURCHASE_MARKET_ERROR"
        const val SKU_MARKET_ERROR = "ONESTORE_SKU_MARKET_ERROR"
        const val REMAIN_MARKET_ERROR = "ONESTORE_REMAIN_MARKET_ERROR"
    }

    /**
     * Reads zone once and maps "real" to "prod" and "dev" to "cp-dev"; any other zone, such as
     * "stage", passes through unchanged.
     */
    override fun makeDefaultContext(): HashMap<String, Any?> =
        ConfigurationImpl.getInstance().zone.let { zone ->
            hashMapOf(
                LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
                LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
                LogConst.contextKey("region") to SessionImpl.getInstance().region,
                LogConst.contextKey("zone") to when (zone) {
                    "real" -> "prod"
                    "dev" -> "cp-dev"
                    else -> zone
                },
                LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
                LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
                LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
                LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext),
            )
        }
}
