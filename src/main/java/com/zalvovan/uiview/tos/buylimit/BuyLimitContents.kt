/*
 * Shows a buy-limit web page and turns nmwebview deep links from that page into callbacks. The
 * custom client checks each page load. A /buylimit link parses level and expire, hands them to the
 * Listener and closes the view. A /sendlog link forwards a JSON log description to TosLog.send. An
 * app-event URL starts a deep link and closes the view. Parse failures go to the Listener instead
 * of being thrown.
 */
package com.zalvovan.uiview.tos.buylimit

import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils

import org.json.JSONException
import org.json.JSONObject

class BuyLimitContents(
    private val buyLimitUrl: String,
    private val listener: Listener
) : Contents() {

    /**
     * Callers implement this to receive the parsed limit and the failure reports; onReceived runs
     * before the view is closed.
     */
    interface Listener {
        fun onReceived(level: Int, expireTime: Long)
        fun onReportPlatformLog(message: String, detailCode: Int)
        fun onReportHandledException(e: Exception)
    }

    companion object {
        private val TAG = BuyLimitContents::class.java.name
        /**
         * Shared success result used both after a buy limit is received and after an app-event
         * link is opened.
         */
        private val RESULT_SUCCESS = WebViewResult(1, "")
    }

    /**
     * Dim is on by default; the byGMC2Boolean lambdas apply a gmc2 boolean to useDim or
     * useTitleBar.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .byGMC2StrokeColor("buy_limit_stroke_color")
        .byGMC2Boolean("buy_limit_use_dim") { config, value ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean("buy_limit_use_gnb") { config, value ->
            Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            config.useTitleBar(value)
        }
        .addUserAgent("TermsOfService/4.8.1.0.2")

    override val global: Contents.Global get() = BuyLimitGlobal

    /**
     * buyLimitUrl is loaded exactly as given; the context is not used.
     */
    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(buyLimitUrl, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null url is treated as empty, so the parsing and matching below still run and
                // simply find no match.
                val parsedUri = Uri.parse(url ?: "")

                if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview")) {
                    if (WebViewDeepLinkUtil.matches(parsedUri.path, "buylimit")) {
                        callbackBuyLimit(parsedUri)
                        // Returning true stops the WebView from loading the deep link itself.
                        return true
                    } else if (WebViewDeepLinkUtil.matches(parsedUri.path, "sendlog")) {
                        sendLog(parsedUri)
                        return true
                    }
                }

                // Other nmwebview paths fall through to here and then to the default handling.
                if (NMWebViewClient.URLType.get(url, BuyLimitGlobal.contentsName) == NMWebViewClient.URLType.APP_EVENT) {
                    WebViewDeepLinkUtil.startDeepLink(controller.activity, parsedUri)
                    closeThisWebView(RESULT_SUCCESS)
                    return true
                }

                return super.onPageLoading(view, url)
            }

            private fun callbackBuyLimit(uri: Uri) {
                // Missing parameters become empty strings. An empty level is reported with its own
                // detail code, while an empty expire fails toLong below.
                val level = uri.getQueryParameter("level") ?: ""
                val expireTime = uri.getQueryParameter("expire") ?: ""

                if (level.isEmpty()) {
                    Log.d(TAG, "/buylimit level is null or empty")
                    listener.onReportPlatformLog("[BUYLIMIT] DeepLink /buylimit level null or empty", -5104005)
                    return
                }

                // With level=2&expire=3600, onReceived(2, 3600) is called and the view closes.
                // With level=abc, a NumberFormatException is thrown, the view stays open and the
                // exception goes to the listener.
                try {
                    val levelInt = level.toInt()
                    val expireTimeLong = expireTime.toLong()
                    listener.onReceived(levelInt, expireTimeLong)
                    closeThisWebView(RESULT_SUCCESS)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    listener.onReportHandledException(e)
                }
            }

            private fun sendLog(uri: Uri) {
                val logId = uri.getQueryParameter("logId") ?: ""
                val logDetailId = uri.getQueryParameter("logDetailId") ?: ""
                // The query key is logDes. Its value must be a JSON object whose fields become the
                // log description, e.g. logId=401&logDetailId=1&logDes={"eventType":"view"}.
                val logDesc = uri.getQueryParameter("logDes") ?: ""

                try {
                    val logIdInt = logId.toInt()
                    val logDetailIdInt = logDetailId.toInt()
                    val parseToMap = JSONObject(logDesc)
                    val map = Utils.toMap(parseToMap)

                    TosLog.send(logIdInt, logDetailIdInt, map)
                } catch (e: NumberFormatException) {
                    listener.onReportHandledException(e)
                } catch (e: JSONException) {
                    listener.onReportHandledException(e)
                } catch (e: NullPointerException) {
                    listener.onReportHandledException(e)
                }
            }
        }
    }


}
