/*
 * Builds and manages the views of a web view screen. A subclass supplies the layout through
 * inflate() and exposes each view through nullable abstract properties. Reading contentView
 * inflates the layout if needed, and each time it sees a new view instance it runs a fixed chain
 * of init hooks: first the shared wiring, then one hook per view group. After setup, the sync,
 * toggle and set methods change the visibility and enabled state of those views based on config
 * and the web view's back/forward history.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface

import java.util.HashMap

import kotlin.ReplaceWith

abstract class BaseViewManager(protected val controller: WebViewController, protected val config: WebViewConfig.Value) {
    val activity: Activity = controller.activity

    /**
     * Defaults to the config value; it is open so a subclass can override it.
     */
    protected open val useNotShowToday = config.useNotShowToday

    protected abstract fun inflate(): View

    /**
     * Inflating with a null parent means the root's layout params are not resolved against any
     * container.
     */
    protected fun inflate(@LayoutRes layoutId: Int): View {
        return LayoutInflater.from(activity).inflate(layoutId, null)
    }

    @Deprecated(message = "4.7.1.0", replaceWith = ReplaceWith("setContentView(@LayoutRes layoutId: Int)"))
    protected fun reinflate(@LayoutRes layoutId: Int) {
        setContentView(layoutId)
    }

    fun setContentView(@LayoutRes layoutId: Int) {
        setContentView(inflate(layoutId))
    }

    /**
     * The default argument calls the subclass's inflate(). The view is stored before the
     * controller is notified, and contentView is read last so its getter runs the init chain for
     * this new instance before returning.
     */
    fun setContentView(view: View = inflate()) {
        _contentView = view
        controller.setContentView()
        contentView
    }

    open fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration is passed on as orientation 0.
        onOrientationChanged(newConfig?.orientation ?: 0)
    }

    val contentView: View
        get() {
            if (_contentView == null) {
                Log.d(TAG, "contentView first inflate")
                _contentView = inflate()
            }
            // Views are (re)initialized whenever the content view instance changes.
            _contentView.let { view ->
                if (contentViewHashCode != (view?.hashCode() ?: 0)) {
                    Log.d(TAG, "contentViewHashCode not matched")
                    // The hash is stored before initViews runs, so a property that reads
                    // contentView again during init sees a match and does not re-enter this block.
                    contentViewHashCode = view?.hashCode() ?: 0
                    foundViews.clear()
                    initViews()
                    cutoutManager?.init(mainFrame)
                }
            }
            return _contentView!!
        }

    private fun initViews() {
        // initDefault runs first, so the JavaScript interface and user agent are already in place
        // when the subclass's initWebView is called.
        initDefault()
        initMain(mainFrame, safeArea, dimmedLayout)
        initClose(closeButton)
        initTitleBar(titleBar, titleText, titleUnderline)
        initProgressBar(progressBar)
        initWebView(webView)
        initErrorView(errorLayout, errorImage, errorText)
        initFloatingBack(floatingBackButton)
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)
        initControllerBar(controllerBar, controllerBarBack, controllerBarForward, controllerBarRefresh, controllerBarStop, controllerBarBrowser, controllerBarShare)
        initCustomViews(customViews)
    }

    private fun initDefault() {
        // The interface is registered under the name "native", which is how page scripts reach it.
        webView?.let { it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native") }
        config.extraUserAgent?.let {
            webView?.settings?.let { settings ->
                settings.userAgentString = settings.userAgentString + " " + it
            }
        }
        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    /**
     * Every view property may be null, and every init hook and sync method below accepts or
     * null-checks it, so a layout can leave any of these views out.
     */
    abstract val mainFrame: ViewGroup?

    abstract val safeArea: ViewGroup?

    abstract val dimmedLayout: ViewGroup?

    abstract val closeButton: Button?

    abstract val titleBar: ViewGroup?

    abstract val titleText: TextView?

    abstract val titleUnderline: View?

    abstract val progressBar: ProgressBar?

    abstract val webView: WebView?

    abstract val errorLayout: ViewGroup?

    abstract val errorImage: ImageView?

    abstract val errorText: TextView?

    abstract val floatingBackButton: Button?

    abstract val notShowToday: ViewGroup?

    abstract val notShowTodayCheckBox: CheckBox?

    abstract val notShowTodayText: TextView?

    abstract val controllerBar: ViewGroup?

    abstract val controllerBarBack: View?

    abstract val controllerBarForward: View?

    abstract val controllerBarRefresh: View?

    abstract val controllerBarStop: View?

    abstract val controllerBarBrowser: View?

    abstract val controllerBarShare: View?

    abstract val customViews: Map<String, View?>?

    abstract val cutoutManager: BaseCutoutManager?

    abstract fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?)

    abstract fun initClose(closeButton: Button?)

    abstract fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?)

    abstract fun initProgressBar(progressBar: ProgressBar?)

    abstract fun initWebView(webView: WebView?)

    abstract fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?)

    abstract fun initFloatingBack(floatingBackButton: Button?)

    abstract fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?)

    abstract fun initControllerBar(controllerBarLayout: ViewGroup?, controllerBarBack: View?, controllerBarForward: View?, controllerBarRefresh: View?, controllerBarStop: View?, controllerBarBrowser: View?, controllerBarShare: View?)

    abstract fun initCustomViews(customViews: Map<String, View?>?)

    abstract fun onOrientationChanged(orientation: Int)

    abstract fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean)

    fun syncFloatingBack() {
        // The button is shown only when the controller bar is off, the floating back button is
        // enabled and the web view can go back; a null web view counts as unable to go back.
        if (config.useControllerBar || !config.useFloatingBackButton || webView?.canGoBack() != true) {
            floatingBackButton?.visibility = View.GONE
            return
        }
        floatingBackButton?.visibility = View.VISIBLE
    }

    fun syncControllerBarBackForward() {
        // The elvis operator binds tighter than &&, so each button is enabled only when config
        // allows it and the history allows it; a null web view gives false.
        controllerBarBack?.isEnabled = config.controllerBarConfig.useBack && webView?.canGoBack() ?: false
        controllerBarForward?.isEnabled = config.controllerBarConfig.useForward && webView?.canGoForward() ?: false
    }

    fun toggleRefreshStop(showRefresh: Boolean) {
        // With refresh disabled, the stop button stays visible but disabled and refresh is hidden,
        // whatever showRefresh says.
        if (!config.controllerBarConfig.useRefresh) {
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarStop?.isEnabled = false
            controllerBarRefresh?.visibility = View.GONE
            controllerBarRefresh?.isEnabled = false
            return
        }

        controllerBarStop?.isEnabled = true
        controllerBarRefresh?.isEnabled = true

        // Otherwise both buttons are enabled and only one of them is visible.
        if (showRefresh) {
            controllerBarRefresh?.visibility = View.VISIBLE
            controllerBarStop?.visibility = View.GONE
        } else {
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarRefresh?.visibility = View.GONE
        }
    }

    fun setProgressBarVisible(visible: Boolean) {
        // The bar is shown only when both the caller and config allow it.
        if (visible && config.useProgressBar) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    fun setErrorViewVisible(visible: Boolean) {
        if (visible) {
            webView?.visibility = View.GONE
            // The title uses INVISIBLE rather than GONE, so it keeps its space in the title bar.
            titleText?.visibility = View.INVISIBLE
            errorLayout?.visibility = View.VISIBLE
            // Loading is stopped when the error is shown; hiding the error does not reload the
            // page.
            webView?.stopLoading()
        } else {
            webView?.visibility = View.VISIBLE
            titleText?.visibility = View.VISIBLE
            errorLayout?.visibility = View.GONE
        }
    }

    protected fun <T : View> findViewById(resId: Int): T? =
        (foundViews[resId] as? T) ?: (contentView.findViewById<T>(resId)?.also {
            foundViews[resId] = it
        })

    private var _contentView: View? = null

    /**
     * Zero means no view instance has been initialized yet.
     */
    private var contentViewHashCode = 0

    /**
     * Views are keyed by resource id, and the map is cleared whenever the content view instance
     * changes.
     */
    private val foundViews = HashMap<Int, View>()

    /**
     * This context is built on first access from the controller's activity.
     */
    protected val localeContext: Context by lazy { WebViewUtil.getLocaleContext(controller.activity) }

    companion object {

        private val TAG = BaseViewManager::class.java.name
    }
}
