/*
 * Sends platform logs for promotion popup show, close and click events under log id 102. Each log
 * carries the game code and the popup's location, seq, today option, 1-based display order,
 * contents type and tracking id. Show and close are linked through the shared promotionStartTime:
 * sendShowLog stores the current time, and sendCloseLog reports the time elapsed since then, so a
 * close log expects the matching popup's show log to come first.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl

internal object PromotionLog {

    private const val LOG_ID_PROMOTION = 102
    private const val LOG_ID_ATTRIBUTION = 104
    private const val DETAIL_ID_ATTRIBUTION = 1
    private const val DETAIL_ID_CLOSE = 15
    private const val DETAIL_ID_CLICK = 16
    private const val DETAIL_ID_SHOW = 32
    /**
     * Set only by sendShowLog and 0 until the first show, so a close logged before any show
     * reports the whole current epoch time as RemainTime.
     */
    private var promotionStartTime: Long = 0

    /**
     * Values for sendCloseLog's closeType, sent unchanged as close_type.
     */
    const val CLOSE_TYPE_DEFAULT = 1
    const val CLOSE_TYPE_NOT_SHOW_TODAY = 2
    const val CLOSE_TYPE_DEEPLINK = 3
    const val CLOSE_TYPE_RUN_GAME = 4


    /**
     * Values for sendClickLog's clickType, sent unchanged as click_type.
     */
    const val CLICK_TYPE_DEFAULT = 1
    const val CLICK_TYPE_SHOW = 2
    const val CLICK_TYPE_RUN_GAME = 3
    const val CLICK_TYPE_DEEPLINK = 4
    const val CLICK_TYPE_PURCHASE = 5
    const val CLICK_TYPE_ERROR_VIEW = 6

    private val TAG = PromotionLog::class.java.name


    fun sendShowLog(context: Context, promotion: PromotionData?, promotionIndex: Int) {

        // A null promotion sends nothing and leaves the previous start time in place.
        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }

        promotionStartTime = System.currentTimeMillis()

        val extraMap = hashMapOf<String, Any?>()
        extraMap["GameCode"] = Configuration.getGameCode()
        extraMap["Location"] = promotion.location
        extraMap["PopupKey"] = promotion.seq
        // 1 when the popup offers not-show-today, 2 when it does not.
        extraMap["today_option"] = if (promotion.useNotShowToday) 1 else 2
        // The index is 0-based but the log counts from 1, so index 0 is sent as 1.
        extraMap["view_order"] = promotionIndex + 1
        extraMap["contents_type"] = promotion.contentsType
        extraMap["trackingId"] = promotion.trackingId

        LogImpl.getInstance().sendPlatformLog(LOG_ID_PROMOTION, DETAIL_ID_SHOW, extraMap)
    }

    fun sendCloseLog(promotion: PromotionData?, promotionIndex: Int, closeType: Int) {

        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }

        // Example: shown at 10,000 ms and closed at 14,500 ms gives a RemainTime of 4,500 ms; a
        // second close without a new show measures from the same start.
        val remainTime = System.currentTimeMillis() - promotionStartTime

        val extraMap = hashMapOf<String, Any?>()
        extraMap["GameCode"] = Configuration.getGameCode()
        extraMap["Location"] = promotion.location
        extraMap["PopupKey"] = promotion.seq
        extraMap["today_option"] = if (promotion.useNotShowToday) 1 else 2
        extraMap["view_order"] = promotionIndex + 1
        extraMap["contents_type"] = promotion.contentsType
        extraMap["trackingId"] = promotion.trackingId
        extraMap["close_type"] = closeType
        extraMap["RemainTime"] = remainTime

        LogImpl.getInstance().sendPlatformLog(LOG_ID_PROMOTION, DETAIL_ID_CLOSE, extraMap)
    }

    fun sendClickLog(promotion: PromotionData?, promotionIndex: Int, clickType: Int, productCode: String = "") {

        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }

        val extraMap = hashMapOf<String, Any?>()
        extraMap["GameCode"] = Configuration.getGameCode()
        extraMap["Location"] = promotion.location
        extraMap["PopupKey"] = promotion.seq
        extraMap["today_option"] = if (promotion.useNotShowToday) 1 else 2
        extraMap["view_order"] = promotionIndex + 1
        extraMap["contents_type"] = promotion.contentsType
        extraMap["trackingId"] = promotion.trackingId
        extraMap["click_type"] = clickType
        // Empty unless the caller passes a product code.
        extraMap["productCode"] = productCode

        LogImpl.getInstance().sendPlatformLog(LOG_ID_PROMOTION, DETAIL_ID_CLICK, extraMap)
    }
}
