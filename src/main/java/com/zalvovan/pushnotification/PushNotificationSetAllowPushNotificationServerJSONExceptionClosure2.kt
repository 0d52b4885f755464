/*
 * Supplies the fixed integer -201 each time it is invoked.
 */
package com.zalvovan.pushnotification

internal object PushNotificationSetAllowPushNotificationServerJSONExceptionClosure2 : () -> Int {
    override fun invoke(): Int {
        return -201
    }
}
