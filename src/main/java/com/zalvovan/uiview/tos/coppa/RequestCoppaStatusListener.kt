/*
 * Parses the status-query HTTP response and hands requestStatusListener a Result, a status number
 * and a network-error flag. Server code 200 takes the state from resultData, and 1000 maps to
 * status 2. Every failure path reports -1 as the status. On the successful paths the transport
 * Result is passed through rather than a new one being built.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.tos.CrashReporter
import org.json.JSONException
import org.json.JSONObject

internal class RequestCoppaStatusListener(
  private val requestStatusListener: ((result: Result, status: Int, isNetworkError: Boolean) -> Unit)
) : HttpAsyncTask.HttpAsyncTaskListener {
  override fun onReceive(result: Result, response: String?) {
    if (result.isSuccess) {
      try {
        val jo = JSONObject(response)
        val resultCode = jo.getInt("resultCode")

        when (resultCode) {
          200 -> {
            // A missing resultData object or state field throws JSONException and is handled like
            // malformed JSON.
            val jsonData = jo.getJSONObject("resultData")
            requestStatusListener.invoke(result, jsonData.getInt("state"), false)
          }
          1000 -> {
            requestStatusListener.invoke(result, 2, false)
          }
          else -> {
            val message = "Request status failed : $resultCode"
            Log.w(CoppaManager.TAG, message)

            CrashReporter.reportPlatformLog(message, -5103003)
            requestStatusListener.invoke(Result(Result.SERVICE, resultCode, message), -1, false)
          }
        }
      } catch (e: JSONException) {
        e.printStackTrace()
        CrashReporter.reportException(e)
        requestStatusListener.invoke(Result(196613, "Request status json parsing failed"), -1, false)
      }
    } else {
      val message = "Request status network error : $result"
      Log.w(CoppaManager.TAG, message)
      CrashReporter.reportPlatformLog(message, -5103003)
      // Unlike the parse and service failures, this path flags a network error.
      requestStatusListener.invoke(result, -1, true)
    }
  }
}
