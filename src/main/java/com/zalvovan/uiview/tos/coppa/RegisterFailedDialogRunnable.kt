/*
 * Shows an error dialog with a neutral OK button and records it in
 * CoppaManager.registerFailedDialog, which the dismiss listener empties again.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.AlertDialog
import com.zalvovan.termsofservice.R
import java.lang.ref.SoftReference

internal class RegisterFailedDialogRunnable(private val activity: Activity, private val message: String) : Runnable {
    
    override fun run() {
        val context = activity.baseContext
        // The fixed error text comes first and the caller's message goes on the next line, e.g.
        // message "timeout" gives "<error text>\ntimeout".
        val completeMessage = context.getString(R.string.nm_promotion_unexpected_error) + "\n" + message
        val okText = context.getString(R.string.nm_uiview_ok)
        val dialog = AlertDialog.Builder(activity)
                .setMessage(completeMessage)
                .setNeutralButton(okText, RegisterFailedDialogNeutralListener)
                .setOnDismissListener(RegisterFailedDialogDismissListener)
                .create()
        dialog.setOnShowListener(RegisterFailedDialogShowListener)
        if (!activity.isFinishing) {
            // Stored only when the dialog is really shown; a finishing activity gets no dialog and
            // no record.
            CoppaManager.registerFailedDialog = SoftReference(dialog)
            dialog.show()
        }
    }
}
