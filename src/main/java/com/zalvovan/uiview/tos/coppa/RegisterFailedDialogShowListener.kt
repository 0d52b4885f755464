/*
 * When the dialog is shown, turns off all-caps on its positive button, provided the dialog is an
 * AlertDialog and has that button.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.AlertDialog
import android.content.DialogInterface

internal object RegisterFailedDialogShowListener : DialogInterface.OnShowListener {
    
    override fun onShow(dialog: DialogInterface) {
        (dialog as? AlertDialog)?.apply {
            getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                isAllCaps = false
            }
        }
    }
}
