/*
 * Decides whether the channel-connect web page may open for one of three locations, and returns
 * either the page URL or a result code that explains why not. onLoadUrl runs its gates in a fixed
 * order: location, sign-in, do-not-show-today, configured URL, then the location's own rules. For
 * the default location it may also block on a server reward-status request made through
 * getChannelConnectStatusSync. While the page is open, the web view client turns connect deep
 * links into a session channel connect. onClosed stores the per-player exposure date and count
 * that later onLoadUrl calls read to limit how often the page appears.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {

    /**
     * Added to every result message so that failures show which location produced them; an
     * unrecognised location value gets "UnknownLocation | ".
     */
    private val resultMessagePrefix = when (location) {
        ChannelConnectGlobal.LOCATION_DEFAULT -> "DefaultLocation | "
        ChannelConnectGlobal.LOCATION_GUEST -> "GuestLocation | "
        ChannelConnectGlobal.LOCATION_LINK -> "LinkLocation | "
        else -> "UnknownLocation | "
    }

    /**
     * Hard-coded defaults: no title bar, dim on, a fixed stroke color and no floating back button.
     * Each byGMC2 callback writes the value read under its key onto the config and logs that the
     * hard-coded value is ignored.
     */
    override val defaultConfig = WebViewConfig()
            .useTitleBar(false)
            .byGMC2Boolean("channel_connect_use_gnb") { config, useTitleBar ->
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                config.useTitleBar(useTitleBar)
            }
            .useDim(true)
            .byGMC2Boolean("channel_connect_use_dim") { config, useDim ->
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
                config.useDim(useDim)
            }
            .strokeColor("#5d5dc8")
            .byGMC2StrokeColor("channel_connect_stroke_color")
            .useFloatingBackButton(false)
            .byGMC2Boolean("channel_connect_floating_back_button") { config, useFloatingBackButton ->
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(useFloatingBackButton)
            }

    override val global: Contents.Global
        get() = ChannelConnectGlobal

    override fun onLoadUrl(context: Context): Contents.URLResult {
        val resultFactory = WebViewResult.Factory(global.getContentsCode(), resultMessagePrefix)
        // Check Location
        if (location != ChannelConnectGlobal.LOCATION_DEFAULT &&
                location != ChannelConnectGlobal.LOCATION_GUEST &&
                location != ChannelConnectGlobal.LOCATION_LINK) {
            // Result code 7 carries the raw location number as its detail text.
            return resultFactory.create(7, null, false, null, location.toString()).toUrlResult()
        }

        // Check Sign In
        var connectResult = checkSignIn(resultMessagePrefix)
        if (connectResult != null) {
            return connectResult
        }

        // Check do not show today
        if (!fromDeepLink) {
            connectResult = checkDoNotShowToday(context, ChannelConnectConfig.getChannelConnectDomain(), resultMessagePrefix)
            if (connectResult != null) {
                return connectResult
            }
        }

        // Check URL
        if (ChannelConnectConfig.getChannelConnectUrl().length == 0) {
            return resultFactory.create(2).toUrlResult()
        }

        if (location == ChannelConnectGlobal.LOCATION_DEFAULT) {
            // Check Default Location Enabled
            if (!ChannelConnectConfig.isDefaultLocationEnabled()) {
                return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED).toUrlResult()
            }

            // Check playerId
            val sessionImpl = SessionImpl.getInstance()
            val playerId = sessionImpl?.getPlayerID()
            // Exposure data is stored per player, so without a player id the default location
            // cannot be gated and fails with code 15.
            if (playerId.isNullOrEmpty()) {
                return resultFactory.create(15).toUrlResult()
            }

            // Check Exposed count
            val exposedCount = ChannelConnectPreference.getExposedCount(context, playerId)
            // For example, with a max of 3 and 3 stored exposures the page is refused with detail
            // "3 / 3". The count grows in onClosed.
            if (exposedCount >= ChannelConnectConfig.getMaxDefaultLocationCount()) {
                return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED, null, false, null, exposedCount.toString() + " / " + ChannelConnectConfig.getMaxDefaultLocationCount()).toUrlResult()
            }

            // Check Exposed date
            val todayDateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            val exposedDate = ChannelConnectPreference.getExposedDate(context, playerId)
            if (todayDateStr == exposedDate) {
                return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY).toUrlResult()
            }

            // No channel connected yet
            if (!ChannelConnectChannelManager.isConnectedAnyChannel()) {
                return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
            }

            // Check Status
            val serverConnectResult = getChannelConnectStatusSync()
            val dataObj = serverConnectResult.data
            if (dataObj is JSONObject) {
                val resultDataObj = dataObj.optJSONObject("resultData")
                // A missing resultData or channelRewards is treated as an empty array, which
                // leaves isReceivedAll true.
                val channelRewardsArray = resultDataObj?.optJSONArray("channelRewards") ?: JSONArray()
                var isReceivedAll = true
                // Check receive all reward
                for (i in 0..channelRewardsArray.length() - 1) {
                    val channelRewardsObj = channelRewardsArray.optJSONObject(i)
                    val status = channelRewardsObj.optString("status")
                    if (!status.isNullOrEmpty() && (status.equals("R", true) || status.equals("E", true))) {
                        continue
                    }
                    isReceivedAll = false
                    break
                }

                if (isReceivedAll) {
                    // Setting the count to the maximum makes later loads stop at the exposed-count
                    // check without calling the server again.
                    ChannelConnectPreference.saveExposedCount(context, playerId, ChannelConnectConfig.getMaxDefaultLocationCount())
                    return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD).toUrlResult()
                }
                return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
            } else {
                // Data that is not a JSONObject marks a failed status request, and that failure
                // result is returned as the load result.
                return Contents.URLResult(serverConnectResult) // return status error
            }

        } else if (location == ChannelConnectGlobal.LOCATION_GUEST) {
            // Check guest
            if (ChannelConnectChannelManager.isConnectedAnyChannel()) {
                return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST).toUrlResult()
            }

            // Check Guest Location Enabled
            if (!ChannelConnectConfig.isGuestLocationEnabled()) {
                return resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED).toUrlResult()
            }

            return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
        } else if (location == ChannelConnectGlobal.LOCATION_LINK) {
            // The link location skips the enabled, player-id and exposure checks.
            return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
        } else {
            val result = resultFactory.create(0)
            return result.toUrlResult()
        }
    }

    private fun getChannelConnectStatusSync(): WebViewResult {
        // When toSync yields null, the result falls back to code 0.
        return WebViewUtil.toSync<WebViewResult> { cont -> getChannelConnectStatus(cont::submit) } ?: resultFactory.create(0)

    }

    private fun getChannelConnectStatus(onReceive: ((WebViewResult) -> Unit)) {
        Log.d(TAG, "Request /channelreward/status")
        val resultFactory = WebViewResult.Factory(ChannelConnectGlobal.getContentsCode(), resultMessagePrefix)

        // With no domain configured, code 2 is reported at once and no request is sent.
        if (ChannelConnectConfig.getChannelConnectDomain().isEmpty()) {
            onReceive.invoke(resultFactory.create(2))
            return
        }

        // Appends channelreward/status as path segments to the configured domain.
        val url = Uri.parse(ChannelConnectConfig.getChannelConnectDomain()).buildUpon()
                .appendPath("channelreward")
                .appendPath("status")
                .build().toString()

        val sessionImpl = SessionImpl.getInstance()
        // Request parameters passed to the GET task: game code, player id, a fixed OS tag and the
        // device's default locale.
        val bodyMap = hashMapOf<String, String>(
                "gameCode" to Configuration.getGameCode(),
                "playerId" to sessionImpl.getPlayerID(),
                "os" to "AOS",
                "localeCode" to Locale.getDefault().toString()
        )
        // characterId is sent only when it is set and non-empty.
        ChannelConnectConfig.characterId?.let {
            if (it.isNotEmpty()) {
                bodyMap["characterId"] = it
            }
        }
        // The channels parameter is left out entirely when no channel is connected.
        val connectedChannels = ChannelConnectChannelManager.getConnectedChannels()
        if (connectedChannels.isNotEmpty()) {
            bodyMap["channels"] = connectedChannels
        }

        val asyncTask = HttpAsyncTask(url, "GET")
        asyncTask.addHeader("Accept", "application/json")
        asyncTask.execute(bodyMap, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                // A transport failure maps to code 14, with the HTTP code and message as detail.
                if (!result.isSuccess()) {
                    val serverInfo = "(" + result.getCode() + ") " + result.getMessage()
                    onReceive.invoke(resultFactory.create(14, null, false, result.getCode(), serverInfo))
                    return
                }

                // A null response is parsed as an empty string, which throws, so it ends up as
                // code 4 with the raw response as detail.
                val responseObj = try { JSONObject(response
                        ?: "") } catch (e: JSONException) {
                    e.printStackTrace()
                    onReceive.invoke(resultFactory.create(4, null, false, null, response ?: ""))
                    return
                }

                // A missing errorCode defaults to -1 and is treated as a failure. Code 14 then
                // reuses the transport code and message, even though the transport step succeeded.
                if (responseObj.optInt("errorCode", -1) != 0) {
                    val serverInfo = "(" + result.getCode() + ") " + result.getMessage()
                    onReceive.invoke(resultFactory.create(14, null, false, result.getCode(), serverInfo))
                    return
                }
                // On success the whole response object becomes the result data, and onLoadUrl
                // reads resultData from it.
                onReceive.invoke(WebViewResult(0, "", responseObj))
            }
        })
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null URL is parsed as an empty string, so it never matches the connect link
                // and falls through to the base client.
                val uri = Uri.parse(url ?: "")

                // Only a URL with the deep-link scheme, host nmwebview and path connect is
                // consumed. Returning true stops the web view from loading it, and every other URL
                // goes to the base handling.
                if (WebViewDeepLinkUtil.matches(uri.getScheme(), WebViewDeepLinkUtil.SCHEME)
                        && WebViewDeepLinkUtil.matches(uri.getHost(), "nmwebview")
                        && WebViewDeepLinkUtil.matches(uri.getPath(), "connect")) {
                    startConnectDeepLink(view, uri)
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    private fun startConnectDeepLink(webView : WebView?, uri: Uri) {
        if (webView == null) {
            Log.d(TAG, "/connect webView is null")
            return
        }

        val context = webView.context
        // The connect flow needs a live Activity. A web view whose context is not an Activity, or
        // whose activity is finishing, ends the flow with only a log line.
        val activity = context as? Activity

        if (activity == null || activity.isFinishing) {
            Log.d(TAG, "/connect activity is null or finishing")
            return
        }

        // The channel to connect arrives in the channelcode query parameter, and an empty value
        // ends the flow.
        val channelCode = uri.getQueryParameter("channelcode")

        Log.d(TAG, "/connect channelCode:" + channelCode)

        if (channelCode.isNullOrEmpty()) {
            Log.d(TAG, "/connect channelCode is null or empty")
            return
        }

        val session = Session.getInstance()

        if (session == null) {
            Log.d(TAG, "session is not initialized")
            return
        }

        var channelName: String? = null
        var playerIdKey: String? = null
        val channelManager = ChannelManager.getInstance()
        val channelKeyList = channelManager.getChannelKeys()

        // Searches the registered channels for a matching code. If none matches, channelName and
        // playerIdKey stay null and connectToChannel is still called with a null name.
        for (channelKey in channelKeyList) {
            val channel = ChannelManager.getInstance().getChannel(channelKey)
            if (channel != null && channel.getCode() == channelCode) {
                channelName = channel.getName()
                playerIdKey = channel.getIdKey()
                break
            }
        }

        Log.d(TAG, "channelName : " + channelName)

        // The listener receives this contents object, the activity, the web view and the resolved
        // channel details, so it can react once the connect finishes.
        val listener = ChannelConnectStartConnectDeepLinkListener(this, activity, channelCode, channelName, session, playerIdKey, webView)

        session.connectToChannel(channelName, listener)
    }

    /**
     * Looks up a string resource by name in the activity's locale context and formats it with the
     * given arguments. A missing resource yields an empty string instead of throwing.
     */
    fun getString(activity: Activity, resName: String, vararg formatArgs: Any): String {
        val localeContext = WebViewUtil.getLocaleContext(activity)

        try {
            val resId = Utils.getResourceId(localeContext, "string", resName)
            return localeContext.getString(resId, *formatArgs)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            return ""
        }
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        // The close log is sent for every location, but only the default location records an
        // exposure.
        ChannelConnectLog.sendClosedLog(location)
        if (location == ChannelConnectGlobal.LOCATION_DEFAULT) { // Default Location
            val sessionImpl = SessionImpl.getInstance()
            val playerId = sessionImpl?.getPlayerID()
            val context = activity.applicationContext
            // Without a player id there is no key to store under, so recording is skipped.
            if (playerId.isNullOrEmpty() || context == null) {
                return super.onClosed(activity, eventResult)
            }
            // Stores today's date and increments the count that the date and count gates in
            // onLoadUrl read.
            ChannelConnectPreference.saveExposeDate(activity, playerId)
            ChannelConnectPreference.addExposedCount(activity, playerId)
            return super.onClosed(activity, eventResult)
        }
        return super.onClosed(activity, eventResult)
    }

    /**
     * The constructor is private, so these three subclasses are the only way to create an
     * instance, each fixed to one location.
     */
    class Default : ChannelConnect(ChannelConnectGlobal.LOCATION_DEFAULT)
    class Guest : ChannelConnect(ChannelConnectGlobal.LOCATION_GUEST)
    class Link : ChannelConnect(ChannelConnectGlobal.LOCATION_LINK)

    companion object {
        /**
         * Log tag for this class and its nested subclasses, taken from the class's fully qualified
         * name.
         */
        internal val TAG = ChannelConnect::class.java.name
    }
}
