package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import org.json.JSONException
import org.json.JSONObject

open class Notice private constructor(location: Int) : LocationContents(location) {
    override val global get() = NoticeGlobal
    
    /**
     * Set by onOpened and read by onClosed for the close log; stays 0 if onClosed runs without a
     * prior onOpened.
     */
    private var openedTime: Long = 0
    
    /**
     * Carries the callback's two values out of toSync so requestNoticeCountSync can return them as
     * one object.
     */
    private data class RequestNoticeCountResponse(
        val returnCode: Int,
        val noticeCount: Int
    )

    /**
     * The defaults are no title bar, dim on and a floating back button; each byGMC2Boolean key
     * lets a gmc2 value replace the matching default through its lambda.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
            .useTitleBar(false)
            .useDim(true)
            .useFloatingBackButton(true)
            .byGMC2Boolean("useGNB") { option, value ->
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                option.useTitleBar(value)
            }
            .byGMC2Boolean("useDim") { option, value ->
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
                option.useDim(value)
            }
            .byGMC2Boolean("noticeFloatingBackButton") { option, value ->
                Log.i(TAG, "Since a noticeFloatingBackButton was set from gmc2, this value is ignored")
                option.useFloatingBackButton(value)
            }
            .byGMC2StrokeColor()
    
    /**
     * Each check returns a URLResult only when it blocks showing; null lets loading continue.
     */
    override fun onLoadUrl(context: Context): URLResult {
        // Check login
        checkSignIn()?.let { return it }
        
        // Check url
        val url = SessionImpl.getInstance().getUrl("noticeUrl")
        // With no notice URL configured, the result is code 2 and no page is loaded.
        if (url.isNullOrEmpty()) return resultFactory.create(2).toUrlResult()
        
        if (location == NoticeGlobal.LOCATION_INTRO) {
            // Deep-link openings bypass both user-facing checks, but they still go through the
            // count request below.
            if (!fromDeepLink) {
                // Check to be shown if the skip count condition is reached.
                checkSkipCount(context)?.let { return it }
                
                // Check to be shown even if a check is set to not show only today
                checkDoNotShowToday(context, url)?.let { return it }
            }

            // Request the number of notice
            val (returnCode, noticeCount) = requestNoticeCountSync() ?: RequestNoticeCountResponse(-99, 0)

            // Only return codes 0 and -1 are accepted: with either, a count of 0 ends with the
            // empty-notice result and a positive count falls through to build the URL. Any other
            // code yields code 14 carrying the return code in its message. This includes -99 from
            // a failed request or a null sync result.
            when (returnCode) {
                0, -1 -> {
                    if (noticeCount == 0) return resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY).toUrlResult()
                }
                else -> {
                    return  resultFactory.create(14, null, false, null, "returnCode : $returnCode").toUrlResult()
                }
            }

        }

        // Generate url to show
        val targetUrl = Uri.parse(url).buildUpon()
            .appendPath(Configuration.getGameCode())
            .appendPath("list")
            .build()
            .toString()
        
        // For example, a notice base path ending in /notice with game code g1 becomes
        // .../notice/g1/list.
        Log.v(TAG, "url :$targetUrl")

        val sessionImpl = SessionImpl.getInstance()
        // Cookies are set before the URL is returned so they are present when the web view loads
        // it.
        val cookieForPromotionView = sessionImpl.cookieForPromotionView
        CookieUtil.setZalvovanCookies(context, cookieForPromotionView)
        
