/*
 * Shows promotion contents in a web view for a numeric location. onLoadUrl checks the location,
 * may stop early on the sign-in or skip-count checks, then blocks on a promotion request and
 * stores the returned list and config on the instance. forcedConfig and isShowInvisibly read those
 * stored values, so they reflect only the latest load. Promotion-specific controller parts are
 * used when the controller is a PromotionController, with generic fallbacks otherwise.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.promotion.PromotionConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionData
import com.zalvovan.uiview.contents.internal.promotion.PromotionLog
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.contents.internal.promotion.PromotionViewManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionWebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

open class Promotion(location: Int): LocationContents(location) {

    companion object {
        private val TAG = Promotion::class.java.name
        /**
         * PromotionGlobal sends this action for a purchaseResult deep link, and
         * onReceivedBroadcast reads the same three extras keys.
         */
        const val ACTION_PURCHASE_RESULT = "purchaseResult"
    }

    /**
     * Only onLoadUrl sets this, from the request response. It stays null until a load finishes, or
     * when the response has no list.
     */
    internal var promotionList: List<PromotionData>? = null
        private set

    private var promotionConfig: PromotionConfig? = null

    override val defaultConfig = WebViewConfig()
        .useDim(true)
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("useDim") { config: WebViewConfig, value: Boolean? ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean("promotionFloatingBackButton") { config: WebViewConfig, value: Boolean? ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    class Main: Promotion(PromotionGlobal.LOCATION_MAIN)

    class Event: Promotion(PromotionGlobal.LOCATION_EVENT)

    class Etc: Promotion(PromotionGlobal.LOCATION_ETC)

    class Monitoring: Promotion(PromotionGlobal.LOCATION_MONITORING)

    override val global: Global get() = PromotionGlobal

    /**
     * This config is rebuilt on each read from the last stored promotionConfig, so both values are
     * null before onLoadUrl stores a config.
     */
    override val forcedConfig: WebViewConfig
        get() = WebViewConfig()
            .strokeColor(promotionConfig?.strokeColor)
            .useDim(promotionConfig?.useDim)

    /**
     * Returns true only when a list exists, is non-empty and its first entry has contentsType 0.
     * Later entries are not checked.
     */
    override val isShowInvisibly: Boolean
        get() {
            promotionList?.let { list ->
                if (list.isNotEmpty() && list[0]?.contentsType == 0)
                    return true
            }
            return false
        }

    /**
     * The checks run in order and the first failure is returned: location range, sign-in, skip
     * count (main location only), then the request. For location 0 the result is code 7, formatted
     * with "0".
     */
    override fun onLoadUrl(context: Context): URLResult {
        // 7: invalid location
        if (location !in 1..1000) return resultFactory.create(7, format = location.toString()).toUrlResult()

        // Locations 801 to 900 skip the sign-in check. For example, 801 (LOCATION_MONITORING) goes
        // straight on, while 2 must pass checkSignIn first.
        if (location !in 801..900) {
            checkSignIn()?.let { return it }
        }

        if (location == PromotionGlobal.LOCATION_MAIN) {
            checkSkipCount(context)?.let { return it }
        }

        // This turns the callback request into a blocking call. The lambda submits the result,
        // list and config to the continuation, and the response is treated as possibly null below.
        val response = WebViewUtil.toSync<PromotionResponse> { cont: Continuation<PromotionResponse> ->
            PromotionRequester.requestPromotion(location, fromDeepLink) { result, promotionList, config ->
                cont.submit(PromotionResponse(result, promotionList, config))
            }
        }

        this.promotionList = response?.promotionList
        this.promotionConfig = response?.config

        val result = response?.result ?: resultFactory.create(0)

        // On success the URL result carries the list's string form; otherwise it wraps the failure
        // result. With no response, resultFactory.create(0) goes through the same comparison.
        return if (result == WebViewResult.RESULT_OK) {
            URLResult(response?.promotionList.toString(), null)
        } else {
            URLResult(result)
        }

    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        (controller as? PromotionController).let {
            // When the controller is not a PromotionController, the show log is sent with a null
            // promotion and index 0.
            PromotionLog.sendShowLog(activity.applicationContext, it?.currentPromotion, it?.promotionIndex ?: 0)
        }
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        // The cast is tried first. On a ClassCastException the trace is printed and the generic
        // ViewManager is used. getWebViewClient follows the same pattern.
        return try { PromotionViewManager(controller as PromotionController, config) } catch (ignore: ClassCastException) { ignore.printStackTrace(); ViewManager(controller, config) }
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return try { PromotionWebViewClient(controller as PromotionController) } catch (ignore: ClassCastException) { ignore.printStackTrace(); NMWebViewClient(controller) }
    }

    override fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean {
        when (action) {
            ACTION_PURCHASE_RESULT -> {
                val resultCode = extras.getString("resultCode")
                val resultMessage = extras.getString("resultMessage")
                val productCode = extras.getString("productCode")
                (controller as? PromotionController)?.onReceivedPurchaseResult(resultCode, resultMessage, productCode)
                // The action is reported as handled even when nothing is forwarded because the
                // controller is not a PromotionController.
                return true
            }
            else -> return super.onReceivedBroadcast(activity, action, extras, controller)
        }
    }

    private data class PromotionResponse(val result: WebViewResult, val promotionList: List<PromotionData>?, val config: PromotionConfig?)
}
