/*
 * Intercepts URLs loaded in the email-auth web view and handles three actions in native code, all
 * matched against the deep-link scheme plus "nmwebview" and an action name: "inprogress" shows the
 * progress indicator, "authenticate" hides it and turns the query parameters into a sign-in
 * result, and "sendlog" forwards query values to EmailAuthLog. Any other URL goes to
 * NMWebViewClient. On success, authenticate ends the flow by passing a WebViewResult to the shared
 * controller. The trackingId given at construction is attached to every EmailAuthLog call.
 */
package com.zalvovan.emailauth.uiview

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.emailauth.EmailAuthLog
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class EmailAuthWebViewClient(controller: BaseWebViewController,
                             private val trackingId: String
) : NMWebViewClient(controller) {
    companion object {
        private val TAG = EmailAuthWebViewClient::class.java.name
    }

    /**
     * Yields null when the controller is not a WebViewController or its view manager is not an
     * EmailAuthViewManager, so the progress calls then do nothing.
     */
    private fun getViewManager(): EmailAuthViewManager? {
        return (controller as? WebViewController)?.viewManager as? EmailAuthViewManager
    }

    override fun onPageLoading(
            view: WebView?,
            url: String?
    ): Boolean {
        // A null url is parsed as an empty string, so uri is never null; it is parsed once and
        // shared by authenticate and sendLog.
        val uri: Uri = Uri.parse(url ?: "")
        when {
            isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview", "inprogress") -> {
                getViewManager()?.setInProgressVisible(true)
            }
            isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview", "authenticate") -> {
                // Hiding progress before authenticating means it is hidden whether the result is
                // success, failure or unparseable.
                getViewManager()?.setInProgressVisible(false)
                authenticate(uri, trackingId)
            }
            isMatchedUrl(url ?: "", WebViewDeepLinkUtil.SCHEME, "nmwebview", "sendlog") -> {
                sendLog(uri, trackingId)
            }
            else -> {
                return super.onPageLoading(view, url)
            }
        }
        // The three handled actions all return true; other URLs return whatever the parent
        // returns.
        return true
    }

    private fun authenticate(uri: Uri, trackingId: String) {
        try {
            // A missing resultCode becomes -1 and takes the failure branch; a non-numeric value
            // throws, is caught below, and nothing is logged or closed.
            val resultCode = uri.getQueryParameter("resultCode")?.toInt() ?: -1
            uri.getQueryParameter("resultMessage")
            val loginType = uri.getQueryParameter("loginType") ?: ""
            if (resultCode != 0) {
                // On failure the controller stays open. An empty or non-numeric loginType throws
                // here, so that failure is not logged.
                EmailAuthLog.signIn(resultCode, loginType.toInt(), trackingId)
                return
            }

            val emailAddress = uri.getQueryParameter("emailAddress") ?: ""
            val userKey = uri.getQueryParameter("userKey") ?: ""
            val accessToken = uri.getQueryParameter("accessToken") ?: ""
            val refreshToken = uri.getQueryParameter("refreshToken") ?: ""
            val expiresIn = uri.getQueryParameter("expiresIn") ?: ""
            // Every value stays a string, including expiresIn, and missing parameters become empty
            // strings.
            val values: HashMap<String, Any> = hashMapOf(
                "loginType" to loginType,
                "emailAddress" to emailAddress,
                "userKey" to userKey,
                "accessToken" to accessToken,
                "refreshToken" to refreshToken,
                "expiresIn" to expiresIn
            )
            val webViewResult = WebViewResult(1, "success", values)
            this.controller.close(webViewResult)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    private fun sendLog(uri: Uri, trackingId: String) {
        // Missing ids become empty strings, which fail toInt and end in the catch.
        val logId: String = uri.getQueryParameter("logId") ?: ""
        val logDetailId: String = uri.getQueryParameter("logDetailId") ?: ""
        try {
            val convLogId = logId.toInt()
            val convLogDetailId = logDetailId.toInt()
            // Only logId 1 is accepted.
            if (convLogId != 1) {
                Log.w(TAG, "invalid LogId.")
                return
            }
            // Detail ids 54, 56 and 57 map to sendEmail, changePassword and setRecoveryEmail
            // respectively.
            when (convLogDetailId) {
                54 -> {
                    val sendTypeStr = uri.getQueryParameter("sendType") ?: ""
                    val authorizationCode = uri.getQueryParameter("authorizationCode") ?: ""
                    // A missing or non-numeric sendType throws and abandons the whole log call.
                    EmailAuthLog.sendEmail(sendTypeStr.toInt(), authorizationCode, trackingId)
                }
                56 -> {
                    val resultCodeStr = uri.getQueryParameter("resultCode") ?: ""
                    uri.getQueryParameter("resultMessage")
                    EmailAuthLog.changePassword(resultCodeStr.toInt(), trackingId)
                }
                57 -> {
                    val resultCodeStr = uri.getQueryParameter("resultCode") ?: ""
                    uri.getQueryParameter("resultMessage")
                    EmailAuthLog.setRecoveryEmail(resultCodeStr.toInt(), trackingId)
                }
                else -> {
                    Log.w(TAG, "invalid LogDetailId.")
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
}
