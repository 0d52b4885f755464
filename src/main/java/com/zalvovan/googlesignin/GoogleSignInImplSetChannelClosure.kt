/*
 * Interprets the server response to a channel-connect request and reports one Result to the
 * ConnectToChannelListener, if one is set, always with an empty list. A transport code of 0 still
 * needs the JSON errorCode to be 0 before it counts as success. A SERVICE code uses the server's
 * own errorCode and message when they are present. Any other code passes the original Result
 * through with its HTTP status and the endpoint path appended.
 */
package com.zalvovan.googlesignin

import com.zalvovan.Result
import com.zalvovan.Session
import org.json.JSONException
import org.json.JSONObject

internal class GoogleSignInImplSetChannelClosure(
    private val listener: Session.ConnectToChannelListener?
) : (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, response: JSONObject) {
        when (result.code) {
            0 -> {
                try {
                    // getInt throws JSONException when errorCode is missing or is not a number.
                    // That case lands in the catch below instead of being treated as success.
                    val errorCode = response.getInt("errorCode")
                    when (errorCode) {
                        0 -> {
                            val successResult = Result(0, "Success")
                            listener?.onConnect(successResult, ArrayList())
                        }
                        else -> {
                            val errorMessage = response.getString("errorMessage")
                            val errorResult = Result(Result.SERVICE, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage (mobileauth/v2/players/{playerID}/channels/{channels})")
                            listener?.onConnect(errorResult, ArrayList())
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()

                    // The parse error message is joined with the endpoint path so the failing
                    // request can be identified.
                    val errorResult = Result(196613, -1403201, e.message + " (mobileauth/v2/players/{playerID}/channels/{channels})")
                    GoogleSignInLogger.w("[setChannel] - $errorResult", "GOOGLE_SIGN_IN_JSON_PARSING_WARNING")
                    listener?.onConnect(errorResult, ArrayList())
                }
            }
            Result.SERVICE -> {
                // optInt yields 0 when errorCode is absent. A SERVICE failure without an error
                // body therefore falls into the 0 branch and keeps the original Result details.
                val errorCode = response.optInt("errorCode")
                when (errorCode) {
                    0 -> {
                        val errorResult = Result(result.code, result.detailCode, result.message + " : " + result.httpStatusCode + " (mobileauth/v2/players/{playerID}/channels/{channels})")
                        listener?.onConnect(errorResult, ArrayList())
                    }
                    else -> {
                        val errorMessage = response.optString("errorMessage")

                        val errorResult = Result(Result.SERVICE, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage (mobileauth/v2/players/{playerID}/channels/{channels})")
                        listener?.onConnect(errorResult, ArrayList())
                    }
                }
            }
            else -> {
                val errorResult = Result(result.code, result.detailCode, result.message + " : " + result.httpStatusCode + " (mobileauth/v2/players/{playerID}/channels/{channels})")
                listener?.onConnect(errorResult, ArrayList())
            }
        }
    }
}
