/*
 * Singleton IAP logger that can mark shared log parameters with this market.
 */
package com.zalvovan.onestore.logger

object Logger : OnestoreLogger() {
    @JvmStatic
    fun setMarketContext() {
        com.zalvovan.logger.Logger.commonParams["labels.market"] = MARKET_PARAM
    }
}
