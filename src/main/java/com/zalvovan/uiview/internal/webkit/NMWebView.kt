/*
 * Configures a WebView subclass at construction with cookie, JavaScript, storage, geolocation and
 * scrolling settings, then relays lifecycle, scroll and activity-result events. The client setters
 * save a chrome or view client only when it is an NMWebChromeClient or NMWebViewClient. The
 * full-screen, title, hide-custom-view, activity-result and error members delegate to those saved
 * clients, and warn or return false when none is saved. Below Lollipop, initialize creates a
 * CookieSyncManager, which onResume and onPause start and stop. Below Android P, the companion
 * reflects a static BrowserFrame field that onDestroy nulls after destroy().
 */
package com.zalvovan.uiview.internal.webkit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.WebViewBroadcast

import java.lang.reflect.Field

class NMWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    @Deprecated("")
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(context, attrs, defStyleAttr, privateBrowsing)

    companion object {
        private val TAG = NMWebView::class.java.name

        // Stays null on Android P and later, or when the lookup throws, which makes the reset in
        // onDestroy do nothing.
        private var sConfigCallback: Field? = null

        init {
            // Reflection into BrowserFrame is only tried below Android P, and any lookup exception
            // becomes null rather than failing class initialization.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                sConfigCallback = try {
                    val browserFrame: Class<*> = Class.forName("android.webkit.BrowserFrame")
                    val field = browserFrame.getDeclaredField("sConfigCallback")
                    field.apply {
                        isAccessible = true
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Only the overridden setters assign these, so a client of another type leaves the saved value
     * unchanged.
     */
    private var nmWebChromeClient: NMWebChromeClient? = null
    private var nmWebViewClient: NMWebViewClient? = null

    /**
     * Kotlin runs the init block after whichever superclass constructor was used, so every
     * overload gets the same settings.
     */
    init {
        initialize()
    }

    private fun initialize() {
        CookieManager.getInstance().let { cookie ->
            cookie.setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cookie.setAcceptThirdPartyCookies(this, true)
        }

        // Below Lollipop the CookieSyncManager must exist before onResume calls getInstance and
        // startSync.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.createInstance(context)

        settings.apply {
            // WebView settings
            javaScriptEnabled = true
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                setSupportMultipleWindows(true)
            else
                setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true

            // UA값 뒤에 "WebView" 버전 4.8.0.1.3 추가
            userAgentString = "${userAgentString} WebView/4.8.0.1.3"
            // Keeps text zoom at 100 percent, so page text is not scaled by a text zoom setting.
            setTextZoom(100)

            // Mixed contents
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                // Compatibility mode allows some insecure subresources on HTTPS pages instead of
                // blocking all mixed content.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // Geo-location
            setGeolocationEnabled(true)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // The app files directory is used as the path, and the call is skipped when the
                // context or path is null.
                context?.filesDir?.path?.let { setGeolocationDatabasePath(it) }
            }

            setUseWideViewPort(true)
            setLoadWithOverviewMode(true)
            setAllowFileAccess(true)
            setAllowContentAccess(true)

            // Cache
            setCacheMode(WebSettings.LOAD_DEFAULT)
            setDatabaseEnabled(true)
            setDomStorageEnabled(true)

            // Don't save form data
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                setSaveFormData(false)

            // Don't use WebView zoom utility
            setDisplayZoomControls(false)

            // Scroll bar
            scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            isScrollbarFadingEnabled = true
        }

        // Content debugging is switched on for all WebViews in the process when logging is
        // enabled, and it is never switched off here.
        if (Configuration.getUseLog())
            WebView.setWebContentsDebuggingEnabled(true)
    }

    override fun onResume() {
        super.onResume()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.getInstance()?.startSync()
    }

    override fun onPause() {
        // Syncing stops before the superclass pauses, which mirrors onResume, where it starts
        // after the superclass resumes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.getInstance()?.stopSync()

        super.onPause()
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)

        if (client is NMWebChromeClient)
            nmWebChromeClient = client
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)

        if (client is NMWebViewClient)
            nmWebViewClient = client
    }

    /**
     * Without a saved NMWebChromeClient this logs a warning and reports false.
     */
    val isFullScreen: Boolean
        get() {
            nmWebChromeClient?.let {
                return it.isFullScreen()
            } ?: run {
                Log.w(TAG, "'NMBWebChromeClient' is required to run 'isFullScreen()'")
                return false
            }
        }

    fun onHideCustomView() {
        nmWebChromeClient?.onHideCustomView() ?: run {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'onHideCustomView()'")
        }
    }

    /**
     * For example, a view 800 px high with a scroll range of 2400 is scrollable, while a range of
     * 800 is not.
     */
    val isScrollable: Boolean
        get() = (height < computeVerticalScrollRange())

    val verticalScrollOffset: Int
        get() = (computeVerticalScrollOffset())

    fun setTitle(title: String?) {
        nmWebChromeClient?.onReceivedTitle(this, title) ?: run {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'setTitle()'")
        }
    }

    /**
     * Detaches from the parent, removes child views, clears only the in-memory cache (false keeps
     * disk files) and destroys the view. Below Android P it then nulls the reflected static field,
     * rethrowing any failure as a RuntimeException.
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy")
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        clearCache(false)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            destroyDrawingCache()
        }

        destroy()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Clear the static BrowserFrame config callback via reflection
            try {
                sConfigCallback?.set(null, null)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * With no saved chrome client, the result is dropped without a warning.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        nmWebChromeClient?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Missing codes read as 0, and a missing bundle becomes empty extras. A missing data string is
     * parsed as an empty string.
     */
    fun onActivityResult(extras: Bundle) {
        val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
        val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE)
        val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
        val bundle = extras.getBundle(WebViewBroadcast.EXTRA_EXTRAS)

        val intent = Intent()
        intent.putExtras(bundle ?: Bundle())
        intent.data = Uri.parse(data ?: "")

        onActivityResult(requestCode, resultCode, intent)
    }

    fun isError(): Boolean {
        // Returns false when no NMWebViewClient has been saved.
        return nmWebViewClient?.isError ?: false
    }

    // Listener notified from onScrollChanged
    private var onScrollListener: OnScrollChangeListener? = null
    fun setOnScrollChangeListenerCompat(scrollListener: OnScrollChangeListener?) {
        onScrollListener = scrollListener
    }

    interface OnScrollChangeListener {
        fun onScrollChange(
            view: NMWebView?,
            left: Int,
            top: Int,
            oldLeft: Int,
            oldTop: Int
        )
    }

    override fun onScrollChanged(
        left: Int,
        top: Int,
        oldLeft: Int,
        oldTop: Int
    ) {
        super.onScrollChanged(left, top, oldLeft, oldTop)

        // The listener runs after the superclass handles the scroll and receives both the new and
        // the old offsets.
        onScrollListener?.onScrollChange(this, left, top, oldLeft, oldTop)
    }
}
