package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager

import com.zalvovan.uiview.tos.TosUtil

object ViewUtil {

    /**
     * 창의 status bar, navigation bar 표시 여부를 설정합니다.
     *
     * @param systemBarsVisibility first: status bar 표시 여부, second: navigation bar 표시 여부
     */
    fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) = TosUtil.setSystemBarsVisibility(window, systemBarsVisibility)

    /**
     * 창의 status bar, navigation bar 표시 여부를 반환합니다.
     */
    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> = TosUtil.getSystemBarsVisibility(window)

    /**
     * px 를 웹페이지(css)에서 쓰는 dp 로 바꿉니다.
     */
    fun pixelToDp(pixel: Int): Int {
        return (pixel / Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * 키보드를 제외한 화면 영역에서 contentView 가 차지할 수 있는 높이입니다.
     */
    fun getAdjustResizeContentHeight(window: Window?, contentView: View?): Int {
        val decorView = window?.decorView ?: return 0

        val visibleFrame = Rect()
        decorView.getWindowVisibleDisplayFrame(visibleFrame)

        val location = IntArray(2)
        contentView?.getLocationOnScreen(location)
        val top = if (contentView != null) location[1] else visibleFrame.top

        return visibleFrame.bottom - top
    }

    fun getAdjustResizeContentHeight(dialog: Dialog): Int {
        return getAdjustResizeContentHeight(dialog.window, dialog.findViewById(android.R.id.content))
    }

    /**
     * immersive 모드에서도 SOFT_INPUT_ADJUST_RESIZE 처럼 동작하도록, 레이아웃이 바뀔 때마다
     * contentView 의 높이를 키보드를 제외한 영역으로 맞춥니다.
     *
     * @return 등록된 리스너. [releaseForcedAdjustSize] 로 해제합니다.
     */
    fun applyAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
        val window = dialog.window ?: return null
        val contentView = dialog.findViewById<View>(android.R.id.content) ?: return null

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val height = getAdjustResizeContentHeight(window, contentView)
            val params = contentView.layoutParams
            if (height > 0 && params != null && params.height != height) {
                params.height = height
                contentView.requestLayout()
            }
        }
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        return listener
    }

    fun releaseForcedAdjustSize(dialog: Dialog, listener: ViewTreeObserver.OnGlobalLayoutListener?) {
        if (listener == null) return
        dialog.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }
}
