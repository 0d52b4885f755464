/*
 * Turns the response to the player channel link request into a single Result and passes it to the
 * listener. For a successful or SERVICE-coded result, the JSON body's errorCode is checked. Any
 * other result is rewrapped with code 1048580. Every failure message ends with the request path
 * template in parentheses.
 */
package com.zalvovan.auth

import com.zalvovan.Result

import org.json.JSONException
import org.json.JSONObject

internal class AuthLinkClosure2(private val listener: Function1<Result, Unit>) : Function2<Result, JSONObject, Unit> {
    override fun invoke(result: Result, response: JSONObject) {
        if (result.isSuccess || result.code == Result.SERVICE) {
            try {
                // optInt returns 0 when errorCode is absent or not numeric, so such a body counts
                // as success.
                val errorCode = response.optInt("errorCode")
                if (errorCode != 0) {
                    // An errorCode of -1 keeps the incoming detail code, message and HTTP status.
                    // Any other code becomes the detail code itself, so an errorCode of 5 gives
                    // detail code 5 with the server's errorMessage.
                    if (errorCode == -1) {
                        val newResult = Result(
                            1048579, result.detailCode,
                            result.message + " : " + result.httpStatusCode + " (" + "mobileauth/v2/players/{playerID}/channels/{channels}" + ")"
                        )
                        listener.invoke(newResult)
                    } else {
                        val errorMessage = response.optString("errorMessage")
                        val newResult = Result(
                            1048579, errorCode, "errorCode : " + errorCode + ", errorMessage : " + errorMessage +
                                    " (" + "mobileauth/v2/players/{playerID}/channels/{channels}" + ")"
                        )
                        listener.invoke(newResult)
                    }
                } else {
                    val newResult = Result(0, "Success")
                    listener.invoke(newResult)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // A JSON failure is reported with code 1048579 and detail code -201.
                val newResult = Result(
                    1048579, -201,
                    e.message + " (" + "mobileauth/v2/players/{playerID}/channels/{channels}" + ")"
                )
                listener.invoke(newResult)
            }
        } else {
            // This keeps the incoming detail code, message and HTTP status, but uses code 1048580
            // instead of 1048579.
            val newResult = Result(
                1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " (" + "mobileauth/v2/players/{playerID}/channels/{channels}" + ")"
            )
            listener.invoke(newResult)
        }
    }
}
