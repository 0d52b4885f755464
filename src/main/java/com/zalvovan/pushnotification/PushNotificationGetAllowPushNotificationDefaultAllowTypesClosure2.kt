/*
 * Builds a fresh AllowTypes on each call, with all three settings OFF, for use as the default
 * allow types.
 */
package com.zalvovan.pushnotification

import com.zalvovan.pushnotification.PushNotification.AllowType
import com.zalvovan.pushnotification.PushNotification.AllowTypes

internal object PushNotificationGetAllowPushNotificationDefaultAllowTypesClosure2 : () -> AllowTypes{
    override fun invoke() = AllowTypes(AllowType.OFF, AllowType.OFF, AllowType.OFF)
}
