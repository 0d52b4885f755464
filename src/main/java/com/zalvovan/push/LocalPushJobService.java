/*
 * Posts a local notification when a scheduled job runs. onStartJob first creates the
 * high-importance default channel on API 26 and later. It then copies the job's persistable extras
 * into a Bundle and reads the message and notification id into fields. If checkRequiredParams
 * accepts them, setNotification builds the notification. Tapping it reopens the app's launch
 * activity with the same extras. All the work is synchronous, so the job counts as finished when
 * onStartJob returns.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.util.Iterator;

public class LocalPushJobService extends JobService {
    private final String TAG = "LocalPushService";
    private static final String NOTIFICATION_CHANNEL_ID = "default";

    /**
     * The message and notification id are read only when present under these exact keys.
     */
    public final String KEY_MESSAGE = "message";
    public final String KEY_NOTIFICATION_ID ="notificationId";

    /**
     * These carry values from onStartJob to checkRequiredParams and setNotification. They are
     * never reset, so a job that lacks a key reuses the value this instance already holds.
     */
    private String message;
    private int notificationId;

    /**
     * Returns false when the package has no launch intent or no NotificationManager is available,
     * and true once the notification is posted.
     */
    private boolean setNotification(Bundle extras)
    {
        String className = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(className);
        if(intent == null) {
            return false;
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing launch activity forward instead of stacking
        // another; the job extras travel with it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtras(extras);
        // notificationId doubles as the PendingIntent request code, so notifications with
        // different ids keep separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 
                notificationId, intent, Utils.getUpdateCurrentFlag());

        CharSequence appName = getPackageManager().getApplicationLabel(getApplicationInfo());

        int iconResourceID;
        // Prefers a drawable named push_icon and falls back to Utils.getIconResourceID when that
        // lookup returns 0.
        iconResourceID = Utils.getDrawableId(getApplicationContext(), "push_icon");
        if(iconResourceID == 0) {
            iconResourceID = Utils.getIconResourceID(getApplicationContext());
        }

        // Uses the same "default" channel id that notificationChannelInit registers.
        NotificationCompat.Builder buider =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        // 버전 앙드로이드 26 오레오 버전부터 Notification 채널 설정 필요
        buider.setSmallIcon(iconResourceID)
          .setContentTitle(Html.fromHtml((String) appName))
          .setContentText(Html.fromHtml(message))
          .setContentIntent(pendingIntent)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setDefaults(NotificationCompat.DEFAULT_LIGHTS |
                       NotificationCompat.DEFAULT_VIBRATE)
          .setAutoCancel(true)
          .setStyle(new NotificationCompat.BigTextStyle()
          .bigText(Html.fromHtml(message))
          .setBigContentTitle(Html.fromHtml((String) appName)));

        NotificationManager notificationManager = 
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            notificationManager.notify(notificationId, buider.build());
        }
        else {
            Log.d(TAG, "notificationManager is null");
            return false;
        }

        return true;
    }

    /**
     * Passes only with a non-empty message and an id of 0 or more. If the id key was absent, the
     * field keeps its previous value, which is 0 on a fresh instance.
     */
    private boolean checkRequiredParams()
    {
        boolean isPass = true;

        if(TextUtils.isEmpty(message))
        {
            isPass = false;
        }


        if(notificationId < 0)
        {
            isPass = false;
        }

        return isPass;
    }

    //관리 목록에서 채널 생성해야함
    private void notificationChannelInit() {
        // Re-creating a channel with an existing id does not override settings the user has
        // changed, so running this on every job is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = 
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            //알림 객체 관리 목록이 있으면 사용
            if(notificationManager != null) {
                NotificationChannel notificationChannel 
                        = new NotificationChannel(NOTIFICATION_CHANNEL_ID ,NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            else {
                Log.e(TAG, "notificationManager is null");
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "on start job: " + params.getJobId());
        Log.v(TAG, "Local push start");

        notificationChannelInit();

        PersistableBundle persistableBundle = params.getExtras();
        // The PersistableBundle is turned into a Bundle so it can be attached to the launch
        // Intent.
        Bundle extras = new Bundle(persistableBundle);

        Iterator<String> it = extras.keySet().iterator();
        while(it.hasNext())
        {
            String key = it.next();
            Log.d(TAG, "key : " + key + ", value : " + extras.get(key));
        }

        if(extras.containsKey(KEY_MESSAGE)) {
            message = extras.getString(KEY_MESSAGE);
            Log.i(TAG, "message : " + message);
        }

        if(extras.containsKey(KEY_NOTIFICATION_ID)) {
            // The -1 default applies when the stored value is not an int; checkRequiredParams then
            // rejects it.
            notificationId = extras.getInt(KEY_NOTIFICATION_ID, -1);
            Log.i(TAG, "notificationId : " + notificationId);
        }

        boolean isPass = checkRequiredParams();
        Log.v(TAG, "isPass : " + isPass);

        if (isPass) {
            boolean isSuccess = setNotification(extras);
            Log.i(TAG, "setNotification isSuccess : " + isSuccess);
        }

        // False tells the scheduler no work is still running, so jobFinished never needs to be
        // called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "on stop job: " + params.getJobId());
        // False means a job stopped early is not rescheduled.
        return false;
    }
}
