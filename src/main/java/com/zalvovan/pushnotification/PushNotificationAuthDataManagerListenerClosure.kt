/*
 * Re-registers for push notifications when stored auth data changes. The object is called with the
 * set of changed keys plus the new and previous value maps. A game token change is checked first,
 * and a world ID change is handled only when the token key is absent, because the when stops at
 * its first match. Both paths need an application context and a true checkRegisterPush before
 * calling registerForRemoteNotificationInternal.
 */
package com.zalvovan.pushnotification

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal object PushNotificationAuthDataManagerListenerClosure : (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit {
    override fun invoke(keys: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) {
        when {
            // When the token and the world ID change together, only this branch runs, so a removed
            // world is never registered with "D" in that case.
            keys.contains("gameToken") -> {
                PushNotificationLogger.d("GAME_TOKEN Changed")
                // Without an application context, nothing below runs, not even the new-version
                // log.
                ActivityManager.getInstance().applicationContext?.let { context ->
                    if (PushNotification.isNewVersion(context)) {
                        ConfigurationImpl.getInstance().gameCode?.let { gameCode ->
                            PushNotificationLog.sendNewVersion("PushNotification", "4.8.0.1.3", gameCode)
                        }
                    }
                    if (PushNotification.checkRegisterPush(context)) {
                        PushNotification.registerForRemoteNotificationInternal(context)
                    }
                }
            }
            keys.contains("worldID") -> {
                PushNotificationLogger.d("WORLD_ID Changed")
                ActivityManager.getInstance().applicationContext?.let { context ->
                    if (PushNotification.checkRegisterPush(context)) {
                        val worldId = changedMap["worldID"]
                        // Any non-String value, including null or a missing key, is taken as
                        // removal; if the previous value was not a String either, nothing is
                        // registered.
                        if (worldId is String) {
                            PushNotificationLogger.d("WORLD CHANGED")
                            PushNotification.registerForRemoteNotificationInternal(context)
                        } else {
                            PushNotificationLogger.d("WORLD REMOVED")
                            // Re-register with "D" for the world that was removed
                            (previousMap["worldID"] as? String)?.let { registeredWorldID ->
                                PushNotification.registerForRemoteNotificationInternal(context,
                                    "D", registeredWorldID)
                            }
                        }
                    }
                }
            }
        }
    }
}
