/*
 * Builds and sends two authenticated requests to the "mobileauth" v2 channel service through
 * NetworkHelper. getChannel issues a GET addressed by channel code and channel key, with the
 * player ID passed as a parameter. setChannel issues a POST under the player's path with a JSON
 * body naming a target player and device keys. Both methods send the same four headers and always
 * hand the listener a non-null JSONObject, using an empty one when the helper yields null.
 */
package com.zalvovan.auth

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONException
import org.json.JSONObject

object ChannelNetwork {
    private const val SERVICE_NAME = "mobileauth"

    fun getChannel(
        host: String,
        gameCode: String,
        playerID: String,
        gameToken: String,
        channelCode: Int,
        channelKey: String,
        listener: (Result, JSONObject) -> Unit)
    {
        // Builds host/mobileauth/v2/channels/{channelCode}/channelKeys/{channelKey}; for example,
        // channelCode 3 and key "abc" give ".../channels/3/channelKeys/abc". appendPath encodes
        // each segment, so the key always stays one segment.
        val baseURL = Uri.parse(host).buildUpon()
            .appendPath(SERVICE_NAME)
            .appendPath("v2")
            .appendPath("channels")
            .appendPath(channelCode.toString())
            .appendPath("channelKeys").appendPath(channelKey)
            .build().toString()

        with (NetworkHelper(baseURL, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)) {
            addHeaders(mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json",
                "AccessToken" to gameToken,
                "GameCode" to gameCode
            ))
            // The player ID goes to execute as a map, and NetworkHelper decides how it is placed
            // on a GET.
            execute(mapOf("playerId" to playerID)) { result, json -> listener(result, json ?: JSONObject()) }
        }
    }

    fun setChannel(
        host: String,
        gameCode: String,
        playerID: String,
        deviceKey: String,
        gameToken: String,
        channelCode: Int,
        targetPlayerId: String,
        nmDeviceKey: String?,
        additionalParams: Map<String, String>,
        listener: (Result, JSONObject) -> Unit)
    {
        // Unlike getChannel, the path carries the player ID and no channel key, for example
        // ".../players/p1/channels/3".
        val baseURL = Uri.parse(host).buildUpon()
            .appendPath(SERVICE_NAME)
            .appendPath("v2")
            .appendPath("players")
            .appendPath(playerID)
            .appendPath("channels")
            .appendPath(channelCode.toString())
            .build().toString()

        with (NetworkHelper(baseURL, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)) {
            addHeaders(mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json",
                "AccessToken" to gameToken,
                "GameCode" to gameCode
            ))
            val jsonRequestBody = JSONObject()
            try {
                jsonRequestBody.put("targetPlayerId", targetPlayerId)
                jsonRequestBody.put("deviceKey", deviceKey)
                // When nmDeviceKey is null, the field is left out of the body rather than sent as
                // null.
                if(nmDeviceKey != null)
                    jsonRequestBody.put("nmDeviceKey", nmDeviceKey)
                // These entries are put after the fixed fields, so a map key such as "deviceKey"
                // replaces the value set just above.
                additionalParams.forEach { (k, v) ->
                    jsonRequestBody.put(k, v)
                }
            }
            catch (e: JSONException) {
                // The error is only printed, and the request is still sent with whatever fields
                // were added before the failure.
                e.printStackTrace()
            }
            execute(jsonRequestBody) { result, json -> listener(result, json ?: JSONObject()) }
        }
    }
}
