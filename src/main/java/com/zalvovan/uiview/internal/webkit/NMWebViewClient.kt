/*
 * Intercepts WebView navigations and sorts each URL into a URLType. Custom-scheme and legacy links
 * go to WebViewDeepLinkUtil or a broadcast instead of being loaded. Both shouldOverrideUrlLoading
 * overloads go through onPageLoading, which consumes every URL except DEFAULT ones. isError is
 * cleared in onPageStarted, set by onReceiveError and passed to the controller in onPageFinished,
 * so it describes only the current load. Page lifecycle events are also forwarded to the
 * BaseWebViewController, which supplies contentsName, trackingId and callbackKitName for the
 * deep-link calls.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.CallSuper
import com.zalvovan.Log
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import java.util.Locale
import kotlin.jvm.JvmStatic

open class NMWebViewClient(
    protected val controller: BaseWebViewController
) : WebViewClient() {
    companion object {
        private val TAG = WebViewClient::class.java.name

        @Deprecated("v1.4.0")
        const val HOST_CLICK = "click"

        @Deprecated("v1.4.0")
        const val SCHEME_COMMON_WEBSHOP = "commonwebshop"

        @Deprecated("v1.4.0 게임 실행 형태의 url : http://[run]XX")
        const val RUN_URL = "run://"

        @Deprecated("v1.4.0 보상을 받을 url를 redirect시킬 action key")
        private const val ACTION_STRING = "action="

        @Deprecated("v1.4.0 : 유저가 보상을 받을 url")
        private const val REWARD_URL = "receiverewardok"

        @Deprecated("v1.4.0 붙여넣기 딥링크")
        private const val ACTION_COUPON_INPUT = "couponinput"

        @Deprecated("v1.4.0")
        private const val PATH_DEEPLINK = "/deeplink"
    }

    /**
     * True once an error has been reported through onReceiveError since the last onPageStarted;
     * only this class and subclasses can change it.
     */
    var isError: Boolean = false
        protected set

    enum class URLType {
        DEFAULT,
        SHOW,
        RUN,
        PURCHASE,
        REWARD,
        COPY,
        PASTE,
        APP_EVENT,
        OTHER_KIT,
        INTENT,
        MARKET,
        OLD_SHOW,
        OLD_RUN,
        OLD_REWARD,
        OLD_PASTE,
        OLD_WEB_SHOP,
        UNKNOWN_DEEPLINK;

        companion object {
            @JvmStatic
            operator fun get(url: String?, contentsName: String): URLType? {
                return url?.let {
                    val uri = Uri.parse(url)
                    val scheme = uri.scheme ?: return null

                    // A URL with the custom scheme never reaches the legacy checks below: any host
                    // other than the two listed gives OTHER_KIT.
                    if (WebViewDeepLinkUtil.matches(scheme, WebViewDeepLinkUtil.SCHEME)) {
                        return@let when {
                            WebViewDeepLinkUtil.matches(uri.host, "nmwebview") -> when {
                                // Under the nmwebview host, a missing path and an unrecognised
                                // path both give UNKNOWN_DEEPLINK.
                                uri.path.isNullOrEmpty() -> UNKNOWN_DEEPLINK  // path == null || path == ""
                                WebViewDeepLinkUtil.matches(uri.path, "show") -> SHOW
                                WebViewDeepLinkUtil.matches(uri.path, "run") -> RUN
                                WebViewDeepLinkUtil.matches(uri.path, "purchase") -> PURCHASE
                                WebViewDeepLinkUtil.matches(uri.path, "reward") -> REWARD
                                WebViewDeepLinkUtil.matches(uri.path, "copy") -> COPY
                                WebViewDeepLinkUtil.matches(uri.path, "paste") -> PASTE
                                else -> UNKNOWN_DEEPLINK
                            }

                            WebViewDeepLinkUtil.matches(uri.host, "app.event.manager") -> APP_EVENT
                            else -> OTHER_KIT
                        }
                    }
                    return@let when {
                        WebViewDeepLinkUtil.matches(scheme, "intent") -> INTENT
                        WebViewDeepLinkUtil.matches(scheme, "market") -> MARKET
                        // Host and path are compared with plain equality here, not with matches.
                        // The URL must start with contentsName, have host "click" and path exactly
                        // "/deeplink".
                        url.startsWith(contentsName) && (uri.host == HOST_CLICK) && (uri.path == PATH_DEEPLINK) -> OLD_SHOW
                        url.startsWith(SCHEME_COMMON_WEBSHOP) && (uri.host == HOST_CLICK) -> OLD_WEB_SHOP
                        url.contains(RUN_URL) -> OLD_RUN
                        // Both sides are lowercased, so "ReceiveRewardOK" also matches.
                        url.lowercase(Locale.ENGLISH).contains(REWARD_URL.lowercase(Locale.ENGLISH)) -> OLD_REWARD
                        url.lowercase(Locale.ENGLISH).contains(ACTION_COUPON_INPUT.lowercase(Locale.ENGLISH)) -> OLD_PASTE
                        else -> DEFAULT
                    }
                }
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d(TAG, "onPageStarted : $url")

        // Cleared before the controller is notified, so an error from the previous page is not
        // reported for this one.
        isError = false
        controller.onPageStarted(view, url, favicon)
    }

    final override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading : ${request?.url?.toString()}")

        // false 이면 지원하지 않는 url
        return onPageLoading(view, request?.url?.toString()) || super.shouldOverrideUrlLoading(view, request)
    }

    final override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading : $url")

        // false 이면 지원하지 않는 url
        return onPageLoading(view, url) || super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Returns true when the URL was consumed here. Every early false below leaves the URL to the
     * WebView's normal handling.
     */
    protected open fun onPageLoading(view: WebView?, url: String?): Boolean {
        if (view == null) {
            Log.w(TAG, "view is null")
            return false
        }

        val context = view.context
        // The deep-link handlers receive this Activity, so views hosted in a non-Activity context
        // never dispatch deep links.
        if (context !is Activity) {
            Log.w(TAG, "context is not Activity")
            return false
        }

        if (url.isNullOrEmpty()) {
            Log.w(TAG, "url is null or empty.")
            return false
        }

        val uri = Uri.parse(url)
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.")
            return false
        }

        Log.d(TAG, "scheme: ${uri.scheme}, host: ${uri.host}, path: ${uri.path}")

        if (uri.scheme.isNullOrEmpty()) {
            Log.d(TAG, "scheme is null of empty.")
            return false
        }

        // Because the scheme was checked above, the lookup cannot return null here.
        val commandType = URLType[url, controller.contentsName]

        when (commandType) {
            URLType.SHOW -> {
                WebViewDeepLinkUtil.startShowDeepLink(context, uri)
            }

            URLType.RUN -> {
                WebViewDeepLinkUtil.startRunDeepLink(context, uri.getQueryParameter("gamecode"))
            }

            URLType.PURCHASE -> {
                WebViewDeepLinkUtil.startPurchaseDeepLink(context, uri, controller.trackingId)
            }

            URLType.REWARD -> {
                WebViewDeepLinkUtil.startRewardDeepLink(context, uri, view)
            }

            URLType.COPY -> {
                WebViewDeepLinkUtil.startCopyDeepLink(context, uri)
            }

            URLType.PASTE -> {
                WebViewDeepLinkUtil.startPasteDeepLink(context, view, uri.getQueryParameter("callback"))
            }

            URLType.APP_EVENT -> {
                WebViewDeepLinkUtil.startAppEventDeepLink(context, uri, controller.trackingId)
            }

            URLType.OTHER_KIT -> {
                WebViewDeepLinkUtil.startOtherKitDeepLink(
                    context,
                    uri,
                    controller.contentsName,
                    controller.callbackKitName,
                    controller.trackingId
                )
            }

            URLType.INTENT -> {
                WebViewDeepLinkUtil.startIntentDeepLink(context, uri, view)
            }

            URLType.MARKET -> {
                WebViewDeepLinkUtil.startDeepLink(context, uri)
            }

            URLType.OLD_SHOW -> {
                Log.d(TAG, "click event")
                WebViewDeepLinkUtil.startDeepLink(context, uri.getQueryParameter("url"))
            }

            URLType.OLD_RUN -> {
                Log.d(TAG, "RUN WINDOW")
                WebViewDeepLinkUtil.startRunDeepLink(context, url.substring(RUN_URL.length))
            }

            URLType.OLD_REWARD -> {
                Log.d(TAG, "showViewListener.onRewarded")
                // Sent on the application context so the broadcast does not depend on the
                // Activity.
                WebViewBroadcast.send(context.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)

                val aindex = url.indexOf(ACTION_STRING)
                if (aindex > -1) {
                    val redirectUrl = url.substring(aindex + ACTION_STRING.length)
                    Log.d("shouldOverrideUrlLoading - substring", redirectUrl)
                    view.loadUrl(redirectUrl)
                }
            }

            URLType.OLD_PASTE -> {
                // The legacy paste always uses the fixed callback name "inputApply" instead of a
                // callback query parameter.
                WebViewDeepLinkUtil.startPasteDeepLink(context, view, "inputApply")
            }

            URLType.OLD_WEB_SHOP -> {
                WebViewDeepLinkUtil.startPurchaseDeepLink(context, uri, controller.trackingId)
            }

            // Nothing is dispatched, yet the URL is still consumed, so the WebView does not try to
            // load an unknown custom-scheme link.
            URLType.UNKNOWN_DEEPLINK -> {
                val path = uri.path
                if (path.isNullOrEmpty()) { // path == null || path == ""
                    Log.w(TAG, "path is null or empty")
                }
            }

            else -> {
            }
        }

        // Every type except DEFAULT counts as handled, including UNKNOWN_DEEPLINK and types whose
        // handler did nothing.
        return (commandType != URLType.DEFAULT)
    }

    @CallSuper
    override fun onPageFinished(view: WebView?, url: String?) {
        Log.d(TAG, "onPageFinished : ${url}")

        // Cookies are synced before the controller hears about the finished page.
        CookieUtil.sync()

        // The controller receives whether any error was reported for this load.
        controller.onPageFinished(view, url, isError)

        (view as? NMWebView)?.setTitle(view?.title)

        super.onPageFinished(view, url)
    }

    /**
     * 방문기록이 갱신될때 호출되는 callback.
     *
     * @param view the WebView.
     * @param url complete url.
     * @param isReload Wheter this link is reloaded.
     */
    @CallSuper
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        Log.d(TAG, "doUpdateVisitedHistory : $url")

        // Super runs first. The controller hears about history changes only when it is a
        // WebViewController.
        super.doUpdateVisitedHistory(view, url, isReload)
        (controller as? WebViewController)?.doUpdateVisitedHistory(view, url, isReload)
    }

    @CallSuper
    final override fun onReceivedError(
        view: WebView?, errorCode: Int, description: String?, failingUrl: String?
    ) {
        // The legacy callback reports every error, with no main-frame check.
        onReceiveError(view, errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    @CallSuper
    final override fun onReceivedError(
        view: WebView?, request: WebResourceRequest?, error: WebResourceError?
    ) {
        // A missing error object is reported with code 0 and a null description.
        val errorCode = error?.errorCode ?: 0
        val description = error?.description?.toString()
        val failingUrl = request?.url?.toString()

        // "!= false" treats a null request as main frame. Only sub-resource failures are skipped,
        // so a failed image does not mark the page as errored.
        if (request?.isForMainFrame != false) {
            onReceiveError(view, errorCode, description, failingUrl)
        }
        super.onReceivedError(view, request, error)
    }

    /**
     * Shared handler for both error callbacks. An override that does not call super leaves isError
     * false.
     */
    protected open fun onReceiveError(
        view: WebView?, errorCode: Int, description: String?, failingUrl: String?
    ) {
        Log.w(TAG, "onReceivedError : $failingUrl : [$errorCode] $description")
        isError = true
    }

    /**
     * The scheme must always match. A null targetHost or targetPath means that part is not
     * checked. For example, isMatchedUrl(url, "intent") is true for any intent URL, whatever its
     * host or path.
     */
    protected fun isMatchedUrl(
        originUrl: String,
        targetScheme: String,
        targetHost: String? = null,
        targetPath: String? = null
    ): Boolean {
        val uri = Uri.parse(originUrl)

        if (WebViewDeepLinkUtil.matches(uri.scheme, targetScheme)) {
            return if (targetHost != null) {
                WebViewDeepLinkUtil.matches(uri.host, targetHost) && (if (targetPath != null)
                    WebViewDeepLinkUtil.matches(uri.path, targetPath) else true)
            } else {
                if (targetPath != null) WebViewDeepLinkUtil.matches(uri.path, targetPath) else true
            }
        }

        return false
    }
}
