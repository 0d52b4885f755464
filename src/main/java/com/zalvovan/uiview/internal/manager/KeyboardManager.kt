/*
 * Detects the soft keyboard on a dialog by watching layout passes of its decor view and comparing
 * the content height with the root height. register installs one listener that reports visibility
 * on the first pass and whenever the content height or the root height changes; unregister removes
 * that listener from the decor view's observer, so the owner calls them as a pair.
 * isKeepImmersiveMode, set before register, makes each pass below API 30 hide the system bars of
 * the dialog and its owner activity.
 */
package com.zalvovan.uiview.internal.manager

import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

internal class KeyboardManager(private val dialog: Dialog) {
    companion object {
        private const val DEBUG: Boolean = false
        private val TAG = KeyboardManager::class.java.name
    }

    /**
     * Last measured heights; null means unknown, so the next layout pass always reports.
     */
    private var latestContentHeight: Int? = null
    private var latestScreenHeight: Int? = null

    private var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    var isKeyboardShowing: Boolean = false
        private set
    var isKeepImmersiveMode: Boolean = false

    fun register(onKeyboardVisibilityChangeListener: (Boolean) -> Unit) {
        val window = dialog.window ?: kotlin.run {
            Log.w(TAG, "window is null")
            return
        }
        val contentView = dialog.findViewById<View>(android.R.id.content)
        val rootView = window.decorView as View
        val viewTreeObserver = rootView.viewTreeObserver
        if (null != viewTreeObserver) {
            onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    Log.d(TAG, "onGlobalLayout")
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isKeepImmersiveMode) {
                        ViewUtil.setSystemBarsVisibility(dialog.window, false to false)
                        ViewUtil.setSystemBarsVisibility(dialog.ownerActivity?.window, false to false)
                        if (isKeyboardShowing) {
                            rootView.systemUiVisibility = rootView.systemUiVisibility xor
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        }
                    }
                    val screenHeight: Int = rootView.rootView.height

                    // A new root height, for example after rotation, clears the cached content
                    // height so the next pass reports afresh.
                    if (latestScreenHeight == null || latestScreenHeight != screenHeight) {
                        latestScreenHeight = screenHeight
                        latestContentHeight = null
                    }

                    val contentHeight = ViewUtil.getAdjustResizeContentHeight(dialog.window, contentView)
                    // With a 2000 px root the threshold is 1700, so content of 1600 reports shown
                    // and content of 1800 reports hidden.
                    val show = contentHeight < screenHeight * 0.85f // 콘텐츠 높이가 화면의 85% 미만이면 키보드가 보이는 것으로 판단
                    // Only a changed content height fires the listener, so repeated passes at the
                    // same height stay silent.
                    if (latestContentHeight == null || latestContentHeight != contentHeight) {
                        isKeyboardShowing = show
                        onKeyboardVisibilityChangeListener(show)
                        latestContentHeight = contentHeight
                    }
                }
            }.also { onGlobalLayoutListener ->
                try {
                    // An observer that is no longer alive throws IllegalStateException; it is
                    // printed and the listener is not added.
                    viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        } else {
            Log.w(TAG, "viewTreeObserver is null")
        }
    }

    /**
     * Only the listener stored by the most recent register call is removed.
     */
    fun unregister() {
        dialog.window?.decorView?.viewTreeObserver?.let { viewTreeObserver ->
            viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }
}
