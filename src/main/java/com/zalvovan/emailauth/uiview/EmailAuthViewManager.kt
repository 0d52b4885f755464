package com.zalvovan.emailauth.uiview

import android.content.res.Configuration
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.emailauth.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseWebViewController

internal class EmailAuthViewManager(controller: WebViewController, config: WebViewConfig.Value) : ViewManager(controller, config) {

    private var dimmedOriginHeight = 0
    override fun inflate(): View {
        return inflate(R.layout.nm_email_auth_authenticate_view)
    }

    override fun getDimmedLayout(): ViewGroup? {
        return findViewById(R.id.nm_email_auth_dimmed)
    }

    override fun getTitleText(): TextView? {
        return findViewById(R.id.nm_email_auth_title)
    }

    override fun getTitleBar(): ViewGroup? {
        return findViewById(R.id.nm_email_auth_title_bar)
    }

    override fun getCloseButton(): Button? {
        return findViewById(R.id.nm_email_auth_close)
    }

    override fun getErrorLayout(): ViewGroup? {
        return findViewById(R.id.nm_email_auth_error_layout)
    }

    override fun getProgressBar(): ProgressBar? {
        return findViewById(R.id.nm_email_auth_progressbar)
    }

    override fun getWebView(): WebView? {
        return findViewById(R.id.nm_email_auth_webview)
    }

    private val backButton: Button?
        get() = findViewById(R.id.nm_email_auth_back)

    private val inProgressView: View?
        get() = findViewById(R.id.nm_email_auth_inprogress_frame)


    override fun initCustomViews(customViews: Map<String, View>?) {
        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val controller = controller
                if (webView != null && webView!!.canGoBack()) {
                    webView?.goBack()
                } else {
                    (controller as BaseWebViewController).close()
                }
            }
        })
    }

    override fun getCutoutManager(): BaseCutoutManager {
        return object : BaseCutoutManager(controller.activity, null, null) {
            override fun getJsCutoutFunctionName(): String? {
                return null
            }


            override fun getJsCutoutFunctionParam(): String? {
                return null
            }

            override fun onChangedCutout(cutout: DisplayCutout) {}
        }
    }

    private fun setKeyboardMode(orientation: Int, isKeyboardShowing: Boolean? = null) {
        val dimmedLayout = dimmedLayout
        var parameter = dimmedLayout?.layoutParams
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && true == isKeyboardShowing) {
            titleBar?.visibility = View.GONE
            if (dimmedOriginHeight == 0) {
                dimmedOriginHeight = parameter?.height ?: 0
            }
            parameter?.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            titleBar?.visibility = View.VISIBLE
            if (dimmedOriginHeight != 0 && parameter != null) {
                parameter.height = dimmedOriginHeight
            }
        }
        dimmedLayout?.layoutParams = parameter
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        setKeyboardMode(activity.resources.configuration.orientation, isKeyboardShowing)
    }

    override fun onOrientationChanged(orientation: Int) {
        setKeyboardMode(orientation)
    }

    fun setInProgressVisible(isVisible: Boolean) {
        inProgressView?.let { it.visibility = if (isVisible) View.VISIBLE else View.GONE }
    }
}
