package com.zalvovan.pushnotification

import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.Log
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.util.Utils
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Public class for local notifications.
 *
 */
object LocalPushNotification {
    private const val TAG = "LocalPushNotification"
    private const val KEY_LOCAL_NOTIFICATION_WORKER = "com.zalvovan.pushnotification.Worker"

    private var workerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java

    /**
     * Configure the Local notification.
     *
     * @param context Android context
     * @param seconds Delay seconds before activating notification.
     * @param groupID Local notification group ID.
     * @param payload {@link PushNotificationPayload} contains information to show notification.
     * @return notification ID if the API is OK. -1: failed because of seconds parameter. -2: failed because of groupID parameter. -4: failed because the payload message is empty.
     */
    fun setLocalNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload): Int {
        PushNotificationLog.printAPICalledLog("Int", context, "seconds" to seconds, "groupID" to groupID, payload)
        Log.d(TAG, "setNotification - seconds: ${seconds}, groupID: ${groupID}, payload: ${payload}")

        // Checks run in this order, so a call that breaks several rules gets the first matching
        // code and nothing is scheduled.
        if (seconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0.")
            return -1
        } else if (groupID < 0) {
            Log.d(TAG, "groupID must be equal to or greater than 0.")
            return -2
        } else if (payload.message.isEmpty()) {
            Log.d(TAG, "payload.content is empty.")
            return -4
        }
        // This ID also names the unique work "NSP-Local-<id>", which is what
        // cancelLocalNotification cancels.
        val notificationID = NotificationUtils.getNotificationId(context)
        setNotification(context, seconds, groupID, payload, notificationID)
        Log.d(TAG, "setNotification - notificationID: $notificationID")
        return notificationID
    }

    /**
     * Deactivate a notification with identification ID of the notification.
     *
     * @param context Android context.
     * @param notificationID Identification ID of the notification to deactivate.
     * @return True if PushNotification can handle it.
     */
    fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context, notificationID)
        Log.d(TAG, "cancelNotification - notificationID: ${notificationID}")

        // IDs of zero or below never reach WorkManager.
        if (notificationID <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.")
            return false
        }
        // Returns true whether or not work under this name existed, because cancelling an unknown
        // unique name does nothing.
        WorkManager.getInstance(context).apply {
            cancelUniqueWork("NSP-Local-${notificationID}")
        }
        return true
    }

    /**
     * Deactivate all notifications.
     *
     * @param context Android context.
     * @return True if PushNotification can handle it.
     */
    fun cancelAllLocalNotifications(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("void", context)
        Log.d(TAG, "cancelAllNotification")
        // Every request built by setNotification carries this tag, so this cancels all pending
        // local notifications at once.
        WorkManager.getInstance(context).apply {
            cancelAllWorkByTag("NSP-Local-Notification")
        }
        return true
    }

    /**
     * Set withforeground notification whether display or hide if PushNotification receive when the app is in foreground.
     *
     * @param context Android context
     * @param enable True for display otherwise hide.
     */
    fun setEnabledForegroundLocalNotification(context: Context, enable: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, enable)
        Log.d(TAG, "setEnabledForegroundNotification - enable: ${enable}")
        PushNotificationDataManager(context).apply {setEnabledForegroundLocalNotification(enable)}
    }

    /**
     * Get if PushNotification displays notification or hide when the app is in foreground.
     *
     * @param context Android context
     * @return True if it is displayed.
     */
    fun enabledForegroundLocalNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        val enable = PushNotificationDataManager(context).enabledForegroundLocalNotification()
        Log.d(TAG, "enabledForegroundNotification - enable: ${enable}")
        return enable
    }

    /**
     * Set the custom worker to handle local notification.
     *
     * @param workerClass A custom worker which is inherited from {@link ListenableWorker} will be used at local notification work.
     */
    fun setLocalNotificationWorker(workerClass: Class<out ListenableWorker>) {
        PushNotificationLog.printAPICalledLog("void", workerClass)
        Log.d(TAG, "setNotificationWorker - workerClass: ${workerClass.name}")
        // A non-blank worker class in the manifest meta-data replaces this value the next time a
        // notification is scheduled.
        LocalPushNotification.workerClass = workerClass
    }

    private fun setNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload, notificationID: Int) {
        // Meta-data is read again on every scheduling call and takes precedence over
        // setLocalNotificationWorker. A class that cannot be loaded, or is not a ListenableWorker,
        // falls back to NMLocalNotificationWorker. That fallback stays in workerClass for later
        // calls.
        Utils.getMetaDataString(context, KEY_LOCAL_NOTIFICATION_WORKER)?.let { customWorker ->
            if (customWorker.isNotBlank()) {
                Log.d(TAG, "setNotification - customWorker: ${customWorker}")
                workerClass = try {
                    Class.forName(customWorker).asSubclass(ListenableWorker::class.java)
                } catch (e: ClassCastException) {
                    e.printStackTrace()
                    NMLocalNotificationWorker::class.java
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                    NMLocalNotificationWorker::class.java
                }
            }
        }

        // ID of the notification group
        val id = 300000000 + groupID
        // From API 24 on, the notification ID is used; below it, the group ID
        val requestCode = if (Build.VERSION.SDK_INT >= 24) notificationID else id
        // The group ID is offset before it is stored, e.g. groupID 5 gives 300000005. A groupID
        // above Int.MAX_VALUE - 300000000 wraps to a negative value.
        val request = OneTimeWorkRequest.Builder(workerClass)
                .setInputData(payloadToWorkData(requestCode, id, payload))
                .setInitialDelay(seconds.toLong(), TimeUnit.SECONDS)
                .addTag("NSP-Local-Notification")
                .addTag("NSP-Local-Group-${groupID}")
                .build()

        // With APPEND, a request whose name already has pending work is chained after that work
        // instead of replacing it.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "NSP-Local-${notificationID}", ExistingWorkPolicy.APPEND, request)
    }

    /**
     * These keys are what the worker reads. groupKey uses the offset group ID, e.g.
     * "NSP-Local-300000005".
     */
    private fun payloadToWorkData(localNotificationID: Int, localGroupID: Int, payload: PushNotificationPayload): Data {
        val builder = Data.Builder()
                .putInt("notificationID", localNotificationID)
                .putInt("groupID", localGroupID)
                .putString("groupKey", "NSP-Local-${localGroupID}")
                .putString("title", payload.title)
                .putString("alert", payload.message)
                .putInt("type", payload.type)
                .putString("url", payload.executeUrl)
                .putString("fileUrl", payload.fileUrl)
                .putString("large-icon", payload.largeIconUrl)
                .putString("big-title", payload.bigTitle)
                .putString("big-alert", payload.bigMessage)

        // With null extras, neither the extras nor "extraKeys" are written. The "extras_" prefix
        // keeps an extra named like a fixed key, such as "title", from overwriting it. "extraKeys"
        // lists the prefixed names in the map's iteration order, so the worker can find them
        // again.
        payload.extras?.let {
            val keyValues = LinkedHashMap<String, Any?>(it.size)
            for ((key, value) in it) {
                val extraKey = "extras_$key"
                keyValues[extraKey] = value
            }
            val extraKeyArray = keyValues.keys.toTypedArray()
            builder.putStringArray("extraKeys", extraKeyArray)
            builder.putAll(keyValues)
        }
        return builder.build()
    }
}
