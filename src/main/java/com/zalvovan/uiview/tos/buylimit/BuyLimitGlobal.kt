/*
 * Supplies the fixed identity and controller for the buy-limit contents. It uses code 0, the name
 * buylimit that BuyLimitContents uses to classify URLs, and a preference config keyed
 * ZalvovanS.Tos.
 */
package com.zalvovan.uiview.tos.buylimit

import android.app.Activity
import android.app.Dialog

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object BuyLimitGlobal : Contents.Global() {
    override val contentsCode: Int
        get() = 0
    override val contentsName: String
        get() = "buylimit"
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        // The anonymous subclass overrides nothing, so the controller behaves like the base
        // WebViewController.
        return object : WebViewController(
            activity,
            dialog,
            contents,
            listener,
            config
        ) {}
    }
}
