/*
 * Receives Firebase Cloud Messaging messages, logs their receipt, and decides whether and how to
 * show each one as a system notification. onMessageReceived resolves the game code and stores the
 * push id, A/B value and in-game flag in fields. It then sends in-game pushes (those without a
 * pushId) to the subclass's inGameNotification and all other pushes to showNotification.
 * showNotification turns the data map into a PushNotificationPayload and builds click and dismiss
 * PendingIntents whose extras come from those same fields, so they describe the message currently
 * being handled. When no game code can be found, the message is dropped without logging or
 * display.
 */
package com.zalvovan.pushnotification.remote

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.NotificationExecuteService
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

abstract class AbstractFcmListenerService : FirebaseMessagingService() {
	/**
	 * Set at the start of every onMessageReceived; the next three fields are set only when the
	 * game code is not empty, and the two-argument intent builders below read all four.
	 */
	private lateinit var mGameCode : String
	private lateinit var mPushId: String
	private lateinit var mABTest: String
	private var mIsInGamePush = false

	override fun onMessageReceived(message: RemoteMessage) {
		val data: Map<String, String> = message.getData()
		Log.d(TAG, "Data: $data")
		mGameCode = getGameCode()
		// An empty game code means neither the configuration nor the XML resource supplied one,
		// and processing stops here: nothing is logged or shown.
		if (mGameCode.isNotEmpty()) {
			// A missing pushId is logged as "0", but isInGamePush below checks the raw map, so
			// that message still counts as in-game.
			mPushId = data["pushId"] ?: "0"
			mABTest = data["abTest"] ?: ""
			// Receipt is logged before the foreground check, so it is recorded even when a
			// foreground setting later suppresses display.
			sendReceivePushLog()
			mIsInGamePush = isInGamePush(data)
			// In the foreground, each kind of push is shown only if its own
			// PushNotificationDataManager setting allows it; in the background, both kinds are
			// always passed on.
			if (NotificationUtils.isAppForeground(applicationContext)) {
				PushNotificationLog.foreground(mGameCode, mPushId, mABTest.toIntOrNull())
				val dataManager = PushNotificationDataManager(applicationContext)
				if (mIsInGamePush) {
					// 인게임 상태 확인 후 핸들러
					if (dataManager.enabledForegroundGameNotification()) {
						inGameNotification(message)
					} else {
						Log.d(TAG, "enabledForegroundGameNotification(false)")
					}
				} else {
					if (dataManager.enabledForegroundNoticeNotification()) {
						showNotification(applicationContext, data)
					} else {
						Log.d(TAG, "enabledForegroundNoticeNotification(false)")
					}
				}
			} else {
				if (mIsInGamePush) {
					inGameNotification(message)
				} else {
					showNotification(applicationContext, data)
				}
			}
		}
	}

	abstract fun inGameNotification(message: RemoteMessage)

	/**
	 * Wraps the app's launch intent and returns null when the package has no launcher activity.
	 * The click log travels as a JSON string extra, and abTest is added only when mABTest parses
	 * as an integer, so "" or "x" leaves it out.
	 */
	open fun getNotificationClickIntent(context: Context, executeUrl: String, requestCode: Int): PendingIntent? {
		val notificationIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return null

		val pushClickLog = JSONObject()
		pushClickLog.put("gameCode", mGameCode)
		pushClickLog.put("pushId", mPushId)
		mABTest.toIntOrNull()?.let {
			pushClickLog.put("abTest", it)
		}
		notificationIntent.putExtra("pushClickLog", pushClickLog.toString())

		if (!mIsInGamePush && executeUrl.isNotEmpty()) {
			notificationIntent.putExtra("pushExecuteUrl", executeUrl)
		}
		// The action matches the filter that NotificationClickReceiver registers, and that
		// receiver reads the pushClickLog and pushExecuteUrl extras back.
		notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
		notificationIntent.action = "${context.packageName}.push.action.CLICK"
		return PendingIntent.getActivity(
			context, requestCode, //  requestCode 가 유니크 해야 함.
			notificationIntent,
			NotificationUtils.getUpdateCurrentFlag()
		)
	}

