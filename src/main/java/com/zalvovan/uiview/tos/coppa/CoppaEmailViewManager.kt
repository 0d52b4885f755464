/*
 * Builds and lays out the COPPA email screen: it inflates the layout, inserts the web view at
 * index 0 of the main container, wires the optional floating back button to the controller's back
 * handling, and sets the title text. customViews exposes the back button under "backButton", which
 * is where CoppaEmailController looks for it. In landscape with the keyboard shown, it hides the
 * title bar and bottom view and resizes the web view. Any orientation change reinflates the
 * layout.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.res.Configuration
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView

class CoppaEmailViewManager(controller: WebViewController, config: WebViewConfig.Value) :
        ViewManager(controller, config) {

    /**
     * Lazy, so one web view instance serves every access.
     */
    override val webView: WebView by lazy {
        NMWebView(activity)
    }

    /**
     * The cutout function name and parameter are never assigned, so both getters return null and
     * onChangedCutout ignores cutout changes.
     */
    override val cutoutManager: BaseCutoutManager by lazy {
        object : BaseCutoutManager(activity, null, null) {
            private var cutoutFunctionName: String? = null
            private var cutoutFunctionParam: String? = null

            override val jsCutoutFunctionName: String?
                get() = cutoutFunctionName
            override val jsCutoutFunctionParam: String?
                get() = cutoutFunctionParam

            override fun onChangedCutout(cutout: DisplayCutout) {}
        }
    }

    override fun inflate() = inflate(R.layout.nm_tos_cpp_email)

    override val titleBar: ViewGroup?
        get() = findViewById(R.id.nm_tos_cpp_email_top)

    val backButton: Button?
        get() = findViewById(R.id.nm_tos_floating_back)

    /**
     * Null when the layout has no back button, rather than an empty map.
     */
    override val customViews
        get() = backButton?.let { mapOf<String, View>("backButton" to it) }

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        super.initTitleBar(titleBar, titleText, titleUnderline)
        findViewById<TextView>(R.id.nm_tos_cpp_title)?.let{
            it.text = localeContext.getString(R.string.nm_tos_age_1)
        }
    }


    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_tos_cpp_error_layout)

    private val bottom
        get() = findViewById<View>(R.id.nm_tos_cpp_email_bottom)

    override fun initWebView(view: WebView?) {
        super.initWebView(view)

        // Full-size params are set before adding, so the web view fills the main container.
        view?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        // Detach from any previous parent before adding to the main container
        if (view?.parent is ViewGroup) {
            (view?.parent as ViewGroup).removeView(view)
        }
        // Index 0 draws the web view first, beneath the container's other children.
        findViewById<ViewGroup>(R.id.nm_tos_cpp_main)?.addView(view, 0)
    }

    override fun initCustomViews(customViews: Map<String, View?>?) {
        super.initCustomViews(customViews)

        // Visibility comes from config.useFloatingBackButton, and CoppaEmailController reads this
        // visibility to choose its close result.
        backButton?.visibility = if (config.useFloatingBackButton) View.VISIBLE else View.GONE
        // Clicks go through controller.onBackPressed, so the button and the system back key share
        // one path.
        backButton?.setOnClickListener {
            controller.onBackPressed()
        }
    }

    override fun onKeyboardVisibilityChanged(keyboardShown: Boolean) {
        // Only landscape with the keyboard up gives the title bar and bottom view's space to the
        // web view; for example, the keyboard shown in portrait takes the else branch and restores
        // everything.
        if (keyboardShown && activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.titleBar?.visibility = View.GONE
            this.bottom?.visibility = View.GONE
            webView?.layoutParams = webView?.layoutParams?.apply {
                // Height comes from ViewUtil's adjust-resize content height for the dialog instead
                // of filling the parent.
                height = ViewUtil.getAdjustResizeContentHeight(controller.dialog)
            }
        } else {
            this.titleBar?.visibility = View.VISIBLE
            this.bottom?.visibility = View.VISIBLE
            webView?.layoutParams = webView?.layoutParams?.apply {
                // Restores MATCH_PARENT so the web view fills again once the keyboard hides or the
                // screen is in portrait.
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // The orientation value is ignored, and the layout is reinflated on every change.
        reinflate(R.layout.nm_tos_cpp_email)
    }
}
