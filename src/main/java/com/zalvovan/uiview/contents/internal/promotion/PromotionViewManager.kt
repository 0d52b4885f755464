/*
 * Builds and drives the promotion screen. It creates one web view per promotion and stacks them
 * all in the web view frame, with only the first visible. Each view loads its promotion URL with
 * its own clients, script bridge and user agent. The controller's promotionIndex selects which
 * view the webView property returns, so nextWebView destroys the current page, advances the index
 * and re-syncs the shared toolbar, progress, error and not-show-today views to the new page. A
 * bouncing scroll arrow on the bottom bar appears in landscape while the current page is
 * scrollable and still at its top, and it is hidden once the user scrolls down.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

internal class PromotionViewManager(
    internal val promotionController: PromotionController,
    config: WebViewConfig.Value
) : ViewManager(promotionController, config) {

    companion object {
        private val TAG = PromotionViewManager::class.java.name
    }

    /**
     * Sized once, on first access, to the promotion list as it is at that moment; a null list
     * counts as empty. Later size changes are not reflected, so an index past the end makes
     * webView return null.
     */
    private val webViewList: ArrayList<NMWebView> by lazy {
        val tmpList = arrayListOf<NMWebView>()
        val listSize = promotionList?.size ?: 0
        for (i in 0 until listSize) {
            tmpList.add(NMWebView(controller.activity))
        }

        tmpList
    }

    private val scrollArrow: ImageView by lazy {
        ImageView(activity)
    }

    /**
     * Null once promotionIndex reaches the list size, e.g. index 2 with two promotions;
     * nextWebView relies on this null to report that no page is left.
     */
    override val webView: WebView?
        get() = if (promotionController.promotionIndex < webViewList.size) {
            webViewList[promotionController.promotionIndex]
        } else null

    private val nmWebView: NMWebView?
        get() = webView as? NMWebView

    private val promotionList: List<PromotionData>?
        get() = promotionController.promotionList

    private val currentPromotion: PromotionData?
        get() = promotionController.currentPromotion

    override val useNotShowToday: Boolean
        get() = currentPromotion?.useNotShowToday ?: false

    override fun initCustomViews(customViews: Map<String, View?>?) {
        initWebViews()
        initScrollArrow()
    }

    private fun initScrollArrow() {
        val params = FrameLayout.LayoutParams(
            Utils.dpToPixel(45f, activity),
            Utils.dpToPixel(45f, activity)
        )
        params.bottomMargin = Utils.dpToPixel(6f, activity)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        scrollArrow.layoutParams = params

        scrollArrow.setImageResource(R.drawable.nm_webview_scroll_arrow)
        scrollArrow.visibility = View.GONE
        scrollArrow.contentDescription = localeContext.getString(R.string.nm_webview_scrollable_down)

        // The arrow is attached only if the bottom bar container exists. It is first detached from
        // any earlier parent so that a repeated init does not add a view that already has a
        // parent.
        val scrollArrowParent =
            findViewById<View>(R.id.nm_webview_bottom_top) as? ViewGroup

        if (scrollArrowParent != null) {
            (scrollArrow.parent as? ViewGroup)?.removeView(scrollArrow)
            scrollArrowParent.addView(scrollArrow)
        }
    }

    private fun initWebViews() {
        // Without the frame, nothing is created or loaded. Clearing the frame first lets init run
        // again without duplicating views.
        val webContainerLayout = findViewById<View>(R.id.nm_webview_webview_frame) as? FrameLayout ?: return

        webContainerLayout.removeAllViews()

        val listSize = promotionList?.size ?: 0
        for (i in 0 until listSize) {

            val promotion = promotionList?.get(i)

            val promotionWebView = webViewList[i] as NMWebView
            // Each view is inserted at child index 0, so later promotions sit underneath: with
            // three promotions the child order ends as 2, 1, 0, and promotion 0 is drawn on top.
            webContainerLayout.addView(
                promotionWebView, 0, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )

            // INVISIBLE rather than GONE keeps the hidden pages laid out at full size.
            if(i != 0) promotionWebView.visibility = View.INVISIBLE

            promotionWebView.setOnScrollChangeListenerCompat(object:
                NMWebView.OnScrollChangeListener {
                override fun onScrollChange(
                    view: NMWebView?,
                    dx: Int,
                    dy: Int,
                    oldl: Int,
                    oldy: Int
                ) {
                    Log.d(TAG, "onScrollChange : $dx, $dy, $oldl, $oldy")
                    // Hides the arrow as soon as the new vertical value exceeds the old one, i.e.
                    // on any downward scroll; scrolling back up does not show it again from here.
                    if (dy > oldy) {
                        Log.d(TAG, "onScrollChange hideScrollArrow")
                        hideScrollArrow()
                    }
                }
            })

            promotionWebView.webViewClient = controller.getWebViewClient()
            promotionWebView.webChromeClient = controller.getWebChromeClient()
            promotionWebView.addJavascriptInterface(
                PromotionJavascriptInterface(
                    promotionWebView,
                    promotionWebView,
                    promotionController,
                    this,
                    i,
                    promotionWebView,
                    promotion
                ), "native"
            )

            // Appended to each view's own settings with a leading space, so every view gets the
            // suffix once.
            config.extraUserAgent?.let { extraString ->
                promotionWebView.settings?.let { settings ->
                    settings.userAgentString += " $extraString"
                }
            }

            // A missing promotion or URL loads an empty string.
            promotionWebView.loadUrl(promotion?.url ?: "")
        }

        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    override fun onClickClose(): Boolean {
        return promotionController.onClickClose()
    }

    override fun onClickErrorView(
        errorView: ViewGroup?,
        errorIcon: ImageView?,
        errorText: TextView?
    ): Boolean {
        return promotionController.onClickErrorView()
    }

    private fun removeCurrentWebView() {
        nmWebView?.onDestroy()
    }

    /**
     * Returns true when a next page exists and has been synced, and false once the index has moved
     * past the last promotion. The current view is destroyed before the index moves.
     */
    fun nextWebView(): Boolean {
        removeCurrentWebView()
        promotionController.promotionIndex += 1
        webView?.visibility = View.VISIBLE
        nmWebView?.let { syncViews(); return true }
        return false
    }

    private fun syncViews() {
        // Title, back/forward, refresh, progress and not-show-today views are shared by all pages
        // and still hold the previous page's state, so they are all re-pushed here.
        controller.onReceivedTitle(webView, webView?.title)
        syncFloatingBack()
        syncControllerBarBackForward()
        toggleRefreshStop(true)
        progressBar?.visibility = View.GONE
        notShowToday?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE
        adjustFloatingBackMargin()
        syncScrollArrow()

        // If the error check throws ClassCastException, the error view keeps its previous
        // visibility.
        try {
            val isError = nmWebView?.isError() ?: false
            setErrorViewVisible(isError)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }

    fun syncScrollArrow() {
        if (isEnabledScrollArrow(nmWebView)) {
            showScrollArrow()
        } else {
            hideScrollArrow()
        }
    }

    /**
     * True only in landscape, for a promotion whose contents type is not 3, when the current
     * view's vertical offset is 0 and the passed view reports isScrollable; in portrait it is
     * always false.
     */
    private fun isEnabledScrollArrow(webView: NMWebView?): Boolean {
        if (nmWebView?.context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val promotion = promotionController.currentPromotion
            // No scroll arrow for contents type 3
            if (promotion != null && promotion.contentsType == 3) {
                return false
            }

            if ((nmWebView?.verticalScrollOffset ?: 0) == 0
                && ((webView != null) && webView.isScrollable)
            ) {
                return true
            }
        }

        return false
    }

    private fun showScrollArrow() {
        // Drops the arrow from 30 pixels above its place. With repeatCount 1 the 500 ms animation
        // plays twice, then the arrow rests at its laid-out position.
        val beginY = -30f
        val endY = 0f
        val startTransAnim = TranslateAnimation(0f, 0f, beginY, endY)
        startTransAnim.repeatCount = 1
        startTransAnim.duration = 500
        scrollArrow.startAnimation(startTransAnim)
        scrollArrow.visibility = View.VISIBLE
    }

    private fun hideScrollArrow() {
        // Also stops any animation still running on the arrow.
        scrollArrow.visibility = View.GONE
        scrollArrow.clearAnimation()
    }

    override fun onOrientationChanged(newOrientation: Int) {
        super.onOrientationChanged(newOrientation)
        // The arrow depends on orientation, so a rotation must re-evaluate it.
        syncScrollArrow()
    }
}
