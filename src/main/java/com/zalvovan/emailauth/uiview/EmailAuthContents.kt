/*
 * Defines the web view contents for email authentication. It supplies the URL to load, a dimmed
 * default config with an extra user agent, the email-auth view manager and the web view client. It
 * also rewrites the result reported when the view closes.
 */
package com.zalvovan.emailauth.uiview

import android.app.Activity
import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class EmailAuthContents(private val emailAuthUrl: String, private val emailAuthTrackingId: String) : Contents() {
    override val global: Global
        get() = EmailAuthGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig().useDim(true).addUserAgent("EmailAuth/4.8.0.0.2")

    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(this.emailAuthUrl, null)
    }

    /**
     * A successful event with resultCode 0 becomes (-1, "user cancel"). Any other successful code
     * becomes resultCode 0, keeping the event's message and data. A null or unsuccessful result
     * goes to the base class unchanged.
     */
    override fun onClosed(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?): WebViewResult? {
        if (eventResult != null && eventResult.isSuccess) {
            return if (eventResult.resultCode == 0) {
                WebViewResult(-1, "user cancel", eventResult.data)
            } else {
                WebViewResult(0, eventResult.message, eventResult.data)
            }
        }
        return super.onClosed(activity, controller, eventResult)
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return EmailAuthViewManager(controller, config)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        // The tracking id is passed only to the web view client, not to the view manager.
        return EmailAuthWebViewClient(controller, this.emailAuthTrackingId)
    }
}