        return URLResult(targetUrl, null)
    }
    
    /**
     * Blocks the caller until requestNoticeCount fires its callback; a null return is mapped by
     * onLoadUrl to (-99, 0).
     */
    private fun requestNoticeCountSync(): RequestNoticeCountResponse? {
        return WebViewUtil.toSync<RequestNoticeCountResponse> { cont ->
            requestNoticeCount { returnCode, totalCount -> cont.submit(RequestNoticeCountResponse(returnCode, totalCount)) }
        }
    }

    // 공지 카운트 받아오는 함수
    private fun requestNoticeCount(callback: ((returnCode: Int, totalCount: Int) -> Unit)? = null) {
        // POSTs marketType to <webviewUrl>/mobileNotice/<gameCode>/getNoticeCount and reports
        // (rtnCode, totalCount) through the callback.
        Log.d(TAG, "Request noticeCount")
        val url = SessionImpl.getInstance().getUrl("webviewUrl")
        val gameCode = Configuration.getGameCode()
        val market = Configuration.getMarket()

        val sbUrl = StringBuffer()
        sbUrl.append(url)
                .append("/mobileNotice/")
                .append(gameCode)
                .append("/getNoticeCount")


        val params: MutableMap<String, String> = HashMap()
        params["marketType"] = market
        val task = HttpAsyncTask(sbUrl.toString(), "POST")

        task.execute(params, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, rsltCd: String?) {
                // A transport failure reports -99 with count 0, which onLoadUrl treats as an
                // error.
                if (!result.isSuccess) {
                    callback?.invoke(-99, 0)
                    return
                }
                var resultData: JSONObject? = null
                // An unparsable body leaves resultData null, giving -99 and 0. A parsed body
                // missing a key gets 0 from optInt, so missing rtnCode and totalCount reads as
                // success with no notices.
                try {
                    resultData = JSONObject(rsltCd ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val totalCount = resultData?.optInt("totalCount") ?: 0
                val returnCode = resultData?.optInt("rtnCode") ?: -99

                callback?.invoke(returnCode, totalCount)
            }
        })
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")

                if (url?.contains("run://") == true) {
                    Log.d(TAG, "RUN WINDOW")
                    val context: Context? = view?.context

                    // Without an Activity no dialog can be shown; returning false leaves the
                    // navigation to the default WebView handling.
                    val activity = context as? Activity ?: run {
                        Log.w(TAG, "context is not Activity")
                        return false
                    }

                    if (url.contains("?")) {
                        val gameCode = url.split("?").toTypedArray()[0].substring(6)
                        val packageName: String? = try {
                            uri.getQueryParameter("packageName")
                        } catch (e: UnsupportedOperationException) {
                            e.printStackTrace()
                            null
                        }
                        Log.v(TAG, "gameCode : $gameCode")
                        Log.v(TAG, "packageName : $packageName")

                        // Without a package name the dialog is given the gameInfoUrl and game
                        // code; otherwise it is given the package name directly.
                        if (packageName.isNullOrEmpty()) {
                            val serviceData: String = SessionImpl.getInstance().getUrl("gameInfoUrl")
                            DialogUtil.showRunOrInstallGame(activity, serviceData, gameCode, null)
                        } else {

                            DialogUtil.showRunOrInstallGame(activity, packageName)
                        }

                        NoticeLog.sendRunGameLog(gameCode)
                        return true
                    } else {
                        Log.d(TAG, "gameCode is null or empty")
                        return true
                    }
                }

                // These branches only send deep-link logs; every path falls through to
                // super.onPageLoading, so the base client still handles the URL.
                URLType[url, NoticeGlobal.contentsName]?.let {
                    when (it) {
                        URLType.SHOW -> {
                            val targetUrl = uri.getQueryParameter("url")

                            if (!targetUrl.isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                        URLType.RUN -> {
                            val gameCode = uri.getQueryParameter("gamecode")
                            if (!gameCode.isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                        URLType.OLD_SHOW,
                        URLType.OLD_REWARD,
                        URLType.OLD_WEB_SHOP,
                        URLType.OLD_PASTE,
                        URLType.OTHER_KIT,
                        URLType.MARKET,
                        URLType.APP_EVENT -> {
                            NoticeLog.sendDeepLinkLog()
                        }
                        URLType.DEFAULT -> {
                            // Logs only when navigating to a mobileNotice page other than the one
                            // this content loaded.
                            if (url?.contains("mobileNotice") == true && url != this@Notice.url) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                        else -> {}
                    }
                }

                return super.onPageLoading(view, url)
            }
        }
    }
    
    override fun onOpened(activity: Activity) { openedTime = (System.currentTimeMillis()) }
    
    /**
     * Sends the close log with the recorded open time before delegating to the base close
     * handling.
     */
    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        NoticeLog.sendClosedLog(openedTime)
        return super.onClosed(activity, eventResult)
    }

    /**
     * Each subclass fixes the location; only Intro goes through the count request and the intro
     * checks in onLoadUrl.
     */
    class Intro : Notice(NoticeGlobal.LOCATION_INTRO)
    class InGame : Notice(NoticeGlobal.LOCATION_INGAME)

    companion object {
        internal val TAG = Notice::class.java.name
    }
}
