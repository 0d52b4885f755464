/*
 * Shows a scheduled local notification built from a PushNotificationPayload by
 * PushNotificationHelper, plus a group summary on Android N and later. The notification and the
 * summary each get a tap intent and the accent color only when getIntent returns an intent.
 */
package com.zalvovan.mkglobal.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.impl.PushNotificationHelper;
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker;

public class MKGlobalLocalNotificationWorker extends NMLocalNotificationWorker {

    private static String TAG = "MKGlobalLocalNotificationWorker";
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default channel";
    private static final String NOTIFICATION_COLOR = "#05a1a7";

    public MKGlobalLocalNotificationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public void localNotification(PushNotificationPayload payload) {
        Log.d(TAG, "MKGlobal " + "LocalNotification" + " - payload: " + payload);

        Context context = getApplicationContext();
        NotificationCompat.Style style = PushNotificationHelper.INSTANCE.makeNotificationStyle(payload);
        NotificationCompat.Builder notiBuilder = PushNotificationHelper.INSTANCE.makeNotification(context, style, payload);

        Intent intent = getIntent(payload);
        // Without an intent the notification has no tap action and keeps the helper's color.
        if (intent != null) {
            // The payload's notification id is the request code; FLAG_UPDATE_CURRENT updates the
            // extras of an existing matching PendingIntent instead of keeping stale ones.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    payload.getNotificationID(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            notiBuilder.setContentIntent(contentIntent);
            notiBuilder.setColor(Color.parseColor(NOTIFICATION_COLOR));
        }

        // Posted under the payload's notification id, so posting the same id again replaces it.
        NotificationManagerCompat.from(context).notify(payload.getNotificationID(), notiBuilder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder groupNotiBuilder = PushNotificationHelper.INSTANCE.makeGroupNotification(context, payload);

            Intent groupIntent = getIntent(payload);
            if (groupIntent != null) {
                // The summary reuses the same request code, so if its intent matches the first one
                // under Intent.filterEquals the system returns that same PendingIntent, updated.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context,
                        payload.getNotificationID(),
                        groupIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                groupNotiBuilder.setContentIntent(contentIntent);
                groupNotiBuilder.setColor(Color.parseColor(NOTIFICATION_COLOR));
            }

            // The summary is posted under the payload's group id, separate from the notification
            // id.
            NotificationManagerCompat.from(context).notify(payload.getGroupID(), groupNotiBuilder.build());
        }
    }
    @Override
    public Intent getIntent(PushNotificationPayload payload) {
        // Delegates to the base class unchanged.
        return super.getIntent(payload);
    }
}
