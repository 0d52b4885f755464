/*
 * Handles a status-query result. Status 5 is saved and routed to the parent-canceled screen, and
 * any other status is saved before the flow closes. A failed query also ends with CLOSED, but
 * without saving anything.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal class ShowCoppaResultHandler(
  private val listener: TermsOfServiceEventListener?
) : (Result, Int, Boolean) -> Unit {
  override fun invoke(result: Result, status: Int, isNetworkError: Boolean) {
    if (result.isSuccess) {
      val SWITCH_TO_ADULT_STATUS = 5
      if (status == SWITCH_TO_ADULT_STATUS) {
        CoppaManager.saveCoppaStatus(SWITCH_TO_ADULT_STATUS)
        CoppaManager.showCppParentCanceled(listener)
        return
      }

      CoppaManager.saveCoppaStatus(status)
      listener?.onEvent(TermsOfServiceState.CLOSED)
    } else {
      listener?.onEvent(TermsOfServiceState.CLOSED)
    }
  }
}
