/*
 * Handles intents sent from push notifications, one at a time on the IntentService worker thread.
 * The integer "type" extra picks the branch: an open logs a click and starts an activity, and a
 * dismiss only logs the dismissal. Both branches hand the extras to private helpers, which read
 * gameCode, pushId and abTest and pass them to PushNotificationLog.
 */
package com.zalvovan.pushnotification.impl

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zalvovan.core.ActivityManager

class NotificationExecuteService : IntentService("NotificationExecuteService") {

    companion object {
        const val TAG: String = "IntentService"

        /**
         * Codes expected in the "type" extra; an intent without that extra reads as -1 and falls
         * to the unknown branch.
         */
        const val INTENT_TYPE = "type"
        const val INTENT_TYPE_OPEN = 1
        const val INTENT_TYPE_DISMISS = 2
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent $intent")
        // Runs before the null check, so it happens even for a null intent.
        ActivityManager.getInstance().setApplicationContext(applicationContext)
        intent?.let {
            when (intent.getIntExtra(INTENT_TYPE, -1)) {
                INTENT_TYPE_OPEN -> {
                    Log.d(TAG, "INTENT_TYPE_OPEN")
                    val bundle = intent.extras
                    if (bundle != null) {
                        sendClickLog(bundle)
                        // An embedded "executeIntent" takes priority; otherwise the app's own
                        // launch intent is started, and if the package has none, nothing opens.
                        val executeIntent = intent.getParcelableExtra<Intent>("executeIntent")
                        if (executeIntent != null) {
                            startActivity(executeIntent)
                        } else {
                            val packageManager = this.packageManager
                            packageManager.getLaunchIntentForPackage(packageName)?.also {
                                startActivity(it)
                            }
                        }
                    }
                }

                INTENT_TYPE_DISMISS -> {
                    Log.d(TAG, "INTENT_TYPE_DISMISS")
                    val bundle = intent.extras
                    if (bundle != null) {
                        sendDismissLog(bundle)
                    }
                }
                else -> Log.d(TAG, "INTENT_TYPE_UNKNOWN")
            }
        }
    }

    private fun sendClickLog(bundle: Bundle) {
        // Without a gameCode nothing is logged; pushId falls back to "0", and abTest stays null
        // unless the key exists, so a missing value is not reported as 0.
        val gameCode = bundle.getString("gameCode", null) ?: return
        val pushId = bundle.getString("pushId", "0")
        var abTest: Int? = null
        if (bundle.containsKey("abTest")) {
            abTest = bundle.getInt("abTest")
        }
        PushNotificationLog.clickNotification(gameCode, pushId, abTest)
    }

    private fun sendDismissLog(bundle: Bundle) {
        // Same extraction rules as sendClickLog, reported as a dismissal instead of a click.
        val gameCode = bundle.getString("gameCode", null) ?: return
        val pushId = bundle.getString("pushId", "0")
        var abTest: Int? = null
        if (bundle.containsKey("abTest")) {
            abTest = bundle.getInt("abTest")
        }
        PushNotificationLog.dismissNotification(gameCode, pushId, abTest)
    }
}
