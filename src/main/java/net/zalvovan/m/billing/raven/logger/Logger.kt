package net.zalvovan.m.billing.raven.logger

/**
 * 구글 플레이 라벤 로거
 */
object Logger : GooglePlayLogger() {

    /**
     * 공통 파라미터에 마켓 라벨 설정
     */
    @JvmStatic
    fun setMarketContext() {
        // The default context lacks this label; only this call adds it.
        commonParams["labels.market"] = MARKET_PARAM
    }
}
