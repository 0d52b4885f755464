/*
 * Returns the fixed detail-code base -8901000 each time it is invoked.
 */
package com.zalvovan.pushnotification

internal object PushNotificationUpdatePushToServerDetailCodeBaseClosure2 : () -> Int {
    override fun invoke(): Int {
        return -8901000
    }
}
