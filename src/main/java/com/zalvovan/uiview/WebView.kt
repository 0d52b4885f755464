/*
 * Builds and shows a web content dialog through a fluent chain: a WebView wraps a Contents,
 * optionally takes a listener and an instance config, and show() opens it. Companion maps hold
 * per-class preset configs and per-class flags that block a second pending show. While the session
 * is not initialized, show() is queued on the session; it then loads the URL and opens a
 * WebViewDialog on the UI thread. buildConfig merges the config layers and stores the result as
 * the next preset.
 */
package com.zalvovan.uiview

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import kotlin.reflect.KClass

class WebView(internal val contents: Contents) {
    companion object {
        const val VERSION = "4.8.0.1.3"
        internal val TAG = WebView::class.java.name

        /**
         * Preset configs keyed by getContentsName, read once when each WebView is constructed and
         * overwritten by every non-deep-link buildConfig.
         */
        private val contentsPreConfig = HashMap<String, WebViewConfig>()
        /**
         * Keyed by the runtime class name; true from queuing a deferred show until the wrapped
         * listener sees CLOSED, FAILED or OPENED.
         */
        private var isWaitingForShow = HashMap<String, Boolean>()

        @JvmStatic
        fun contents(contents: Contents): WebView {
            return WebView(contents)
        }

        @JvmStatic
        fun contents(url: String): WebView {
            return WebView(CommonWebView(url))
        }

        fun <T : Contents> setConfig(contentsCls: KClass<out T>, webViewConfig: WebViewConfig) {
            setConfig(contentsCls.java, webViewConfig)
        }

        @JvmStatic
        fun <T : Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            val message = "Parameters" +
                    "\nContents : ${contentsCls.simpleName}" +
                    ", WebViewConfig : $webViewConfig"
            Log.APICalled("void WebView.setConfig()", message)
            Log.d(TAG, message)
            // A Contents type whose global marks setConfig as disabled keeps its current preset;
            // nothing is stored.
            if (Contents.GLOBALS[contentsCls.kotlin]?.getDisableSetConfig() == true) {
                Log.d(TAG, "DisableSetConfig")
                return
            }

            val contentsName = getContentsName(contentsCls)
            contentsPreConfig[contentsName] = webViewConfig
        }

        private fun <T : Contents> getContentsName(contentsCls: Class<out T>): String {
            // Custom contents are keyed by their superclass unless that superclass is a Contents base class.
            return if (contentsCls.superclass != null &&
                contentsCls.superclass?.name?.contains(
                    "Contents"
                ) == false
            ) contentsCls.superclass!!.name else contentsCls.name
        }

