/*
 * Hosts the self-certification web page and turns its outcome into a WebView result and platform
 * logs. onLoadUrl builds the page address and query, and the client from getWebViewClient watches
 * each navigation for the success or error path. A success match sets isSucceed and asks the view
 * to close. onClosed then reads isSucceed to decide whether to pass the event result through or
 * replace it with a cancel code. isSucceed is shared between the client callback and onClosed, so
 * the flag must be set before the close request.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class SelfCertification : Contents() {
    companion object {
        private val TAG = SelfCertification::class.java.name

        private const val DETAIL_ID_OPENED = 30
        private const val DETAIL_ID_FAILED = 31
        private const val DETAIL_ID_SUCCEED = 32

        private const val URL_PATH_SUCCESS = "/catchMobileSelfAuthComplete"
        private const val URL_PATH_FAILED = "/catchMobileSelfAuthError"
    }

    override val global: Global
        get() = SelfCertificationGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .byGMC2StrokeColor()

    override val forcedConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(true)
        .useDim(false)
        .useFloatingBackButton(false)
        .useControllerBar(false)
        .useProgressBar(true)
        .useNotShowToday(false)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /**
     * Set only by the success branch in onPageLoading and never cleared, so it holds for the life
     * of this instance.
     */
    private var isSucceed: Boolean = false

    override fun onLoadUrl(context: Context): URLResult {
        // With no configured base address, a result from resultFactory with code 2 is returned
        // instead of a page address.
        val baseUrl = SessionImpl.getInstance().getUrl("selfCertificationUrl")
        if (baseUrl.isNullOrEmpty()) {
            val result = resultFactory.create(2)
            return result.toUrlResult()
        }

        val url = Uri.parse(baseUrl).buildUpon()
            .appendPath("s3")
            .appendPath("mobileSelfAuth")
            .build()
            .toString()
        // The encoded query is turned into bytes and passed to URLResult separately from the
        // address. Missing tokens or player IDs become empty parameters rather than being left
        // out.
        val query = Uri.Builder()
            .appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("gameToken", SessionImpl.getInstance().gameToken ?: "")
            .appendQueryParameter("playerId", SessionImpl.getInstance().playerID ?: "")
            .build()
            .encodedQuery?.toByteArray()

        return URLResult(url, query)
    }

    override fun onOpened(activity: Activity) {
        sendLog(DETAIL_ID_OPENED)
    }

    /**
     * When success was never seen, a failure log is sent. An event result whose isSuccess is false
     * is kept, while a null or successful one becomes the canceled code; after a success the event
     * result is returned unchanged.
     */
    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        if (!isSucceed) {
            sendLog(DETAIL_ID_FAILED)

            return if (eventResult?.isSuccess == false) eventResult else resultFactory.create(
                WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED
            )
        }

        return eventResult
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {

            /**
             * Matching is a case-insensitive substring test on the whole URL, so query text can
             * trigger it too. Both branches still fall through to the superclass.
             */
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                when {
                    url?.contains(URL_PATH_SUCCESS, true) == true -> {
                        Log.d(TAG, "Succeed self certification")
                        // Set before requestClose so that onClosed sees the success.
                        isSucceed = true
                        sendLog(DETAIL_ID_SUCCEED)
                        WebViewBroadcast.requestClose()
                    }

                    url?.contains(URL_PATH_FAILED, true) == true -> {
                        Log.d(TAG, "Failed self certification")
                        WebViewBroadcast.requestClose(
                            resultFactory.create(
                                WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED
                            )
                        )
                    }
                }

                return super.onPageLoading(view, url)
            }
        }
    }

    /**
     * Every log uses log ID 1, with the detail ID selecting the event, plus the game code and
     * trackingId.
     */
    private fun sendLog(detailID: Int) {
        val params = hashMapOf<String, Any>(
            Pair("GameCode", Configuration.getGameCode()),
            Pair("TrackingId", trackingId)
        )
        LogImpl.getInstance().sendPlatformLog(1, detailID, params)
    }

}
