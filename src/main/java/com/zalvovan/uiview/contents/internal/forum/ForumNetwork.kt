/*
 * Builds cookie headers from the session and configuration, sends GET requests to the forum
 * servers given by ForumConfig, and passes the parsed outcome to a callback. getCookie supplies
 * required identity fields and throws when one is missing. getExtensionCookie starts from that and
 * adds optional fields, only logging the absent ones. getCafeId and requestNoticeExist return
 * early when their base URL is empty; otherwise they build the path, attach a cookie and parse the
 * JSON reply in the listener. The Sync variants block on these async calls through
 * WebViewUtil.toSync.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils

import java.security.InvalidParameterException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

object ForumNetwork {
    private val TAG = ForumNetwork::class.java.name
    private const val SUCCESS = "SUCCESS"
    /**
     * Error results are created through this factory, tagged with the forum contents code; the
     * success path in getCafeId constructs WebViewResult directly.
     */
    private val resultFactory = WebViewResult.Factory(ForumGlobal.getContentsCode())

    /**
     * Packs the three callback arguments of requestNoticeExist so the sync wrapper can return them
     * as one value.
     */
    data class RequestNoticeExistResponse(val resultCode: Int, val noticeExist: Boolean, val cafeId: String)


    /**
     * Fields are appended in a fixed order, each followed by "; ", e.g. "callType=0; NMGameCode=g;
     * NMLanguage=en_US; NMPlayerID=p; NMGameToken=t; ". An empty value throws instead. Since this
     * runs while the request is set up, the exception reaches the caller of getCafeId or
     * requestNoticeExist before anything is sent or any callback fires.
     */
    private fun getCookie(): String {
        val gameCode = Configuration.getGameCode()
        // Locale.toString gives forms such as en_US and is empty only when language, country and
        // variant are all empty.
        val language = Locale.getDefault().toString()
        val playerId = SessionImpl.getInstance().playerID
        val gameToken = SessionImpl.getInstance().gameToken

        var cookie = "callType=0; "

        if (gameCode.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMGameCode is null")
            throw InvalidParameterException("NMGameCode is null")
        }
        cookie += "NMGameCode=$gameCode; "

        if (language.isEmpty()) {
            Log.e(TAG, "Not Authenticated: NMLanguage is null")
            throw InvalidParameterException("NMLanguage is null")
        }
        cookie += "NMLanguage=$language; "

        if (playerId.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMPlayerID is null")
            throw InvalidParameterException("NMPlayerID is null")
        }
        cookie += "NMPlayerID=$playerId; "

        // This check throws IllegalStateException, unlike the InvalidParameterException used
        // above, so a caller catching only one type misses the other.
        if (gameToken.isNullOrEmpty()) {
            Log.e(TAG, "Not Authenticated: NMGameToken is null")
            throw IllegalStateException("Not Authenticated: NMGameToken is null")
        }
        cookie += "NMGameToken=$gameToken; "

        // The cookie carries the game token, so its content is not logged
        Log.d(TAG, "generate cookie")
        return cookie
    }

    /**
     * Starts from getCookie, so the same required fields can throw here. It then appends seven
     * optional fields in fixed order, and an empty or null one is skipped with a warning rather
     * than failing the request.
     */
    private fun getExtensionCookie(): String {
        val session = SessionImpl.getInstance()
        val marketType = Configuration.getMarket()
        val region = session.region
        val world = session.world
        val joinedCountryCode: String? = session.joinedCountryCode
        val countryCode: String? = session.countryCode
        // The character ID is read from NetworkExtensionCache rather than from the session.
        val characterId: String? = NetworkExtensionCache.getInstance().get("NMCharacterID")
        val timeZone = Utils.getTimeZoneOnLog()

        val extensionCookie = StringBuilder()
            .append(getCookie())
            .apply {
                if (!marketType.isNullOrEmpty()) append("NMMarketType=$marketType; ") else
                Log.w(TAG, "NMMarketType is null")
            }.apply {
                if (!region.isNullOrEmpty()) append("NMRegion=$region; ") else
                Log.w(TAG, "Not Authenticated: NMRegion is null")
            }.apply {
                if (!world.isNullOrEmpty()) append("NMWorld=$world; ") else
                Log.w(TAG, "Not Authenticated: NMWorld is null")
            }.apply {
                if (!joinedCountryCode.isNullOrEmpty()) append("NMJoinedCountryCode=$joinedCountryCode; ") else
                Log.w(TAG, "Not Authenticated: NMJoinedCountryCode is null")
            }.apply {
                if (!countryCode.isNullOrEmpty()) append("NMCountryCode=$countryCode; ") else
                Log.w(TAG, "Not Authenticated: NMCountryCode is null")
            }.apply {
                if (!characterId.isNullOrEmpty()) append("NMCharacterID=$characterId; ") else
                Log.w(TAG, "Not Authenticated: NMCharacterID is null")
            }.apply {
                if (!timeZone.isNullOrEmpty()) append("NMTimeZone=$timeZone; ") else
                Log.w(TAG, "Not Authenticated: NMTimeZone is null")
            }
            .toString()
        // The cookie carries the game token, so its content is not logged
        Log.d(TAG, "generate extensionCookie")
        return extensionCookie
    }

    /**
     * Blocks until getCafeId's callback delivers a result; if toSync yields null, a factory result
     * with code 0 is returned instead.
     */
    fun getCafeIdSync(): WebViewResult {
        return WebViewUtil.toSync<WebViewResult> { cont ->
            getCafeId {
                cont.submit(it)
            }
        } ?: resultFactory.create(0)
    }

    /**
     * The callback gets code 2 when the server URL is empty, 13 on HTTP failure, 4 with the raw
     * body when it is not JSON, and 14 with the server's code and message when resultCode is not
     * SUCCESS. Otherwise it gets a WebViewResult holding the cafeId. It is called once per
     * request, or not at all if getCookie throws.
     */
    fun getCafeId(onGetCafeId: (WebViewResult) -> Unit) {
        // forum server 주소가 비어있을 경우, 처리
        if (ForumConfig.forumServerUrl.isEmpty()) {
            onGetCafeId(resultFactory.create(2))
            return
        }

        // The request path is the base URL's path followed by cafe/officialCafeId, with appendPath
        // encoding each segment.
        val requestUrl = Uri.parse(ForumConfig.forumServerUrl)
            .buildUpon()
            .appendPath("cafe")
            .appendPath("officialCafeId")
            .build()
            .toString()

        HttpAsyncTask(requestUrl, "GET")
            .apply {
                addHeader("Cookie", getCookie())
            }.execute(object : HttpAsyncTask.HttpAsyncTaskListener {
                override fun onReceive(result: Result, data: String?) {

                    val response = when {
                        !result.isSuccess -> {
                            resultFactory.create(
                                13,
                                null,
                                false,
                                null,
                                "result not success | $result"
                            )
                        }
                        else -> {
                            val jsonObject: JSONObject? = try {
                                JSONObject(data ?: "")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                // Returning from onReceive keeps the shared onGetCafeId call at
                                // the end from running a second time.
                                onGetCafeId(resultFactory.create(4, null, false, null, data ?: ""))
                                return
                            }

                            val resultCode = jsonObject?.optString("resultCode") ?: ""
                            // The comparison ignores case, so "success" also counts as success.
                            if (resultCode.equals(SUCCESS, ignoreCase = true)) {
                                WebViewResult(
                                    0,
                                    "",
                                    jsonObject?.optString("cafeId") ?: ""
                                )
                            } else {
                                val resultMessage = jsonObject?.optString("resultMessage") ?: ""
                                resultFactory.create(
                                    14,
                                    null,
                                    false,
                                    null,
                                    "resultCode != SUCCESS | [$resultCode] $resultMessage"
                                )
                            }

                        }
                    }
                    onGetCafeId(response)
                }

            })
    }

    /**
     * Blocks on requestNoticeExist and returns whatever toSync yields, which the nullable return
     * type allows to be null.
     */
    fun requestNoticeExistSync(): RequestNoticeExistResponse? {
        return WebViewUtil.toSync<RequestNoticeExistResponse> { cont ->
            requestNoticeExist { code, exist, cafeId ->
                cont.submit(RequestNoticeExistResponse(code, exist, cafeId))
            }
        }
    }

    /**
     * The callback is optional; without one the request still runs and its outcome is dropped. It
     * receives -99, false and "" when forumApiUrl is empty or the HTTP call fails.
     */
    fun requestNoticeExist(callback: ((Int, Boolean, String) -> Unit)? = null) {
        Log.d(TAG, "Request updateNoticeExist")

        if (ForumConfig.forumApiUrl.isEmpty()) {
            Log.d(TAG, "forumApiUrl is empty")
            callback?.invoke(-99, false, "")
            return
        }

        // The path is the API base followed by api, game, the game code, information and exist.
        val requestUrl = Uri.parse(ForumConfig.forumApiUrl)
            .buildUpon()
            .appendPath("api")
            .appendPath("game")
            .appendPath(Configuration.getGameCode())
            .appendPath("information")
            .appendPath("exist")
            .build()
            .toString()

        HttpAsyncTask(requestUrl, "GET")
            .apply {
                addHeader("Cookie", getExtensionCookie())
            }.execute(object : HttpAsyncTask.HttpAsyncTaskListener{

                override fun onReceive(result: Result, data: String?) {
                    if (!result.isSuccess) {
                        callback?.invoke(-99, false, "")
                        return
                    }

                    // Unlike getCafeId, a non-JSON body is not reported separately; it becomes
                    // null and falls through to the defaults below.
                    val jsonObject = try {
                        JSONObject(data ?: "")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }

                    // The -99 fallback applies only when parsing failed. A parsed body without a
                    // code field yields optInt's default 0, a missing exist gives false, and a
                    // missing cafeId gives "".
                    val resultCode = jsonObject?.optInt("code") ?: -99
                    val noticeExist = jsonObject?.optBoolean("exist") ?: false
                    val cafeId = jsonObject?.optString("cafeId") ?: ""

                    callback?.invoke(resultCode, noticeExist, cafeId)
                }

            })
    }

}
