/*
 * Turns off all-caps on the positive button once the dialog is shown; dialogs that are not an
 * AlertDialog are left unchanged.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.AlertDialog
import android.content.DialogInterface

internal object ShowCppParentCanceledListener : DialogInterface.OnShowListener {
  override fun onShow(dialog: DialogInterface) {
    (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.isAllCaps = false
  }
}
