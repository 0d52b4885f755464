/*
 * Posts a local notification from a started service, optionally with a custom sound and custom
 * layouts. onStartCommand creates the default channel on API 26 and later, then reads the message,
 * notification id and sound file name from the intent extras into fields. It calls setNotification
 * only when checkRequiredParams passes. setNotification uses the custom folded and unfolded
 * RemoteViews only when three things hold: the NM_PUSH_CUSTOM preference is "true", the
 * isCustomized extra allows it, and the API level is between 16 and 23. The service stops itself
 * after posting and whenever the input is rejected.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.util.Iterator;

public class LocalPushService extends Service
{
    private final String TAG = "LocalPushService";
    private static final String NOTIFICATION_CHANNEL_ID = "default";

    public final String KEY_MESSAGE = "message";
    public final String KEY_NOTIFICATION_ID ="notificationId";
    public final String KEY_SOUND_FILE_NAME = "soundFileName";

    private String message;
    private int notificationId;
    private String soundFileName;


    /**
     * Builds the expanded custom view from the unfolded layout. Views are looked up by name on
     * every call, so the layout needs the ids nm_push_custom_notification, nm_push_time,
     * nm_push_icon_image, nm_push_title and nm_push_content.
     */
    private RemoteViews unfoldedTextView(int iconResId, String appName, String message, String backgroundColor)
    {
    	String layoutName = "nm_push_custom_notification_unfolded_text_view";
    	Context appContext = getApplicationContext();
    	int layoutId = Utils.getLayoutId(appContext, layoutName);

    	String appPackageName = getPackageName();
    	RemoteViews remoteViews = new RemoteViews(appPackageName, layoutId);
    	
    	// A color is applied only when one is given. Color.parseColor accepts forms such as
    	// "#FF8800" or "#80FF8800" and throws IllegalArgumentException on anything it cannot
    	// parse.
    	if(!TextUtils.isEmpty(backgroundColor))
    	{
            int viewId = Utils.getViewId(appContext, "nm_push_custom_notification");
    		int color = Color.parseColor(backgroundColor);
    		remoteViews.setInt(viewId, "setBackgroundColor", color);
    	}

        // Show the current time in the custom view's time field
        remoteViews.setLong(Utils.getViewId(appContext, "nm_push_time"), "setTime", Utils.getCurrentTimeMillis());
    	// The title and content pass through Html.fromHtml, so markup such as <b> shows as
    	// styling.
    	remoteViews.setImageViewResource(Utils.getViewId(appContext, "nm_push_icon_image"), iconResId);
    	remoteViews.setTextViewText(Utils.getViewId(appContext, "nm_push_title"), Html.fromHtml(appName));
    	remoteViews.setTextViewText(Utils.getViewId(appContext, "nm_push_content"), Html.fromHtml(message));

		return remoteViews;
    }
    
    /**
     * Fills the folded layout the same way; setNotification uses the result for both the collapsed
     * and the heads-up view.
     */
    private RemoteViews foldedView(int iconResId, String appName, String message, String backgroundColor)
    {
    	String layoutName = "nm_push_custom_notification_folded_view";
    	Context appContext = getApplicationContext();
    	int layoutId = Utils.getLayoutId(appContext, layoutName);

    	String appPackageName = getPackageName();
    	RemoteViews remoteViews = new RemoteViews(appPackageName, layoutId);
    	
    	if(!TextUtils.isEmpty(backgroundColor))
    	{
            int viewId = Utils.getViewId(appContext, "nm_push_custom_notification");
    		int color = Color.parseColor(backgroundColor);
    		remoteViews.setInt(viewId, "setBackgroundColor", color);
    	}

        // Show the current time in the custom view's time field
        remoteViews.setLong(Utils.getViewId(appContext, "nm_push_time"), "setTime", Utils.getCurrentTimeMillis());
    	remoteViews.setImageViewResource(Utils.getViewId(appContext, "nm_push_icon_image"), iconResId);
    	remoteViews.setTextViewText(Utils.getViewId(appContext, "nm_push_title"), Html.fromHtml(appName));
    	remoteViews.setTextViewText(Utils.getViewId(appContext, "nm_push_content"), Html.fromHtml(message));

		return remoteViews;
    }

    /**
     * Reads the app-wide switch from the NM_PUSH_CUSTOM preferences. Only the exact string "true"
     * turns it on, so a missing, empty or "TRUE" value all count as off.
     */
    private boolean getCustomizedPush()
    {
        boolean customizedState = false;

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
        String pushCustomStr = sharedPreferences.getString("customizedPush", "");

        if(!TextUtils.isEmpty(pushCustomStr))
        {
            if(true == pushCustomStr.equals("true"))
            {
                customizedState = true;
            }
        }

        return customizedState;
    }

    /**
     * Builds and posts the notification from the current fields, then stops the service. If the
     * package has no launch intent, it stops without posting.
     */
    private void setNotification(Bundle extras)
    {
        String className = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(className);
        if(intent == null) {
            stopSelf();
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtras(extras);
        // notificationId is also the request code, so each id keeps its own PendingIntent and
        // extras.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(getApplicationContext(), notificationId, intent, Utils.getUpdateCurrentFlag());

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence appName = getPackageManager().getApplicationLabel(getApplicationInfo());
        // Prefers a drawable named push_icon and falls back to the app icon lookup when it is
        // absent (id 0).
        int iconResourceID = Utils.getDrawableId(getApplicationContext(), "push_icon");
        if(iconResourceID == 0)
        {
            iconResourceID = Utils.getIconResourceID(getApplicationContext());
        }

        NotificationCompat.Builder buider = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        // isCustomized defaults to true, so the stored preference decides unless the sender sets
        // the extra to false.
        boolean isCustomEnable = extras.getBoolean("isCustomized", true);
        String backgroundColor = extras.getString("backgroundColor");
        
        if(true == getCustomizedPush() && true == isCustomEnable)
        {
        	final int JellyBeanCodeName = android.os.Build.VERSION_CODES.JELLY_BEAN;
        	final int MarshmallowCodeName = android.os.Build.VERSION_CODES.M;
        	int sdk = Build.VERSION.SDK_INT;
        	
        	// Custom views are used only from API 16 (JELLY_BEAN) through 23 (M). At any other
        	// level, the standard styled notification below is shown even when customization is
        	// on.
        	if(sdk >= JellyBeanCodeName && sdk <= MarshmallowCodeName)
        	{
            	RemoteViews unfCustomNotification = unfoldedTextView(iconResourceID, appName.toString(), message, backgroundColor);
            	RemoteViews foCustomNotification = foldedView(iconResourceID, appName.toString(), message, backgroundColor);
            	
            	buider
            		.setCustomBigContentView(unfCustomNotification)
    				.setCustomContentView(foCustomNotification)
    				.setCustomHeadsUpContentView(foCustomNotification);
        	}
        }

        // Applied on every path, on top of any custom views set above.
        buider
      	.setSmallIcon(iconResourceID)
			.setContentTitle(Html.fromHtml((String) appName))
			.setContentText(Html.fromHtml(message))
			.setContentIntent(pendingIntent)
			.setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
      	.setAutoCancel(true)
      	.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message))
			.setBigContentTitle(Html.fromHtml((String) appName)));

        // A sound is chosen only when the notification stream volume is above zero; at zero the
        // builder keeps only the lights and vibration defaults.
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int streamNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        Log.d(TAG, "streamNotificationVolume : " + streamNotificationVolume);

        if(streamNotificationVolume != 0)
        {
            if(!TextUtils.isEmpty(soundFileName))
            {
                String soundPath = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
                String[] soundFileName_sliptString = soundFileName.split("\\.");
                soundPath += soundFileName_sliptString[0];
                int resourcesID = Utils.getResourceId(getApplicationContext(), "raw", soundFileName_sliptString[0]);
                // With no raw resource of that name, DEFAULT_ALL replaces the lights-and-vibration
                // defaults, so the system default sound plays.
                if(resourcesID == 0)
                {
                    Log.d("ZalvovanS.Push", "Sound file not setting. set default.");
                    buider.setDefaults(NotificationCompat.DEFAULT_ALL);
                }
                else
                {
                    buider.setSound(Uri.parse(soundPath));
                }
            }
        }
        else
        {
            Log.d("ZalvovanS.Push", "streamNotificationVolume is 0. no sound.");
        }

        // Posting with an id already in use replaces the earlier notification that has that id.
        notificationManager.notify(notificationId, buider.build());

        stopSelf();

        return;
    }

    /**
     * Needs a non-empty message and an id of 0 or more. A -1 from a non-int id extra fails here.
     */
    private boolean checkRequiredParams()
    {
        boolean ret = true;

        if(TextUtils.isEmpty(message))
        {
            ret = false;
        }

        if(notificationId < 0)
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Runs on every start. Re-creating the channel with the same id does not override settings the
     * user has changed.
     */
    private void notificationChannelInit() {
       
    	//버전 앙드로이드 26 오레오 버전부터 Notification 채널 설정 필요
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            
        	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            //알림 객체 관리 목록이 있으면 사용
        	if(notificationManager != null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID ,NOTIFICATION_CHANNEL_ID, importance);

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
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v(TAG, "Local push start");

        
        notificationChannelInit();

        // With null extras nothing is read, and the fields keep their earlier values, which
        // checkRequiredParams then judges.
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            Iterator<String> it = extras.keySet().iterator();
            while(it.hasNext())
            {
                String key = it.next();
                Log.d(TAG, "key : " + key + ", value : " + extras.get(key));
            }

            if(extras.containsKey(KEY_MESSAGE))
            {
                message = extras.getString(KEY_MESSAGE);
                Log.i(TAG, "message : " + message);
            }

            if(extras.containsKey(KEY_NOTIFICATION_ID))
            {
                // The -1 default applies only when the stored value is not an int.
                notificationId = extras.getInt(KEY_NOTIFICATION_ID, -1);
                Log.i(TAG, "notificationId : " + notificationId);
            }

            if(extras.containsKey(KEY_SOUND_FILE_NAME))
            {
                soundFileName = extras.getString(KEY_SOUND_FILE_NAME);
                Log.i(TAG, "soundFileName : " + soundFileName);
            }
        }

        // Rejected input stops the service without posting anything; setNotification stops it
        // itself after posting.
        if(!checkRequiredParams())
        {
            stopSelf();
        }
        else
        {
            setNotification(extras);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Started-only service; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
