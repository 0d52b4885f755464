/*
 * Handles back navigation for the COPPA email web view: when the back button from the view
 * manager's custom views is visible, back closes with WebViewResult(-1, ""), otherwise with the
 * no-argument close(). Calling disableBackButton hides that button, so later back presses take the
 * no-argument close.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController

class CoppaEmailController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value)
    : WebViewController(activity, dialog, contents, listener, config) {

    /**
     * Re-read on every access, so it reflects whatever customViews holds at that moment, and it is
     * null when there is no map or no entry.
     */
    private val backButton
        get() = viewManager.customViews?.get("backButton")

    fun disableBackButton() {
        this.backButton?.let {
            it.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        backButton?.let {
            if (it.visibility == View.VISIBLE) {
                close(WebViewResult(-1, ""))
            } else {
                close()
            }
        } ?: close()

    }

}
