/*
 * Builds the sign-in and token-refresh requests for the mobileauth service. Each method appends a
 * fixed path under the given host, adds JSON headers and the game code, and passes the URL to
 * NetworkHelper, which converts the reply to a JSONObject and hands it with a Result to the
 * listener. Both requests use the same accessToken path. They differ in HTTP method (GET versus
 * PUT), in the optional query parameters, and in the AccessToken header.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.HashMap

internal object SessionNetwork {
    private const val SERVICE_NAME = "mobileauth"

    /**
     * Issues a GET to the accessToken path. uri stays a Uri.Builder because build() is not called
     * yet, so the optional query parameters below can still be appended to it.
     */
    fun signIn(host: String, playerID: String, deviceKey: String, gameCode: String, nmDeviceKey: String?, countryCode: String?, adId: String?, listener: (Result, JSONObject?) -> Unit) {
        // https://[host]/mobileauth/v2/players/[playerID]/deviceKeys/[deviceKey]/accessToken?nmDeviceKey=[nmDeviceKey]&countryCode=[countryCode]&adId=[adId]
        val uri = Uri.parse(host).buildUpon()
                .appendPath(SERVICE_NAME)
                .appendPath("v2")
                .appendPath("players")
                .appendPath(playerID)
                .appendPath("deviceKeys")
                .appendPath(deviceKey)
                .appendPath("accessToken")
                // Each optional parameter is appended only when it is non-null, so a null argument
                // leaves that key out of the query entirely.
                if(nmDeviceKey != null)
                    uri.appendQueryParameter("nmDeviceKey", nmDeviceKey)
                if(countryCode != null)
                    uri.appendQueryParameter("countryCode", countryCode)
                if(adId != null)
                    uri.appendQueryParameter("adId", adId)
                // The URL is built only after every query parameter is in place, since later
                // additions would not reach the string handed to NetworkHelper.
                val networkHelper = NetworkHelper(uri.build().toString(), "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
                val headers = HashMap<String, String>()
                headers["Accept"] = "application/json"
                headers["Content-Type"] = "application/json"
                headers["GameCode"] = gameCode
                networkHelper.addHeaders(headers)
                networkHelper.execute(listener)
    }

    /**
     * Uses the same path as signIn but sends a PUT with the current token in the AccessToken
     * header, and adds no query parameters.
     */
    fun refresh(host: String, playerID: String, deviceKey: String, gameCode: String, gameToken: String, listener: (Result, JSONObject?) -> Unit) {
        // https://[host]/mobileauth/v2/players/[playerID]/deviceKeys/[deviceKey]/accessToken
        val uri = Uri.parse(host).buildUpon()
                        .appendPath(SERVICE_NAME)
                        .appendPath("v2")
                        .appendPath("players")
                        .appendPath(playerID)
                        .appendPath("deviceKeys")
                        .appendPath(deviceKey)
                        .appendPath("accessToken")
                        .build()
        val networkHelper = NetworkHelper(uri.toString(), "PUT", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode
        networkHelper.addHeaders(headers)
        networkHelper.execute(listener)
    }
}
