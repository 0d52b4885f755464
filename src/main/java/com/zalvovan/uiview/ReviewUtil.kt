/*
 * Shows or hides a window's status and navigation bars and reads back whether they are visible. On
 * Android R and later it uses WindowInsetsController; on older versions it uses systemUiVisibility
 * flags. Both methods take or return a Pair of status and navigation flags, and both accept a null
 * window.
 */
package com.zalvovan.uiview

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object ReviewUtil {

    /**
     * window: activity의 window를 넣어주어야 함.
     * systemBarsVisibility.first: systemBar의 status영역에 대한 visible 여부
     * systemBarsVisibility.second: systemBar의 navigation영역에 대한 visible 여부
     * 예)
     * setSystemBarsVisibility(window, false to true)
     */
    fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) { // Pair(status, navigation)
        window ?: return
        // Full-screen hiding holds only when both bars are hidden. For example, false to true
        // gives false, so the swipe behavior below is not set.
        val isHideFullscreen = !systemBarsVisibility.first && !systemBarsVisibility.second
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The controller may be null, and then every show, hide and behavior call below does
            // nothing.
            val windowInsetsController = window.decorView.windowInsetsController
            if (systemBarsVisibility.first) {
                windowInsetsController?.show(WindowInsets.Type.statusBars())
            } else {
                windowInsetsController?.hide(WindowInsets.Type.statusBars())
            }
            if (systemBarsVisibility.second) {
                windowInsetsController?.show(WindowInsets.Type.navigationBars())
            } else {
                windowInsetsController?.hide(WindowInsets.Type.navigationBars())
            }
            if (isHideFullscreen) {
                windowInsetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before R the two bars are not set one by one here: unless both are hidden, all flags
            // are cleared to SYSTEM_UI_FLAG_VISIBLE, which shows both bars.
            window.decorView.systemUiVisibility = if (isHideFullscreen) {
                // 몰입 모드해도 다시 스와이프 시 보이게.
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            } else {
                View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> { // Pair(status, navigation)
        // A null window, or missing insets below, reports both bars as visible.
        val view = window?.decorView ?: return (true to true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsets = view.rootWindowInsets
            return if (windowInsets != null) {
                val isStatusVisible = windowInsets.isVisible(WindowInsets.Type.statusBars())
                val isNavigationVisible = windowInsets.isVisible(WindowInsets.Type.navigationBars())
                isStatusVisible to isNavigationVisible
            } else {
                true to true
            }
        } else {
            // Before R only the LAYOUT_FULLSCREEN bit is read. When it is set, both bars are
            // reported hidden, and the navigation bar is not checked on its own.
            val visible = (view.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0).not()
            return visible to visible
        }
    }
}
