/*
 * Reacts to the age dialog. Opening logs an impression, and closing compares the entered age with
 * an adult age to pick the next step. Adults get status 2 and CLOSED. Minors in a COPPA target
 * country get status 7 and the email screen. Other minors are registered on the server while the
 * dialog shows progress. isCanceled lets a late registration callback be ignored after onFailed.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Log
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.tos.TosLog

internal class ShowCppAgeListener(
  private val isFromShowCppEmail: Boolean,
  private val listener: TermsOfServiceEventListener?
) : AgeDialog.Listener {
  @Volatile
  private var isCanceled: Boolean = false

  override fun onOpened() {
    TosLog.sendPlatformLog("COPPA", "IMPRESS_AGE_CONFIRM_DIALOG")
    // Skipped when reached from the email screen, which sends OPENED itself unless it was opened
    // from here.
    if (!isFromShowCppEmail) {
      listener?.onEvent(TermsOfServiceState.OPENED)
    }
  }

  override fun onClosed(birthDate: String, age: Int): Boolean {
    // The country-specific adult age applies only when COPPA is enabled and the country is a
    // target; otherwise the age-gate adult age is used.
    val adultAge = if (CoppaManager.isCoppaEnabled() && CoppaManager.isCoppaTargetCountry()) CoppaManager.geCoppaAdultAgeByCountry() else CoppaManager.getAgeGateAdultAge()
    if (age >= adultAge) {
      CoppaManager.saveCoppaStatus(2)

      TosLog.sendPlatformLog("COPPA", "SELECT_ABOVE_AGE")
      listener?.onEvent(TermsOfServiceState.CLOSED)
    } else {
      if (CoppaManager.isCoppaEnabled() && CoppaManager.isCoppaTargetCountry()) {
        CoppaManager.saveCoppaStatus(7)
        CoppaManager.saveCoppaAge(adultAge)

        TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE")
        CoppaManager.showCppEmail(listener, adultAge, true)
      } else {
        AgeDialog.setProgress(true)

        CoppaManager.registerChildAgreedStatus { isSuccess, failMessage ->
          if (isCanceled) {
            Log.w(CoppaManager.TAG, "register canceled")
            return@registerChildAgreedStatus
          }
          if (isSuccess) {
            CoppaManager.saveCoppaStatus(4)
            CoppaManager.saveCoppaAge(adultAge)

            TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE")
            AgeDialog.dismiss()
            listener?.onEvent(TermsOfServiceState.CLOSED)
          } else {
            CoppaManager.showRegisterFailedDialog(failMessage)
            AgeDialog.setProgress(false)
          }
        }
        // Returns true only on the server-registration path, where the callback itself dismisses
        // the dialog on success or clears the progress on failure.
        return true
      }
    }
    return false
  }

  override fun onFailed() {
    isCanceled = true
    listener?.onEvent(TermsOfServiceState.FAILED)
  }
}
