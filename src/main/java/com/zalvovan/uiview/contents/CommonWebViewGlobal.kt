/*
 * Builds a CommonWebView from a show deep link by reading its url query parameter. A missing or
 * empty value produces result 2, which is logged and shown as an error dialog in place of the
 * page.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

object CommonWebViewGlobal : Contents.Global() {
    override val contentsCode: Int
        get() = 0
    override val contentsName: String
        get() = "commonwebview"
    private val TAG = javaClass.name

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.CommonWebView")

    override val disableSetConfig: Boolean = true

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val url = showPathUri.getQueryParameter("url")
        // Both null and "" fail here. A link ending in "?url=" opens nothing, and the method
        // returns null.
        if (url.isNullOrEmpty()) {
            resultFactory.create(2, null, true).run {
                Log.w(TAG, message)
                DialogUtil.showErrorDialog(activity, resultCode)
            }
            return null
        }

        return CommonWebView(Uri.decode(url))
    }
}
