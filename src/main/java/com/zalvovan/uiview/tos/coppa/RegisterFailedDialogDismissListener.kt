/*
 * On dismissal, clears and nulls CoppaManager's soft reference to the register-failed dialog,
 * whichever dialog triggered it.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.DialogInterface

internal object RegisterFailedDialogDismissListener : DialogInterface.OnDismissListener {
    
    override fun onDismiss(dialog: DialogInterface) {
        CoppaManager.registerFailedDialog?.clear()
        CoppaManager.registerFailedDialog = null
    }
}