	/**
	 * This two-argument overload reads the fields and broadcasts to NotificationDismissReceiver,
	 * whose extra keys and action must stay in step with the ones written here; the five-argument
	 * overload below targets NotificationExecuteService instead.
	 */
	open fun getNotificationDismissIntent(context: Context, requestCode: Int): PendingIntent {
		val dismissIntent = Intent(context, NotificationDismissReceiver::class.java)
		dismissIntent.putExtra("gameCode", mGameCode)
		dismissIntent.putExtra("pushId", mPushId)
		mABTest.toIntOrNull()?.let {
			dismissIntent.putExtra("abTest", it)
		}
		dismissIntent.action = NotificationDismissReceiver.ACTION_DISMISS
		return PendingIntent.getBroadcast(context, requestCode, dismissIntent, NotificationUtils.getUpdateCurrentFlag())
	}

	/** 알림을 눌렀을 때 실행할 Intent (기본: 앱의 런처) */
	open fun getIntent(message: RemoteMessage): Intent? {
		return packageManager.getLaunchIntentForPackage(packageName)
	}

	/** 알림 클릭: NotificationExecuteService 가 클릭 로그를 보내고 getIntent 를 실행한다 */
	fun getNotificationOpenIntent(context: Context, requestCode: Int, message: RemoteMessage, gameCode: String, pushId: String, abTest: Int?): PendingIntent {
		val intent = Intent(context, NotificationExecuteService::class.java)
		intent.putExtra(NotificationExecuteService.INTENT_TYPE, NotificationExecuteService.INTENT_TYPE_OPEN)
		intent.putExtra("executeIntent", getIntent(message))
		intent.putExtra("gameCode", gameCode)
		intent.putExtra("pushId", pushId)
		abTest?.let { intent.putExtra("abTest", it) }
		return PendingIntent.getService(context, requestCode, intent, NotificationUtils.getUpdateCurrentFlag())
	}

	/** 알림 삭제: NotificationExecuteService 가 삭제 로그를 보낸다 */
	fun getNotificationDismissIntent(context: Context, requestCode: Int, gameCode: String, pushId: String, abTest: Int?): PendingIntent {
		val intent = Intent(context, NotificationExecuteService::class.java)
		intent.putExtra(NotificationExecuteService.INTENT_TYPE, NotificationExecuteService.INTENT_TYPE_DISMISS)
		intent.putExtra("gameCode", gameCode)
		intent.putExtra("pushId", pushId)
		abTest?.let { intent.putExtra("abTest", it) }
		return PendingIntent.getService(context, requestCode, intent, NotificationUtils.getUpdateCurrentFlag())
	}

	/**
	 * Builds the payload and both intents first, then posts the notification only when ImageLoader
	 * calls back after handling the payload's image URLs.
	 */
	protected fun showNotification(context: Context, remoteData: Map<String, String>) {
		val payload = PushNotificationPayload()
		// Before Android N, every notification gets id 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			payload.notificationID = NotificationUtils.getNotificationId(context)
		} else {
			payload.notificationID = 0
		}

		// Title
		payload.title = remoteData["title"]?.run {
			decodeString(remoteData["title"]!!)
		} ?: run {
			context.applicationInfo.loadLabel(context.packageManager).toString()
		}

		// Message
		payload.message = remoteData["alert"]?.run {
			decodeString(remoteData["alert"]!!)
		} ?: ""

		// Large icon
		payload.largeIconUrl = remoteData["large-icon"] ?: ""