        @JvmStatic
        fun close() {
            Log.APICalled("void WebView.close()", null)
            WebViewBroadcast.requestClose()
        }
    }

    /**
     * Snapshotted at construction, so a later setConfig for the same class does not reach this
     * instance.
     */
    private var preConfig: WebViewConfig? = contentsPreConfig[getContentsName(contents::class.java)]

    private var listener: OnWebViewEventListener? = null
    private var config: WebViewConfig? = null

    fun listener(onWebViewEventListener: OnWebViewEventListener): WebView {
        // Wraps the caller's listener so each event is logged as a show() callback before being
        // forwarded; calling this again replaces the previous wrapper.
        listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Log.d(TAG, "WebView.show_callback ${state.name}")
                Log.APICallback("void WebView.show()", state.name)
                onWebViewEventListener.onEvent(state, result)
            }
        }
        return this
    }

    fun config(config: WebViewConfig): WebView {
        this.config = config
        return this
    }

    fun show() {
        val message = "Parameters\nContents : ${contents.getGlobal().contentsName}"
        Log.APICalled("void WebView.show()", message)
        Log.d(TAG, message)
        showWhenLoadedGMC2()
    }

    private fun showWhenLoadedGMC2() {
        // A second show for the same class while one is still pending fails with code 9 instead of
        // queuing twice.
        if (isWaitingForShow[contents::class.java.name] == true) {
            val result = resultFactory.create(9)
            Log.e(TAG, result.message)
            listener?.onEvent(WebViewState.FAILED, result)
            return
        }

        when (SessionImpl.getInstance().status) {
            SessionStatus.NONE,
            SessionStatus.INITIALIZING -> {
                // Without the wait-for-GMC2 option, an uninitialized session is reported as
                // failure code 3 right away.
                if (!contents.getGlobal().getWaitForGMC2Loaded()) {
                    val result = resultFactory.create(3)
                    Log.e(TAG, result.message)
                    listener?.onEvent(WebViewState.FAILED, result)
                    return
                }

                Log.d(TAG, "session not initialized. waiting...")
                Log.d(TAG, "SessionImpl.getInstance().queue.add(show)")
                // Set before queuing so a repeat show() is rejected until the deferred run reaches
                // a terminal state.
                isWaitingForShow[contents::class.java.name] = true
                SessionImpl.getInstance().queue.add(Runnable {
                    Log.d(TAG, "reserved show start")
                    showImmediately()
                })
                return
            }
            else -> {}
        }

        showImmediately()
    }

    private fun showImmediately() {
        // Adds handlers that clear the pending flag on every terminal state; on OPENED,
        // non-deep-link contents also register this instance's listener with WebViewPlugin for
        // deep links.
        val listener = OnWebViewEventListener.addCallback(
            this@WebView.listener, hashMapOf(
                WebViewState.CLOSED to { isWaitingForShow[contents::class.java.name] = false },
                WebViewState.FAILED to { isWaitingForShow[contents::class.java.name] = false },
                WebViewState.OPENED to {
                    isWaitingForShow[contents::class.java.name] = false
                    if (!contents.fromDeepLink) WebViewPlugin.onDeepLinkListener = this@WebView.listener
                }
            )
        )

        // With no current activity the show fails with code 3, the same code as an uninitialized
        // session.
        val activity = ActivityManager.getInstance().activity ?: run {
            val result = resultFactory.create(3)
            Log.w(TAG, result.message)
            listener.onEvent(WebViewState.FAILED, result)
            return
        }

        // The trailing block is checked when loadUrl invokes it: a finishing activity fails with
        // code 10, and an already visible dialog for these contents fails with code 8 unless
        // opened from a deep link.
        contents.loadUrl(activity, listener) {
            if (activity.isFinishing) {
                val result = resultFactory.create(10)
                Log.w(TAG, result.message)
                listener.onEvent(WebViewState.FAILED, result)
                return@loadUrl
            }
            if (!contents.fromDeepLink && WebViewDialog.isShowing(contents)) {
                val result = resultFactory.create(8)
                Log.w(TAG, result.message)
                listener.onEvent(WebViewState.FAILED, result)
                return@loadUrl
            }

            // The dialog is created on the UI thread; invisible contents are shown and then
            // immediately hidden, so the dialog exists without being visible.
            activity.runOnUiThread {
                WebViewDialog(activity, contents, listener, buildConfig()).apply {
                    show()
                    if (contents.isShowInvisibly()) {
                        hide()
                    }
                }
            }
        }
    }

    private val resultFactory: WebViewResult.Factory by lazy { WebViewResult.Factory(contents.getGlobal().getContentsCode()) }

    internal fun buildConfig(): WebViewConfig.Value {
        // Contents Class에서 설정된 config가 base이며,
        val config = contents.getDefaultConfig().apply {
            // setConfig로 얻은 config로 업데이트하고,
            if (this@WebView.config?.isSetViewConfig() == true) {
                Log.d(TAG, "buildConfig : viewConfig ${this@WebView.config}")
                updateViewConfig(this@WebView.config)
            } else {
                Log.d(TAG, "buildConfig: preViewConfig $preConfig")
                updateViewConfig(preConfig)
            }
            // config로 최종 업데이트한다.
            updateWebConfig(this@WebView.config)

            // Applied after the caller's settings, so GMC2 values override them; only forcedConfig
            // comes later.
            setByGMC2()

            // forcedConfig로 통제되어지고,
            contents.getForcedConfig()?.let {
                Log.d(TAG, "buildConfig: forcedConfig $it")
                update(it)
            }
        }

        // deeplink로 열린경우, 클래스별 config을 저장하고 있어야 하므로 갱신하지 않는다.
        if (!contents.fromDeepLink) {
            // Stores the merged config as the preset, so the next WebView of this class starts
            // from it.
            setConfig(contents::class.java, config)
        }

        return config.build()
    }
}
