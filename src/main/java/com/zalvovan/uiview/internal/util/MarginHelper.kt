package com.zalvovan.uiview.internal.util

import android.graphics.Rect
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

/**
 * 뷰의 margin 을 원래 값(origin)과 현재 값(current)으로 저장/복원합니다.
 * cutout, 키보드에 따라 margin 을 더했다가 되돌릴 때 사용합니다.
 */
class MarginHelper private constructor(private val view: View) {

    companion object {
        private val helpers = WeakHashMap<View, MarginHelper>()

        fun with(view: View): MarginHelper {
            return helpers.getOrPut(view) { MarginHelper(view).apply { saveOriginMargin() } }
        }
    }

    private var originMargin: Rect? = null
    private var currentMargin: Rect? = null

    private val marginParams: ViewGroup.MarginLayoutParams?
        get() = view.layoutParams as? ViewGroup.MarginLayoutParams

    fun saveOriginMargin() {
        originMargin = getMargin()
    }

    fun restoreOriginMargin() {
        originMargin?.let { setMargin(it) }
    }

    fun saveCurrentMargin() {
        currentMargin = getMargin()
    }

    fun restoreCurrentMargin() {
        currentMargin?.let { setMargin(it) }
    }

    fun addMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
        val margin = getMargin() ?: return
        setMargin(Rect(margin.left + left, margin.top + top, margin.right + right, margin.bottom + bottom))
    }

    /**
     * 원래 margin 에 gravities 방향의 cutout safe inset 을 더합니다.
     */
    fun onChangedCutout(cutout: DisplayCutout, vararg gravities: Int) {
        restoreOriginMargin()
        gravities.forEach { gravity ->
            when (gravity) {
                Gravity.LEFT -> addMargin(left = cutout.safeInsetLeft)
                Gravity.TOP -> addMargin(top = cutout.safeInsetTop)
                Gravity.RIGHT -> addMargin(right = cutout.safeInsetRight)
                Gravity.BOTTOM -> addMargin(bottom = cutout.safeInsetBottom)
            }
        }
        saveCurrentMargin()
    }

    private fun getMargin(): Rect? {
        return marginParams?.let { Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) }
    }

    private fun setMargin(margin: Rect) {
        val params = marginParams ?: return
        params.setMargins(margin.left, margin.top, margin.right, margin.bottom)
        view.layoutParams = params
    }
}