		// Content data
		var executeUrl = ""
		// Malformed content-data JSON is caught and printed. The big texts, file URL, type and
		// executeUrl then keep their defaults, while the title and message are still shown.
		remoteData["content-data"]?.let { json ->
			try {
				JSONObject(json).let {
					payload.bigTitle = it.optString("big-title", "")
					payload.bigMessage = it.optString("big-alert", "")
					payload.fileUrl = it.optString("url", "")
					payload.type = it.optInt("type", 0)
					it.optJSONObject("execute-data")?.let { execute ->
						executeUrl = execute.optString("url", "")
						payload.executeUrl = executeUrl
					}
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		// requestCode 가 중복으로 내려오는 갅에 따라 푸시 클릭 시 전달되는 intent 가 다를 수 있음.
		val requestCode =
			(System.currentTimeMillis() % 100000000L).toInt()

		// requestCode is the current time in milliseconds modulo 100000000, so a timestamp ending
		// in 00123456 gives 123456 for the click intent and 123455 for the dismiss intent.
		val clickIntent =
			getNotificationClickIntent(
				context,
				executeUrl,
				requestCode
			)
		val dismissIntent = getNotificationDismissIntent(context, requestCode - 1)

		// 실제 푸시 Notification
		val loader = ImageLoader()
		loader.setImageBitmapFromPayload(payload) {
			NotificationController().showNotification(context, payload, clickIntent, dismissIntent)
		}
	}

	/**
	 * Logs receipt, plus a disable event when notifications are turned off for the app.
	 */
	private fun sendReceivePushLog() {
		PushNotificationLog.receivePush(mGameCode, mPushId, mABTest.toIntOrNull())
		if (!NotificationUtils.isNotificationEnabled(applicationContext)) {
			PushNotificationLog.disable(mGameCode, mPushId, mABTest.toIntOrNull())
		}
	}

	// 아래 private 함수들은 게임의 서비스(MKGlobalFcmService)가 reflection 으로 호출한다
	private fun downloadImages(payload: PushNotificationPayload, callback: () -> Unit) {
		ImageLoader().setImageBitmapFromPayload(payload, callback)
	}

	private fun isForeground(context: Context): Boolean {
		return NotificationUtils.isAppForeground(context)
	}

	/**
	 * A missing pushId becomes "0" and a non-numeric abTest becomes null, matching how
	 * onMessageReceived fills the fields.
	 */
	private fun parseLogData(message: RemoteMessage): Pair<String, Int?> {
		return Pair(message.data["pushId"] ?: "0", message.data["abTest"]?.toIntOrNull())
	}

	private fun sendReceiveLog(gameCode: String, pushData: Pair<String, Int?>) {
		PushNotificationLog.receivePush(gameCode, pushData.first, pushData.second)
	}

	private fun sendForegroundLog(gameCode: String, pushData: Pair<String, Int?>) {
		PushNotificationLog.foreground(gameCode, pushData.first, pushData.second)
	}

	private fun sendDisableLog(context: Context, gameCode: String, pushData: Pair<String, Int?>) {
		if (!NotificationUtils.isNotificationEnabled(context)) {
			PushNotificationLog.disable(gameCode, pushData.first, pushData.second)
		}
	}

	/**
	 * Decodes URL encoding as UTF-8, so "Hello%20World" or "Hello+World" becomes "Hello World";
	 * any decoding exception, such as one from a stray "%", returns the input unchanged.
	 */
	private fun decodeString(value: String): String {
		return try {
			URLDecoder.decode(value, "UTF-8")
		} catch (e: Exception) {
			value
		}
	}

	/**
	 * A push is in-game when pushId is missing or empty.
	 */
	private fun isInGamePush(data: Map<String, String>): Boolean {
		return TextUtils.isEmpty(data["pushId"])
	}

	/**
	 * Looks up res/xml/nmconfiguration by name at runtime. Returns null if the resource is absent,
	 * if no gameCode text is found, or if parsing throws.
	 */
	private fun getGameCodeFormXml(): String? {
		var gameCode: String? = null
		val resId = resources.getIdentifier("nmconfiguration", "xml", packageName)
		if (resId == 0) {
			Log.w(TAG, "nmconfiguration.xml file is not found.")
			return null
		}

		try {
			val xpp = resources.getXml(resId)
			var tag = ""
			var evt = xpp.eventType
			// Tracks the latest start tag and takes the text of the first text event seen while
			// that tag is gameCode (case-insensitive), then stops the loop.
			while (evt != XmlPullParser.END_DOCUMENT) {
				when (evt) {
					XmlPullParser.START_TAG -> tag = xpp.name
					XmlPullParser.TEXT -> if (tag.equals("gameCode", ignoreCase = true)) {
						gameCode = xpp.text
						break
					}
				}
				evt = xpp.next()
			}
		} catch (e: Exception) {
			Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.")
			e.printStackTrace()
		}
		return gameCode
	}

	/**
	 * The ConfigurationImpl value wins; the XML resource is read only when that value is null, and
	 * "" is returned when both fail.
	 */
	private fun getGameCode(): String {
		ConfigurationImpl.getInstance().gameCode?.run {
			return this
		} ?: run {
			getGameCodeFormXml()?.run {
				return this
			}
		}
		return ""
	}

	/**
	 * Stores each new registration token through PushNotificationDataManager.
	 */
	override fun onNewToken(token: String) {
		Log.v(TAG, "onNewToken $token")
		PushNotificationDataManager(applicationContext).saveRegistrationId(token)
	}

	companion object {
		private const val TAG = "RichNotification"
	}
}
