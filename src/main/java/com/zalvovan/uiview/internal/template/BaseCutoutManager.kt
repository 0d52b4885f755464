/*
 * On Android P and later, while both flags from ViewUtil.getSystemBarsVisibility are false, this
 * reads the display cutout from a root view's window insets and stores the orientation, the safe
 * insets and the notch rectangles that those insets don't already cover. init must run first. It
 * sets the immersive flag, handles the current insets once, and then installs a listener so that
 * each later inset pass replaces cutoutInfo and calls onChangedCutout. sendCutoutInfoToWeb then
 * asks the page whether the subclass-named JavaScript function exists and, if it does, calls it
 * with the subclass-supplied parameter text.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Insets
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

abstract class BaseCutoutManager(protected val activity: Activity) {
    companion object {
        @JvmStatic
        private val TAG = BaseCutoutManager::class.java.name
    }

    data class CutoutInfo(
        val screenOrientation: Int,
        val safeInsetTop: Int,
        val safeInsetBottom: Int,
        val safeInsetLeft: Int,
        val safeInsetRight: Int,
        val notchPosition: ArrayList<Rect>
    )

    /**
     * Null until the listener first runs, and replaced as a whole on each inset pass.
     */
    var cutoutInfo: CutoutInfo? = null

    /**
     * Only init sets this. While it is false, sendCutoutInfoToWeb returns without touching the
     * page.
     */
    private var activityImmersiveMode = false

    /**
     * Ignores rootView and webView, so callers still pass them to init and sendCutoutInfoToWeb.
     */
    @Deprecated("4.7.1.0")
    constructor(activity: Activity, rootView: View?, webView: WebView?) : this(activity) { }

    abstract val jsCutoutFunctionName: String?

    abstract val jsCutoutFunctionParam: String?

    fun init(rootView: View?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        val sysBars = ViewUtil.getSystemBarsVisibility(activity.window)

        // If either flag is true, init returns here and no listener is installed.
        activityImmersiveMode = !sysBars.first && !sysBars.second
        if (!activityImmersiveMode) {
            Log.d(TAG, "init : not ImmersiveMode")
            return
        }

        if (rootView == null) {
            Log.d(TAG, "init : rootView is null")
            return
        }

        Log.d(TAG, "init")

        val listener = object : View.OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
                // Without a reported cutout, fall back to an empty one
                val displayCutout = insets?.displayCutout ?: run {
                    Log.d(TAG, "onApplyWindowInsets : displayCutout is null")

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val fallbackInsets = Insets.of(0, 0, 0, 0)
                        DisplayCutout(fallbackInsets, null, null, null, null)
                    } else {
                        DisplayCutout(null, null)
                    }
                }

                val top = displayCutout.safeInsetTop
                val bottom = displayCutout.safeInsetBottom
                val left = displayCutout.safeInsetLeft
                val right = displayCutout.safeInsetRight

                Log.d(TAG, "safeInsets(original): $left, $top, $right, $bottom")

                // Runs on every pass before cutoutInfo is replaced, so during this call cutoutInfo
                // still holds the previous pass's values.
                onChangedCutout(displayCutout)

                // Full display height, used to turn the bottom safe inset into a y coordinate for
                // the rect test below.
                val displayHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.windowManager.maximumWindowMetrics.bounds.height()
                } else {
                    val realMetrics = DisplayMetrics()
                    activity.windowManager.defaultDisplay.getRealMetrics(realMetrics)
                    realMetrics.heightPixels
                }

                // Keep only notch rects not already covered by the top/bottom safe insets
                val outRects = ArrayList<Rect>()
                // Example with a top inset of 80: a rect whose bottom is 80 is dropped. With a
                // height of 2400 and a bottom inset of 100, a rect whose top is at 2300 or lower
                // is dropped. A zero inset never drops a rect on its side.
                displayCutout.boundingRects.forEach { rect ->
                    if (top != 0 && top >= rect.bottom) {
                        Log.d(TAG, "skip top notch rect")
                    } else if (bottom != 0 && displayHeight - bottom <= rect.top) {
                        Log.d(TAG, "skip bottom notch rect")
                    } else {
                        outRects.add(rect)
                    }
                }

                // Orientation is read at listener time, so it matches the insets just handled.
                cutoutInfo = CutoutInfo(
                    activity.resources.configuration.orientation,
                    top,
                    bottom,
                    left,
                    right,
                    outRects
                )
                return insets
            }
        }

        // The listener only fires on later dispatches, so the current insets are applied once by
        // hand. This is skipped if the decor view has no insets yet.
        val initInsets = activity.window?.decorView?.rootWindowInsets
        initInsets?.let { listener.onApplyWindowInsets(rootView, it) }
        rootView.setOnApplyWindowInsetsListener(listener)
    }

    abstract fun onChangedCutout(cutout: DisplayCutout)

    fun sendCutoutInfoToWeb(webView: WebView?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        if (webView == null) {
            Log.d(TAG, "webview is null")
            return
        }

        if (!activityImmersiveMode) {
            Log.d(TAG, "sendCutoutInfoToWeb : not ImmersiveMode")
            return
        }

        if (cutoutInfo == null) {
            Log.d(TAG, "sendCutoutInfoToWeb : cutoutInfo is null")
            return
        }

        if (jsCutoutFunctionName == null) {
            Log.d(TAG, "jsCutoutFunctionName is null")
            return
        }

        // Call the js function only if the page defines it
        webView.evaluateJavascript("typeof $jsCutoutFunctionName", object : ValueCallback<String?> {
            override fun onReceiveValue(value: String?) {
                // The typeof result comes back as a JSON-quoted string, so it is compared with the
                // quoted word, ignoring case.
                if (!value.isNullOrEmpty() && "\"function\"".equals(value, true)) {
                    Log.d(TAG, "Called js cutout function : $jsCutoutFunctionParam")
                    // A null parameter yields a call with no arguments, and the call's result is
                    // not read.
                    webView.evaluateJavascript("$jsCutoutFunctionName(${jsCutoutFunctionParam ?: ""})", null)
                } else {
                    Log.d(TAG, "not defined js cutout function")
                }
            }
        })
    }
}
