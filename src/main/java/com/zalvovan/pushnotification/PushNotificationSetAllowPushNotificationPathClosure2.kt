/*
 * Supplies the constant allow endpoint path string each time it is invoked.
 */
package com.zalvovan.pushnotification

internal object PushNotificationSetAllowPushNotificationPathClosure2 : () -> String {
    override fun invoke(): String {
        return "/v1/push/allow"
    }
}
