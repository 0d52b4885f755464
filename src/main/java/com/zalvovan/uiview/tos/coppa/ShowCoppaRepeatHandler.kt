/*
 * Saves whatever status the query returned, without remapping it, and reruns showCoppaInternal; a
 * failed query reports CLOSED and saves nothing.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal class ShowCoppaRepeatHandler(
  private val listener: TermsOfServiceEventListener?
) : (Result, Int, Boolean) -> Unit {
  override fun invoke(result: Result, status: Int, isNetworkError: Boolean) {
    if (result.isSuccess) {
      CoppaManager.saveCoppaStatus(status)

      CoppaManager.showCoppaInternal(listener)
    } else {
      listener?.onEvent(TermsOfServiceState.CLOSED)
    }
  }
}
