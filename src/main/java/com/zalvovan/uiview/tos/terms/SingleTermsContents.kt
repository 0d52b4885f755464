/*
 * Describes a web view that loads one TermsData's URL, with dimming on, hardware acceleration off,
 * an added user-agent token and SingleTermsGlobal as its global.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager

class SingleTermsContents(
    val termsData: TermsData
) : Contents() {

    companion object {
        private val TAG = SingleTermsContents::class.java.name
    }

    override val defaultConfig: WebViewConfig = WebViewConfig().useDim(true).addUserAgent("TermsOfService/4.8.1.0.2")

    override val hardwareAcceleration: Boolean = false

    override val global: Contents.Global get() = SingleTermsGlobal

    override fun onLoadUrl(context: Context): Contents.URLResult {
        return Contents.URLResult(termsData.url, null)
    }

    override fun getViewManager(
        controller: WebViewController,
        config: WebViewConfig.Value
    ): BaseViewManager {

        // The terms-specific view manager is used only under SingleTermsController; any other
        // controller gets the generic ViewManager.
        return if (controller is SingleTermsController) {
            SingleTermsViewManager(controller, config)
        } else {
            ViewManager(controller, config)
        }
    }
}
