/*
 * Turns a sign-in response into one listener call carrying a Result, an access token, the player
 * object and an optional cipher key list. Only a successful or SERVICE-coded result has its body
 * parsed, and the body's errorCode picks the outcome. Every failure passes an empty token, an
 * empty JSONObject and a null list.
 */
package com.zalvovan.auth

import com.zalvovan.Result
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * path is appended in parentheses to failure messages, so they show which request failed.
 */
internal class AuthSignInClosure(
    private val path: String,
    private val listener: Function4<Result, String, JSONObject, JSONArray?, Unit>
) : Function2<Result, JSONObject, Unit>
{
    override fun invoke(result: Result, jsonObject: JSONObject) {
        // Every branch inside this block returns, so the final call below runs only for results
        // that are neither successful nor SERVICE-coded.
        if (result.isSuccess || result.code == Result.SERVICE) {
            try {
                // A missing or non-numeric errorCode reads as -1. That case is reported with the
                // transport's detail code and HTTP status.
                val resultCode = jsonObject.optInt("errorCode", -1)
                when (resultCode) {
                    -1 -> return listener.invoke(
                        Result(
                            1048579,
                            result.detailCode,
                            result.message + " : " + result.httpStatusCode + " (" + path + ")"
                        ),
                        "",
                        JSONObject(),
                        null
                    )
                    0 -> {
                        // A missing resultData, player or accessToken throws JSONException and
                        // lands in the catch. cipherKeyList may be absent, and is then passed as
                        // null.
                        val resultData = jsonObject.getJSONObject("resultData")
                        val player = resultData.getJSONObject("player")
                        val accessToken = resultData.getString("accessToken")
                        val cipherKeyList = resultData.optJSONArray("cipherKeyList")
                        return listener.invoke(
                            Result(0, "Success"),
                            accessToken,
                            player,
                            cipherKeyList
                        )
                    }
                    403 -> {
                        val errorCause = jsonObject.optString("errorCause")
                        return listener.invoke(
                            Result(1048577, -206, errorCause),
                            "",
                            JSONObject(),
                            null
                        )
                    }
                    410 -> {
                        val errorMessage = jsonObject.optString("errorMessage")
                        // For example, errorMessage "expired" with path "p" gives "errorCode :
                        // 410, errorMessage : expired (p)".
                        return listener.invoke(
                            Result(
                                1048577,
                                -205, "errorCode : $resultCode, errorMessage : $errorMessage (" + path + ")"
                            ),
                            "",
                            JSONObject(),
                            null
                        )
                    }
                    else -> return listener.invoke(
                        Result(
                            1048579,
                            resultCode,
                            "resultCode : $resultCode, errorMessage : ${jsonObject.optString("errorMessage")} (" + path + ")"
                        ),
                        "",
                        JSONObject(),
                        null
                    )
                }
            } catch (e: JSONException) {
                // Unreadable response bodies are reported with detail code -201, and the exception
                // message is kept.
                e.printStackTrace()
                return listener.invoke(
                    Result(
                        1048579,
                        -201,
                        e.message + " (" + path + ")"
                    ),
                    "",
                    JSONObject(),
                    null
                )
            }
        }
        // Reached only for transport-level failures, which are reported with code 1048580 and the
        // original detail code and HTTP status.
        listener.invoke(
            Result(
                1048580,
                result.detailCode,
                result.message + " : " + result.httpStatusCode + " (" + path + ")"
            ),
            "",
            JSONObject(),
            null
        )
    }
}
