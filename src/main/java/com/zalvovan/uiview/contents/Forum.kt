/*
 * Builds the launch URL and the logging for three kinds of forum web view, chosen by the private
 * type code that each nested subclass passes to the constructor. onLoadUrl checks sign-in and the
 * configured forum URL, then works out a redirect URL per type: a blocking notice check for intro,
 * a blocking cafe-id lookup for official, or a game-code-and-guild path for guild. It wraps that
 * redirect in the session's ovenUrl, adding the common cookies as query parameters. The web view
 * client turns sendlog deep links into platform logs, and onOpened stamps openedTime, which the
 * close log sent from onClosed turns into elapsed time.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumConfig
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.contents.internal.forum.ForumViewManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * 포럼 컨텐츠 클래스입니다.
 */
open class Forum private constructor(private val type: Int, private val guildId: String? = null) : Contents() {

    /**
     * 공식 포럼입니다.
     */
    class Official : Forum(ForumGlobal.TYPE_OFFICIAL)

    /**
     * 길드 포럼입니다.
     */
    class Guild(guildId: String?) : Forum(ForumGlobal.TYPE_GUILD, guildId)

    /**
     * 인트로 포럼입니다.
     */
    class Intro : Forum(ForumGlobal.TYPE_INTRO)

    /**
     * LOG_ID is the only log id that page-sent logs may use, and the close log is sent under it
     * too.
     */
    companion object {
        private val TAG = Forum::class.java.name
        private const val LOG_ID = 600
    }

    final override val defaultConfig: WebViewConfig
    final override val forcedConfig: WebViewConfig
    /**
     * Set in onOpened; if onOpened never ran it stays 0, and remainTime in the close log would
     * equal the current epoch time in milliseconds.
     */
    private var openedTime: Long = 0
    /**
     * Guards log detail 6 so this forum instance sends it at most once.
     */
    private var isSendOpenedLog = false

