/*
 * Turns Firebase data messages into system notifications and optional popups. onMessageReceived
 * copies the message data into a Bundle inside the advertising-id callback and hands it to
 * startGCMIntentService. That method rejects messages through a fixed chain of checks (missing
 * extras, campaign data, disabled local id, empty alert, quiet hours), derives a notification id,
 * reports the push, then calls sendNotification and, for popup types, startPushService. Image
 * notifications and image popups first download a bitmap with one retry. The mNotificationManager
 * field is reassigned before each notify call, and new tokens are stored and broadcast.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.push.impl.PushNetwork.GetBitmapListener;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {
    private static final String TAG = FcmListenerService.class.getCanonicalName();

    public  static final String INTENT_FROM_GCM_MESSAGE     = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Meta-data key; when it has a non-empty value and KEY_CUSTOM_PUSH_NOTIFY is false,
     * startGCMIntentService drops messages whose pushId is missing or not all digits.
     */
    public  static final String KEY_CUSTOM_PUSH_SERVICE     = "net.zalvovan.push.custom";
    public  static final String KEY_CUSTOM_PUSH_NOTIFY      = "net.zalvovan.push.custom.notify";

    public  static final String KEY_CUSTOM_LOCAL_PUSH_SERVICE     = "net.zalvovan.local.push.custom";
    public  static final String KEY_CUSTOM_LOCAL_PUSH_JOB_SERVICE = "net.zalvovan.local.push.custom.jobservice";

    public  static final int NOTICE_NOTIFICATION_ID    = 0;
    /**
     * Base id added to the worldId hash when a message has neither a numeric pushId nor a numeric
     * notificationID; with no worldId the id is exactly 20140626, so such messages replace one
     * another.
     */
    public  static final int NOTIFICATION_ID = 20140626;

    /**
     * Used both as the channel id and the channel name in notificationChannelInit and as the
     * channel of every builder, so notifications land on the channel created there.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "default";
    
    /**
     * Reassigned from getSystemService right before each notify call rather than kept from an
     * earlier message.
     */
    private NotificationManager mNotificationManager;

    /**
     * When non-null, getApplicationContext returns this context's application context instead of
     * the service's own.
     */
    private Context testContext = null;

    /**
     * Starts GCMPopupService in popup mode with the push extras plus isShowPopup=true, but only
     * while the screen is off; with the screen on it logs and returns, and a null PowerManager
     * lets the popup through.
     */
    private void startGCMPopService(final Bundle _extras, String _pushImageFilePath) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            if (pm.isScreenOn()) {
                StringBuffer logBuffer = new StringBuffer();
                logBuffer.append("ScreenOn  : ").append(pm.isScreenOn()).append("\ndon't show popup");
                Log.d("ZalvovanS.Push", logBuffer.toString());
                return;
            }
        }

        Intent popIntent = new Intent(getApplicationContext(), GCMPopupService.class);
        popIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        popIntent.putExtras(_extras);
        popIntent.putExtra("isShowPopup", true);
        startService(popIntent);
    }

    /**
     * Downloads the popup image before starting the popup, so the popup only appears once the
     * image could be fetched; the Bitmap itself is not passed on, the popup service gets only the
     * extras. A result code of 0 counts as success.
     */
    private void startImagePushService(final Bundle _extras, final String _pushImageFilePath) {
        // Second and last attempt: on another failure the popup is silently dropped.
        GetBitmapListener getBitmapListenerAgain = new GetBitmapListener() {
            @Override
            public void onGet(int errorCode, Bitmap _bitmap) {
                if (errorCode == 0) {
                    startGCMPopService(_extras, _pushImageFilePath);
                }
            }
        };
        GetBitmapListener getBitmapListener = new GetBitmapListener() {
            @Override
            public void onGet(int errorCode, Bitmap _bitmap) {
                if (errorCode == 0) {
                    startGCMPopService(_extras, _pushImageFilePath);
                } else {
                    // 실패했을 경우, 1회 더 시도.
                    PushNetwork.getBitmap(getApplicationContext(), _pushImageFilePath, getBitmapListenerAgain);
                }
            }
        };

        PushNetwork.getBitmap(getApplicationContext(), _pushImageFilePath, getBitmapListener);
    }


    /**
     * Routes to the image-download path when an image path is given, otherwise starts the popup
     * directly; a null and an empty path both count as no image.
     */
    private void startPushService(final Bundle _extras, final String _pushImageFilePath) {
        if (!TextUtils.isEmpty(_pushImageFilePath)) {
            startImagePushService(_extras, _pushImageFilePath);
        } else {
            startGCMPopService(_extras, _pushImageFilePath);
        }
    }
    /**
     * URL-decodes with UTF-8, so %20 and + both become spaces, e.g. Hello%20World+again gives
     * Hello World again; on any exception, such as a malformed escape like 100%, the input is
     * returned unchanged, and callers check for empty results afterwards.
     */
    private String decodeString(String str) {
        String result = new String();

        try {
            result = URLDecoder.decode(str, "UTF-8");
        } catch(Exception e) {
            result = str;
        }

        return result;
    }

    /**
     * Forwards the raw extras to an app-defined service, but only when the app holds the
     * permission <package>.permission.CUSTOM_PUSH_SERVICE. The class name comes from the manifest
     * meta-data net.zalvovan.m.push.service and is resolved inside this package; an empty name
     * only logs a setup hint, and any exception, for example from a missing metaData bundle or a
     * failed start, is printed and swallowed so the notification still follows.
     */
    private void startUserPushService(Bundle _extras) {
        String customServiceActionName = getPackageName() + ".permission.CUSTOM_PUSH_SERVICE";

        if (Utils.checkPermission(getApplicationContext(), customServiceActionName)) {
            Log.d("ZalvovanS.Push", customServiceActionName + " is granted");
            
            try {
                ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                String userPushServiceClassName = bundle.getString("net.zalvovan.m.push.service");

                if (TextUtils.isEmpty(userPushServiceClassName)) {
                    StringBuffer logBuffer = new StringBuffer();
                    logBuffer.append("You are not setting meta-data\n");
                    logBuffer.append("please check your AndroidManifest.xml\n");
                    logBuffer.append("<meta-data\n");
                    logBuffer.append("android:name=\"net.zalvovan.m.push.service\"\n");
                    logBuffer.append("android:value=\"Your class name\" />\n");
                    
                    Log.e("ZalvovanS.Push", logBuffer.toString());
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtras(_extras);
                    startService(intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), userPushServiceClassName)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false during the quiet hours from PushImpl, measured in the device's local hour of
     * day.
     */
    private boolean isShowPush() {

        PushImpl instance = PushImpl.getInstance();
        int ignoreStartHour = instance.getIgnoreStartHour();
        int ignoreEndHour = instance.getIgnoreEndHour();

        // The window is active only when both hours are non-zero, so midnight cannot serve as
        // either bound.
        if (ignoreStartHour != 0 && ignoreEndHour != 0) {

            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

            // Inclusive at both ends; a start after the end wraps past midnight. With 22 and 6,
            // hours 22, 23 and 0 through 6 are quiet and 7 is not; with 9 and 18, hour 12 is quiet
            // and 19 is not.
            boolean inRange = (ignoreStartHour <= ignoreEndHour)
                    ? (ignoreStartHour <= currentHour && ignoreEndHour >= currentHour)
                    : (ignoreStartHour <= currentHour || ignoreEndHour >= currentHour);
            if (inRange) {
                StringBuffer logBuffer = new StringBuffer();
                logBuffer.append("Set ignore time");
                logBuffer.append("\nignoreStartHour : ").append(ignoreStartHour);
                logBuffer.append("\nignoreEndHour : ").append(ignoreEndHour);
                logBuffer.append("\ncurrentHour : ").append(currentHour);
                logBuffer.append("\ndon't show popup");
                Log.d("ZalvovanS.Push", logBuffer.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Logs the Bundle's summary string followed by one key : value line per entry, so every field
     * of the received push appears in the debug log.
     */
    private void printPushLog(Bundle _extras) {
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("Push data : ");
        logBuffer.append(_extras.toString());

        for (String key : _extras.keySet()) {
            logBuffer.append("\n").append(key).append(" : ").append(_extras.get(key));
        }
        
        Log.d("ZalvovanS.Push", logBuffer.toString());
    }

    /**
     * Treats a message as in-game only when it carries no pushId or an empty one; any non-empty
     * pushId, numeric or not, yields false.
     */
    public boolean isInGamePush(Bundle _extras) {
        String toast = _extras.getString("pushId");
        if (!TextUtils.isEmpty(toast)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Validates one push and dispatches it. The checks run in a fixed order and each rejection
     * returns early, most of them calling stopSelf: null extras, campaign data, a numeric
     * notificationID disabled in settings, an empty alert, then quiet hours. Quiet hours are
     * checked after parsing and sound resolution but before the push is reported, so suppressed
     * pushes are never logged to ZalvovanLog.
     */
    private void startGCMIntentService(Bundle _extras) {
        String alert = "";
        String pushId = "";
        String title = "";
        String bodyURL = "";
        String titleDecode = "";
        String alertDecode = "";
        String sound = "";
        String pushImageFilePath = "";
        String popupType = "";
        String popupImageFilePath = "";
        String notificationId = "";
        String worldId = "";

        // Rejected before printPushLog, which would otherwise dereference the null Bundle.
        if (_extras == null) {
            Log.e(TAG, "Can not showing notification. extras is null");
            stopSelf();
            return;
        }

        printPushLog(_extras);

        // A message carrying any campaignData value, even an empty one, is treated as a columbus
        // push and not shown.
        if (_extras.getString("campaignData") != null) {
            Log.w(TAG, "Can not showing notification. cause of columbus push");
            stopSelf();
            return;
        }

        pushId = _extras.getString("pushId");

        // 로컬푸시 지원: 설정에서 꺼진 알림은 표시하지 않는다.
        notificationId = _extras.getString("notificationID");
        
        // Only an all-digit id is looked up, e.g. notificationID 3 is checked against the per-id
        // setting, while abc or an empty value skips the check entirely.
        if (!TextUtils.isEmpty(notificationId) && TextUtils.isDigitsOnly(notificationId)) {
            if (!PushImpl.isCanUseLocalNotification(getApplicationContext(),
                                                    Integer.valueOf(notificationId))) {
                StringBuffer logBuffer = new StringBuffer();
                logBuffer.append("Can not showing notification. cause of setting.");
                logBuffer.append("\n")
                         .append("notificationId=")
                         .append(notificationId)
                         .append(", ")
                         .append("isUse=false");

                Log.w(TAG, logBuffer.toString());
                stopSelf();
                return;
            }
        }

        alert = _extras.getString("alert");
        // The alert text is the only required field; a missing or empty alert ends processing
        // before any notification or popup.
        if (TextUtils.isEmpty(alert)) {
            Log.e(TAG, "alert is null or empty");
            stopSelf();
            return;
        }

        _extras.getString("reserveType");
        _extras.getString("reservedDate");

        title = _extras.getString("title");
        bodyURL = _extras.getString("url");
        titleDecode = decodeString(title);
        alertDecode = decodeString(alert);
        sound = _extras.getString("sound");
        pushImageFilePath = _extras.getString("pushImageFilePath");
        popupType = _extras.getString("popupType");
        popupImageFilePath = _extras.getString("pushPopupImageFilePath");

        if (!TextUtils.isEmpty(sound)) {
            StringBuffer soundBuffer = new StringBuffer();
            soundBuffer.append(ContentResolver.SCHEME_ANDROID_RESOURCE)
                       .append("://").append(getApplicationContext().getPackageName()).append("/raw/");
            String[] parseSound = sound.split("\\.");
            soundBuffer.append(parseSound[0]);
            int soundId = Utils.getResourceId(getApplicationContext(), "raw", parseSound[0]);
            if (soundId != 0) {
                sound = soundBuffer.toString();
            } else {
                Log.w("ZalvovanS.Push", "Sound file not setting. set default.");
                sound = "default";
            }
        }

        // A missing or empty title falls back to the application's name.
        if (TextUtils.isEmpty(titleDecode)) {
            titleDecode = Utils.getApplicationName(getApplicationContext());
        }

        // Keeps Html.fromHtml and the notification builders from receiving null text.
        if (alertDecode == null) {
            alertDecode = "";
        }

        if (!isShowPush()) {
            stopSelf();
            return;
        }
        
        // worldId 해시 값으로 알림을 구분한다.
        worldId = _extras.getString("worldId");
        
        // Notification id derivation starts from the worldId hash, or 0 without a worldId.
        // Example: worldId w1 hashes to 119*31+49 = 3738; a numeric pushId keeps 3738, while a
        // non-numeric pushId without notificationID gives 3738+20140626 = 20144364.
        int idHash = 0;

        if (!TextUtils.isEmpty(worldId)) {
            idHash = worldId.hashCode();
        }

        // Messages without an all-digit pushId pass the custom-service gate below and get their id
        // from notificationID or NOTIFICATION_ID.
        if (TextUtils.isEmpty(pushId) || !TextUtils.isDigitsOnly(pushId)) {
            // pushId가 없거나 숫자가 아닌 경우

            String useCustomService = Utils.getMetaDataString(getApplicationContext(), KEY_CUSTOM_PUSH_SERVICE);
            boolean useNotify = Utils.getMetaDataBoolean(getApplicationContext(), KEY_CUSTOM_PUSH_NOTIFY);

            // The notify flag only matters when a custom push service is declared; this early
            // return skips reporting, the user service, the notification and the popup.
            if (!TextUtils.isEmpty(useCustomService)) {
                Log.v(TAG, "customPushService : " + useCustomService);
                
                // 사용자 임의로 푸시를 표시 하지 않게 하는 기능.
                if (!useNotify) {
                    Log.v(TAG, "useNotify false. return");
                    return;
                }
            }

            // A numeric notificationID replaces the id outright, e.g. 7 gives notification id 7
            // regardless of worldId; otherwise the base constant is added, wrapping on int
            // overflow for large hashes.
            if (!TextUtils.isEmpty(notificationId) && TextUtils.isDigitsOnly(notificationId)) {
                idHash = Integer.valueOf(notificationId);
            } else {
                idHash += NOTIFICATION_ID;
            }
        }

        // Report code: 1 popup without image, 2 popup with image, 3 plain notification, 4
        // notification with image; a popupType of none counts as no popup.
        int pushType;
        if (!TextUtils.isEmpty(popupType) && !popupType.equals("none")) {
            pushType = (TextUtils.isEmpty(popupImageFilePath)) ? 1 : 2;
        } else {
            pushType = TextUtils.isEmpty(pushImageFilePath) ? 3 : 4;
        }

        // Sent with pushId 0 when the message has none.
        ZalvovanLog.receivePush(TextUtils.isEmpty(pushId) ? "0" : pushId, pushType);
        // Runs before and independently of sendNotification, so the app's own service still
        // receives the extras when notifications are disabled by meta-data.
        startUserPushService(_extras);
        sendNotification(_extras, titleDecode, alertDecode,
                         pushImageFilePath,
                         sound,
                         bodyURL,
                         idHash);

        // Popups follow the notification only for a popupType other than empty or none, and use
        // pushPopupImageFilePath rather than the notification image.
        if (TextUtils.isEmpty(popupType)) {
            return;
        }
        
        if (popupType.equals("none")) {
            return;
        }

        startPushService(_extras, popupImageFilePath);
    }

    /**
     * Expanded custom layout with an image, looked up by resource name. Title and content go
     * through Html.fromHtml, so markup such as <b> is rendered. backgroundColor must be a format
     * Color.parseColor accepts, such as #FF336699; anything else makes it throw
     * IllegalArgumentException.
     */
    private RemoteViews unfoldedImageView(int smallIcon, String title, String content, Bitmap contentImage, String backgroundColor) {
        int resId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_image_view");
        RemoteViews unfoldedImageView = new RemoteViews(getPackageName(), resId);

        // Background Color
        if (!TextUtils.isEmpty(backgroundColor)) {
            resId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            unfoldedImageView.setInt(resId, "setBackgroundColor", Color.parseColor(backgroundColor));
        }

        // Time
        resId = Utils.getViewId(getApplicationContext(), "nm_push_time");
        unfoldedImageView.setLong(resId, "setTime", Utils.getCurrentTimeMillis());

        // Small Icon.
        resId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        unfoldedImageView.setImageViewResource(resId, smallIcon);

        // Title
        resId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        unfoldedImageView.setTextViewText(resId, Html.fromHtml(title));
        
        // Content
        resId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        unfoldedImageView.setTextViewText(resId, Html.fromHtml(content));
        
        // Content Image
        resId = Utils.getViewId(getApplicationContext(), "nm_push_content_image");
        unfoldedImageView.setImageViewBitmap(resId, contentImage);
        
        return unfoldedImageView;
    }

    /**
     * Same as unfoldedImageView without the content image; it sets the same view ids for
     * background, time, icon, title and content on the text layout.
     */
    private RemoteViews unfoldedTextView(int smallIcon, String title, String content, String backgroundColor) {
        int resId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
        RemoteViews unfoldedTextView = new RemoteViews(getPackageName(), resId);

        // Background Color
        if (!TextUtils.isEmpty(backgroundColor)) {
            resId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            unfoldedTextView.setInt(resId, "setBackgroundColor", Color.parseColor(backgroundColor));
        }

        // Time
        resId = Utils.getViewId(getApplicationContext(), "nm_push_time");
        unfoldedTextView.setLong(resId, "setTime", Utils.getCurrentTimeMillis());
        
        // Small Icon.
        resId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        unfoldedTextView.setImageViewResource(resId, smallIcon);

        // Title
        resId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        unfoldedTextView.setTextViewText(resId, Html.fromHtml(title));
        
        // Content
        resId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        unfoldedTextView.setTextViewText(resId, Html.fromHtml(content));

        return unfoldedTextView;
    }

    /**
     * Collapsed layout shared by the normal and heads-up slots in both notification paths; it
     * carries no image.
     */
    private RemoteViews foldedView(int smallIcon, String title, String content, String backgroundColor) {
        int resId = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
        RemoteViews foldedView = new RemoteViews(getPackageName(), resId);

        // Background Color
        if (!TextUtils.isEmpty(backgroundColor)) {
            resId = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            foldedView.setInt(resId, "setBackgroundColor", Color.parseColor(backgroundColor));
        }

        // Time
        foldedView.setLong(Utils.getViewId(getApplicationContext(), "nm_push_time"), "setTime", Utils.getCurrentTimeMillis());
        
        // Small Icon.
        resId = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        foldedView.setImageViewResource(resId, smallIcon);

        // Title
        resId = Utils.getViewId(getApplicationContext(), "nm_push_title");
        foldedView.setTextViewText(resId, Html.fromHtml(title));
        
        // Content
        resId = Utils.getViewId(getApplicationContext(), "nm_push_content");
        foldedView.setTextViewText(resId, Html.fromHtml(content));

        return foldedView;
    }

    /**
     * True only when the NM_PUSH_CUSTOM preference customizedPush holds exactly the string true; a
     * missing value, TRUE or 1 all give false.
     */
    private boolean getCustomizedPush() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", MODE_PRIVATE);
        String customizedPushString = prefs.getString("customizedPush", "");
        boolean customizedPush = (!TextUtils.isEmpty(customizedPushString)) && (true == customizedPushString.equals("true"));

        return customizedPush;
    }

    /**
     * Posts the image notification once the bitmap is available. The PendingIntent reopens
     * GCMPopupService with isShowPopup=false and uses notificationID as its request code, so
     * pushes with different ids keep separate intents; notify with an id that is already showing
     * replaces that notification.
     */
    private void notifiyImageNotification(Bundle _extras, String titleDecode, String alertDecode, Bitmap bitmap, String sound, int notificationID) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notiIntent = new Intent(getApplicationContext(), GCMPopupService.class);
        notiIntent.putExtras(_extras);
        notiIntent.putExtra("notificationID", notificationID);
        notiIntent.putExtra("isShowPopup", false);

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), notificationID, notiIntent, Utils.getUpdateCurrentFlag());

        // Prefers a drawable named push_icon and falls back to the app icon when that lookup
        // returns 0.
        int resId = Utils.getDrawableId(getApplicationContext(), "push_icon");
        if (resId == 0) {
            resId = Utils.getIconResourceID(getApplicationContext());
        }

        // 푸시 알림에 커스텀 적용 유무
        boolean customized = _extras.getBoolean("isCustomized", true);
        // 푸시 알림 및 팝업 배경 색
        String backgroundColor = _extras.getString("backgroundColor");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        // Custom RemoteViews are applied only when both the stored preference and the message
        // allow it and the API level is 16 to 23; elsewhere the standard template with
        // BigPictureStyle is used.
        if (true == getCustomizedPush() && true == customized) {
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel >= 16 && apiLevel <= 23) {
                RemoteViews unfoldedView = unfoldedImageView(resId,
                                                             titleDecode,
                                                             alertDecode,
                                                             bitmap,
                                                             backgroundColor);

                RemoteViews foldedView = foldedView(resId, titleDecode, alertDecode, backgroundColor);
                
                mBuilder.setCustomBigContentView(unfoldedView)
                        .setCustomContentView(foldedView)
                        .setCustomHeadsUpContentView(foldedView);
            }
        }

        mBuilder.setSmallIcon(resId)
                .setContentTitle(Html.fromHtml(titleDecode))
                .setContentText(Html.fromHtml(alertDecode))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(Html.fromHtml(alertDecode)));

        // Sound rules: empty or default turn on DEFAULT_ALL, which replaces the lights and vibrate
        // defaults set above; noSound keeps only lights and vibrate; any other value is used as
        // the sound URI built in startGCMIntentService.
        if (TextUtils.isEmpty(sound)) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else if (sound.equals("default")) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else if (sound.equals("noSound")) {

        } else {
            mBuilder.setSound(Uri.parse(sound));
        }

        Notification notification = mBuilder.build();

        mNotificationManager.notify(notificationID, notification);
    }

    // 이미지 푸시: 이미지를 받은 뒤 알림을 표시한다.
    private void sendImageNotification(final Bundle _extras, final String titleDecode,
                                       final String alertDecode, final String pushImageFilePath,
                                       final String sound,
                                       final int notificationID) {
        // Same one-retry pattern as startImagePushService: the first listener retries once with
        // this one, and a second failure means no notification is posted for this push.
        GetBitmapListener getBitmapListenerAgain = new GetBitmapListener() {

            @Override
			public void onGet(int resultCode, Bitmap bitmap) {
                if (resultCode == 0) {
                    notifiyImageNotification(_extras, titleDecode, alertDecode, bitmap, sound, notificationID);
                }
            }
        };

        GetBitmapListener getBitmapListener = new GetBitmapListener() {

            @Override
			public void onGet(int resultCode, Bitmap bitmap) {
                if (resultCode == 0) {
                    notifiyImageNotification(_extras, titleDecode, alertDecode, bitmap, sound, notificationID);
                } else {
                    // 실패했을 경우, 1회 더 시도.
                    PushNetwork.getBitmap(getApplicationContext(), pushImageFilePath, getBitmapListenerAgain);
                }
            }
        };

        PushNetwork.getBitmap(getApplicationContext(), pushImageFilePath, getBitmapListener);
    }

    /**
     * Notifications are on unless the manifest meta-data net.zalvovan.m.push.use.notificaiton is
     * exactly false; any exception while reading it, such as a missing metaData bundle, also
     * leaves them on.
     */
    private boolean isSendNotification() {
        try {
            ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String sendNotification = bundle.getString("net.zalvovan.m.push.use.notificaiton");
            if (!TextUtils.isEmpty(sendNotification)) {
                if (sendNotification.equals("false")) {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Posts the notification: an empty image path builds a BigTextStyle notification right away,
     * otherwise sendImageNotification fetches the image first. The PendingIntent uses
     * notificationID as request code with FLAG_UPDATE_CURRENT, so a later push with the same id
     * replaces the earlier extras.
     */
    @SuppressWarnings("deprecation")
    private void sendNotification(Bundle _extras, String titleDecode, String alertDecode, String pushImageFilePath, String sound, String bodyURL, int notificationID) {
        Log.d(TAG ,"sendNotification. notificationID : " + notificationID);
        
        if (!isSendNotification()) {
            Log.d(TAG, "Use Notification : false");
            return;
        }
        
        if (TextUtils.isEmpty(pushImageFilePath)) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent notiIntent = new Intent(getApplicationContext(), GCMPopupService.class);
            notiIntent.putExtras(_extras);

            notiIntent.putExtra("isShowPopup", false);
            notiIntent.putExtra("notificationID", notificationID);

            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                                                                   notificationID,
                                                                   notiIntent,
                                                                   PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int resId = Utils.getDrawableId(getApplicationContext(), "push_icon");
            if (resId == 0) {
                resId = Utils.getIconResourceID(getApplicationContext());
            }

            // 푸시 알림에 커스텀 적용 유무
            boolean customized = _extras.getBoolean("isCustomized", true);
            // 푸시 알림 및 팝업 배경 색
            String backgroundColor = _extras.getString("backgroundColor");

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

            if (true == getCustomizedPush() && true == customized) {
                int apiLevel = Build.VERSION.SDK_INT;
                if (apiLevel >= 16 && apiLevel <= 23) {
                    // 확장 뷰.
                    RemoteViews unfoldedView = unfoldedTextView(resId,
                                                                titleDecode,
                                                                alertDecode,
                                                                backgroundColor);

                    RemoteViews foldedView = foldedView(resId, titleDecode, alertDecode, backgroundColor);
                    
                    mBuilder.setCustomBigContentView(unfoldedView)
                            .setCustomContentView(foldedView)
                            .setCustomHeadsUpContentView(foldedView);
                }
            }

            mBuilder.setSmallIcon(resId)
                    .setContentTitle(Html.fromHtml(titleDecode))
                    .setContentText(Html.fromHtml(alertDecode))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(alertDecode))
                                                                   .setBigContentTitle(Html.fromHtml(titleDecode)));

            // Sound is only enabled while the notification stream volume is non-zero; at volume 0
            // the notification keeps just lights and vibrate, and noSound keeps them in every
            // case.
            if (TextUtils.isEmpty(sound)) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
            } else if (sound.equals("default")) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
            } else if (sound.equals("noSound")) {

            } else {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    mBuilder.setSound(Uri.parse(sound));
                }
            }

            mNotificationManager.notify(notificationID, mBuilder.build());
        } else {
            sendImageNotification(_extras, titleDecode, alertDecode, pushImageFilePath, sound, notificationID);
        }
    }

    /**
     * Creates the high-importance default channel on Android 8.0 and later, where notifications
     * need a channel; older versions return at once. Calling this for every message is harmless
     * since creating a channel that already exists keeps the user's settings.
     */
    private void notificationChannelInit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            // NotificationChannel 를 생성한다.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.enableVibration(true);

            // NotificationManager 에 등록한다.
            notificationManager.createNotificationChannel(channel);
        } else {
            Log.e(TAG, "notificationManager is null");
        }
    }

    /**
     * Entry point for each FCM message. The application context is handed to ActivityManager and
     * the channel prepared first, then the global notification setting is checked. Actual
     * processing waits for the advertising-id callback, which copies every data entry into the
     * Bundle as a string.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final String from = message.getFrom();
        final Map<String, String> data = message.getData();
        ActivityManager.getInstance().setApplicationContext(getApplicationContext());

        Log.d("ZalvovanS.Push", "Push received from : " + from);

        notificationChannelInit();

        if (!PushImpl.isCanUseNotification(getApplicationContext())) {
            StringBuffer logBuffer = new StringBuffer();

            logBuffer.append("Can not excute setLocalNotification. cause of setting.");
            logBuffer.append(" notificationId=").append(0);
            logBuffer.append(", ").append("isUse=false");
            Log.d("ZalvovanS.Push", logBuffer.toString());
            return;
        }

        Utils.getAdvertisingId(getApplicationContext(), new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adid) {
                Bundle _extras = new Bundle();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    _extras.putString(entry.getKey(), entry.getValue());
                }
                startGCMIntentService(_extras);
            }
        });
    }

    /**
     * Stores the new token synchronously under FcmRefreshedToken/fcmRegistrationId, then
     * broadcasts action onNewToken limited to this package with the token in the token extra.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("FcmRefreshedToken", MODE_PRIVATE);
        preferences.edit().putString("fcmRegistrationId", token).commit();

        Intent intent = new Intent("onNewToken");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("message", "Registration token has been refreshed!");
        intent.putExtra("token", token);
        getApplicationContext().sendBroadcast(intent);
    }

    // just for junit test.
    public void setTestContext(Context testContext) {
        this.testContext = testContext;
    }

    /**
     * Redirects context lookups made through this method to the test context when one is set;
     * getSystemService and getPackageName called directly on the service are not redirected.
     */
    @Override
    public Context getApplicationContext() {
        if (null != testContext) {
            return testContext.getApplicationContext();
        }
        
        return super.getApplicationContext();
    }

}
