/*
 * Controls the web view for a single terms page. Agreeing logs a platform event and closes with
 * result code 1 carrying the TermsData, while cancelling closes without building a result. close()
 * records the agreement before the base close runs.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.widget.Toast
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.tos.TosLog

class SingleTermsController(
    activity: Activity,
    dialog: Dialog,
    termsContents: SingleTermsContents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : WebViewController(activity, dialog, termsContents, listener, config) {

    companion object {
        private val TAG = SingleTermsController::class.java.name

    }

    private val termsContents: SingleTermsContents = termsContents

    fun getTermsData(): TermsData {
        return termsContents.termsData
    }

    fun onAgreeClick() {
        TosLog.sendPlatformLog(
            "TERMS_OF_SERVICE",
            "AGREE_SINGLE",
            1, getTermsData().termsCode
        )

        // Result code 1 is the value close() treats as agreement.
        var result = WebViewResult(1, "", getTermsData())
        close(result)
    }

    fun onCancelClick() {
        close()
    }

    override fun close(onClosedResult: WebViewResult?) {
        // Code 1 records agreement and any other non-null result records disagreement; each shows
        // its toast only when useAlert is set and the message is non-empty. A null result records
        // nothing.
        if (onClosedResult != null && onClosedResult.resultCode == 1) {
            TermsOfServiceManager.agree(activity.applicationContext, getTermsData().termsCode, true)

            if (getTermsData().useAlert) {
                if (getTermsData().agreedMessage.isNotEmpty()) {
                    Toast.makeText(activity, getTermsData().agreedMessage, Toast.LENGTH_LONG).show()
                }
            }
        } else if (onClosedResult != null) {
            TermsOfServiceManager.agree(activity.applicationContext, getTermsData().termsCode, false)

            if (getTermsData().useAlert) {
                if (getTermsData().disagreedMessage.isNotEmpty()) {
                    Toast.makeText(activity, getTermsData().disagreedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }

        // The base close runs in every case, after the agreement is stored.
        super.close(onClosedResult)
    }
}
