/*
 * Merges two sources of connected channel names: a mutable in-memory list and the keys of a JSON
 * object held by the session. The server-side list is rebuilt from the session on every access. A
 * channel present in both sources is reported twice.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

internal object ChannelConnectChannelManager {
    private val TAG = ChannelConnectChannelManager::class.java.name

    val connectedChannelsByChannelConnect = arrayListOf<String>()

    /**
     * Evaluating this re-parses the session JSON.
     */
    fun isConnectedAnyChannel() =
        connectedChannelsByChannelConnect.size > 0 || connectedChannelsByServer.size > 0

    /**
     * The in-memory list "a" plus server JSON {"b":1,"c":2} yields "a,b,c".
     */
    fun getConnectedChannels(): String {
        val list = arrayListOf<String>()
        list.addAll(connectedChannelsByChannelConnect)
        list.addAll(connectedChannelsByServer)

        return list.joinToString(",")
    }

    private val connectedChannelsByServer: ArrayList<String>
        get() {
            val list = arrayListOf<String>()

            // A null session or field falls back to "{}". Malformed JSON is logged and gives an
            // empty list. Empty keys are skipped.
            val channels = SessionImpl.getInstance()?.connectedChannelsByAuthServer ?: "{}"
            var jsonObject: JSONObject? = null
            try {
                jsonObject = JSONObject(channels)
            } catch (e: JSONException) {
                Log.w(TAG, "connectedChannelsByServer : Failed json parsing")
            }

            jsonObject?.keys()?.forEach { key ->
                if (!key.isNullOrEmpty()) {
                    list.add(key)
                }
            }

            return list
        }
}
