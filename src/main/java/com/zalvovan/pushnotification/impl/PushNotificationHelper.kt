/*
 * Builds the pieces needed to post push notifications. It allocates notification ids through
 * PushNotificationDataManager and creates or checks the single "default" channel on Android O and
 * later. It also turns a PushNotificationPayload into an expanded style, a child notification and
 * a group summary that share payload.groupKey. The builders target the default channel id, so on O
 * and later that channel has to exist before anything is posted. Titles and messages are parsed as
 * HTML throughout.
 */
package com.zalvovan.pushnotification.impl

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.util.Utils

object PushNotificationHelper {

    private const val TAG = "PushNotificationHelper"

    private const val NOTIFICATION_DEFAULT_CHANNEL_ID = "default"
    private const val NOTIFICATION_DEFAULT_CHANNEL_NAME = "Default channel"
    private const val NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION = "this is default channel."

    private const val NOTIFICATION_ID_LIMIT = 200000000

    /**
     * Returns the stored id and saves id + 1 for the next call. For example, stored 5 returns 5
     * and saves 6. Once the stored id reaches 200000000, it returns 1 and saves 2, so the sequence
     * restarts.
     */
    fun nextNotificationId(context: Context): Int {
        val dataManager = PushNotificationDataManager(context)
        val id = dataManager.getNotificationID()
        if (id >= NOTIFICATION_ID_LIMIT) {
            dataManager.setNextNotificationID(2)
            return 1
        }
        dataManager.setNextNotificationID(id + 1)
        return id
    }

    /**
     * Returns null on API level O and below, and also when the manager or the default channel is
     * missing. Otherwise it returns true unless the user set the channel's importance to NONE. The
     * inner return leaves the whole function, not just the let block.
     */
    fun areDefaultChannelEnabled(context: Context): Boolean? {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager?
            return manager?.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID)?.let {
                return it.importance != NotificationManager.IMPORTANCE_NONE
            }
        } else {
            return null
        }
    }

    /**
     * Below Android O nothing is created, because channels do not exist there.
     */
    fun createDefaultChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_DEFAULT_CHANNEL_ID,
                NOTIFICATION_DEFAULT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION
            // Private visibility hides the notification content on a secure lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.lightColor = Color.GREEN
            channel.enableLights(true)
            channel.enableVibration(true)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager?
            manager?.let {
                it.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Types 1 and 2 build the same big-picture style and differ only in logging; type 10 reads
     * bigTitle and bigMessage; every other type shows title and message as big text. A null
     * imageBitmap leaves the big picture unset.
     */
    fun makeNotificationStyle(payload: PushNotificationPayload): NotificationCompat.Style {
        return when (payload.type) {
            1 -> {
                val style = NotificationCompat.BigPictureStyle()
                if (payload.imageBitmap != null) {
                    Log.d(TAG, "imageBitmap")
                    style.bigPicture(payload.imageBitmap)
                }
                // Clearing the large icon in the expanded view keeps it from showing beside the
                // big picture.
                style.bigLargeIcon(null as android.graphics.Bitmap?)
                style.setBigContentTitle(fromHtml(payload.title))
                style.setSummaryText(fromHtml(payload.message))
                return style
            }

            2 -> {
                val style = NotificationCompat.BigPictureStyle()
                if (payload.imageBitmap != null) {
                    style.bigPicture(payload.imageBitmap)
                }
                style.bigLargeIcon(null as android.graphics.Bitmap?)
                style.setBigContentTitle(fromHtml(payload.title))
                style.setSummaryText(fromHtml(payload.message))
                return style
            }

            10 -> {
                val style = NotificationCompat.BigTextStyle()
                style.bigText(fromHtml(payload.bigMessage))
                style.setBigContentTitle(fromHtml(payload.bigTitle))
                return style
            }

            else -> {
                val style = NotificationCompat.BigTextStyle()
                style.bigText(fromHtml(payload.message))
                style.setBigContentTitle(fromHtml(payload.title))
                return style
            }
        }
    }

    fun makeNotification(
        context: Context, style: NotificationCompat.Style?,
        payload: PushNotificationPayload
    ): NotificationCompat.Builder {
        // The defaults for sound, lights and vibration matter on devices below O, where channels
        // do not control alerts. Auto-cancel removes the notification when it is tapped.
        val builder = NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
            .setContentTitle(fromHtml(payload.title))
            .setContentText(fromHtml(payload.message))
            .setSmallIcon(getSmallIconResourceId(context))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
        // Grouping is applied only on Android N and later. With GROUP_ALERT_CHILDREN, the children
        // make the sound and vibration, so the summary stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder
                .setGroup(payload.groupKey)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        }
        if (payload.largeIconBitmap != null) {
            builder.setLargeIcon(payload.largeIconBitmap)
        }
        // A null style leaves only the collapsed title and text.
        if (style != null) {
            builder.setStyle(style)
        }
        return builder
    }

    /**
     * Builds the summary that collects notifications sharing payload.groupKey, using the
     * application name as both title and text.
     */
    fun makeGroupNotification(context: Context, payload: PushNotificationPayload):
            NotificationCompat.Builder {
        val testFlowAppName = Utils.getApplicationName(context)
        val notificationBuilder =
            NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle(testFlowAppName)
                .setContentText(testFlowAppName)
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.groupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
        return notificationBuilder
    }

    private fun getSmallIconResourceId(context: Context): Int {
        // A result of 0 means no "push_icon" drawable was found, so the app's launcher icon is
        // used instead.
        var id: Int = Utils.getDrawableId(context, "push_icon")
        if (id == 0) {
            id = context.applicationInfo.icon
        }
        return id
    }

    /**
     * Android N and later need the mode flag, so legacy mode is used there and the single-argument
     * overload below that.
     */
    private fun fromHtml(source: String): Spanned {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            return Html.fromHtml(source)
        }
    }
}
