/*
 * Builds a one-button alert dialog whose title, message and button text are looked up by resource
 * name, then shows it and reports its lifecycle to the optional listener. The listener hears
 * OPENED when the dialog is shown, CLOSED plus a deep link when the button is pressed, and FAILED
 * when the dialog is cancelled or cannot be shown.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.tos.TosDeepLinkManager
import com.zalvovan.util.Utils

internal class CppParentCanceledRunnable(private val activity: Activity, private val listener: TermsOfServiceEventListener?) : Runnable {
    
    /**
     * Resolves the string id from its name at run time through Utils.getResourceId with the type
     * "string", so each key must exist as a string resource.
     */
    private fun getString(context: Context, key: String): String {
        return context.getString(Utils.getResourceId(context, "string", key))
    }
    
    override fun run() {
        val context = activity.baseContext
        val title = getString(context, "nm_tos_cpp_6")
        val message = getString(context, "nm_tos_cpp_7")
        val positiveText = getString(context, "nm_tos_cpp_8")
        val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText) { _, _ ->
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                    // Only the positive button starts this deep link, and it does so after CLOSED
                    // has been reported.
                    TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getParentCanceledUri())
                }
                .setOnCancelListener {
                    // Cancelling, for example by the back key, reports FAILED and skips the deep
                    // link.
                    listener?.onEvent(TermsOfServiceState.FAILED)
                }
                .create()
        dialog.setOnShowListener(ShowCppParentCanceledListener)
        // A finishing activity gets no dialog, and the listener receives FAILED instead of OPENED,
        // so it hears exactly one of the two.
        if (!activity.isFinishing) {
            dialog.show()
            listener?.onEvent(TermsOfServiceState.OPENED)
        } else {
            listener?.onEvent(TermsOfServiceState.FAILED)
        }
    }
}
