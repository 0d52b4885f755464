/*
 * Runs one web page shown inside a Dialog, linking the Dialog, a Contents object that supplies the
 * URL, web clients, view manager and close policy, and a listener that receives state events. Page
 * callbacks from the web clients flow into the view manager to keep the progress bar, back and
 * forward buttons, title and error view in step with loading. Back presses, closing and dismissal
 * go through Contents first and then the listener. A broadcast receiver turns host lifecycle
 * actions into show, hide, pause, resume and close calls on the same dialog and web view.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

import java.util.HashMap

open class WebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value) :
    BaseWebViewController {
    final override val activity: Activity
    val dialog: Dialog
    final override val contents: Contents
    val listener: OnWebViewEventListener
    val config: WebViewConfig.Value
    final override val contentsName: String
    final override val callbackKitName: String
    val softInputMode: Int
    /**
     * Set only by initSoftInputMode in the adjust-resize case, otherwise it stays null; onDismiss
     * hands it back to ViewUtil for release.
     */
    private var forcedAdjustSizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    override val trackingId: String
        get() = contents.trackingId
    /**
     * Built on first access from contents and config, which init assigns, passing this controller
     * so the view manager can call back into it.
     */
    val viewManager: BaseViewManager by lazy { contents.getViewManagerInternal(this, config) }
    val url: String
    override val userData: HashMap<String, String>
        get() = config.userData
    val contentView: View
        get() = viewManager.contentView

    fun initSystemBarsVisibility(activitySystemBarsVisibility: Pair<Boolean, Boolean>)
    {
        // In immersive mode both the dialog window and its owner activity's window get false for
        // both values; otherwise only the dialog window copies the activity's pair.
        if (config.useImmersiveSticky === WebViewConfig.ImmersiveMode.USE) {
            ViewUtil.setSystemBarsVisibility(dialog.getWindow(), Pair(false, false))
            ViewUtil.setSystemBarsVisibility(dialog.getOwnerActivity()?.getWindow(), Pair(false, false))
        } else {
            ViewUtil.setSystemBarsVisibility(dialog.getWindow(), activitySystemBarsVisibility)
        }
    }

    fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        viewManager.onKeyboardVisibilityChanged(isKeyboardShowing)
    }

    /**
     * A null postData means a plain load; any other value, even an empty array, sends a POST to
     * the same URL, and the elvis fallback only covers postData turning null between the two
     * reads.
     */
    open fun loadUrlOnCreate() {

        // set WebView and load url
        if (contents.postData == null) viewManager.webView?.loadUrl(url) else viewManager.webView?.postUrl(
            url,
            contents.postData ?: ByteArray(0)
        )
    }

    /**
     * Page start passes false to toggleRefreshStop and page finish passes true, so that control
     * follows the loading state along with the progress bar.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        viewManager.setProgressBarVisible(true)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        viewManager.toggleRefreshStop(false)
    }

    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        viewManager.setProgressBarVisible(false)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        viewManager.toggleRefreshStop(true)
        // The error view is shown only when this load failed and hidden again by the next
        // successful finish.
        viewManager.setErrorViewVisible(isError)
        // Cutout info is pushed to the page after every finished load, but only when dimming is
        // off.
        if (!config.useDim) {
            val cutoutManager: BaseCutoutManager? = viewManager.cutoutManager
            cutoutManager?.sendCutoutInfoToWeb(viewManager.webView)
        }
    }

    open fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (!title.isNullOrEmpty() && !title.contains("://") && title.length <= 50) {
            viewManager.titleText?.setText(title)
        } else viewManager.titleText?.setText("")
    }

    /**
     * The custom view callback is not kept here; only the view is added to the main frame.
     */
    override fun addFullScreenView(fullScreenView: View?, callback: WebChromeClient.CustomViewCallback?) {
        viewManager.mainFrame?.addView(fullScreenView)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.setProgress(newProgress)
    }

    fun getWebViewClient(): NMWebViewClient {
        return contents.getWebViewClientInternal(this)
    }

    fun getWebChromeClient(): NMWebChromeClient {
        return contents.getWebChromeClientInternal(this)
    }

    open fun setContentView() {
        dialog.setContentView(viewManager.contentView)
    }

    fun onConfigurationChanged(newConfig: Configuration?) {
        viewManager.onConfigurationChanged(newConfig)
    }

    /**
     * Priority: leave full screen first, then step back through web history, and close only when
     * there is no history left.
     */
    open fun onBackPressed() {
        if (viewManager.webView is NMWebView && (viewManager.webView as NMWebView).isFullScreen) {
            // NOTE: Chromium Custom View 가 전체화면 상태일 때는 닫지 않고 전체화면만 해제한다.
            (viewManager.webView as NMWebView).onHideCustomView()
        } else {
            if (viewManager.webView?.canGoBack() == true) {
                viewManager.webView?.goBack()
            } else {
                onBackPressedClose()
            }
        }
    }

    open fun onBackPressedClose() {
        close(null)
    }

    open fun onOpened() {
        listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
        contents.onOpenedInternal(activity, this)
    }

    /**
     * Contents decides the final result; when it returns null the listener gets no CLOSED event,
     * but the dialog is dismissed in every case.
     */
    override fun close(onClosedResult: WebViewResult?) {

        val result: WebViewResult? = contents.onClosedInternal(activity, this, onClosedResult)
        if (result != null) listener.onEvent(WebViewState.CLOSED, result)
        dialog.dismiss()
    }

    /**
     * The preference is written under the Contents key before closing, so it is stored even if
     * closing fails.
     */
    override fun doNotShowToday() {

        // save "Do not show today"
        WebViewPreference.with(activity, contents.getGlobal().getPreferenceConfig())
            .saveNotShowToday(contents.doNotShowTodayKey)
        close(null)
    }

    /**
     * Releases the layout listener, which may be null, and destroys the web view only when it is
     * an NMWebView.
     */
    open fun onDismiss() {
        ViewUtil.releaseForcedAdjustSize(dialog, forcedAdjustSizeListener)
        val webView = viewManager.webView
        if (webView is NMWebView) {
            webView.onDestroy()
        }
    }

    /**
     * The adjust-resize mode goes through a global layout listener that is kept for onDismiss;
     * every other mode is set directly on the dialog window.
     */
    fun initSoftInputMode(dialog: Dialog) {
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            // adjust-resize is applied through a layout listener
            forcedAdjustSizeListener =
                ViewUtil.applyAdjustResize(dialog)
        } else {
            // set soft input mode
            dialog.window?.setSoftInputMode(softInputMode)
        }
    }

    /**
     * Each read of this property builds a new receiver with its own handler, so the same instance
     * must be used for both registering and unregistering.
     */
    val broadcastReceiver: WebViewBroadcast.WebViewBroadcastReceiver
        get() = object : WebViewBroadcast.WebViewBroadcastReceiver {
            private val handler: Handler = Handler(Looper.getMainLooper())
            override fun onReceive(context: Context?, intent: Intent?) {
                val extras = intent?.extras
                if (extras == null) {
                    Log.w(TAG, "extras is null")
                    return
                }
                Log.d(TAG, extras.toString())

                val action =
                    extras.getString(WebViewBroadcast.EXTRA_ACTION) ?: ""
                // Contents gets the first look at every action; returning true stops all default
                // handling below.
                if (contents.onReceivedBroadcastInternal(activity, action, extras, this@WebViewController)) return
                if (action == WebViewBroadcast.ACTION_CALL_ON_CLOSED) listener.onEvent(
                    WebViewState.CLOSED, WebViewResult.RESULT_OK
                ) else if (action == WebViewBroadcast.ACTION_CALL_ON_REWARDED) listener.onEvent(
                    WebViewState.REWARDED, WebViewResult.RESULT_OK
                ) else if (action == WebViewBroadcast.ACTION_CLOSE) {
                    // A close broadcast with no close id closes any controller, while one with an
                    // id closes only the controller whose trackingId matches.
                    if (extras.get(WebViewBroadcast.EXTRA_CLOSE_ID) != null && extras.get(WebViewBroadcast.EXTRA_CLOSE_ID) != contents.trackingId) return
                    // Int.MIN_VALUE marks a missing result code, which closes with a null result;
                    // a code of 0 with no message becomes WebViewResult(0, "", data).
                    val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE, Int.MIN_VALUE)
                    val message = extras.getString(WebViewBroadcast.EXTRA_MESSAGE)
                    val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
                    close(if (resultCode != Int.MIN_VALUE) WebViewResult(resultCode, message ?: "", data) else null)
                }

                else if (action == WebViewBroadcast.ACTION_ON_RESUME) {
                    // Dropping pending posts means several resumes within 300 ms lead to a single
                    // show and resume, 300 ms after the last one.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({
                        dialog.show()
                        viewManager.webView?.onResume()
                    }, 300)
                } else if (action == WebViewBroadcast.ACTION_ON_PAUSE) viewManager.webView?.onPause() else if (action == WebViewBroadcast.ACTION_ON_STOP) dialog.hide() else if (action == WebViewBroadcast.ACTION_ON_DESTROY) close(
                    null
                ) else if (action == WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED) {
                    // Only the orientation is copied into a fresh Configuration; a missing extra
                    // reads as 0 and the other fields keep their defaults.
                    val newConfig = Configuration()
                    newConfig.orientation =
                        extras.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                    onConfigurationChanged(newConfig)
                } else if (action == WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION || action == WebViewBroadcast.ACTION_ON_SIGNED_SESSION) {
                } else if (action == WebViewBroadcast.ACTION_ON_UPDATED_SESSION) {
                    val prevSession = extras.getInt(WebViewBroadcast.EXTRA_ACTION_CODE)
                } else if (action == WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT) {
                    // The safe cast skips activity results when the web view is not an NMWebView.
                    val newWebView: NMWebView? = viewManager.webView as? NMWebView
                    if (newWebView != null) {
                        newWebView.onActivityResult(extras)
                    }
                } else if (action == WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT) {
                    val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    val permissions = extras.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                    val grantResults = extras.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
                } else Log.w(TAG, "unknown action")
            }
        }

    init {
        this@WebViewController.activity = activity
        this@WebViewController.dialog = dialog
        this@WebViewController.contents = contents
        this@WebViewController.listener = listener
        this@WebViewController.config = config
        contentsName = contents.getGlobal().contentsName
        val kitName = contents.callbackKitName
        // Falls back to the global contents name when Contents gives a null or empty kit name.
        callbackKitName =
            if (kitName.isNullOrEmpty()) contents.getGlobal().contentsName else kitName
        // Read once at construction, so later changes in Contents do not affect initSoftInputMode.
        softInputMode = contents.getSoftInputMode()
        url = contents.url
    }

    companion object {
        private val TAG: String = WebViewController::class.java.name
    }
}
