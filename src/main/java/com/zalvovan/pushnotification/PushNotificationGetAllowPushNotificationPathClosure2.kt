/*
 * Supplies "/v1/push/allow", the same path the allow request appends to pushUrl.
 */
package com.zalvovan.pushnotification

internal object PushNotificationGetAllowPushNotificationPathClosure2 : () -> String {
    override fun invoke() = "/v1/push/allow"
}