    init {
        defaultConfig = WebViewConfig()
        // The same fixed look is used for every forum type: no title or controller bar, a dimmed
        // background, a floating back button and a progress bar.
        forcedConfig = WebViewConfig()
                .useTitleBar(false)
                .useControllerBar(false)
                .useDim(true)
                .strokeColor("#006DCD")
                .useFloatingBackButton(true)
                .useProgressBar(true)
                .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)
    }

    override val global: Global
        get() = ForumGlobal

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Only a URL with the deep-link scheme, the host nmwebview and the path sendlog is
             * logged; the return value always comes from the superclass, whether or not a log was
             * sent.
             */
            override fun onPageLoading(webView: WebView?, urlString: String?): Boolean {
                // A null URL is parsed as an empty string, so the scheme checks run on an empty
                // Uri instead of failing.
                val uri = Uri.parse(urlString ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)) {
                    if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview")) {
                        if (WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                            sendLog(uri)
                        }
                    }
                }

                return super.onPageLoading(webView, urlString)
            }
        }
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        super.onOpened(activity, controller)
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? {
        sendCloseLog()
        return super.onClosed(activity, controller, result)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // A failed sign-in check returns its result before any URL work is done.
        checkSignIn()?.let { return it }
        
        // All three type branches build on forumWebViewUrl, so an empty value stops every type
        // here.
        if (ForumConfig.forumWebViewUrl.isEmpty()) {
            Log.d(TAG, "forumWebViewUrl is empty")
            return resultFactory.create(2).toUrlResult()
        }

        val redirectUrl: String
        when (type) {
            ForumGlobal.TYPE_INTRO -> {
                if (!ForumConfig.forumIntroEnable) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INTRO_DISABLE).toUrlResult()
                }

                // Skip-count and do-not-show-today checks apply only when the view was not opened
                // from a deep link.
                if (!fromDeepLink) {
                    checkSkipCount(context)?.let { return it }
                    checkDoNotShowToday(context, ForumConfig.forumWebViewUrl)?.let { return it }
                }

                if (ForumConfig.forumApiUrl.isEmpty()) {
                    Log.d(TAG, "forumApiUrl is empty")
                    return resultFactory.create(2).toUrlResult()
                }

                // This is a blocking network call on the calling thread. With a null response,
                // resultCode becomes -99, which is non-zero, so it returns at the next check with
                // "returnCode : -99".
                val noticeExist = ForumNetwork.requestNoticeExistSync()
                val resultCode = noticeExist?.resultCode ?: -99
                val exist = noticeExist?.noticeExist ?: false
                val cafeId = noticeExist?.cafeId ?: ""

                if (resultCode != 0) {
                    return resultFactory.create(14, format = "returnCode : " + resultCode).toUrlResult()
                }

                if (!exist) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_FORUM_NOTICE_EMPTY).toUrlResult()
                }

                if (cafeId.isEmpty()) {
                    return resultFactory.create(WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST).toUrlResult()
                }

                redirectUrl = makeCafeIdUrl(cafeId)
            }

            ForumGlobal.TYPE_OFFICIAL -> {
                val cafeId = ForumNetwork.getCafeIdSync()
                val resultCode = cafeId.resultCode

                if (resultCode != 0) {
                    // A failure whose code equals that of result 14 is reported as cafe-not-exist,
                    // with the original code and message in the format text. Any other non-zero
                    // code is returned unchanged.
                    if (resultCode == resultFactory.create(14).resultCode) {
                        return resultFactory.create(WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST,
                                format = "(" + cafeId.resultCode + ") " + cafeId.message).toUrlResult()
                    }

                    return cafeId.toUrlResult()
                }

                // Data that is not a String is replaced by an empty string before it is added as a
                // path segment.
                redirectUrl = makeCafeIdUrl(cafeId.data as? String ?: "")
            }

            ForumGlobal.TYPE_GUILD -> {
                val builder = Uri.parse(ForumConfig.forumWebViewUrl).buildUpon()
                // With game code "ABC" and guild "7", the appended segment is "ABC_7"; a null
                // guildId becomes the text "null" through string concatenation.
                builder.appendPath(Configuration.getGameCode() + "_" + guildId)
                redirectUrl = builder.build().toString()
            }

            else -> return resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                    format = type.toString()).toUrlResult()
        }

        // Every type's redirect URL is wrapped in this session URL, so a missing ovenUrl fails the
        // load even after the type checks pass.
        val ovenUrl = SessionImpl.getInstance().getUrl("ovenUrl")
        if (ovenUrl.isNullOrEmpty()) {
            Log.w(TAG, "ovenUrl is null")
            return resultFactory.create(2).toUrlResult()
        }

        val builder = Uri.parse(ovenUrl).buildUpon()
        // Uri.Builder encodes query values, so the full redirect URL travels safely as a single
        // parameter.
        builder.appendQueryParameter("redirect_url", redirectUrl)
                .appendQueryParameter("callType", "0")

        val map = SessionImpl.getInstance().commonCookies
        // Cookies with null values are skipped rather than sent as empty parameters.
        for ((key, value) in map) {
            value?.let { builder.appendQueryParameter(key, it) }
        }

        val url = builder.build().toString()
        return URLResult(url, null)
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ForumViewManager(controller, config)
    }

    /**
     * Missing parameters default to "0", "0" and "{}". A link without logId therefore parses to 0,
     * which does not match LOG_ID, and nothing is sent.
     */
    private fun sendLog(uri: Uri) {
        val idParam = uri.getQueryParameter("logId") ?: "0"
        val detailIdParam = uri.getQueryParameter("logDetailId") ?: "0"
        val logDescParam = uri.getQueryParameter("logDes") ?: "{}"

        try {
            val logId = Integer.parseInt(idParam)
            val logDetailId = Integer.parseInt(detailIdParam)

            // With the converted map as receiver, put adds trackingId to the same map that is
            // passed on to sendLog.
            with(Utils.toMap(JSONObject(logDescParam))) {
                when (logId) {
                    LOG_ID -> {
                        when (logDetailId) {
                            // The opened log is sent only once per forum instance.
                            6 -> {
                                if (!isSendOpenedLog) {
                                    put("trackingId", trackingId)
                                    sendLog(logId, logDetailId, this)
                                    isSendOpenedLog = true
                                }
                            }
                            else -> {
                                // Other detail ids are sent every time and get no trackingId
                                // added.
                                sendLog(logId, logDetailId, this)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        } catch (e: NumberFormatException) {
            // Bad numbers or malformed JSON in the link are printed and swallowed, so the page
            // load carries on.
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun sendLog(logId: Int, logDetailId: Int, logDescMap: Map<String, Any?>) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, logDescMap)
    }

    private fun sendCloseLog() {
        val map = hashMapOf<String, Any?>()
        val configurationImpl = ConfigurationImpl.getInstance()
        val gameCode = configurationImpl.gameCode
        // forumType is 20 only for a Guild with a non-null id. Official, intro, and a guild
        // created with null all give 10.
        val forumType = if (guildId == null) 10 else 20

        val sessionImpl = SessionImpl.getInstance()
        val playerID = sessionImpl.playerID

        map["gameCode"] = gameCode
        map["forumType"] = forumType
        map["pid"] = playerID
        map["callType"] = 0
        map["remainTime"] = System.currentTimeMillis() - openedTime
        map["trackingId"] = trackingId

        // The close log uses detail id 7 under the same LOG_ID as the page-sent logs.
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 7, map)
    }

    /**
     * The cafe id is appended as one path segment of forumWebViewUrl, which is shared by the intro
     * and official branches.
     */
    private fun makeCafeIdUrl(cafeId: String): String {
        val builder = Uri.parse(ForumConfig.forumWebViewUrl).buildUpon()
        builder.appendPath(cafeId)
        return builder.build().toString()
    }
}
