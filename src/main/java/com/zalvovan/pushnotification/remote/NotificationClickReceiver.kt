/*
 * Registers one broadcast receiver, not exported, for the action "<package>.push.action.CLICK".
 * Each intent it gets may log a push click from its JSON extra, then open a web URL. The one
 * receiver field keeps repeat calls from registering twice.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

object NotificationClickReceiver {
	private const val TAG = "NotificationClick"
	/**
	 * Null until the first registration; nothing here unregisters it or clears it, so later calls
	 * do nothing.
	 */
	private var mOnNewIntentReceiver: BroadcastReceiver? = null

	internal fun setOnIntentEventReceiver(context: Context) {
		Log.d(TAG, "Set intent event receiver")
		if (mOnNewIntentReceiver == null) {
			mOnNewIntentReceiver = object : BroadcastReceiver() {
				override fun onReceive(ctx: Context?, intent: Intent?) {
					ctx?.run {
						pushClick(ctx, intent)
					} ?: run {
						Log.w(TAG, "Context is null")
					}
				}
			}

			val filter = IntentFilter()
			filter.addAction("${context.packageName}.push.action.CLICK")
			// Android 13 and later use the platform call; older versions register through
			// ContextCompat with the same flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mOnNewIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
			} else {
				ContextCompat.registerReceiver(context, mOnNewIntentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
			}
		}
	}

	private fun pushClick(context: Context, intent: Intent?) {
		intent?.let {
			it.getStringExtra("broadcastSenderName")?.let { packageName ->
				Log.d(TAG, "Received new intent event from $packageName")
			}

			it.getStringExtra("pushClickLog")?.let { json ->
				val pushClickLog = JSONObject(json)
				val gameCode = pushClickLog.optString("gameCode")
				val pushId = pushClickLog.optString("pushId")
				// abTest stays null if the key is missing; a value that is not a number gives -1.
				var abTest: Int? = null
				if (pushClickLog.has("abTest")) {
					abTest = pushClickLog.optInt("abTest", -1)
				}
				// A click with no gameCode is not logged.
				if (gameCode.isNotEmpty()) {
					PushNotificationLog.clickNotification(gameCode, pushId, abTest)
				}
			}

			it.getStringExtra("pushExecuteUrl")?.let { url ->
				if (url.isNotEmpty()) {
					// Only URLs containing an http or https scheme are opened. The NEW_TASK flag
					// is needed because the receiver's context need not be an activity.
					if (url.contains("http://") || url.contains("https://")) {
						val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
						intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
						context.startActivity(intent)
					}
				}
			}
		}
	}
}
