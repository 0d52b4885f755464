package com.zalvovan.pushnotification.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.concurrent.CountDownLatch
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationHelper
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationUtils

/**
 * LocalPushNotification 이 예약한 로컬 알림을 표시하는 기본 Worker.
 * 게임은 상속해서 localNotification / getIntent 를 바꿀 수 있다 (meta-data com.zalvovan.pushnotification.Worker).
 */
open class NMLocalNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val payload = makePayload(inputData)
        Log.d(TAG, "doWork - payload: $payload")

        if (NotificationUtils.isAppForeground(applicationContext) &&
                !PushNotificationDataManager(applicationContext).enabledForegroundLocalNotification()) {
            Log.d(TAG, "enabledForegroundLocalNotification(false)")
            return Result.success()
        }

        PushNotificationHelper.createDefaultChannel(applicationContext)
        val done = CountDownLatch(1)
        ImageLoader().setImageBitmapFromPayload(payload) {
            try {
                localNotification(payload)
            } finally {
                done.countDown()
            }
        }
        done.await()
        return Result.success()
    }

    open fun localNotification(payload: PushNotificationPayload) {
        val context = applicationContext
        val style = PushNotificationHelper.makeNotificationStyle(payload)
        val builder = PushNotificationHelper.makeNotification(context, style, payload)
        getIntent(payload)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, payload.notificationID, it, NotificationUtils.getUpdateCurrentFlag()))
        }

        NotificationManagerCompat.from(context).also {
            it.notify(payload.notificationID, builder.build())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                it.notify(payload.groupID, PushNotificationHelper.makeGroupNotification(context, payload).build())
            }
        }
    }

    open fun getIntent(payload: PushNotificationPayload): Intent? {
        val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName) ?: return null
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        if (payload.executeUrl.isNotEmpty()) {
            intent.putExtra("pushExecuteUrl", payload.executeUrl)
        }
        return intent
    }

    // LocalPushNotification.payloadToWorkData 의 반대
    private fun makePayload(data: Data): PushNotificationPayload {
        val extras = data.getStringArray(PushNotificationPayload.KEY_EXTRAS_KEYS)?.let { keys ->
            val map = LinkedHashMap<String, Any>()
            for (key in keys) {
                data.keyValueMap[key]?.let { map[key.removePrefix(PushNotificationPayload.KEY_EXTRAS_PREFIX)] = it }
            }
            map
        }
        return PushNotificationPayload(
                message = data.getString(PushNotificationPayload.KEY_MESSAGE) ?: "",
                title = data.getString(PushNotificationPayload.KEY_TITLE) ?: "",
                type = data.getInt(PushNotificationPayload.KEY_TYPE, PushNotificationPayload.TYPE_DEFAULT),
                executeUrl = data.getString(PushNotificationPayload.KEY_EXECUTE_DATA_URL) ?: "",
                fileUrl = data.getString(PushNotificationPayload.KEY_FILE_URL) ?: "",
                largeIconUrl = data.getString(PushNotificationPayload.KEY_LARGE_ICON_URL) ?: "",
                bigTitle = data.getString(PushNotificationPayload.KEY_BIG_TITLE) ?: "",
                bigMessage = data.getString(PushNotificationPayload.KEY_BIG_MESSAGE) ?: "",
                extras = extras
        ).apply {
            notificationID = data.getInt(PushNotificationPayload.KEY_NOTIFICATION_ID, 0)
            groupID = data.getInt(PushNotificationPayload.KEY_GROUP_ID, PushNotificationPayload.LOCAL_GROUP_ID)
            groupKey = data.getString(PushNotificationPayload.KEY_GROUP_KEY) ?: PushNotificationPayload.LOCAL_GROUP_KEY
        }
    }

    companion object {
        private const val TAG = "NMLocalNotificationWorker"
    }
}
