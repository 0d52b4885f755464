/*
 * Builds a forum popup around a web view. The popup is a dimmed area sized to a 16:9 box inside
 * the safe area. The close button sits beside or above it depending on orientation. A floating
 * back button steps through web history before closing. The popup size is computed once per
 * orientation after layout settles, cached in dimmedLayoutSize, and reused on later rotations and
 * when the keyboard hides. initMain and initClose apply sizing and button placement at setup;
 * onOrientationChanged calls setContentView, then repeats both steps.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.webview.R

class ForumViewManager(controller: WebViewController, config: WebViewConfig.Value) : ViewManager(controller, config) {
    override val webView: WebView by lazy {
        NMWebView(activity)
    }
    override val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this@ForumViewManager, config) {
            /**
             * Cutout changes need no handling here because getCutoutLongShortMax reads cutoutInfo
             * each time a size is computed.
             */
            override fun onChangedCutout(cutout: DisplayCutout) {}
        }
    }

    /**
     * Keyed by Configuration orientation, holding the (width, height) pixels computed in
     * applyRatio. The only write is in applyRatio and nothing removes entries, so the first size
     * measured for an orientation is reused from then on.
     */
    private val dimmedLayoutSize = HashMap<Int, Pair<Int, Int>>()
    /**
     * Falls back to landscape when resources or configuration are null.
     */
    private val orientation
        get() = activity.resources?.configuration?.orientation ?: Configuration.ORIENTATION_LANDSCAPE
    /**
     * Main-thread handler used by getSize to debounce layout callbacks.
     */
    val handler = Handler(Looper.getMainLooper())

    companion object {
        private val TAG = ForumViewManager::class.java.name
    }

    override fun inflate(): View {
        return inflate(R.layout.nm_forum)
    }

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        super.initMain(mainFrame, safeArea, dimmedLayout)
        // Sizing reads safeArea and dimmedLayout, so it must run after super.initMain has set
        // them.
        applyRatio(orientation)
    }

    override fun initWebView(view: WebView?) {
        super.initWebView(view)
        (view?.parent as? ViewGroup)?.removeView(view)
        // The view was detached from any earlier parent on the line above because addView throws
        // when a child already has a parent. If the frame is missing, the web view is simply not
        // attached.
        findViewById<ViewGroup>(R.id.nm_webview_webview_frame)?.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?) {
        super.initNotShowToday(notShowTodayLayout, notShowTodayCheckBox, notShowTodayText)
        // The "not show today" option is kept only for Forum.Intro content and hidden for every
        // other content type.
        if (controller.contents !is Forum.Intro) {
            notShowTodayLayout?.visibility = View.GONE
        }
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "User Click : floatingBackButton")
                // Back navigates web history first; only when no history remains does it close the
                // controller.
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    (controller as BaseWebViewController).close()
                }
            }
        })
    }

    override fun initClose(closeButton: Button?) {
        super.initClose(closeButton)
        // Places the button for the current orientation once super.initClose has run.
        moveCloseButton(orientation)
    }

    override fun onOrientationChanged(orientation: Int) {
        setContentView()
        // The passed orientation keys the cache, so rotating back to an orientation that was
        // already measured applies its size at once without waiting for layout.
        applyRatio(orientation)
        moveCloseButton(orientation)
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        // While the keyboard shows, the popup stretches to full height. When the keyboard hides,
        // the cached height for the current orientation is restored, or WRAP_CONTENT if none was
        // measured yet. Width is left unchanged.
        dimmedLayout?.let { dimmedLayout ->
            dimmedLayout.layoutParams?.let { layoutParams ->
                layoutParams.height = if (isKeyboardShowing)
                    ViewGroup.LayoutParams.MATCH_PARENT
                else
                    dimmedLayoutSize[orientation]?.second ?: ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // Reassigning layoutParams makes the view request a new layout; changing the height
            // field alone would not.
            this.dimmedLayout?.layoutParams = dimmedLayout.layoutParams
        }
    }

    /**
     * Sizes the dimmed popup to 16:9 within safeArea and reveals safeArea once a size is applied.
     * The size comes from the cache if present, otherwise from an asynchronous measurement.
     */
    private fun applyRatio(orientation: Int) {
        val safeArea = safeArea
        if (safeArea == null) {
            Log.e(ForumViewManager.TAG, "safeArea is null")
            return
        }
        val dimmedLayout = dimmedLayout
        if (dimmedLayout == null) {
            Log.e(ForumViewManager.TAG, "dimmedLayout is null")
            return
        }

        (dimmedLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
            Log.d(TAG, "orientation : $orientation")
            val savedSize = dimmedLayoutSize[orientation]
            // A cached size is applied at once and skips the measurement wait.
            if (savedSize != null) {
                Log.d(TAG, "savedSize : $savedSize")
                layoutParams.width = savedSize.first
                layoutParams.height = savedSize.second
                dimmedLayout.layoutParams = layoutParams
                safeArea.visibility = View.VISIBLE
                return
            }
            val outValue = TypedValue()
            try {
                activity.resources?.getValue(R.dimen.nm_forum_popup_percent, outValue, true)
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
            val percent = outValue.float

            getSize(safeArea) { parentWidth, parentHeight ->
                val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
                // The first value is the cutout inset on the long axis, the second on the short
                // axis.
                val cutoutLongShortMax = getCutoutLongShortMax(orientation)
                val cutoutLong = cutoutLongShortMax.first
                val cutoutShort = cutoutLongShortMax.second
                val parentLong = kotlin.math.max(parentWidth, parentHeight)
                val parentShort = kotlin.math.min(parentWidth, parentHeight)
                Log.d(TAG, "parentSize : $parentLong, $parentShort")
                // Keep the popup at a 16:9 ratio
                var childShort = minOf((parentShort * percent).toInt(), parentShort - cutoutShort * 2)
                var childLong = childShort * 16 / 9
                val margin = WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_margin)
                val closeButtonSize = WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_close_button_size)
                val closeButtonMargin = WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_close_button_margin)
                val marginCheckWithCutout = cutoutLong + closeButtonSize + closeButtonMargin > margin
                // The padding on each long-axis side is the larger of the plain margin and the
                // cutout plus close-button space, leaving room for the button beside the popup.
                val padding = if (marginCheckWithCutout) cutoutLong + closeButtonSize + closeButtonMargin else margin
                val marginCheckText = if (marginCheckWithCutout) "(cutout)" else ""
                Log.d(TAG, "margin$marginCheckText : $padding")
                // If the box plus padding overflows, the long side is clamped and the short side
                // is rederived. For example, parentLong 1920 and padding 200 give 1536+400 > 1920,
                // so childLong becomes 1520 and childShort 855.
                if (childLong + padding * 2 > parentLong) {
                    Log.d(TAG, "childSize is over")
                    childLong = parentLong - padding * 2
                    childShort = childLong * 9 / 16
                }
                Log.d(TAG, "childSize : $childLong, $childShort")
                // In portrait the long side runs vertically.
                layoutParams.width = if (isPortrait) childShort else childLong
                layoutParams.height = if (isPortrait) childLong else childShort
                dimmedLayoutSize[orientation] = Pair(layoutParams.width, layoutParams.height)
                dimmedLayout.layoutParams = layoutParams
                safeArea.visibility = View.VISIBLE
            }
        } ?: Log.e(TAG, "dimmedLayout layoutParams is null")
    }

    /**
     * Returns the inset pair as max(left, right) and max(top, bottom), swapped in portrait so the
     * first value always lies along the long axis. Returns (0, 0) when there is no cutout info.
     */
    private fun getCutoutLongShortMax(orientation: Int): Pair<Int, Int> {
        val cutout = (cutoutManager?.cutoutInfo?.let {
            val cutoutMax = Pair(kotlin.math.max(it.safeInsetLeft, it.safeInsetRight),
                kotlin.math.max(it.safeInsetTop, it.safeInsetBottom))
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                Pair(cutoutMax.second, cutoutMax.first)
            else
                cutoutMax
        }) ?: Pair(0, 0)

        // Logs only when both axes have an inset.
        if (cutout.first != 0 && cutout.second != 0) {
            Log.d(TAG, "cutout : $cutout")
        }
        return cutout
    }

    private fun moveCloseButton(orientation: Int) {
        // In portrait the button sits above the popup with right edges aligned; in landscape it
        // sits to the right with tops aligned. Each branch removes the other's rules so no
        // conflicting rules remain after a rotation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            closeButton?.also {
                it.layoutParams = (it.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    addRule(RelativeLayout.ABOVE, R.id.nm_webview_dimmed_area)
                    addRule(RelativeLayout.ALIGN_RIGHT, R.id.nm_webview_dimmed_area)
                    removeRule(RelativeLayout.RIGHT_OF)
                    removeRule(RelativeLayout.ALIGN_TOP)
                }
            }
        } else {
            closeButton?.also {
                it.layoutParams = (it.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    addRule(RelativeLayout.RIGHT_OF, R.id.nm_webview_dimmed_area)
                    addRule(RelativeLayout.ALIGN_TOP, R.id.nm_webview_dimmed_area)
                    removeRule(RelativeLayout.ABOVE)
                    removeRule(RelativeLayout.ALIGN_RIGHT)
                }
            }
        }?: kotlin.run {
            Log.e(TAG, "closeButton is null")
        }
    }

    // Reports the view's size once layout passes have settled for 100 ms
    private fun getSize(view: View, onGetSize: (width: Int, height: Int) -> Unit) {
        // Every layout pass cancels the pending callback and schedules a new one 100 ms later.
        // Only after a quiet 100 ms is the listener removed and the size delivered.
        val vto = view.viewTreeObserver
        vto.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is captured here so the Runnable can unregister it.
                val listener = this
                // Passing null clears every pending message on the shared handler, including
                // callbacks posted by other getSize calls.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                        onGetSize(view.width, view.height)
                    }
                }, 100)
            }
        })
    }
}
