/*
 * Requests the session group with a GET to host/session/v2/sessionGroup. It sends the tls flag as
 * a query parameter and the player ID, access token and game code as headers. NetworkHelper
 * converts the reply to a JSONObject and passes it with a Result to the listener.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.HashMap

internal class TCPSessionNetwork {
    companion object {
        const val SERVICE_NAME = "session"
    }

    fun sessionGroup(host: String, tls: Boolean, playerID: String, gameToken: String, gameCode: String, listener: (Result, JSONObject?) -> Unit) {
        val uri = Uri.parse(host).buildUpon()
                .appendPath(SERVICE_NAME)
                .appendPath("v2")
                .appendPath("sessionGroup")
                .appendQueryParameter("tls", tls.toString())
                .build()

        val networkHelper = NetworkHelper(uri.toString(), "GET", NetworkHelper.CONVERTER_JSON_OBJECT)

        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["PlayerID"] = playerID
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode
        networkHelper.addHeaders(headers)

        networkHelper.execute(listener)
    }
}
