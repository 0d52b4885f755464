/*
 * Holds the forum content's shared setup: the type codes passed to Forum's constructor, the
 * content code and name, and the preference keys. getContentsForShowDeepLink reads the type query
 * parameter and returns the matching Forum subclass. On a bad type or an empty guild id it shows
 * an error dialog and returns null. getWebViewController supplies a controller that drives the
 * view manager's progress bar, navigation state and error view as pages start and finish loading.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

object ForumGlobal : Contents.Global() {
    const val TYPE_INTRO = 3
    const val TYPE_GUILD = 2
    const val TYPE_OFFICIAL = 1

    private val TAG = ForumGlobal::class.java.name

    override val contentsCode: Int get() { return 4 }
    override val contentsName: String get() { return "forum" }

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.ForumWebView", "ZalvovanS.ForumWebViewSkipCount")

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        // -9999 stays when the type parameter is missing or not numeric. For example, "type=abc"
        // fails to parse and reaches the else branch, which reports "-9999".
        var type = -9999
        try {
            type = (showPathUri.getQueryParameter("type") ?: "").toInt()
        } catch (ignore: NumberFormatException) {
        }

        return when (type) {
            TYPE_INTRO -> {
                Forum.Intro()
            }
            TYPE_GUILD -> {
                // A guild forum needs a non-empty guildId, and a missing parameter is treated as
                // empty. In that case an error dialog is shown and no content is returned.
                val guildId = showPathUri.getQueryParameter("guildId") ?: ""
                if (guildId.isEmpty()) {
                    val result = resultFactory.create(WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID, fromDeepLink = true)
                    Log.w(TAG, result.message)
                    DialogUtil.showErrorDialog(activity, result.resultCode)
                    null
                } else {
                    Forum.Guild(guildId)
                }
            }
            TYPE_OFFICIAL -> {
                Forum.Official()
            }
            else -> {
                val result = resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                        fromDeepLink = true, format = type.toString())
                Log.w(TAG, result.message)
                DialogUtil.showErrorDialog(activity, result.resultCode)
                null
            }
        }
    }

    override fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, defaultConfig: WebViewConfig.Value): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, defaultConfig) {
            /**
             * The progress bar is shown when a page starts and hidden when it finishes, and the
             * back and forward state is synced both times.
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                with (viewManager) {
                    setProgressBarVisible(true)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?, isErrorPage: Boolean) {
                with (viewManager) {
                    setProgressBarVisible(false)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                    // The error view is updated only when a page finishes, using the isErrorPage
                    // flag.
                    setErrorViewVisible(isErrorPage)
                }
            }

            /**
             * With an empty body, this controller takes no action on history updates.
             */
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            }
        }
    }
}
