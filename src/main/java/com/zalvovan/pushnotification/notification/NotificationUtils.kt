/*
 * Holds helpers used around notification posting. They check whether this process is in the
 * foreground, hand out rolling notification IDs stored through PushNotificationDataManager, check
 * whether the user allows notifications app-wide and on the "default" channel, and pick
 * PendingIntent flags by API level.
 */
package com.zalvovan.pushnotification.notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

internal object NotificationUtils {

    private const val CHANNEL_ID_LIMIT = 200000000


    fun isAppForeground(context: Context): Boolean {
        val pid = android.os.Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // A null process list counts as not in the foreground.
        return activityManager.runningAppProcesses?.let { foregroundProcesses ->
            foregroundProcesses.any {
                it.pid == pid &&
                        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        } ?: false
    }

    fun getNotificationId(context: Context): Int {
        val pm = PushNotificationDataManager(context)
        var ret = pm.getNotificationID()
        // A stored 5 yields and stores 6, while a stored 200000000 wraps to 0 and yields 1, so IDs
        // stay in 1..200000000.
        if (ret >= CHANNEL_ID_LIMIT)
            ret = 0
        ++ret
        pm.setNextNotificationID(ret)
        return ret
    }

    fun isNotificationEnabled(context: Context): Boolean {
        var systemNotistionEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        var channelEnabled = true
        // Only above API O is the channel's importance checked; below that the app-wide switch
        // alone decides.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                manager.getNotificationChannel("default").apply {
                    channelEnabled = importance != NotificationManager.IMPORTANCE_NONE
                }
            } catch (e: java.lang.Exception) {
                // a missing or unreadable channel counts as enabled
            }
        }
        return systemNotistionEnabled && channelEnabled
    }

    fun getUpdateCurrentFlag(): Int {
        // FLAG_IMMUTABLE is added from M on. FLAG_UPDATE_CURRENT makes an existing matching
        // PendingIntent take the new extras.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
    }
}
