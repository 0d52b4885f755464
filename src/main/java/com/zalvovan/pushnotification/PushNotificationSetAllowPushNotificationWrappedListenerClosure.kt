/*
 * Wraps the caller's listener so that each allow-setting result is recorded with Log.APICallback
 * under methodInfo and logged before it is forwarded unchanged.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * 개별 푸시 수신 허용/비허용 설정에 대한 리스너
 */
internal class PushNotificationSetAllowPushNotificationWrappedListenerClosure(
    private val methodInfo: String,
    private val listener: ((Result) -> Unit)
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        Log.APICallback(methodInfo, result.toString())
        PushNotificationLogger.d("setAllowPushNotification callback result : $result")
        listener(result)
    }
}
