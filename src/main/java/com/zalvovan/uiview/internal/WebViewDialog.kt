/*
 * Full-screen dialog that hosts a web view controller supplied by the contents' global object and
 * forwards its lifecycle to that controller. The constructor sets up the window and syncs cookies.
 * onCreate marks the contents as showing, installs the controller's view, registers the broadcast
 * receiver and keyboard listener, then has the controller load its URL. dismiss reverses those
 * steps and restores the activity's system bar visibility captured at construction. A companion
 * map shared by every instance records open tracking ids per contents name.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.manager.KeyboardManager
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast

internal open class WebViewDialog(
    private val activity: Activity,
    contents: Contents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : Dialog(activity, THEME) {
    companion object {
        private val TAG = WebViewDialog::class.java.name

        val THEME = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.R.style.Theme_Material_NoActionBar
        } else {
            android.R.style.Theme_DeviceDefault_NoActionBar
        }

        /**
         * Maps a contents name to the tracking ids of its open dialogs; isShowing is true while
         * that list is non-empty, and a name never added counts as size 0.
         */
        private val showingMap = HashMap<String, ArrayList<String>>()

        internal fun isShowing(contents: Contents): Boolean {
            return (showingMap[contents.getGlobal().contentsName]?.size ?: 0) > 0
        }

        private fun addShowing(contents: Contents) {
            val contentsName = contents.getGlobal().contentsName
            var idList = showingMap[contentsName]
            if (null == idList) {
                idList = ArrayList()
                showingMap[contentsName] = idList
            }
            idList.add(contents.trackingId)
        }

        private fun removeShowing(contents: Contents) {
            // ArrayList.remove drops one matching id per call, so each addShowing needs one
            // removeShowing; the emptied list stays in the map.
            showingMap[contents.getGlobal().contentsName]?.remove(contents.trackingId)
        }
    }

    private val keyboardManager by lazy {
        KeyboardManager(this)
    }

    /**
     * First read in init, before the dialog is shown, so it holds the activity's own bar state for
     * dismiss to restore.
     */
    private val activitySystemBarsVisibility by lazy {
        ViewUtil.getSystemBarsVisibility(activity.window)
    }

    private val controller by lazy {
        contents.getGlobal().getWebViewControllerInternal(activity, this, contents, listener, config)
    }

    private val receiver by lazy {
        controller.broadcastReceiver
    }

    init {
        setOwnerActivity(activity)
        // Window features must be requested before content is set, which is why this runs in the
        // constructor and not in onCreate.
        window?.let { window ->
            window.requestFeature(Window.FEATURE_NO_TITLE)
            if (config.useDim) {
                window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#b3000000")))
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            // On API 21 to 29 the dialog window is kept from drawing its own system bar
            // backgrounds and translucent navigation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                )
            }
        }
        controller.initSystemBarsVisibility(activitySystemBarsVisibility)
        // From API 28 the activity's cutout mode is copied so the dialog lays out around the notch
        // the same way the activity does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.apply {
                attributes?.apply {
                    layoutInDisplayCutoutMode =
                        activity.window?.attributes?.layoutInDisplayCutoutMode!!
                }
            }
        }
        // Cookie 동기화
        if (contents !is Forum) {
            CookieUtil.setZalvovanCookies(activity, SessionImpl.getInstance().getCommonCookies())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        controller.onOpened()

        Log.d(TAG, "onCreate")
        addShowing(controller.contents)

        // In a secondary process the WebView data directory gets the process name as its suffix;
        // once a WebView exists in the process the call throws IllegalStateException, which is
        // only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (activity.packageName != processName) {
                try {
                    WebView.setDataDirectorySuffix(processName ?: "")
                } catch (e: IllegalStateException) {
                    Log.d(TAG, "WebView already initialized in this process")
                }
            }
        }

        super.onCreate(savedInstanceState)

        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        setContentView(controller.contentView)
        controller.initSoftInputMode(this)
        WebViewBroadcast.registerReceiver(receiver)

        keyboardManager.apply {
            this@WebViewDialog.apply {
                // The dialog's own bars are checked here, not the activity's; when both are hidden
                // the keyboard manager re-hides them on each layout pass below API 30.
                val (statusBar, navigationBar) = ViewUtil.getSystemBarsVisibility(window)
                if (!statusBar && !navigationBar) {
                    isKeepImmersiveMode = true
                }
            }
            register { visible ->
                Log.d(TAG, "keyboard : $visible")
                controller.onKeyboardVisibilityChanged(visible)
            }
        }

        Log.d(TAG, "WebViewDialog url : ${controller.url}")
        val cookie: String? = android.webkit.CookieManager.getInstance().getCookie(controller.url)
        Log.d(TAG, "cookie : $cookie")

        controller.loadUrlOnCreate()
    }

    override fun show() {
        // The window is attached while non-focusable and made focusable right after, so it does
        // not take focus while being shown.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * super is not called, so the back key does not close the dialog by itself.
     */
    override fun onBackPressed() {
        controller.onBackPressed()
    }

    override fun dismiss() {
        Log.d(TAG, "dismiss")
        WebViewBroadcast.unregisterReceiver(receiver)
        keyboardManager.unregister()
        // runOnUiThread runs the block at once on the UI thread; from another thread it is queued
        // and may run after super.dismiss.
        activity.runOnUiThread {
            ViewUtil.setSystemBarsVisibility(activity.window, activitySystemBarsVisibility)
            controller.onDismiss()
        }
        removeShowing(controller.contents)
        // Exceptions from super.dismiss are caught and dropped; the showing record has already
        // been removed by then.
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
    }
}
