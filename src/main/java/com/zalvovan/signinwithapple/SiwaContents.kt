/*
 * Runs the sign-in flow inside a web view and turns its outcome into a WebViewResult. The page URL
 * comes from the session and is suffixed with the game code. The custom client watches each
 * navigation for the authenticate deep link and hands it to authenticate, which packs the query
 * parameters into JSON and closes the view. isAuthenticated is shared with onClosed, so a close
 * that happens without that deep link is reported as a user cancel.
 */
package com.zalvovan.signinwithapple

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.Locale
import org.json.JSONObject

class SiwaContents : Contents() {

    companion object {
        private val TAG: String = SiwaContents::class.java.name
    }

    override val global: Global = SiwaContentsGlobal

    /**
     * The hard-coded title bar, dim and back button values come first in the chain, so the later
     * byGMC2 calls can replace them.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .useDim(true)
        .useFloatingBackButton(true)
        .byGMC2Boolean("signInWithAppleUseDim") { config, value -> config.useDim(value) }
        .byGMC2Boolean("signInWithAppleUseFloatingBackButton") { config, value -> config.useFloatingBackButton(value) }
        .byGMC2StrokeColor("signInWithAppleStrokeColor")

    /**
     * For a session URL "B" and game code "G", the page is "B/G". A null or empty URL yields an
     * error result instead, and no page is loaded.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val url = SessionImpl.getInstance()?.getUrl("signInWithAppleViewUrl")
        return url.takeIf { it.isNullOrEmpty().not() }
            ?.let { URLResult("$it/${Configuration.getGameCode()}", null) }
            ?: URLResult(WebViewResult(SiwaResult.DETAIL_CODE_AUTHENTICATE_URL_IS_EMPTY, "signInWithAppleViewUrl is null or empty", null))
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")

                // matches removes every slash and compares without case, so the path
                // "/authenticate" matches. A null scheme, host or path never matches.
                if (this@SiwaContents.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME.toLowerCase(Locale.ENGLISH))
                    && this@SiwaContents.matches(uri.host, "nmwebview")
                    && this@SiwaContents.matches(uri.path, "authenticate")
                ) {
                    authenticate(uri)
                    // Returning true consumes the navigation, so the deep link is never loaded as
                    // a page.
                    return true
                }

                return super.onPageLoading(view, url)
            }
        }
    }

    private var isAuthenticated = false

    /**
     * A non-null result that arrives before authenticate has run becomes the cancel code.
     * Otherwise the base handling decides.
     */
    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        if (eventResult != null && isAuthenticated.not()) {
            return WebViewResult(SiwaResult.DETAIL_CODE_AUTHENTICATE_USER_CANCELED, "User canceled.", null)
        }
        return super.onClosed(activity, eventResult)
    }

    private fun matches(uriValue1: String?, uriValue2: String) =
        uriValue1?.replace("/", "").equals(uriValue2, true)

    private fun authenticate(uri: Uri) {

        Log.d(TAG, "authenticate : resultCode=${uri.getQueryParameter("resultCode")}")

        // Missing query parameters are stored as empty strings, so all five keys are always
        // present.
        val json = JSONObject().apply {
            put("resultCode", uri.getQueryParameter("resultCode") ?: "")
            put("resultMessage", uri.getQueryParameter("resultMessage") ?: "")
            put("user", uri.getQueryParameter("user") ?: "")
            put("authorizationCode", uri.getQueryParameter("authorizationCode") ?: "")
            put("identityToken", uri.getQueryParameter("identityToken") ?: "")
        }.toString()

        // This is set before closing so that onClosed, reached through closeThisWebView, sees the
        // success and does not report a cancel.
        isAuthenticated = true

        //result json으로 만들어서 webview 닫기
        closeThisWebView(WebViewResult(0, "", json))
    }
}
