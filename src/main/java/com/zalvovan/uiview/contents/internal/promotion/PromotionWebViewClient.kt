/*
 * Intercepts navigations in promotion pages and turns special URLs into app actions. The raw URI
 * is checked first against the skulist and isKakaoTalk matchers, then URLType classifies the rest.
 * Show, run, purchase and market links are handled here and consumed by returning true. App-event,
 * other-kit and default links only send click or close logs before the base client decides. Every
 * log carries the controller's current promotion and promotionIndex, both read once at the start
 * of the call.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient.URLType
import com.zalvovan.util.Utils

internal class PromotionWebViewClient(private val promotionController: PromotionController) :
    NMWebViewClient(promotionController) {

    companion object {
        private val TAG = PromotionWebViewClient::class.java.name
    }

    override fun onPageLoading(view: WebView?, url: String?): Boolean {

        // Starting intents needs an Activity; any other context returns false with no handling or
        // logging.
        val context = view?.context as? Activity ?: return false
        val promotion = promotionController.currentPromotion
        val index = promotionController.promotionIndex
        // A null URL is parsed as an empty URI, so the matchers below simply fail.
        val uri = Uri.parse(url ?: "")
        
        when {
            // These scheme checks run before URLType, so such links are never classified or logged
            // as clicks.
            isSkuList(uri) -> {
                startSkuListDeepLink(context, uri, view)
                return true
            }
            isKakaoTalk(uri) -> {
                startKakaoTalkDeepLink(context, uri)
                return true
            }
        }

        when (URLType.get(url, controller.contentsName)) {
            URLType.SHOW -> {
                startShowDeepLink(context, uri, promotion, index)
                return true
            }
            URLType.RUN -> {
                startRunDeepLink(context, uri, promotion, index)
                return true
            }
            URLType.PURCHASE -> {
                startPurchaseDeepLink(context, uri, promotion, index)
                return true
            }
            URLType.MARKET -> {
                startMarketDeepLink(context, url)
                return true
            }
            URLType.APP_EVENT -> {
                PromotionLog.sendClickLog(promotion, index, 4)
                PromotionLog.sendCloseLog(promotion, index, 3)
            }
            URLType.OTHER_KIT -> {
                PromotionLog.sendClickLog(promotion, index, 4)
            }
            URLType.DEFAULT -> {
                // A click is logged only for URLs other than the promotion's own URL (compared
                // case-insensitively), so loading the promotion page itself is not counted.
                if (!promotion?.url.equals(url, ignoreCase = true)) {
                    Log.d(TAG, "DEFAULT WINDOW")
                    PromotionLog.sendClickLog(promotion, index, 1)
                }
            }
            else -> {
            }
        }

        // Logged-only types and anything unmatched fall through to the base client.
        return super.onPageLoading(view, url)
    }

    private fun isSkuList(uri: Uri): Boolean {
        val uriStr = uri.toString();
        return isMatchedUrl(uriStr, WebViewDeepLinkUtil.SCHEME, "nmwebview", "skulist")

    }

    private fun isKakaoTalk(uri: Uri): Boolean {
        return WebViewDeepLinkUtil.matches(uri.scheme, "kakaotalk")
    }

    private fun startSkuListDeepLink(context: Context, uri: Uri, view: WebView?) {
        val skuList = PromotionPreference.with(context).getSkuList()
        Log.d(TAG, "skuList: $skuList")

        if (!skuList.isNullOrEmpty()) {
            // The SKU list is written to sessionStorage before the callback is called, so the
            // page's callback can read 'SkuList'. An empty list writes nothing, but the callback
            // is still invoked.
            view?.loadUrl("javascript:(function(){window.sessionStorage.setItem('SkuList','$skuList');})()")
        }
        val callback = uri.getQueryParameter("callback")

        if (!callback.isNullOrEmpty()) {
            view?.loadUrl("javascript:$callback()")
        }
    }

    private fun startKakaoTalkDeepLink(context: Activity, uri: Uri) {

        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // If no app handles the URI, the store details page for that package is opened
            // instead.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")))
        }
    }

    private fun startShowDeepLink(
        context: Context,
        uri: Uri,
        promotion: PromotionData?,
        index: Int
    ) {
        val url = uri.getQueryParameter("url")
        Log.d(TAG, "/show url:$url")

        // Without a url parameter, nothing is logged or opened.
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, "/show url is null or empty")
            return
        }

        PromotionLog.sendClickLog(promotion, index, 2)
        WebViewDeepLinkUtil.startDeepLink(context, url)
    }

    private fun startRunDeepLink(
        context: Activity,
        uri: Uri,
        promotion: PromotionData?,
        index: Int
    ) {

        val gameCode = uri.getQueryParameter("gamecode")
        Log.d(TAG, "/run gameCode:$gameCode")

        if (TextUtils.isEmpty(gameCode)) {
            Log.d(TAG, "/run gameCode is null or empty")
            return
        }

        PromotionLog.sendClickLog(promotion, index, 3)
        // The Runnable, when run, sends a close log and then closes the controller.
        WebViewDeepLinkUtil.startRunDeepLink(context, gameCode, Runnable {
            PromotionLog.sendCloseLog(promotion, index, 4)
            controller.close()
        })
    }

    private fun startPurchaseDeepLink(
        context: Activity,
        uri: Uri,
        promotion: PromotionData?,
        index: Int
    ) {
        val productCode: String? = uri.getQueryParameter("productCode")
        val callback: String? = uri.getQueryParameter("callback")

        // Stored before validation, so every purchase link replaces any earlier callback, with
        // null when the link has none.
        promotionController.purchaseCallback = callback

        if (productCode.isNullOrEmpty()) {
            Log.d(TAG, "/purchase productCode is null or empty")

            val resourceContext = WebViewUtil.getLocaleContext(context)
            // The message strings are looked up by name in the locale context; if either one is
            // missing, no dialog is shown.
            try {
                val errorMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_webview_purchase_fail"))
                val okMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_webview_confirm"))

                DialogUtil.showDialog(context) { builder ->
                    builder.setMessage(errorMessage)
                    builder.setPositiveButton(okMessage, null)
                }
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

            return
        }

        // The click log, which includes the product code, is sent only after the deep link has
        // been started.
        val purchaseUri = getPurchaseUri(promotion, productCode)
        WebViewDeepLinkUtil.startDeepLink(context, purchaseUri)
        PromotionLog.sendClickLog(promotion, index, 5, productCode)
    }

    private fun startMarketDeepLink(context: Context, url: String?) {
        WebViewDeepLinkUtil.startDeepLink(context, url)
    }

    /**
     * Builds the purchase deep link for the given product of the promotion.
     */
    fun getPurchaseUri(promotion: PromotionData?, productCode: String): Uri {
        // A null promotion yields popupKey and serviceKey 0 and an empty trackingId.
        val seq = promotion?.seq ?: 0
        val trackingId = promotion?.trackingId ?: ""

        val builder = Uri.Builder()
        builder.scheme(WebViewDeepLinkUtil.SCHEME)
            .authority("iap")
            .path("purchase")
            .appendQueryParameter("productCode", productCode)
            .appendQueryParameter("popupKey", seq.toString())
            .appendQueryParameter("trackingId", trackingId)
            .appendQueryParameter("type", "PR")
            .appendQueryParameter("purchaseResult", "promotion")
            .appendQueryParameter("serviceType", "PROMOTION")
            .appendQueryParameter("serviceKey", seq.toString())
        val uri = builder.build()

        Log.i(TAG, uri.toString());
        return uri
    }

}
