/*
 * Holds the shared settings and entry points for promotion contents: location constants, the
 * contents code and name, preference storage, and the hooks the framework calls on session start,
 * controller creation and deep links. A show deep link becomes a Promotion for its location. A
 * purchaseResult deep link is relayed as a broadcast, which Promotion.onReceivedBroadcast forwards
 * to the open PromotionController.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionHistoryManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference

object PromotionGlobal: Contents.Global() {
    const val LOCATION_MAIN         = 1
    const val LOCATION_EVENT        = 2
    const val LOCATION_ETC          = 3

    /**
     * This value falls in 801..900, the range where Promotion.onLoadUrl skips the sign-in check.
     */
    const val LOCATION_MONITORING   = 801

    private val TAG = javaClass.name

    override val contentsCode = 9

    override val contentsName = "promotion"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("Promotion", "ZalvovanS.PromotionSkipCount")

    override val waitForGMC2Loaded: Boolean = true

    override fun onInitializedSession() {
        super.onInitializedSession()
        // This runs after the superclass setup each time a session is initialized.
        PromotionHistoryManager.migrateHistory()
    }

    override fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController {
        // If contents is not a Promotion, the ClassCastException is printed and a generic
        // WebViewController is returned instead.
        return try { PromotionController(activity, dialog, contents as Promotion, listener, config) } catch (ignore: ClassCastException) { ignore.printStackTrace(); WebViewController(activity, dialog, contents, listener, config) }
    }

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        return getLocation(showPathUri).let {
            // This uses the same 1..1000 range that onLoadUrl enforces. For example, location 1001
            // calls onInvalidLocation and yields no contents.
            if (it in 1..1000) Promotion(it)
            else { onInvalidLocation(activity, it); null }
        }
    }

    override fun onOtherDeepLink(activity: Activity, uri: Uri): Boolean {
        return when (uri.path) {
            "/purchaseResult" -> {
                val resultCode = uri.getQueryParameter("resultCode")
                val resultMessage = uri.getQueryParameter("resultMessage")
                val productCode = uri.getQueryParameter("productCode")
                Log.d(TAG, "/purchaseResult resultCode: $resultCode, resultMessage: $resultMessage, productCode: $productCode")
                // Missing query parameters are stored as null strings. The keys must match the
                // ones read in Promotion.onReceivedBroadcast, or the values arrive there as null.
                val extras = Bundle().apply {
                    putString("resultCode", resultCode)
                    putString("resultMessage", resultMessage)
                    putString("productCode", productCode)
                }
                WebViewBroadcast.send(activity.applicationContext, Promotion.ACTION_PURCHASE_RESULT, extras)
                true
            }
            else -> super.onOtherDeepLink(activity, uri)
        }
    }
}
