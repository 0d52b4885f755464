/*
 * Builds and posts a push notification from a payload. showNotification first makes sure the
 * "default" channel exists, then fills a compat builder with HTML-rendered text, an optional large
 * icon, an optional expanded style and optional click and dismiss intents, and posts it under the
 * payload's notification ID. On Android N and later it also posts a group summary from
 * makeGroupNotification under the payload's group ID, using the same group key so the system
 * bundles them. Both builders share the icon, app name and HTML helpers.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.pushnotification.PushNotificationPayload

internal class NotificationController {

    fun showNotification(context: Context, payload: PushNotificationPayload, clickIntent: PendingIntent? = null, dismissIntent: PendingIntent? = null) {
        // An empty message posts nothing, even when a title or image is present.
        if (payload.message.length == 0) return

        // The channel must exist before posting on the "default" ID, since on O and later a
        // notification on an unknown channel is not shown.
        createDefaultChannel(context)

        val builder = NotificationCompat.Builder(context, "default").also {
            it.setContentTitle(fromHtml(payload.title))
            it.setContentText(fromHtml(payload.message))
            it.setSmallIcon(getSmallIconResourceId(context))
            it.setPriority(NotificationCompat.PRIORITY_MAX)
            it.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            it.setAutoCancel(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                it.setGroup(payload.groupKey)
                // GROUP_ALERT_CHILDREN lets the children sound and vibrate while the group summary
                // stays silent.
                it.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            }
            payload.largeIconBitmap?.let { largeIcon ->
                it.setLargeIcon(largeIcon)
            }
            // Any one of image, big message or big title turns on the expanded style. Missing big
            // fields fall back to the plain ones, so a payload with only an image shows its
            // regular title and message under the picture.
            if (payload.imageBitmap != null || payload.bigMessage.isNotEmpty() || payload.bigTitle.isNotEmpty()) {
                val bigTitle = if (payload.bigTitle.isNotEmpty()) payload.bigTitle else payload.title
                val bigMsg = if (payload.bigMessage.isNotEmpty()) payload.bigMessage else payload.message
                val imageBitmap = payload.imageBitmap
                it.setStyle(if (imageBitmap != null)
                    NotificationCompat.BigPictureStyle().also { bigPictureStyle ->
                        bigPictureStyle.bigPicture(imageBitmap)
                        // Clearing the expanded large icon stops it from being shown again beside
                        // the big picture.
                        bigPictureStyle.bigLargeIcon(null as android.graphics.Bitmap?)
                        bigPictureStyle.setBigContentTitle(fromHtml(bigTitle))
                        // With a picture the message goes into the summary line, because
                        // BigPictureStyle has no big text.
                        bigPictureStyle.setSummaryText(fromHtml(bigMsg))
                    } else
                    NotificationCompat.BigTextStyle().also { bigTextStyle ->
                        bigTextStyle.setBigContentTitle(fromHtml(bigTitle))
                        bigTextStyle.bigText(fromHtml(bigMsg))
                    })
            }
            if (clickIntent != null) it.setContentIntent(clickIntent)
            if (dismissIntent != null) it.setDeleteIntent(dismissIntent)
        }

        val notification = builder.build()
        NotificationManagerCompat.from(context).also {
            it.notify(payload.notificationID, notification)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Posting again under the same group ID replaces the earlier summary instead of
                // adding a second one.
                it.notify(payload.groupID, makeGroupNotification(context, payload))
            }
        }
    }

    private fun createDefaultChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH

            // HIGH importance lets notifications on this channel appear as heads-up, and private
            // visibility hides their content on a secure lock screen.
            val defaultChannel = NotificationChannel("default", "Default channel", importance).also {
                it.description = "this is default channel."
                it.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                it.lightColor = Color.GREEN
                it.enableLights(true)
                it.enableVibration(true)
            }

            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(defaultChannel)
        }
    }

    /**
     * Builds the summary that heads the group. It carries the app name as both title and text,
     * shares the payload's group key, and is auto-cancelled when tapped.
     */
    private fun makeGroupNotification(context: Context, payload: PushNotificationPayload): Notification {
        val appName = getApplicationName(context)
        return NotificationCompat.Builder(context, "default").also {
            it.setContentTitle(appName)
            it.setContentText(appName)
            it.setSmallIcon(getSmallIconResourceId(context))
            it.setPriority(NotificationCompat.PRIORITY_MAX)
            it.setGroup(payload.groupKey)
            it.setGroupSummary(true)
            it.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            it.setAutoCancel(true)
        }.build()
    }


    private fun getSmallIconResourceId(context: Context): Int {
        // A drawable named push_icon in the host app overrides the icon. getIdentifier returns 0
        // when it is absent, and then the application's own icon is used.
        val pushSmallIconId = context.resources.getIdentifier("push_icon", "drawable", context.packageName)
        return if (pushSmallIconId != 0) pushSmallIconId else context.applicationInfo.icon
    }

    private fun getApplicationName(context: Context): String {
        (context.packageManager)?.let { return context.applicationInfo.loadLabel(it).toString() }
        // Without a package manager the summary title and text are empty.
        return ""
    }

    /**
     * The legacy mode on N and later parses the same way as the single-argument call used on older
     * versions.
     */
    private fun fromHtml(source: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
    }
}
