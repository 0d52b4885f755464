/*
 * Fetches the server's push allow settings once a device token is known and returns them through a
 * listener. The pair carries an error text first and the token second. A missing token, failed
 * validation, a missing push URL, an HTTP failure, a server-reported failure or malformed JSON
 * each give the listener an error Result plus the default allow types. Every listener call is
 * posted to PushNotification.handler, so it runs on that handler's thread and not in the HTTP
 * callback.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.PushNotification.AllowTypes
import org.json.JSONException
import org.json.JSONObject

/**
 * Each Lazy value is computed on first use and then cached, and each is read only on the paths
 * that need it.
 */
internal class PushNotificationGetAllowPushNotificationClosure(
    private val wrappedListener: (Result, AllowTypes) -> Unit,
    private val defaultAllowTypes: Lazy<AllowTypes>,
    private val context: Context,
    private val detailCodeBase: Lazy<Int>,
    private val path: Lazy<String>
) : (Pair<String, String?>) -> Unit {
    override fun invoke(data: Pair<String, String?>) {
        data.second?.let { token ->
            val pushData = PushNotification.makePushData(context, token)
            val (errCode, errMsg) = PushNotification.validate(pushData)
            // 0 and -3 are accepted; any other validation code is reported as an error
            if ((errCode != 0) && (errCode != -3)) {
                // The detail code is the base plus the validation code: with a base of -8903000
                // and errCode -2, the listener sees -8903002.
                PushNotification.handler.post {
                    wrappedListener(Result(Result.DOMAIN, 1048578,
                        detailCodeBase.value + errCode, errMsg), defaultAllowTypes.value)
                }
                return@invoke
            }

            val pushUrl = PushNotification.pushUrl
            // When the URL is null or empty, no request is built, and the caller still gets the
            // default allow types.
            if (pushUrl.isNullOrEmpty()) {
                PushNotification.handler.post {
                    wrappedListener(
                        Result(
                            Result.SERVICE,
                            "pushUrl is null or empty"
                        ), defaultAllowTypes.value
                    )
                }
                return@invoke
            }

            // The parameters come from the validated push data and the token; how they are encoded
            // for a GET is left to HttpAsyncTask.
            val requestData = mapOf(
                "serviceCode" to pushData.gameCode,
                "registrationId" to token,
                "userKey" to pushData.playerID
                                   )
            val listener = object : HttpAsyncTask.HttpAsyncTaskListener {
                override fun onReceive(result: Result, data: String?) {
                    if (result.isSuccess) {
                        try {
                            // A body that is not a JSON object throws JSONException, which the
                            // catch below reports with detail code -8903201 and the path.
                            val resultData = JSONObject(data)
                            // A missing "success" counts as failure; on success, a missing
                            // "resultData" object throws and is reported as a JSON error.
                            if (resultData.optBoolean("success", false)) {
                                val dataSet = resultData.getJSONObject("resultData")
                                val allowTypes = AllowTypes(
                                    PushNotification.parseAllowPushNotification(dataSet, "allowNoticePush"),
                                    PushNotification.parseAllowPushNotification(dataSet, "allowGamePush"),
                                    PushNotification.parseAllowPushNotification(dataSet, "allowNightNoticePush")
                                )
                                PushNotification.handler.post {
                                    wrappedListener(result, allowTypes)
                                }
                            } else {
                                // A missing errorCode becomes -1 and a missing errorMessage an
                                // empty string; the code is used both as the detail code and
                                // inside the message.
                                val errCode = resultData.optInt("errorCode", -1)
                                val errMsg = resultData.optString("errorMessage", "")
                                PushNotification.handler.post {
                                    wrappedListener(
                                        Result(
                                            1048579,
                                            errCode,
                                            "resultCode : $errCode, resultMessage : $errMsg" +
                                                " (${path.value})"
                                        ),
                                        defaultAllowTypes.value
                                    )
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            PushNotification.handler.post {
                                wrappedListener(
                                    Result(
                                        1048579,
                                        -8903201, e.message + " (${path.value})"
                                    ),
                                    defaultAllowTypes.value
                                )
                            }
                        }
                    } else PushNotification.handler.post {
                        // On transport failure, the HTTP task's detail code is kept, and its
                        // status code is added to the message.
                        wrappedListener(
                            Result(
                                1048580, result.detailCode,
                                "${result.message} : ${result.httpStatusCode} " +
                                    "(${path.value})"
                            ),
                            defaultAllowTypes.value
                        )
                    }
                }
            }
            // The request goes to the push URL plus the allow path; the outcome arrives through
            // listener.onReceive.
            HttpAsyncTask(pushUrl + "/v1/push/allow", "GET").apply {
                addHeader("Accept", "application/json")
            }.execute(requestData, listener)
        } ?: PushNotification.handler.post {
            // With a null token, the first element of the pair becomes the error message, with
            // detail code -1.
            wrappedListener(Result("GOOGLE_DOMAIN", 1048578, -1, data.first),
                defaultAllowTypes.value)
        }
    }
}
