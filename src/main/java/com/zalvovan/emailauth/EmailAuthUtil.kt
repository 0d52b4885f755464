/*
 * Shows or hides a window's status and navigation bars and reads back their state as a Pair, with
 * the status bar first and the navigation bar second. On API 30 and up, both methods handle each
 * bar separately through WindowInsetsController and WindowInsets. Below that, they use
 * systemUiVisibility flags, which treat the bars as all hidden or all shown. A null window makes
 * the setter do nothing and the getter report both bars visible.
 */
package com.zalvovan.emailauth

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object EmailAuthUtil {

    fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) {
        window?.let {
            var hideSystemBars = false
            // Only the request (false, false) counts as hiding everything. One hidden bar alone
            // neither sets swipe-to-show behavior nor applies the legacy fullscreen flags.
            if (systemBarsVisibility.first == false && systemBarsVisibility.second == false) {
                hideSystemBars = true
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowInsetsController = window.decorView.windowInsetsController

                if (systemBarsVisibility.first == true) {
                    windowInsetsController?.show(WindowInsets.Type.statusBars())
                } else {
                    windowInsetsController?.hide(WindowInsets.Type.statusBars())
                }
                if (systemBarsVisibility.second == true) {
                    windowInsetsController?.show(WindowInsets.Type.navigationBars())
                } else {
                    windowInsetsController?.hide(WindowInsets.Type.navigationBars())
                }

                if (hideSystemBars) {
                    windowInsetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // Below API 30 the bars are not set one by one. A mixed request such as (true,
                // false) clears every flag and leaves both bars shown.
                if (hideSystemBars) {
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                } else {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            }
        }
    }

    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        window?.let {
            window.decorView?.let { decorView ->
                var isHiddenSystemUI = false

                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowInsets = decorView.rootWindowInsets
                    if (null != windowInsets) {
                        Pair(
                            windowInsets.isVisible(WindowInsets.Type.statusBars()),
                            windowInsets.isVisible(WindowInsets.Type.navigationBars())
                        )
                    } else {
                        // The root insets are null while the view is not attached, so in that case
                        // both bars are reported visible.
                        Pair(true, true)
                    }
                } else {
                    // Only LAYOUT_FULLSCREEN is tested, so the legacy result is always (true,
                    // true) or (false, false).
                    if (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0) {
                        isHiddenSystemUI = true
                    }
                    Pair(!isHiddenSystemUI, !isHiddenSystemUI)
                }
            }
        }
        return Pair(true, true)
    }

}
