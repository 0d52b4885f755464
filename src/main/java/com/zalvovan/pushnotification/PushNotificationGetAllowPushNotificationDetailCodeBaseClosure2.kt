/*
 * Supplies the constant -8903000 as a detail code base.
 */
package com.zalvovan.pushnotification

internal object PushNotificationGetAllowPushNotificationDetailCodeBaseClosure2 : () -> Int {
    override fun invoke() = -8903000
}
