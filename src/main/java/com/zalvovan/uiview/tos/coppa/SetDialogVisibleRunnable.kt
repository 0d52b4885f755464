/*
 * Shows the stored register-failed dialog if one is still referenced, and otherwise does nothing.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.AlertDialog

internal object SetDialogVisibleRunnable : Runnable {
  override fun run() {
    (CoppaManager.registerFailedDialog?.get() as AlertDialog?)?.show()
  }
}
