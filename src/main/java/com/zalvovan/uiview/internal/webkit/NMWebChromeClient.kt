/*
 * Bridges a WebView's browser-side events to native UI and to the BaseWebViewController that owns
 * it. JavaScript alert and confirm calls become native dialogs. Page progress, titles and
 * fullscreen video are passed on to the controller. New-window requests are redirected into the
 * current WebView. A file-upload request stores the page's callback and opens an image picker
 * through the controller's activity. The pick reaches the page only when that activity's result is
 * passed to onActivityResult here, which answers the stored callback and then clears it. The
 * fullscreen view and its callback are kept in fields that are shared by onShowCustomView,
 * onHideCustomView and isFullScreen.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil

open class NMWebChromeClient(
    protected val controller: BaseWebViewController
) : WebChromeClient() {

    companion object {
        private val TAG = WebChromeClient::class.java.name
        /**
         * Request code for the picker launched in startImageSelectActivity; onActivityResult acts
         * only on results that carry this same code.
         */
        private const val REQUEST_CODE_FILE_UPLOADER = 0x9f7c //40828
    }

    protected var customView: View? = null
    protected var customViewCallback: CustomViewCallback? = null
    /**
     * Pending upload callbacks: the single-Uri form is filled through openFileChooser, the array
     * form through onShowFileChooser.
     */
    private var valueCallback: ValueCallback<Uri>? = null
    private var valueCallbackForLollipop: ValueCallback<Array<Uri>>? = null

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {

        // Returning true tells WebView this client handles the dialog, so the JsResult must always
        // be confirmed or cancelled, or the page's script stays blocked. With no Activity to host
        // a dialog, it is cancelled at once.
        val activity = view?.context as? Activity
            ?: return run {
                Log.w(TAG, "activity is null")
                result?.cancel()
                true
            }

        if (activity.isFinishing) {
            Log.w(TAG, "onJsAlert. activity is finishing")
            result?.cancel()
            return true
        }

        DialogUtil.showDialog(activity) { builder ->
            builder.setMessage(message)
                .setPositiveButton(activity.getString(android.R.string.ok)) { _, _ ->
                    result?.confirm()
                }
                .setOnCancelListener {
                    // An alert has only one outcome, so dismissing it with back counts as OK too.
                    result?.confirm()
                }
        }
        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {

        val activity = view?.context as? Activity
            ?: return run {
                Log.w(TAG, "activity is null")
                result?.cancel()
                true
            }

        if (activity.isFinishing) {
            Log.w(TAG, "onJsConfirm. activity is finishing")
            result?.cancel()
            return true
        }

        DialogUtil.showDialog(activity) { builder ->
            builder.setMessage(message)
                .setPositiveButton(activity.getString(android.R.string.ok)) { _, _ ->
                    result?.confirm()
                }
                .setNegativeButton(activity.getString(android.R.string.cancel)) { _, _ ->
                    result?.cancel()
                }
                .setOnCancelListener {
                    // Dismissing the dialog without a button makes the page's confirm() return
                    // false, the same as Cancel.
                    result?.cancel()
                }
        }
        return true
    }

    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        Log.w("Console Webview", cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId())
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        Log.v(TAG, "onShowFileChooser")
        // Only one upload callback is held; it is answered and cleared in onActivityResult.
        valueCallbackForLollipop = filePathCallback
        startImageSelectActivity(fileChooserParams)
        return true
    }

    /**
     * These openFileChooser overloads all use one path and ignore acceptType and capture.
     */
    fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        // For Android < 3.0
        Log.v(TAG, "openFileChooser For Android < 3.0")
        this.openFileChooserInternal(uploadMsg)
    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        // For For Android 3.0+
        Log.v(TAG, "openFileChooser For For Android 3.0+")
        this.openFileChooserInternal(uploadMsg)
    }

    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        // For For Android 4.1+
        Log.v(TAG, "openFileChooser For For Android 4.1+")
        this.openFileChooserInternal(uploadMsg)
    }

    private fun openFileChooserInternal(uploadMsg: ValueCallback<Uri>) {
        valueCallback = uploadMsg
        startImageSelectActivity()
    }

    /**
     * Always asks for images through ACTION_OPEN_DOCUMENT, whatever accept types the page gives.
     * Multiple selection is allowed only when params say MODE_OPEN_MULTIPLE, so the legacy path
     * with null params always picks one file.
     */
    protected fun startImageSelectActivity(fileChooserParams: FileChooserParams?) {
        val i = Intent()
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.type = "image/*"
        i.action = Intent.ACTION_OPEN_DOCUMENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            Log.d(TAG, "onShowFileCooser: MODE_OPEN_MULTIPLE")
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        controller.activity.startActivityForResult(
            i,
            REQUEST_CODE_FILE_UPLOADER
        )
    }
    protected fun startImageSelectActivity() {
        startImageSelectActivity(null)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int)
    {
        controller.onProgressChanged(view, newProgress)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        Log.v(TAG, "onShowCustomView")
        customView = view
        customViewCallback = callback
        // A View can have only one parent, so it is detached before the controller adds it;
        // otherwise adding it would throw IllegalStateException.
        view?.parent?.let { (it as ViewGroup).removeView(customView) }

        controller.addFullScreenView(view, callback)

    }

    /**
     * The requested orientation is ignored.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        (customView?.parent as? ViewGroup)?.removeView(customView)
        // Tells WebView the fullscreen view is gone, then clears both fields so isFullScreen
        // returns false.
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
    }

    fun isFullScreen(): Boolean {
        // True only while the custom view is attached somewhere; a view that was stored but has
        // since been detached counts as not fullscreen.
        return customView?.parent != null
    }

    override fun onCreateWindow(
        currentWebView: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        Log.v(TAG, "onCreateWindow")

        // Without a context, true is returned but resultMsg is never sent.
        val context = currentWebView?.context
            ?: return run {
                Log.w(TAG, "context is null")
                true
            }

        // Pages opened in a new window are loaded in the current WebView instead
        val webView = WebView(context)
        // A throwaway WebView takes the popup. When it starts its first page, for example a
        // target=_blank link, that URL is loaded in the current WebView and the throwaway one
        // stops.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                currentWebView?.loadUrl(url)
                view?.stopLoading()
            }
        }

        // Handing the new WebView back through the transport message is what lets WebView go on
        // with the popup navigation.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = webView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        Log.v(TAG, "onReceivedTitle. title: $title")
        controller.onReceivedTitle(view, title)
        CookieUtil.sync()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            REQUEST_CODE_FILE_UPLOADER -> {
                if (data == null) {
                    Log.w(TAG, "data is null")
                }
                // A URI is taken only on RESULT_OK with data; a cancelled picker gives null.
                val result = if (resultCode == Activity.RESULT_OK && data != null) {
                    data?.data
                } else {
                    null
                }

                // The legacy callback gets the single URI or null, then is cleared so a later
                // chooser starts fresh.
                this@NMWebChromeClient.valueCallback?.run { onReceiveValue(result) }
                this@NMWebChromeClient.valueCallback = null

                this@NMWebChromeClient.valueCallbackForLollipop?.run {
                    // For multi-select, clipData comes first: three picked images give an array of
                    // three URIs. If there is no clipData, a single data URI gives one element,
                    // and a cancel gives an empty array.
                    val clipData = if (resultCode == Activity.RESULT_OK) data?.clipData else null
                    if (clipData != null && clipData.itemCount > 0) {
                        onReceiveValue(Array(clipData.itemCount) { clipData.getItemAt(it).uri })
                    } else if (result == null) {
                        onReceiveValue(arrayOf<Uri>())
                    } else {
                        onReceiveValue(arrayOf<Uri>(result))
                    }
                }
                this@NMWebChromeClient.valueCallbackForLollipop = null
            }
        }
    }
}
