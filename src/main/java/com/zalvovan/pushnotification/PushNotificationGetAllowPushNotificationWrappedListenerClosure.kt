/*
 * Wraps a caller's listener so that each callback is first recorded through Log.APICallback with
 * the method info, then logged at debug level with the allow types, and only then passed on
 * unchanged.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.PushNotification.AllowTypes
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal class PushNotificationGetAllowPushNotificationWrappedListenerClosure(
    private val methodInfo: String,
    private val listener: (Result, AllowTypes) -> Unit
) : (Result, AllowTypes) -> Unit {
    override fun invoke(result: Result, allowTypes: AllowTypes) {
        Log.APICallback(methodInfo, result.toString())
        PushNotificationLogger.d("getAllowPushNotification callback result : $result, " +
            "allowTypes : $allowTypes")
        listener(result, allowTypes)
    }
}
