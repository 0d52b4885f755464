/*
 * Receives the dismiss broadcast built by the two-argument
 * AbstractFcmListenerService.getNotificationDismissIntent and logs a dismissal using the game
 * code, push id and optional abTest from its extras. Intents with another action, with no extras
 * or with an empty game code are ignored.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalvovan.pushnotification.impl.PushNotificationLog

class NotificationDismissReceiver: BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
		intent?.let {
			val action = it.action ?: ""
			if (action.equals(ACTION_DISMISS)) {
				Log.d(TAG, "Received event : push notification dismiss")
				val bundle = it.extras
				bundle?.let {
					val gameCode = it.getString("gameCode", "")
					val pushId = it.getString("pushId", "")
					var abTest: Int? = null
					// abTest is read only when the key exists, because getInt would otherwise
					// return 0.
					if (bundle.containsKey("abTest")) {
						abTest = bundle.getInt("abTest")
					}
					if (gameCode.isNotEmpty()) {
						context?.let {
							PushNotificationLog.dismissNotification(gameCode, pushId, abTest)
						}
					}
				}
			}
		}
	}

	companion object {
		const val ACTION_DISMISS = "zalvovan.push.action.DISMISS";
		private const val TAG = "NotificationDismiss"
	}
}
