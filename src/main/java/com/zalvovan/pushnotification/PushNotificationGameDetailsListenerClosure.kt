/*
 * Re-registers for push notifications when the "language" key changes and checkRegisterPush allows
 * it; every other key is ignored, and value and valueCode are never read.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal object PushNotificationGameDetailsListenerClosure : (Context, String, String?, String?) -> Unit {
    override fun invoke(context: Context, key: String, value: String?, valueCode: String?) {
        when (key) {
            "language" -> {
                PushNotificationLogger.d("LANGUAGE CHANGED")
                if (PushNotification.checkRegisterPush(context))
                    PushNotification.registerForRemoteNotificationInternal(context)
            }
        }
    }
}
