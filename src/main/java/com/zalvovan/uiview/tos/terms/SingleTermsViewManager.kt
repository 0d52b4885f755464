/*
 * Builds and drives the single-terms screen: it inflates a fixed layout, places one shared web
 * view inside a rounded container, fills the title with the terms' title and its required/optional
 * label, and wires the agree and cancel buttons back to the controller. The view lookups are
 * getters, so after an orientation change reinflates the layout they resolve to the new views. A
 * cutout handler sets the safe area's margins from the display cutout insets.
 */
package com.zalvovan.uiview.tos.terms

import android.os.Build
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class SingleTermsViewManager(
    private val termsController: SingleTermsController,
    config: WebViewConfig.Value
) : ViewManager(termsController, config) {

    /**
     * Created once, on first use, from the controller's activity, so the same instance survives
     * reinflation and initWebView moves it into each new layout.
     */
    private val nmWebView: NMWebView by lazy {
        NMWebView(termsController.activity)
    }
    private val cutoutManagerImpl: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this@SingleTermsViewManager, config) {
            override val jsCutoutFunctionName: String? = null
            override val jsCutoutFunctionParam: String? = null

            override fun onChangedCutout(cutout: DisplayCutout) {
                // DisplayCutout's safe inset getters exist only from API 28, so older devices keep
                // their current margins.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

                val safeArea = viewManager.safeArea
                val layoutParams = safeArea?.layoutParams
                // If the safe area's params are not margin params, the cast gives null and no
                // margin changes.
                val params = layoutParams as? ViewGroup.MarginLayoutParams
                viewManager.safeArea?.also {
                    // Each margin takes the matching cutout inset, e.g. a top inset of 80 px gives
                    // topMargin 80; the params are then set back on the view so the new margins
                    // are laid out.
                    params?.apply {
                        // top
                        topMargin = cutout.safeInsetTop
                        // left
                        leftMargin = cutout.safeInsetLeft
                        // bottom
                        bottomMargin = cutout.safeInsetBottom
                        // right
                        rightMargin = cutout.safeInsetRight
                    }?.also { margin ->
                        it.layoutParams = margin
                    }
                }
            }
        }
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        // unsupported
    }
    override fun inflate(): View = inflate(R.layout.nm_tos_single)

    /**
     * These getters look the view up on every access instead of caching it, so they stay valid
     * after reinflate.
     */
    override val mainFrame: ViewGroup? get() = findViewById(R.id.nm_tos_main_frame)
    override val safeArea: ViewGroup? get() = findViewById(R.id.nm_tos_safe_area)
    override val progressBar: ProgressBar? get() = findViewById(R.id.nm_tos_progressbar)
    override val webView: WebView get() = nmWebView
    override val errorLayout: ViewGroup? get() = findViewById(R.id.nm_tos_error_layout)

    private val buttonLayout: LinearLayout? get() = findViewById(R.id.nm_tos_button_layout)
    private val agreeButton: ViewGroup? get() = findViewById(R.id.nm_tos_agree_button_layout)
    private val cancelButton: ViewGroup? get() = findViewById(R.id.nm_tos_cancel_button_layout)

    /**
     * Read from the controller on each access.
     */
    private val termsData: TermsData get() = termsController.getTermsData()

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        super.initTitleBar(titleBar, titleText, titleUnderline)

        findViewById<TextView>(R.id.nm_tos_title)?.also {
            it.text = termsData.titleAndRequired
        }
    }

    override fun initWebView(webView: WebView?) {
        super.initWebView(webView)

        // Makes the web view fill its container in both directions.
        webView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // detach from a parent view forcefully
        webView?.also {
            // After reinflation the reused web view still belongs to the previous layout; adding a
            // view that already has a parent throws IllegalStateException, so it is removed first.
            val parentView = it.parent
            if (parentView is ViewGroup) {
                parentView.removeView(it)
            }
        }
        // Index 0 draws the web view first, so any later siblings in the rounded layout are drawn
        // over it.
        findViewById<ViewGroup>(R.id.nm_tos_round_layout)?.addView(webView, 0)
    }

    override fun initCustomViews(customViews: Map<String, View?>?) {
        super.initCustomViews(customViews)

        // `동의하기`, `비동의하기` 버튼 Text 설정
        getTextViewInButton(agreeButton)?.also {
            it.text = localeContext.getString(R.string.nm_terms_of_service_agree)
        }
        getTextViewInButton(cancelButton)?.also {
            it.text = localeContext.getString(R.string.nm_terms_of_service_disagree)
        }

        // Clicks only call the controller; nothing else changes here.
        agreeButton?.setOnClickListener { termsController.onAgreeClick() }
        cancelButton?.setOnClickListener { termsController.onCancelClick() }
    }

    private fun getTextViewInButton(button: ViewGroup?): TextView? {
        // Expects the label as the second child of the button's first child; a missing child or a
        // different type yields null, and the caller then leaves the text unchanged.
        return (button?.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? TextView
    }

    override fun onOrientationChanged(orientation: Int) {
        // Rebuilds the layout for the new orientation instead of adjusting the existing views.
        reinflate(R.layout.nm_tos_single)
    }

    override val cutoutManager: BaseCutoutManager
        get() = cutoutManagerImpl
}
