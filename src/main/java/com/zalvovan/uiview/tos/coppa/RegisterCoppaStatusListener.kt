/*
 * Parses the register-status HTTP response into a Result plus a network-error flag for onRegister.
 * Server resultCode 200 becomes code 0, 1002 passes through, and other codes become a SERVICE
 * result that carries the server code and message. JSON parse failures and transport failures are
 * reported to CrashReporter before the callback runs.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.tos.CrashReporter
import org.json.JSONException
import org.json.JSONObject

internal class RegisterCoppaStatusListener(
  private val onRegister: ((result: Result, isNetworkError: Boolean) -> Unit)
) : HttpAsyncTask.HttpAsyncTaskListener {
  override fun onReceive(result: Result, response: String?) {
    if (result.isSuccess) {
      try {
        // A malformed body or a missing resultCode or resultMessage field throws JSONException,
        // which is handled by the catch below.
        val jo = JSONObject(response)
        val resultCode = jo.getInt("resultCode")
        val resultMessage = jo.getString("resultMessage")

        when (resultCode) {
          200 -> onRegister.invoke(Result(0, "Success"), false)
          1002 -> {
            Log.d(CoppaManager.TAG, "status already registered")
            onRegister.invoke(Result(1002, "status already registered"), false)
          }
          else -> {
            val message = "Register status failed : [$resultCode] $resultMessage"
            Log.w(CoppaManager.TAG, message)

            CrashReporter.reportPlatformLog(message, -5103003)
            onRegister.invoke(Result(Result.SERVICE, resultCode, message), false)
          }
        }
      } catch (e: JSONException) {
        e.printStackTrace()
        CrashReporter.reportException(e)
        onRegister.invoke(Result(196613, "Register status json parsing failed"), false)
      }
    } else {
      val message = "Register status network error : $result"
      Log.w(CoppaManager.TAG, message)
      CrashReporter.reportPlatformLog(message, -5103003)
      // Only this branch sets isNetworkError to true, and it passes the transport Result on
      // unchanged.
      onRegister.invoke(result, true)
    }
  }
}
