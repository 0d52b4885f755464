/*
 * Supplies the fixed negative integer -8902000 each time it is invoked.
 */
package com.zalvovan.pushnotification

internal object PushNotificationSetAllowPushNotificationDetailCodeBaseClosure2 : () -> Int {
    override fun invoke(): Int {
        return -8902000
    }
}
