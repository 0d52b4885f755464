/*
 * Intercepts page loads in the COPPA email web view to handle app deep links. URLs with the web
 * view deep-link scheme and the nmwebview host are routed by path. For /coppa, it closes with
 * success when status is 4. For /sendlog, it forwards a log through TosLog and, on the parent
 * email input event, first hides the back button. App-event URLs start the deep link and close
 * with success, and everything else goes to the parent client. Parse failures are reported to the
 * listener rather than thrown.
 */
package com.zalvovan.uiview.tos.coppa

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

internal class CoppaEmailWebViewClient(controller: BaseWebViewController,
                              private val listener: CoppaEmailContents.Listener) : NMWebViewClient(controller) {

    companion object {
        private val TAG = CoppaEmailWebViewClient::class.java.name
    }

    override fun onPageLoading(view: WebView?, url: String?): Boolean {

        // A null url becomes an empty string, so parsing and matching never see null.
        val uri = Uri.parse(url ?: "")

        if (isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview")) {
            if (WebViewDeepLinkUtil.matches(uri.path, "coppa")) {
                callbackCoppa(uri)
                // Returning true marks the URL as handled, so the web view does not navigate to
                // it.
                return true
            }
            if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                // Once the parent email waiting page is reported, the back button is hidden, so
                // later back presses take the controller's no-argument close.
                if(isWaitingPage(uri)){
                    (controller as? CoppaEmailController)?.disableBackButton()
                }
                sendLog(uri)
                return true
            }
        }

        // Reached only when neither nmwebview path matched, so other URLs can still be classified
        // as app events here.
        if (URLType.get(url, CoppaEmailGlobal.contentsName) == URLType.APP_EVENT) {
            WebViewDeepLinkUtil.startDeepLink(controller.activity, uri)
            controller.close(CoppaEmailContents.RESULT_SUCCESS)
            return true
        }

        return super.onPageLoading(view, url)
    }

    private fun callbackCoppa(uri: Uri) {
        //  deeplink://nmwebview/coppa?status={0}
        var status = uri.getQueryParameter("status")
        // A missing or empty status is reported with its own log code and leaves the dialog open.
        if (status.isNullOrEmpty()) {
            Log.d(TAG, "[COPPA] DeepLink /coppa status null or empty")
            listener.onReportPlatformLog("[COPPA] DeepLink /coppa status null or empty", -5103005)
            return
        }

        try {
            // For example, status=4 closes with success, status=2 logs and stays open, and
            // status=abc throws NumberFormatException, which is reported to the listener.
            val intStatus = Integer.parseInt(status)
            if (intStatus == 4) {   // CHILD_AND_AGREED
                controller.close(CoppaEmailContents.RESULT_SUCCESS)
            } else {
                Log.d(TAG, "[COPPA] DeepLink /coppa status is not Child And Agreed")
                listener.onReportPlatformLog("[COPPA] DeepLink /coppa status is not Child And Agreed", -5103006)
            }
        } catch (e: NumberFormatException) {
            listener.onReportHandledException(e)
        }
    }

    private fun isWaitingPage(uri: Uri): Boolean {
        // Reads logDes as a JSON object and compares its eventType; text that is not a valid JSON
        // object is printed and yields false.
        var logDescription = uri.getQueryParameter("logDes") ?: ""
        try {
            return (JSONObject(logDescription).optString("eventType") == "INPUT_PARENT_EMAIL")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }

    private fun sendLog(uri: Uri) {
        var logID = uri.getQueryParameter("logId") ?: ""
        var logDetailId = uri.getQueryParameter("logDetailId") ?: ""
        var logDescription = uri.getQueryParameter("logDes") ?: ""
        try {
            // Both ids must parse as integers and logDes as a JSON object; any failure skips
            // sending and reports the exception to the listener.
            TosLog.send(Integer.parseInt(logID),
                        Integer.parseInt(logDetailId),
                        Utils.toMap(JSONObject(logDescription)))
        } catch (e: NumberFormatException) {
            listener.onReportHandledException(e)
        } catch (e: JSONException) {
            listener.onReportHandledException(e)
        } catch (e: NullPointerException) {
            listener.onReportHandledException(e)
        }
    }
}
