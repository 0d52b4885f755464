/*
 * Handles the Result passed to invoke and reports it to the load listener on the main Looper. On
 * failure the Result is reported, with detail code -201 rewritten first. On success the new
 * player's session data is stored through AuthDataManager, session event 2 is sent, and then
 * success is reported. The listener, method name, Android context, Auth, channel key and channel
 * ID are all reached through receivedCallback.signInCallback.callback. The player JSON, game token
 * and cipher key list come from the constructor.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result

import org.json.JSONArray
import org.json.JSONObject

internal class AuthLoadWithCredentialOnReceivedClosure8x3x1x6(
    private val receivedCallback: LoadReceivedCallback,
    private val player: JSONObject,
    private val gameToken: String,
    private val cipherKeyList: JSONArray?
) : Function1<Result, Unit> {
    override fun invoke(linkResult: Result) {
        Log.d("Auth.loadWithCredential", "linkResult: $linkResult")
        if (!linkResult.isSuccess) {
            // Example: detail code -201 with message m becomes Result(1048579, -2003201, m); any
            // other failure is reported as it came.
            val result = if (linkResult.getDetailCode() == -201) {
                Result(1048579, -2003201, linkResult.message)
            } else {
                linkResult
            }

            receivedCallback.signInCallback.callback.also {
                Log.APICallback(it.methodName, result.toString())
                Log.d(Auth::class.java.getCanonicalName(), "${it.methodName}_callback $result")
                Handler(Looper.getMainLooper()).post {
                    it.listener.onLoad(result)
                }
            }
            // Return keeps a failed result from being stored as session data below.
            return
        }

        // Connected channels are built from the player JSON, and the current channel's key and ID
        // are added to them.
        val connectedChannelsByAuthServerTmp = receivedCallback.signInCallback.callback.auth.makeConnectedChannelsFromPlayer(player)
        connectedChannelsByAuthServerTmp.put(
            receivedCallback.signInCallback.callback.channelKey, receivedCallback.signInCallback.callback.channelID
        )

        // The new player and device IDs come from receivedCallback; a missing gameRegion or
        // joinedCountryCode is stored as null.
        val map = mapOf(
            "playerID" to receivedCallback.newPlayerID,
            "deviceKey" to receivedCallback.newDeviceKey,
            "region" to player.optString("gameRegion", null),
            "joinedCountryCode" to player.optString("joinedCountryCode", null),
            "gameToken" to gameToken,
            "cipherKeyList" to cipherKeyList,
            "connectedChannelsByAuthServer" to connectedChannelsByAuthServerTmp,
            "worldID" to null
        )
        // Storing the data and sending the session event both happen before the success report is
        // posted.
        AuthDataManager.set(receivedCallback.signInCallback.callback.context, map)
        AuthDataManager.sendSessionEvent(2)
        Log.APICallback(receivedCallback.signInCallback.callback.methodName, linkResult.toString())
        Log.d(Auth::class.java.getCanonicalName(), "${receivedCallback.signInCallback.callback.methodName}_callback $linkResult")
        Handler(Looper.getMainLooper()).post {
            receivedCallback.signInCallback.callback.listener.onLoad(linkResult)
        }
    }
}
