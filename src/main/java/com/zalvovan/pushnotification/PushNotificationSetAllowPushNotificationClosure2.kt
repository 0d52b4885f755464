/*
 * Sends the per-category push allow settings to the push server once a token is known. It checks
 * the token, then builds and validates the push data. It posts a JSON body only when isAllNone is
 * false, and on a confirmed success it stores an allow code. Every return path reports by posting
 * to PushNotification.handler.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * 개별 푸시 수신 허용/비허용 설정에 대한 리스너
 */
internal class PushNotificationSetAllowPushNotificationClosure2 (
    private val wrappedListener: (Result) -> Unit,
    private val context: Context,
    private val detailCodeBase: Lazy<Int>,
    private val allowTypes: PushNotification.AllowTypes,
    private val path: Lazy<String>,
    private val serverJSONException: Lazy<Int>
) : ((Pair<String, String?>) -> Unit) {
    override fun invoke(it: Pair<String, String?>) {
        // second holds the token, and first holds the lookup's error message, which becomes the
        // Result message when the token is null.
        val registrationId = it.second
        if (registrationId == null) {
            PushNotification.handler.post { wrappedListener(Result("GOOGLE_DOMAIN", 1048578, -1, it.first)) }
            return
        }

        val pushData = PushNotification.makePushData(context, registrationId)
        val validatedCode = PushNotification.validate(pushData)
        if (validatedCode.first != 0) {
            // A nonzero validation code is added to the lazy base, so a base of -100 and a code of
            // 3 give a detail code of -97.
            PushNotification.handler.post { wrappedListener(Result(Result.DOMAIN, 1048578, detailCodeBase.value + validatedCode.first, validatedCode.second)) }
            return
        } else {
            // When isAllNone holds, no request is made and success is reported directly.
            if (PushNotification.isAllNone(allowTypes)) {
                PushNotification.handler.post { wrappedListener(Result(0, 2, "Success")) }
                return
            } else {
                val allowPostJSON = JSONObject()
                try {
                    allowPostJSON.put("serviceCode", pushData.gameCode)
                    allowPostJSON.put("registrationId", registrationId)
                    allowPostJSON.put("userKey", pushData.playerID)
                    // Categories set to neither ON nor OFF add no key to the body.
                    AllowFlagPutter(allowPostJSON, "allowNoticePush", allowTypes.notice)
                    AllowFlagPutter(allowPostJSON, "allowGamePush", allowTypes.game)
                    AllowFlagPutter(allowPostJSON, "allowNightNoticePush", allowTypes.nightNotice)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // The URL is checked only after the body is built, and a null or empty URL ends
                // the call with a service error.
                val pushUrl = PushNotification.pushUrl
                if (pushUrl.isNullOrEmpty()) {
                    PushNotification.handler.post { wrappedListener(Result(Result.SERVICE, "pushUrl is null or empty")) }
                    return
                }

                val httpAsyncTask = HttpAsyncTask(
                    "$pushUrl/v1/push/allow",
                    "POST"
                )
                httpAsyncTask.addHeader("Content-Type", "application/json")
                httpAsyncTask.addHeader("gameToken", pushData.gameToken)
                httpAsyncTask.addHeader("gameVersion", Utils.getAppVersion(context))
                httpAsyncTask.execute(allowPostJSON, object : HttpAsyncTask.HttpAsyncTaskListener {
                    override fun onReceive(result: Result, bodyString: String?) {
                        if (result.isSuccess) {
                            try {
                                val responseData = JSONObject(bodyString)
                                // A missing success field counts as failure, reported with
                                // errorCode (default -1) and errorMessage (default empty).
                                if (responseData.optBoolean("success")) {
                                    val allowCode = PushNotification.generateAllowCode(context, pushData.playerID, allowTypes)
                                    // The allow flag is saved only after the server reports
                                    // success.
                                    pushData.pushDM.savePushAllowFlag(allowCode)
                                    PushNotification.handler.post { wrappedListener(result) }
                                } else {
                                    val errorCode = responseData.optInt("errorCode", -1)
                                    val errorMessage = responseData.optString("errorMessage", "")
                                    PushNotification.handler.post { wrappedListener(Result(1048579, errorCode, "resultCode : $errorCode, resultMessage : $errorMessage (${path.value })")) }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                // A body that can't be parsed is reported with the base plus the
                                // serverJSONException offset.
                                PushNotification.handler.post { wrappedListener(Result(1048579, detailCodeBase.value + serverJSONException.value, "${e.message} (${path.value})")) }
                            }
                        } else {
                            // A transport failure keeps its own detail code and adds the HTTP
                            // status and path to the message.
                            PushNotification.handler.post { wrappedListener(Result(1048580, result.detailCode, "${result.message} : ${result.httpStatusCode} (${path.value })")) }
                        }
                    }
                })
            }
        }
    }
}
