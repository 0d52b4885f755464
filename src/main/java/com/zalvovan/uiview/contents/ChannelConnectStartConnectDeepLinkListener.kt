/*
 * Handles the callback from a channel connect started from the web view and maps the result code
 * to a localized message. On code 0 it also logs the connection, records the channel in
 * ChannelConnectChannelManager and reloads the channel connect URL in the held WebView. The chosen
 * message is then shown in a dialog with one dismiss button, unless the activity is finishing.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.internal.util.DialogUtil

internal class ChannelConnectStartConnectDeepLinkListener(private val channelConnect: ChannelConnect,
                                                          private val activity: Activity,
                                                          private val channelCode: String,
                                                          private val channelName: String?,
                                                          private val session: Session,
                                                          private val idKey: String?,
                                                          private val webView: WebView) : Session.ConnectToChannelListener {

    override fun onConnect(result: Result, options: MutableList<Session.ChannelConnectOption>?) {
        Log.v(ChannelConnect.TAG, "connectToChannel callback | onConnect : $result")
        val message: String = when (result.code) {
            0 -> {
                // The message falls back from the "auth.channel.<channelCode>" string to
                // channelName, then to "". That way auth.msg.5 always receives a non-null
                // argument.
                var channelConnectedMessage: String? = channelConnect.getString(activity,
                        "auth.channel." + channelCode)
                if (channelConnectedMessage!!.isEmpty()) {
                    channelConnectedMessage = channelName
                }
                if (channelConnectedMessage == null) channelConnectedMessage = ""

                val gameCode = Configuration.getGameCode()
                val channelID: String = session.getChannelID(channelName)

                ChannelConnectLog.sendChannelConnectedLog(gameCode, channelCode, channelID)

                if (!idKey.isNullOrEmpty()) {
                    // replace removes every "Key" occurrence, not only a trailing one. "fooKey"
                    // gives "foo", and "KeyKey" gives "", which is still added to the set.
                    val connectedChannel = idKey.replace("Key", "")

                    ChannelConnectChannelManager.connectedChannelsByChannelConnect.add(connectedChannel)
                }

                val url = ChannelConnectConfig.getChannelConnectUrl()

                Log.v(ChannelConnect.TAG, "url : $url")
                // The reload starts before the dialog is built. The auth.msg.5 string below is the
                // value of this branch.
                webView.loadUrl(url)

                channelConnect.getString(activity, "auth.msg.5", channelConnectedMessage)
            }

            // These two codes share one message: the auth.error.3 text, then an auth.error.1 line
            // that carries the numeric code.
            65539, 65540 -> {
                channelConnect.getString(activity, "auth.error.3") + "\n" +
                        channelConnect.getString(activity, "auth.error.1", result.code)
            }

            131073 -> {
                channelConnect.getString(activity, "auth.cancel")
            }

            196614 -> {
                channelConnect.getString(activity, "auth.progress")
            }

            327682 -> {
                // Pick the Cancel option among the offered connect options.
                for (option in options!!) {
                    if (option.type == Session.ChannelConnectOptionType.Cancel) {
                        session.selectChannelConnectOption(option, null)
                        break
                    }
                }

                channelConnect.getString(activity, "auth.msg.8")
            }

            else -> {
                // Any code not matched above gets the auth.error.2 text, followed by the numeric
                // code.
                channelConnect.getString(activity, "auth.error.2") + "\n" +
                        channelConnect.getString(activity, "auth.error.1", result.code)
            }
        }

        // When the activity is finishing, no dialog appears and the message is only logged as a
        // warning.
        if (!activity.isFinishing) {
            DialogUtil.showDialog(activity) { builder ->
                builder.setMessage(message)
                        .setPositiveButton(channelConnect.getString(activity, "auth.msg.9")) { dialog, _ -> dialog.dismiss() }
            }
        } else {
            Log.w(ChannelConnect.TAG, "activity is finishing : $message")
        }
    }
}
