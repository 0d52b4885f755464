/*
 * Sets up a web view screen that loads the supplied COPPA URL with CoppaEmailGlobal as its global.
 * It applies a dim background, a floating back button taken from the "coppaBackButton" value, an
 * extra user-agent token and pan-style soft input. It supplies a CoppaEmailWebViewClient carrying
 * the listener and a CoppaEmailViewManager. When isFromShowCppAge is false, a forced config also
 * turns the floating back button off.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.Context
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class CoppaEmailContents(
    private val coppaUrl: String,
    isFromShowCppAge: Boolean,
    private val listener: Listener
) : Contents() {

    interface Listener {
        fun onReportHandledException(exception: Exception)
        fun onReportPlatformLog(message: String, detailCode: Int)
    }

    companion object {
        private val TAG = CoppaEmailContents::class.java.name

        const val RESULT_CODE_SUCCESS = 1
        const val RESULT_CODE_SHOW_AGE = -1

        /**
         * Pairs RESULT_CODE_SUCCESS with an empty string.
         */
        val RESULT_SUCCESS = WebViewResult(
            RESULT_CODE_SUCCESS, ""
        )
    }

    override val global: Global get() = CoppaEmailGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .byGMC2("coppaBackButton") { v, value ->
            if (value != null && value.equals("true", ignoreCase = true)) {
                v.useFloatingBackButton(true)
            } else {
                v.useFloatingBackButton(false)
            }
        }
        .addUserAgent("TermsOfService/4.8.1.0.2")

    /**
     * Null when isFromShowCppAge is true; otherwise it carries useFloatingBackButton(false)
     * regardless of what the default config decided.
     */
    override val forcedConfig: WebViewConfig? =
        if (isFromShowCppAge) null else WebViewConfig().useFloatingBackButton(false)

    override val softInputMode: Int =
        SOFT_INPUT_ADJUST_PAN

    /**
     * The URL is returned unchanged, with null as the second value.
     */
    override fun onLoadUrl(context: Context): URLResult = URLResult(
        coppaUrl,
        null
    )

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        CoppaEmailWebViewClient(controller, listener)

    override fun getViewManager(
        controller: WebViewController,
        config: WebViewConfig.Value,
    ): BaseViewManager = CoppaEmailViewManager(controller, config)
}
