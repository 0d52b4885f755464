/*
 * Reacts to display-cutout changes by moving the dialog's views clear of the cutout and by
 * describing the cutout to the page as JSON. With dim enabled, only the safe-area view is moved,
 * by each inset minus the margin the dim layout or close button already has. Otherwise each
 * configured view is passed to MarginHelper with the sides it should adjust, and the controller
 * bar gets horizontal padding. The JSON is sent to the web view only when dim is off, through the
 * base class, using the function name and parameter defined here.
 */
package com.zalvovan.uiview.internal.manager

import android.app.Activity
import android.view.DisplayCutout
import android.view.Gravity
import android.view.ViewGroup
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.ViewUtil
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

internal open class CutoutManager(activity: Activity,
                                  protected val viewManager: BaseViewManager,
                                  protected val config: WebViewConfig.Value
) : BaseCutoutManager(activity) {
    companion object {
        private val TAG = CutoutManager::class.java.name
    }

    override val jsCutoutFunctionName: String?
        get() = "setCutout"

    /**
     * Built from the base class's cutout info and null when none is known. The margin string
     * follows CSS top, right, bottom, left order with only the left and right insets, in dp; each
     * notch rect becomes one area string in the same order.
     */
    override val jsCutoutFunctionParam: String?
        get() {
            val cutoutInfo = cutoutInfo
            return if (cutoutInfo != null) {
                val json = JSONObject().apply {
                    put("rotation", cutoutInfo.screenOrientation.toString())
                    put("margin", "0px ${ViewUtil.pixelToDp(cutoutInfo.safeInsetRight)}px 0px ${ViewUtil.pixelToDp(cutoutInfo.safeInsetLeft)}px")
                    val notchPositionArray = JSONArray()
                    cutoutInfo.notchPosition.forEach { rect ->
                        notchPositionArray.put("${ViewUtil.pixelToDp(rect.top)}px ${ViewUtil.pixelToDp(rect.right)}px ${ViewUtil.pixelToDp(rect.bottom)}px ${ViewUtil.pixelToDp(rect.left)}px")
                    }
                    put("area", notchPositionArray)
                }
                Log.d(TAG, "Cutout JsonString : $json")
                json.toString()
            } else null
        }

    override fun onChangedCutout(cutout: DisplayCutout) {
        Log.d(TAG, "onChangedCutout")
        val safeInsetTop = cutout.safeInsetTop
        val safeInsetBottom = cutout.safeInsetBottom
        val safeInsetLeft = cutout.safeInsetLeft
        val safeInsetRight = cutout.safeInsetRight
        if (config.useDim) {
            val dimMarginParams = viewManager.dimmedLayout?.layoutParams as? ViewGroup.MarginLayoutParams
            // The margin already present is subtracted so the inset is not counted twice, floored
            // at zero: a left inset of 80 with an existing margin of 24 adds 56, while an inset of
            // 0 with a margin of 24 adds nothing.
            val leftMargin = max(safeInsetLeft - (dimMarginParams?.leftMargin ?: 0), 0)
            val bottomMargin = max(safeInsetBottom - (dimMarginParams?.bottomMargin ?: 0), 0)
            // Top and right are measured against the close button's margins, left and bottom
            // against the dim layout's.
            val closeMarginParams = viewManager.closeButton?.layoutParams as? ViewGroup.MarginLayoutParams
            val topMargin = max(safeInsetTop - (closeMarginParams?.topMargin ?: 0), 0)
            val rightMargin = max(safeInsetRight - (closeMarginParams?.rightMargin ?: 0), 0)
            viewManager.safeArea?.let { targetView ->
                MarginHelper.with(targetView)?.apply {
                    restoreOriginMargin()
                    addMargin(left = leftMargin, top = topMargin, right = rightMargin, bottom = bottomMargin)
                    saveCurrentMargin()
                }
            }
        } else {
            viewManager.safeArea?.let { safeArea ->
                MarginHelper.with(safeArea)?.apply {
                    // Sides passed per view: top and bottom for the safe area, right for the close
                    // button, left and right for the title, left for the back button and the
                    // not-show-today view.
                    onChangedCutout(cutout, Gravity.TOP,
                        Gravity.BOTTOM)
                }
            }

            viewManager.closeButton?.let { closeButton ->
                MarginHelper.with(closeButton)?.apply {
                    onChangedCutout(cutout, Gravity.RIGHT)
                }
            }

            if (config.useTitleBar) {
                viewManager.titleText?.let { titleText ->
                    MarginHelper.with(titleText)?.apply {
                        onChangedCutout(cutout, Gravity.LEFT, Gravity.RIGHT)
                    }
                }
            }

            if (config.useFloatingBackButton) {
                viewManager.floatingBackButton?.let { floatingBackButton ->
                    MarginHelper.with(floatingBackButton)?.apply {
                        onChangedCutout(cutout, Gravity.LEFT)
                    }
                }
            }

            if (config.useNotShowToday) {
                viewManager.notShowToday?.let { notShowToday ->
                    MarginHelper.with(notShowToday)?.apply {
                        onChangedCutout(cutout, Gravity.LEFT)
                    }
                }
            }

            if (config.useControllerBar) {
                // Padding instead of margin keeps the bar's full width while its content stays
                // inside the left and right insets.
                viewManager.controllerBar?.setPadding(safeInsetLeft, 0, safeInsetRight, 0)
            }
        }

        if (!config.useDim) {
            sendCutoutInfoToWeb(viewManager.webView)
        }
    }
}
