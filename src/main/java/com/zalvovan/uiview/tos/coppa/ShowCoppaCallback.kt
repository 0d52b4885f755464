/*
 * Continues into showCoppaInternal after a successful earlier step; if that step failed, it
 * reports FAILED to the listener and stops.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal class ShowCoppaCallback(
  private val listener: TermsOfServiceEventListener?
) : (Boolean) -> Unit {
  override fun invoke(isSuccess: Boolean) {
    if (!isSuccess) {
      listener?.onEvent(TermsOfServiceState.FAILED)
      return
    }

    CoppaManager.showCoppaInternal(listener)
  }
}
