/*
 * Opens the COPPA email contents in a WebView and turns its events into TermsOfServiceState
 * events. A close with result 1 saves status 4 and closes; -1 goes back to the age dialog; any
 * other close code, or a load failure, reports FAILED.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState

internal class ShowCppEmailRunnable(
  private val url: String,
  private val isFromShowCppAge: Boolean,
  private val listener: TermsOfServiceEventListener?
) : Runnable {
  override fun run() {
    WebView.contents(CoppaEmailContents(url, isFromShowCppAge, CoppaEmailContentsListener()))
      .listener(object : OnWebViewEventListener {
        override fun onEvent(state: WebViewState, result: WebViewResult) {
          when (state) {
            WebViewState.OPENED -> {
              // Not sent when opened from the age dialog, which has already reported OPENED.
              if (!isFromShowCppAge)
                listener?.onEvent(TermsOfServiceState.OPENED)
            }
            WebViewState.CLOSED -> {
              when (result.resultCode) {
                1 -> {
                  CoppaManager.saveCoppaStatus(4)
                  listener?.onEvent(TermsOfServiceState.CLOSED)
                }
                -1 -> CoppaManager.showCppAge(listener, true)
                else -> listener?.onEvent(TermsOfServiceState.FAILED)
              }
            }
            WebViewState.FAILED -> listener?.onEvent(TermsOfServiceState.FAILED)
            else -> {}
          }
        }
      })
      .show()
  }
}
