/*
 * Shows a web page at a URL fixed at construction. When the page is not opened from a deep link,
 * the do-not-show-today check runs first, and a non-null result from it replaces the page.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig

class CommonWebView(private val fixedUrl: String?) : Contents() {
    companion object {
        internal val TAG: String = CommonWebView::class.java.name
    }

    override val global: Global get() = CommonWebViewGlobal
    override val defaultConfig = WebViewConfig().byGMC2StrokeColor()
        .byGMC2Boolean("commonWebViewFloatingBackButton",
                { config, useFloatingBackButton ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(useFloatingBackButton)
        })

    /**
     * A null fixedUrl is checked as "" but is still passed on as null in the returned URLResult.
     */
    override fun onLoadUrl(context: Context): URLResult {
        if (!fromDeepLink) {
            // check DoNotShowToday
            checkDoNotShowToday(context, fixedUrl ?: "")?.run {
                // do not show
                return this
            }
        }

        return URLResult(fixedUrl, null)
    }
}
