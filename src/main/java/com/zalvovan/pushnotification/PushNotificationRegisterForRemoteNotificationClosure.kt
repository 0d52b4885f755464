/*
 * Wraps a result listener so that each registration result is first recorded with Log.APICallback
 * under methodInfo and logged, then passed on unchanged.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * 클라이언트 푸시 등록 결과 수신 리스너
 */
internal class PushNotificationRegisterForRemoteNotificationClosure(
    private val methodInfo: String,
    private val listener: ((Result) -> Unit)
) : (Result) -> Unit {
    override fun invoke(it: Result) {
        Log.APICallback(methodInfo, it.toString())
        PushNotificationLogger.d("registerForRemoteNotification callback result : $it")
        listener(it)
    }
}
