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

open class ViewManager(controller: WebViewController, config: WebViewConfig.Value) :
    BaseViewManager(controller, config) {

    companion object {
        private val TAG = ViewManager::class.java.name
    }

    private val cutoutManagerDelegate by lazy {
        CutoutManager(activity, this, config)
    }
    override val cutoutManager: BaseCutoutManager
        get() = cutoutManagerDelegate

    private var customViewsField: Map<String, View>? = null
    override val customViews: Map<String, View>?
        get() = customViewsField

    override fun inflate(): View? {
        return if (config.useDim)
            inflate(R.layout.nm_webview_dimmed)
        else
            inflate(R.layout.nm_webview)
    }

    override fun getMainFrame(): ViewGroup? =
        findViewById(R.id.nm_webview_frame)

    override fun getSafeArea(): ViewGroup? =
        findViewById(R.id.nm_webview_safe_area)

    override fun getDimmedLayout(): ViewGroup? =
        findViewById(R.id.nm_webview_dimmed_area)

    override fun initMain(
        mainFrame: ViewGroup?,
        safeArea: ViewGroup?,
        dimmedLayout: ViewGroup?
    ) {
        syncBorderColor()
    }

    override fun getCloseButton(): Button? =
        findViewById(R.id.nm_webview_close)

    override fun initClose(closeButton: Button?) {
        closeButton?.setOnClickListener {
            Log.d(TAG, "User Click : closeButton")
            if (!onClickClose())
                controller.close()
        }
    }

    override fun getTitleBar(): ViewGroup? =
        findViewById(R.id.nm_webview_titlebar)

    override fun getTitleText(): TextView? =
        findViewById(R.id.nm_webview_title)

    override fun getTitleUnderline(): View? =
        findViewById(R.id.nm_webview_title_stroke_view)

    override fun initTitleBar(
        titleBar: ViewGroup?,
        titleText: TextView?,
        titleUnderline: View?
    ) {
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        titleUnderline?.setBackgroundColor(Color.parseColor(config.strokeColor))
    }

    override fun getFloatingBackButton(): Button? =
        findViewById(R.id.nm_webview_floating_back)

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener {
            Log.v(TAG, "User Click : floatingBackButton")
            if (getWebView()?.canGoBack() == true)
                getWebView()?.goBack()
        }

        floatingBackButton?.run {
            adjustFloatingBackMargin()
        }

        syncFloatingBack()
    }

    protected fun adjustFloatingBackMargin() {
        val context = activity.applicationContext
        getFloatingBackButton()?.layoutParams?.run {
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

        if (getFloatingBackButton()?.layoutParams == null)
            return

        val param = getFloatingBackButton()?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        getFloatingBackButton()?.layoutParams = param
    }

    override fun getControllerBar(): ViewGroup? =
        findViewById(R.id.nm_webview_controller)

    override fun getControllerBarBack(): View? =
        findViewById(R.id.nm_webview_backpressed)

    override fun getControllerBarForward(): View? =
        findViewById(R.id.nm_webview_forward)

    override fun getControllerBarRefresh(): View? =
        findViewById(R.id.nm_webview_refresh)

    override fun getControllerBarStop(): View? =
        findViewById(R.id.nm_webview_stop)

    override fun getControllerBarBrowser(): View? =
        findViewById(R.id.nm_webview_browser)

    override fun getControllerBarShare(): View? =
        findViewById(R.id.nm_webview_share)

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
            if (getWebView()?.canGoBack() == true)
                getWebView()?.goBack()
        }

        controllerBarForward?.setOnClickListener {
            Log.d(TAG, "User Click : forwardButton")
            if (getWebView()?.canGoForward() == true)
                getWebView()?.goForward()
        }

        controllerBarRefresh?.setOnClickListener {
            Log.v(TAG, "User Click : refreshButton")
            getWebView()?.reload()
            controllerBarRefresh.visibility = View.GONE
            controllerBarStop?.visibility = View.VISIBLE
        }

        controllerBarStop?.setOnClickListener {
            Log.v(TAG, "User Click : stopButton")
            getWebView()?.stopLoading()
            controllerBarStop.visibility = View.GONE
            controllerBarRefresh?.visibility = View.VISIBLE
        }

        controllerBarBrowser?.setOnClickListener {
            Log.v(TAG, "User Click : browserButton")
            WebViewDeepLinkUtil.startDeepLink(activity, getWebView()?.url)
        }

        controllerBarShare?.setOnClickListener {
            Log.d(TAG, "User Click : shareButton")
            val currentUrl = getWebView()?.url
            if (currentUrl.isNullOrEmpty()) {
                Log.w(TAG, "share: currentUrl is null")
                return@setOnClickListener
            }
            WebViewUtil.share(activity, currentUrl)
        }

        if (config.useControllerBar) {
            controllerBar?.visibility = View.VISIBLE
            syncControllerBarBackForward()

            controllerBarBrowser?.isEnabled = config.controllerBarConfig.useBrowser
            controllerBarShare?.isEnabled = config.controllerBarConfig.useShare
            toggleRefreshStop(false)

        } else
            controllerBar?.visibility = View.GONE
    }

    override fun getProgressBar(): ProgressBar? =
        findViewById(R.id.nm_webview_progressbar)

    override fun initProgressBar(progressBar: ProgressBar?) {
        progressBar?.visibility = View.GONE
    }

    override fun getNotShowToday(): ViewGroup? =
        findViewById(R.id.nm_webview_not_show_today)

    override fun getNotShowTodayCheckBox(): CheckBox? =
        findViewById(R.id.nm_webview_not_show_today_checkbox)

    override fun getNotShowTodayText(): TextView? =
        findViewById(R.id.nm_webview_not_show_today_text)

    override fun initNotShowToday(
        notShowTodayLayout: ViewGroup?,
        notShowTodayCheckBox: CheckBox?,
        notShowTodayText: TextView?
    ) {
        notShowTodayLayout?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE
        notShowTodayCheckBox?.setOnClickListener {
            controller.doNotShowToday()
        }
        notShowTodayText?.let { text ->
            text.setOnClickListener { notShowTodayCheckBox?.performClick() }

            //text 가 존재하지 않으면 가변값 노출
            val resText = localeContext.getString(R.string.nm_webview_not_show_today)
            if (!resText.isNullOrEmpty()) {
                text.text = resText
            }
        }
    }

    override fun getErrorLayout(): ViewGroup? =
        findViewById(R.id.nm_webview_error_layout)

    override fun getErrorImage(): ImageView? =
        getErrorLayout()?.getChildAt(0) as? ImageView

    override fun getErrorText(): TextView? =
        getErrorLayout()?.getChildAt(1) as? TextView

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        val resText = localeContext.getString(R.string.nm_uiview_network_error)
        if (!resText.isNullOrEmpty() && errorText != null)
            errorText.setText(resText)

        errorLayout?.setOnClickListener {
            Log.v(TAG, "errorView click")
            if (!onClickErrorView(errorLayout, errorImage, errorText))
                getWebView()?.reload()
        }
    }

    override fun getWebView(): WebView? =
        findViewById(R.id.nm_webview_webview)

    override fun initWebView(webView: WebView?) {
        webView?.run {
            webViewClient = controller.webViewClient
            webChromeClient = controller.webChromeClient
        }
    }

    override fun initCustomViews(customViews: Map<String, View>?) {
    }

    override fun onOrientationChanged(orientation: Int) {
        if (!config.useDim) return

        // dimmed close button, layout
        val resources = activity.resources ?: run {
            Log.w(TAG, "resources is null")
            return
        }

        // close button
        getCloseButton()?.run {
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
        getDimmedLayout()?.run {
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

        arrayOf(getSafeArea(), getDimmedLayout()).forEach {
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
        getTitleBar()?.visibility = if (!isKeyboardShowing && config.useTitleBar)
            View.VISIBLE else View.GONE
        getCloseButton()?.visibility = if (isKeyboardShowing) View.GONE else View.VISIBLE
        getControllerBar()?.visibility =
            if (isKeyboardShowing || !config.useControllerBar)
                View.GONE
            else View.VISIBLE

        with (getDimmedLayout() as? RoundRelativeLayout) {
            this?.run {
                setRound(!isKeyboardShowing)
                if (!isKeyboardShowing) {
                    setBackgroundResource(R.drawable.nm_webview_border_full)
                } else {
                    setBackgroundResource(R.drawable.nm_webview_border_leftright)
                }

                syncBorderColor()
            }
        }
    }

    private fun syncBorderColor() {
        val drawable = getDimmedLayout()?.background
        drawable?.setColorFilter(
            Color.parseColor(config.strokeColor),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    protected open fun onClickClose(): Boolean {
        return false
    }

    protected open fun onClickErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?): Boolean {
        return false
    }
}
