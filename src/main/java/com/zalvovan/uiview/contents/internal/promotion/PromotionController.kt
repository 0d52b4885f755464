/*
 * Drives a dialog that shows a list of promotions one web view at a time, reading its position
 * from promotionIndex, which this class reads but never advances itself. Page, title, progress and
 * history callbacks reach the base controller only when they come from the web view the view
 * manager currently holds, so events from other web views are dropped. When contents are shown
 * invisibly, the dialog is revealed when the current page finishes or after a fixed delay,
 * whichever comes first. Close, back and do-not-show-today actions send a log and then either
 * switch to the next web view or close the dialog.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

internal class PromotionController(activity: Activity, dialog: Dialog,
                                  private val promotionContents: Promotion, listener: OnWebViewEventListener,
                                  config: WebViewConfig.Value) : WebViewController(activity, dialog, promotionContents, listener, config) {
    var promotionIndex: Int = 0
    internal var purchaseCallback: String? = null
    val promotionList: List<PromotionData>?
        get() = promotionContents.promotionList
    val currentPromotion: PromotionData?
        get() = if (promotionIndex < promotionList?.size ?: 0) promotionList?.get(promotionIndex) else null

    /**
     * Non-null only while a delayed show is pending. showDialogWhenPageFinished uses it as its
     * flag.
     */
    private var delayedShowHandler: Handler? = null

    override fun loadUrlOnCreate() {
        Log.d(TAG, "loadUrlOnCreate")
        showDialogDelayed()
    }

    fun closePromotion() {
        val viewManager = viewManager
        // When nextWebView returns true, the show log reads currentPromotion and promotionIndex as
        // they are after that call. When it returns false, or the view manager is another type,
        // the dialog closes.
        if (viewManager is PromotionViewManager && viewManager.nextWebView()) {
            val url = viewManager.webView?.url
            fixKitkatBug(url)

            PromotionLog.sendShowLog(this@PromotionController.activity.applicationContext, currentPromotion, promotionIndex)

        } else {
            close()
        }
    }

    fun onClickClose(): Boolean {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1)
        closePromotion()
        return true
    }

    fun onClickErrorView(): Boolean {
        PromotionLog.sendClickLog(currentPromotion, promotionIndex, 6)
        return false
    }

    override fun onBackPressedClose() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1)
        closePromotion()
    }

    fun onReceivedPurchaseResult(resultCode: String?, resultMessage: String?, productCode: String?) {
        // Each argument is escaped so quotes, backslashes and line breaks cannot end the
        // single-quoted literal. A null argument escapes to null and is inserted as the text null
        // between the quotes.
        val javaScript = "javascript:$purchaseCallback('${escapeJavaScript(resultCode)}', '${escapeJavaScript(resultMessage)}', '${escapeJavaScript(productCode)}')"
        Log.d(TAG, "webview sendPurchaseResult $javaScript")

        viewManager.webView?.loadUrl(javaScript)
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private fun escapeJavaScript(value: String?): String? {
        // Backslashes are replaced first so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s.
        return value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "\\r")
    }

    override fun doNotShowToday() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 2)
        // The not-show-today mark is keyed by the current promotion's URL and saved before
        // closePromotion, which may change which promotion is current.
        WebViewPreference.with(activity, contents.getGlobal().getPreferenceConfig())
                .saveNotShowToday(currentPromotion?.url)
        closePromotion()
    }

    private fun isCurrentWebView(view: WebView?): Boolean {
        // Compares against the web view the view manager holds at call time, which changes when
        // nextWebView switches views.
        return view == viewManager.webView
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (isCurrentWebView(view)) {
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        // Runs before the current-view check because it does its own check and returns at once
        // when no delayed show is pending.
        showDialogWhenPageFinished(view, url)

        if (isCurrentWebView(view)) {
            Log.d(TAG, "isWebViewVisible onPageFinished")

            val viewManager = viewManager
            if (viewManager is PromotionViewManager) {
                viewManager.syncScrollArrow()
            }

            fixKitkatBug(url)
            super.onPageFinished(view, url, isError)
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        if (isCurrentWebView(view)) {
            super.doUpdateVisitedHistory(view, url, isReload)
        }
    }

    private fun showDialogDelayed() {
        // Nothing is scheduled unless contents are shown invisibly.
        if (!contents.isShowInvisibly()) {
            return
        }

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // After the timeout, the dialog is shown only if the index is still 0. Otherwise this
            // timer does nothing and delayedShowHandler stays set.
            if (promotionIndex == 0) {
                Log.d(TAG, "showDialogDelayed")
                dialog.show()
                delayedShowHandler = null
            }
        }, SHOW_DIALOG_TIMEOUT)
        // The handler is stored after posting, and the runnable clears it when it shows the
        // dialog.
        delayedShowHandler = handler
    }

    private fun showDialogWhenPageFinished(view: WebView?, url: String?) {
        if (delayedShowHandler == null) {
            return
        }

        if (isCurrentWebView(view)) {
            Log.d(TAG, "showDialogWhenPageFinished")

            // 기다렸던 Dialog 노출
            delayedShowHandler?.removeCallbacksAndMessages(null)
            delayedShowHandler = null
            dialog.show()
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (isCurrentWebView(view)) {
            super.onReceivedTitle(view, title)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (isCurrentWebView(view)) {
            super.onProgressChanged(view, newProgress)
        }
    }

    // 4.4 전용 조치임을 명시!
    private fun fixKitkatBug(url: String?) {
        // Runs only on API level 19.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            return
        }
        val data = currentPromotion ?: return

        // Only purchase-type promotions get the call, and only when the loaded URL matches the
        // promotion URL, compared ignoring case.
        if (data.contentsType == PromotionData.CONTENTS_TYPE_PURCHASE && data.url.equals(url, ignoreCase = true)) {
            Log.d(TAG, "call callLoadDeeplink() for KITKAT")
            viewManager.webView?.loadUrl("javascript:callLoadDeeplink()")
        }
    }

    companion object {
        private val TAG = PromotionController::class.java.name

        /**
         * Milliseconds to wait before showing the dialog even if the page has not finished.
         */
        private const val SHOW_DIALOG_TIMEOUT = 2000L
    }
}
