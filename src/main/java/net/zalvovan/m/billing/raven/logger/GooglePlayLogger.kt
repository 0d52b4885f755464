/*
 * Builds a Google Play IAP logger whose default context is read from the current session,
 * configuration and device ID, and holds the market code and error-code strings used with it.
 */
package net.zalvovan.m.billing.raven.logger

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.util.Utils
import net.zalvovan.m.billing.raven.refer.IAP

/**
 * 구글 플레이 라벤 로거
 */
open class GooglePlayLogger(tag: String = "GooglePlayIAP", context: LogContext = LogContext("IAP",
    IAP.getVersion())) : com.zalvovan.logger.Logger(tag, context) {
  /**
   * Each call reads the singletons again, so the map shows the session and configuration at the
   * moment of logging.
   */
  override fun makeDefaultContext(): HashMap<String, Any?> {
    // Zones are renamed for logs: "real" becomes "prod", "dev" becomes "cp-dev", and any other
    // zone passes through unchanged.
    return hashMapOf(
        LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
        LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
        LogConst.contextKey("region") to SessionImpl.getInstance().region,
        LogConst.contextKey("zone") to when (val zone = ConfigurationImpl.getInstance().zone) {
          "real" -> "prod"
          "dev" -> "cp-dev"
          else -> zone
        },
        LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
        LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
        LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
        LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
        LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
    )
  }

  /**
   * MARKET_PARAM is the value Logger.setMarketContext writes into the "labels.market" common
   * parameter.
   */
  companion object {

    /**
     * 구글 플레이 마켓 코드
     */
    const val MARKET_PARAM = "GGL"

    const val REMAIN_MARKET_ERROR = "IAP_REMAIN_MARKET_ERROR"

    const val SKU_MARKET_ERROR = "IAP_SKU_MARKET_ERROR"

    const val PURCHASE_MARKET_ERROR = "IAP_PURCHASE_MARKET_ERROR"

    /**
     * Unlike the other codes, this one names an invalid product rather than a market failure.
     */
    const val PURCHASE_INVALID_PRODUCT_ERROR = "IAP_PURCHASE_INVALID_PRODUCT_ERROR"

    const val ACKNOWLEDGE_MARKET_ERROR = "IAP_ACKNOWLEDGE_MARKET_ERROR"

    const val CONSUME_MARKET_ERROR = "IAP_CONSUME_MARKET_ERROR"
  }
}
