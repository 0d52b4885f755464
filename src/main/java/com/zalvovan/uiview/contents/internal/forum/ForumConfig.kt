/*
 * Reads forum endpoint URLs and an intro flag from the session on every access, with nothing
 * cached between reads.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.webkit.URLUtil

import com.zalvovan.core.SessionImpl

object ForumConfig {
    val forumServerUrl: String
        get() = verify(SessionImpl.getInstance()?.getUrl("forumServerUrl"))

    val forumApiUrl: String
        get() = verify(SessionImpl.getInstance()?.getUrl("forumApiUrl"))

    val forumWebViewUrl: String
        get() = verify(SessionImpl.getInstance()?.getUrl("forumWebViewUrl"))

    val forumIntroEnable: Boolean
        get() = SessionImpl.getInstance()?.getUrl("forumIntroEnable")?.equals("true", true) ?: false

    /**
     * Null, empty or invalid input becomes "", which callers check with isEmpty.
     */
    private fun verify(url: String?): String =
        if (url.isNullOrEmpty() || !URLUtil.isValidUrl(url)) "" else url
}
