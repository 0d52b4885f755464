/*
 * Holds a player's identity, token and region data, all nullable, and serializes them to a
 * JSONObject with capitalized keys.
 */
package com.zalvovan.auth

import org.json.JSONObject

data class Player(
    val playerID: String?,
    val gameToken: String?,
    val region: String?,
    val joinedCountryCode: String?,
    val connectedChannelsByAuthServer: Map<String, String>?)
{
    fun toJSONObject(): JSONObject {
        val obj = JSONObject()
        // JSONObject.put with a null value removes the key, so null fields are simply absent from
        // the output.
        obj.put("PlayerID", playerID)
        obj.put("GameToken", gameToken)
        obj.put("Region", region)
        obj.put("JoinedCountryCode", joinedCountryCode)
        connectedChannelsByAuthServer?.also {
            // The channel map is nested as an object only when it is non-null.
            obj.put("ConnectedChannelsByAuthServer", JSONObject(connectedChannelsByAuthServer))
        }
        return obj
    }
}
