/*
 * Registers the single-terms content type with the web view layer, giving it a name, a code and
 * its own preference store, and chooses which controller drives a given contents object.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object SingleTermsGlobal : Contents.Global(){

    private val TAG = javaClass.name

    override val contentsName: String = "termsofservice"

    override val contentsCode: Int = 0

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")


    override fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController {
        // Only SingleTermsContents gets SingleTermsController; any other contents falls back to
        // the plain WebViewController.
        return if(contents is SingleTermsContents) {
            SingleTermsController(activity, dialog, contents, listener, config)
        }else{
            WebViewController(activity, dialog, contents, listener, config)
        }
    }
}
