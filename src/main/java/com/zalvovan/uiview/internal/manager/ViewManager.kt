/*
 * Binds a web view screen's layout to its config and controller. The base manager looks up each
 * view through the getters here and passes the results to the matching init method. Those init
 * methods set visibility, wire click listeners and apply colours and margins. Whether the dimmed
 * layout is used decides the layout that is inflated, and whether orientation and keyboard changes
 * do anything. In the dimmed layout, the keyboard handler hides the chrome, zeroes vertical
 * margins and swaps the rounded border. Margins are saved and restored through MarginHelper.
 */
package com.zalvovan.uiview.internal.manager

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.view.RoundRelativeLayout
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

/**
 * Open so subclasses can override onClickClose and onClickErrorView to take over the close and
 * error clicks.
 */
open class ViewManager(controller: WebViewController, config: WebViewConfig.Value) :
    BaseViewManager(controller, config) {

    companion object {
        private val TAG = ViewManager::class.java.name
    }

    /**
     * Lazy, so the CutoutManager is built only the first time cutoutManager is read, after the
     * manager itself is constructed.
     */
    private val cutoutManagerDelegate by lazy {
        CutoutManager(activity, this, config)
    }
    override val cutoutManager: BaseCutoutManager
        get() = cutoutManagerDelegate

    private var customViewsField: Map<String, View>? = null
    override val customViews: Map<String, View>?
        get() = customViewsField

    /**
     * Picks the dimmed layout when config.useDim is set; every getter below looks up ids in
     * whichever layout was inflated, and returns null if an id is absent.
     */
    override fun inflate(): View {
        return if (config.useDim)
            inflate(R.layout.nm_webview_dimmed)
        else
            inflate(R.layout.nm_webview)
    }

    override val mainFrame: ViewGroup?
        get() = findViewById(R.id.nm_webview_frame)

    override val safeArea: ViewGroup?
        get() = findViewById(R.id.nm_webview_safe_area)

    override val dimmedLayout: ViewGroup?
        get() = findViewById(R.id.nm_webview_dimmed_area)

    override fun initMain(
        mainFrame: ViewGroup?,
        safeArea: ViewGroup?,
        dimmedLayout: ViewGroup?
    ) {
        // Tints the dimmed layout's background with the stroke colour; without the dimmed layout
        // the background is null and nothing happens.
        syncBorderColor()
    }

    override val closeButton: Button?
        get() = findViewById(R.id.nm_webview_close)

    override fun initClose(closeButton: Button?) {
        closeButton?.setOnClickListener {
            Log.d(TAG, "User Click : closeButton")
            // A subclass returning true consumes the click, and the controller is not closed.
            if (!onClickClose())
                controller.close()
        }
    }

    override val titleBar: ViewGroup?
        get() = findViewById(R.id.nm_webview_titlebar)

    override val titleText: TextView?
        get() = findViewById(R.id.nm_webview_title)

    override val titleUnderline: View?
        get() = findViewById(R.id.nm_webview_title_stroke_view)

    override fun initTitleBar(
        titleBar: ViewGroup?,
        titleText: TextView?,
        titleUnderline: View?
    ) {
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        // Color.parseColor throws IllegalArgumentException if strokeColor is not a parsable colour
        // string.
        titleUnderline?.setBackgroundColor(Color.parseColor(config.strokeColor))
    }

    override val floatingBackButton: Button?
        get() = findViewById(R.id.nm_webview_floating_back)

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener {
            Log.v(TAG, "User Click : floatingBackButton")
            if (webView?.canGoBack() == true)
                webView?.goBack()
        }

        floatingBackButton?.run {
            adjustFloatingBackMargin()
        }

        syncFloatingBack()
    }

    /**
     * Chooses the bottom margin by priority: 6dp when not-show-today is on, even in dimmed mode,
     * then the dimmed dimension, then the default one; nothing is set unless the params are
     * MarginLayoutParams.
     */
    protected fun adjustFloatingBackMargin() {
        val context = activity.applicationContext
        floatingBackButton?.layoutParams?.run {
            val params = (this as? ViewGroup.MarginLayoutParams)
            when {
                useNotShowToday ->
                    params?.bottomMargin = Utils.dpToPixel(6.0f, context)
                config.useDim ->
                    params?.bottomMargin = WebViewUtil.getDimensionPx(
                        context,
                        R.dimen.nm_webview_dimmed_floating_back_margin
                    )
                else ->
                    params?.bottomMargin = WebViewUtil.getDimensionPx(
                        context,
                        R.dimen.nm_webview_floating_back_margin
                    )
            }
        }

        if (floatingBackButton?.layoutParams == null)
            return

        val param = floatingBackButton?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // Assigning the layout params back makes the view request a new layout, so the new bottom
        // margin takes effect.
        floatingBackButton?.layoutParams = param
    }

    override val controllerBar: ViewGroup?
        get() = findViewById(R.id.nm_webview_controller)

    override val controllerBarBack: View?
        get() = findViewById(R.id.nm_webview_backpressed)

    override val controllerBarForward: View?
        get() = findViewById(R.id.nm_webview_forward)

    override val controllerBarRefresh: View?
        get() = findViewById(R.id.nm_webview_refresh)

    override val controllerBarStop: View?
        get() = findViewById(R.id.nm_webview_stop)

    override val controllerBarBrowser: View?
        get() = findViewById(R.id.nm_webview_browser)

    override val controllerBarShare: View?
        get() = findViewById(R.id.nm_webview_share)

    override fun initControllerBar(
        controllerBar: ViewGroup?,
        controllerBarBack: View?,
        controllerBarForward: View?,
        controllerBarRefresh: View?,
        controllerBarStop: View?,
        controllerBarBrowser: View?,
        controllerBarShare: View?
    ) {
        controllerBarBack?.setOnClickListener {
            Log.d(TAG, "User Click : backButton")
            if (webView?.canGoBack() == true)
                webView?.goBack()
        }

        controllerBarForward?.setOnClickListener {
            Log.d(TAG, "User Click : forwardButton")
            if (webView?.canGoForward() == true)
                webView?.goForward()
        }

        controllerBarRefresh?.setOnClickListener {
            Log.v(TAG, "User Click : refreshButton")
            webView?.reload()
            // Refresh and stop swap places: starting a reload shows stop, and stopping shows
            // refresh again.
            controllerBarRefresh.visibility = View.GONE
            controllerBarStop?.visibility = View.VISIBLE
        }

        controllerBarStop?.setOnClickListener {
            Log.v(TAG, "User Click : stopButton")
            webView?.stopLoading()
            controllerBarStop.visibility = View.GONE
            controllerBarRefresh?.visibility = View.VISIBLE
        }

        controllerBarBrowser?.setOnClickListener {
            Log.v(TAG, "User Click : browserButton")
            // Hands the current URL, possibly null, to the deep link helper to open outside the
            // web view.
            WebViewDeepLinkUtil.startDeepLink(activity, webView?.url)
        }

        controllerBarShare?.setOnClickListener {
            Log.d(TAG, "User Click : shareButton")
            val currentUrl = webView?.url
            // A page that has not loaded has no URL, so sharing is skipped and only a warning is
            // logged.
            if (currentUrl.isNullOrEmpty()) {
                Log.w(TAG, "share: currentUrl is null")
                return@setOnClickListener
            }
            WebViewUtil.share(activity, currentUrl)
        }

        // The listeners above are attached either way; only visibility and the enabled state of
        // browser and share depend on the config.
        if (config.useControllerBar) {
            controllerBar?.visibility = View.VISIBLE
            syncControllerBarBackForward()

            controllerBarBrowser?.isEnabled = config.controllerBarConfig.useBrowser
            controllerBarShare?.isEnabled = config.controllerBarConfig.useShare
            toggleRefreshStop(false)

        } else
            controllerBar?.visibility = View.GONE
    }

    override val progressBar: ProgressBar?
        get() = findViewById(R.id.nm_webview_progressbar)

    override fun initProgressBar(progressBar: ProgressBar?) {
        progressBar?.visibility = View.GONE
    }

    override val notShowToday: ViewGroup?
        get() = findViewById(R.id.nm_webview_not_show_today)

    override val notShowTodayCheckBox: CheckBox?
        get() = findViewById(R.id.nm_webview_not_show_today_checkbox)

    override val notShowTodayText: TextView?
        get() = findViewById(R.id.nm_webview_not_show_today_text)

    override fun initNotShowToday(
        notShowTodayLayout: ViewGroup?,
        notShowTodayCheckBox: CheckBox?,
        notShowTodayText: TextView?
    ) {
        // The row is shown only when not-show-today is on; tapping the checkbox asks the
        // controller to record the choice.
        notShowTodayLayout?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE
        notShowTodayCheckBox?.setOnClickListener {
            controller.doNotShowToday()
        }
        notShowTodayText?.let { text ->
            text.setOnClickListener { notShowTodayCheckBox?.performClick() }

            //text 가 존재하지 않으면 가변값 노출
            val resText = localeContext.getString(R.string.nm_webview_not_show_today)
            // An empty localized string leaves the label's existing text in place.
            if (!resText.isNullOrEmpty()) {
                text.text = resText
            }
        }
    }

    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_webview_error_layout)

    /**
     * Relies on child order: the image must be child 0 and the text child 1, otherwise these
     * return null.
     */
    override val errorImage: ImageView?
        get() = errorLayout?.getChildAt(0) as? ImageView

    override val errorText: TextView?
        get() = errorLayout?.getChildAt(1) as? TextView

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        val resText = localeContext.getString(R.string.nm_uiview_network_error)
        if (!resText.isNullOrEmpty() && errorText != null)
            errorText.setText(resText)

        errorLayout?.setOnClickListener {
            Log.v(TAG, "errorView click")
            // Unless a subclass handles the click, tapping the error view reloads the page.
            if (!onClickErrorView(errorLayout, errorImage, errorText))
                webView?.reload()
        }
    }

    override val webView: WebView?
        get() = findViewById(R.id.nm_webview_webview)

    override fun initWebView(webView: WebView?) {
        webView?.run {
            // Both clients come from the controller, so page and chrome events go to it rather
            // than to this manager.
            webViewClient = controller.getWebViewClient()
            webChromeClient = controller.getWebChromeClient()
        }
    }

    override fun initCustomViews(customViews: Map<String, View?>?) {
    }

    /**
     * Only the dimmed layout reacts; it re-reads the close button and dimmed layout margins from
     * dimension resources on each orientation change.
     */
    override fun onOrientationChanged(orientation: Int) {
        if (!config.useDim) return

        // dimmed close button, layout
        val resources = activity.resources ?: run {
            Log.w(TAG, "resources is null")
            return
        }

        // close button
        closeButton?.run {
            val params = layoutParams as? ViewGroup.MarginLayoutParams
            params?.run {
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_top)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_right)
                layoutParams = params
            }

            // MarginHelper 에도 저장
            MarginHelper.with(this).saveOriginMargin()
        }

        // layout
        dimmedLayout?.run {
            val params = layoutParams as? ViewGroup.MarginLayoutParams
            params?.run {
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                bottomMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                leftMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                layoutParams = params
            }

            // MarginHelper 에도 저장
            MarginHelper.with(this).saveOriginMargin()
        }
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        if (!config.useDim) {
            Log.v(TAG, "not use dim")
            return
        }

        // Applied to both the safe area and the dimmed layout. When the keyboard shows, each calls
        // the helper's restore and then save before zeroing its top and bottom margins. When it
        // hides, only restore is called.
        arrayOf(safeArea, dimmedLayout).forEach {
            it?.run {
                if (isKeyboardShowing)
                    with(MarginHelper.with(this)) {
                        restoreCurrentMargin()
                        saveCurrentMargin()
                        val params = layoutParams as? ViewGroup.MarginLayoutParams
                        params?.run {
                            topMargin = 0
                            bottomMargin = 0
                            layoutParams = params
                        }
                    }
                else
                    MarginHelper.with(this).restoreCurrentMargin()
            }
        }
        // Example: keyboard hidden and useTitleBar true gives VISIBLE; keyboard shown gives GONE
        // whatever the config says.
        titleBar?.visibility = if (!isKeyboardShowing && config.useTitleBar)
            View.VISIBLE else View.GONE
        closeButton?.visibility = if (isKeyboardShowing) View.GONE else View.VISIBLE
        // The controller bar stays GONE when the config disables it, even after the keyboard
        // hides.
        controllerBar?.visibility =
            if (isKeyboardShowing || !config.useControllerBar)
                View.GONE
            else View.VISIBLE

        // With the keyboard up the corners are squared and only the left and right borders are
        // drawn. The full rounded border returns when it hides.
        with (dimmedLayout as? RoundRelativeLayout) {
            this?.run {
                isRound = !isKeyboardShowing
                if (!isKeyboardShowing) {
                    setBackgroundResource(R.drawable.nm_webview_border_full)
                } else {
                    setBackgroundResource(R.drawable.nm_webview_border_leftright)
                }

                // The new background drawable has no tint, so the stroke colour must be reapplied
                // after each swap.
                syncBorderColor()
            }
        }
    }

    private fun syncBorderColor() {
        val drawable = dimmedLayout?.background
        // SRC_ATOP paints the colour only over the drawable's existing pixels, which recolours the
        // border shape.
        drawable?.setColorFilter(
            Color.parseColor(config.strokeColor),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * Default hook: returning false lets the close button close the controller.
     */
    protected open fun onClickClose(): Boolean {
        return false
    }

    /**
     * Default hook: returning false lets an error view tap reload the web view.
     */
    protected open fun onClickErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?): Boolean {
        return false
    }
}
