/*
 * Bridges page script to the promotion screen: a close call from the page is posted to the
 * handler, and from there the controller held by the manager closes the promotion.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.webkit.WebView
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class PromotionJavascriptInterface(
    private val thisWith: NMWebView,
    view: WebView,
    controller: WebViewController,
    private val manager: PromotionViewManager,
    private val index: Int,
    private val webview: NMWebView,
    private val promotion: PromotionData?
) : NMJavascriptInterface(view, controller) {

    override fun close() {
        handler.post {
            manager.promotionController.closePromotion()
        }
    }
}
