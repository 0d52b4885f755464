/*
 * Handles the server reply to a push update by sorting it into success, server error or transport
 * error. Each outcome reaches the listener through PushNotification.handler. On success it first
 * stores the push info and logs the update, and only then posts the original result.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLog

import org.json.JSONObject

internal class PushNotificationUpdatePushToServerClosure3 : (Result, JSONObject) -> Unit {

    private val listener: (Result) -> Unit
    private val path: String
    private val pushData: PushNotification.PushData

    constructor(
            listener: (Result) -> Unit,
            path: String,
            pushData: PushNotification.PushData
    ) {
        this.listener = listener
        this.path = path
        this.pushData = pushData
    }

    override fun invoke(result: Result, response: JSONObject) {
        // A SERVICE result goes through the body check just like a success, while any other
        // failure skips the check.
        if (result.isSuccess || result.code == Result.SERVICE) {
            Log.d("PushNotification", "$result, $response")
            // A value of -1 means the body has no errorCode, and that case is reported like a
            // transport failure with the HTTP status and path.
            val errorCode = response.optInt("errorCode", -1)
            val errorMessage = response.optString("errorMessage")
            when (errorCode) {
                0 -> {
                    // Saving and logging run on the calling thread, before the listener is posted.
                    pushData.let { pushData ->
                        pushData.pushDM.savePushInfo(PushNotification.makePushInfoWithPushData(pushData))
                        PushNotificationLog.updatePush(pushData.gameCode)
                    }
                    PushNotification.handler.post {
                        listener(result)
                    }
                }
                else -> {
                    PushNotification.handler.post {
                        // A nonzero server code becomes the detail code along with its message, so
                        // errorCode 7 gives detail code 7.
                        listener(when(errorCode) {
                            -1 -> Result(1048580, result.detailCode, "${result.message} : ${result.httpStatusCode} ($path)")
                            else -> Result(1048579, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage ($path)")
                        })
                    }
                }
            }
        } else {
            PushNotification.handler.post {
                listener(Result(1048580, result.detailCode, "${result.message} : ${result.httpStatusCode} ($path)"))
            }
        }
    }
}
