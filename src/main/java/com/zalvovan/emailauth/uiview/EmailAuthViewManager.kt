/*
 * Binds the email-auth layout to the base ViewManager. Each overridden view property looks up its
 * view by id on every access, so it stays null until the layout is inflated. The class adds a back
 * button that steps back through web history or closes the view, and a cutout manager that ignores
 * cutouts. In landscape, while the keyboard is shown, it hides the title bar and stretches the
 * dimmed layout, then restores both when the keyboard goes away.
 */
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

    /**
     * Holds the dimmed layout's height saved before the first landscape-keyboard stretch. A value
     * of 0 means nothing has been saved, and the height is restored only when this is nonzero.
     */
    private var dimmedOriginHeight = 0
    override fun inflate(): View {
        return inflate(R.layout.nm_email_auth_authenticate_view)
    }

    override val dimmedLayout: ViewGroup?
        get() = findViewById(R.id.nm_email_auth_dimmed)

    override val titleText: TextView?
        get() = findViewById(R.id.nm_email_auth_title)

    override val titleBar: ViewGroup?
        get() = findViewById(R.id.nm_email_auth_title_bar)

    override val closeButton: Button?
        get() = findViewById(R.id.nm_email_auth_close)

    override val errorLayout: ViewGroup?
        get() = findViewById(R.id.nm_email_auth_error_layout)

    override val progressBar: ProgressBar?
        get() = findViewById(R.id.nm_email_auth_progressbar)

    override val webView: WebView?
        get() = findViewById(R.id.nm_email_auth_webview)

    private val backButton: Button?
        get() = findViewById(R.id.nm_email_auth_back)

    private val inProgressView: View?
        get() = findViewById(R.id.nm_email_auth_inprogress_frame)


    override fun initCustomViews(customViews: Map<String, View?>?) {
        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val controller = controller
                // When the web view is missing or has no history, the back button closes the whole
                // view instead of navigating.
                if (webView != null && webView!!.canGoBack()) {
                    webView?.goBack()
                } else {
                    (controller as BaseWebViewController).close()
                }
            }
        })
    }

    override val cutoutManager: BaseCutoutManager by lazy {
        // No JavaScript cutout function is named and cutout changes are ignored, so the cutout has
        // no effect on this layout.
        object : BaseCutoutManager(controller.activity, null, null) {
            override val jsCutoutFunctionName: String?
                get() = null


            override val jsCutoutFunctionParam: String?
                get() = null

            override fun onChangedCutout(cutout: DisplayCutout) {}
        }
    }

    private fun setKeyboardMode(orientation: Int, isKeyboardShowing: Boolean? = null) {
        val dimmedLayout = dimmedLayout
        var parameter = dimmedLayout?.layoutParams
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && true == isKeyboardShowing) {
            titleBar?.visibility = View.GONE
            // The height is captured only once. Without this guard, a second stretch would read
            // MATCH_PARENT back from the params and save it in place of the real height.
            if (dimmedOriginHeight == 0) {
                dimmedOriginHeight = parameter?.height ?: 0
            }
            parameter?.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            titleBar?.visibility = View.VISIBLE
            // Suppose 600 was saved earlier; the height is put back to 600 here. If nothing was
            // saved, the params keep their current height.
            if (dimmedOriginHeight != 0 && parameter != null) {
                parameter.height = dimmedOriginHeight
            }
        }
        // The params are assigned back to the view so that the changed height is applied.
        dimmedLayout?.layoutParams = parameter
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        setKeyboardMode(activity.resources.configuration.orientation, isKeyboardShowing)
    }

    override fun onOrientationChanged(orientation: Int) {
        // An orientation change passes no keyboard state, so it always takes the restore branch,
        // showing the title bar and restoring any saved height.
        setKeyboardMode(orientation)
    }

    /**
     * Shows or hides the in-progress frame, and does nothing if the layout has no such frame.
     */
    fun setInProgressVisible(isVisible: Boolean) {
        inProgressView?.let { it.visibility = if (isVisible) View.VISIBLE else View.GONE }
    }
}
