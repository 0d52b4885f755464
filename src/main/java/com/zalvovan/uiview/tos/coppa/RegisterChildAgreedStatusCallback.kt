/*
 * Turns a registration result into a success flag and failure message for onRegistered. Code 0
 * saves status 4 and reports success; code 1002 fetches the stored status and saves that instead;
 * any other code builds a message through errorMessage with action code 100.
 */
package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result

internal class RegisterChildAgreedStatusCallback(
  private val onRegistered: ((isSuccess: Boolean, failMessage: String) -> Unit),
  private val errorMessage: (actionCode: Int, result: Result, isNetworkError: Boolean) -> String
) : (Result, Boolean) -> Unit {
  override fun invoke(registerResult: Result, isNetworkError: Boolean) {
    when (registerResult.code) {
      0 -> {
        CoppaManager.saveCoppaStatus(4)
        onRegistered.invoke(true, "")
      }
      1002 -> {
        // 이미 등록된 유저일 수 있기 때문에 바로 status를 가져오기
        CoppaManager.requestCoppaStatus { requestResult, status, isRequestNetworkError ->
          if (requestResult.isSuccess) {
            CoppaManager.saveCoppaStatus(status)
            onRegistered.invoke(true, "")
          } else {
            // Status fetch failures use action code 200, so errorMessage can tell them apart from
            // registration failures.
            val failMessage = errorMessage.invoke(200, requestResult, isRequestNetworkError)
            onRegistered.invoke(false, failMessage)
          }
        }
      }
      else -> {
        val failMessage = errorMessage.invoke(100, registerResult, isNetworkError)
        onRegistered.invoke(false, failMessage)
      }
    }
  }
}
