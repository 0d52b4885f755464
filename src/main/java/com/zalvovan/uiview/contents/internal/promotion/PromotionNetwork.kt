/*
 * Fetches promotion data by POSTing a JSON body of locale and session details to the session's
 * promotionUrl, with "v1" added as a path segment. The raw response string goes back through the
 * caller's listener. requestAllPromotion leaves out location and exposureData, while
 * requestLocationPromotion sends both; every other field except language is included only when it
 * has a non-empty value.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

internal object PromotionNetwork {

    private val TAG = PromotionNetwork::class.java.name

    fun requestAllPromotion(listener: (Result, String?) -> Unit) {
        Log.d(TAG, "requestAllPromotion")
        // Passing null for both values keeps location and exposureData out of the request body.
        requestPromotion(null, null, listener)
    }

    fun requestLocationPromotion(location: Int, exposureData: JSONArray, listener: (Result, String?) -> Unit) {
        Log.d(TAG, "requestLocationPromotion : $location")
        requestPromotion(location, exposureData, listener)
    }

    private fun requestPromotion(location: Int?, exposureData: JSONArray?, listener: (Result, String?) -> Unit) {
        val session = SessionImpl.getInstance()
        val baseUrl = session.getUrl("promotionUrl")

        // With no URL, the listener is called at once and no request is made, with Result code -1
        // and an empty body.
        if (baseUrl.isNullOrEmpty()) {
            Log.w(TAG, "promotionUrl is empty")
            listener(Result(-1, "promotionUrl is null or empty"), "")
            return
        }

        // appendPath adds "v1" as one more segment after any path the base URL already has.
        val url = Uri.parse(baseUrl)
                .buildUpon()
                .appendPath("v1")
                .build()
                .toString()


        val data = JSONObject()
        try {
            // Locale.toString gives the language_COUNTRY form, e.g. ko_KR, not a BCP 47 tag.
            data.put("language", Locale.getDefault().toString())
            if (location != null) {
                data.put("location", location)
            }

            val playerId = session.playerID
            if (!playerId.isNullOrEmpty()) {
                data.put("playerId", playerId)
            }

            val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID")
            if (!characterId.isNullOrEmpty()) {
                data.put("characterId", characterId)
            }

            val market = Configuration.getMarket()
            if (!market.isNullOrEmpty()) {
                data.put("market", market)
            }

            val world = session.world
            if (!world.isNullOrEmpty()) {
                data.put("world", world)
            }

            val countryCode = session.countryCode
            if (!countryCode.isNullOrEmpty()) {
                data.put("countryCode", countryCode)
            }

            val joinedCountryCode = session.joinedCountryCode
            if (!joinedCountryCode.isNullOrEmpty()) {
                data.put("joinedCountryCode", joinedCountryCode)
            }

            val region = session.region
            if (!region.isNullOrEmpty()) {
                data.put("region", region)
            }

            if (exposureData != null) {
                data.put("exposureData", exposureData)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val httpAsyncTask = HttpAsyncTask(url, "POST")
        httpAsyncTask.addHeader("GameCode", Configuration.getGameCode())
        httpAsyncTask.addHeader("Accept", "application/json")
        httpAsyncTask.addHeader("Content-Type", "application/json")
        // The result and response text from HttpAsyncTask are passed to listener unchanged, with
        // no parsing here.
        httpAsyncTask.execute(data, HttpAsyncTask.HttpAsyncTaskListener { result, json ->
            listener(result, json)
        })
    }
}
