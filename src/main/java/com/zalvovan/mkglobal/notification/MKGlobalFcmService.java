/*
 * Receives Firebase Cloud Messaging messages, sends push logs, and turns the message data into
 * Android notifications. onMessageReceived gets the game code and the log data. It sends the
 * receive and disable logs, plus a foreground log when an activity is in front. It then routes the
 * message to inGameNotification or straight to showNotification, depending on whether the message
 * carries a pushId and on two stored foreground switches. showNotification reads alert, title,
 * icon and content-data into a PushNotificationPayload and lets the base class handle images. It
 * then posts the notification and, on Android N and later, a group summary. The log, foreground
 * and image steps call private methods of AbstractFcmListenerService by reflection through
 * invokePrivateMethod.
 */
package com.zalvovan.mkglobal.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.impl.PushNotificationHelper;
import com.zalvovan.pushnotification.remote.AbstractFcmListenerService;
import com.zalvovan.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public class MKGlobalFcmService extends AbstractFcmListenerService {
    
    private static final String TAG = "MKGlobalFcmService";
    /**
     * Channel id used for both the single notification and the group summary built in this class.
     */
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default";
    /**
     * Parsed with Color.parseColor on every build, so it must stay a valid #RRGGBB string or
     * parseColor throws.
     */
    private static final String NOTIFICATION_COLOR = "#05a1a7";


    // - Start: Must be override -
    @Override
    public void inGameNotification(RemoteMessage remoteMessage) {
        // Apart from its logging, an in-game push is rendered exactly like a notice push; the
        // split only decides which foreground switch gates it.
        Log.d(TAG, "MKGlobal " + "inGameNotification - remoteMessage: " + remoteMessage);
        Log.d(TAG, "MKGlobal " + "inGameNotification - PackageName: " + getApplicationContext().getPackageName());
        Log.d(TAG, "inGameNotification - notify");
        showNotification(remoteMessage);
    }

    @Override
    public Intent getIntent(RemoteMessage remoteMessage) {
        Log.d(TAG, "MKGlobal " + "FcmService" + " - getIntent." + "remoteMessage : " + remoteMessage);
        // Uses the launcher activity of the running package, so each build flavor opens its own
        // entry point; returns null when the package has no launch activity, and the flags are
        // only added when one exists.
        String flavorPackageName = getApplicationContext().getPackageName();
        Intent newLauncher = (getApplicationContext().getPackageManager()).getLaunchIntentForPackage(flavorPackageName);
        if(null != newLauncher){
            newLauncher.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return newLauncher;
    }
    // -  End: Must be override -

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Set before the null check so the shared ActivityManager has a context even when the
        // message is null.
        ActivityManager.getInstance().setApplicationContext(getApplicationContext());
        if ( remoteMessage == null ) {
            return;
        }
        Map<String, String> data = remoteMessage.getData();
        com.zalvovan.Log.d(TAG, "Data: " + data);

        // - Make Default Notificaiton Channel -
        PushNotificationHelper.INSTANCE.createDefaultChannel(getApplicationContext());

        // - LOG-: Common
        String gameCode = _getGameCode();
        // Without a game code nothing is logged or shown.
        if ( gameCode == null) {
            return;
        }
        // Push id as text and type, defaulting to 0; the same pair feeds all three logs below.
        Pair<String, Integer> pushData = _parseLogData(remoteMessage);

        // - LOG-: Receive
        _sendReceiveLog(gameCode, pushData);

        // - LOG-: Disable
        _sendDisableLog(getApplicationContext(),  gameCode, pushData);

        // - LOG-: Foreground
        if (_isForeground(getApplicationContext()) ) {
            // The foreground log is only sent when an activity is in front, while the disable log
            // above is sent in both cases and any check it makes is left to the base class.
            _sendForegroundLog(gameCode, pushData);

            // A message with no or empty pushId counts as in-game; in the foreground each kind is
            // dropped unless its switch is stored as true, and both default to false, so with
            // nothing stored a foreground app shows no notification.
            if ( isInGamePush(data)) {
                if (!isEnabledForegroundGameNotification()) {
                    com.zalvovan.Log.d(TAG, "enabledForegroundGameNotification(false)");
                    return;
                }

                inGameNotification(remoteMessage);
            } else {
                if (!isEnabledForegroundNoticeNotification()) {
                    com.zalvovan.Log.d(TAG, "enabledForegroundNoticeNotification(false)");
                    return;
                }
                showNotification(remoteMessage);
            }
        } else {
            // - Show Notification -
            if ( isInGamePush(data)) {
                // In the background every message is passed on, though showNotification still
                // drops it when alert is missing or empty.
                inGameNotification(remoteMessage);
            } else {
                showNotification(remoteMessage);
            }
        }
    }

    /** Builds a payload from the message data and shows it */
    private void showNotification(RemoteMessage remoteMessage) {

        // A message without a non-empty alert produces no notification.
        final String alert = remoteMessage.getData().get("alert");
        if ( alert == null || android.text.TextUtils.isEmpty(alert)) {
            return;
        }

        PushNotificationPayload payload = new PushNotificationPayload();
            // Title
        String title = remoteMessage.getData().get("title");
        // Title and alert are URL-decoded; when title is absent the app's label from the package
        // manager is used instead.
        if ( title != null ) {
            payload.setTitle(decodeString(title));
        } else {
            payload.setTitle(getApplicationContext().getApplicationInfo().loadLabel(getApplicationContext().getPackageManager()).toString());
        }
            // Message
        payload.setMessage(decodeString(alert));
            // Image
        String image = remoteMessage.getData().get("large-icon");
        if ( image != null ) {
            payload.setLargeIconUrl(image);
        }
            // Content Data
        String contentData = remoteMessage.getData().get("content-data");
        if ( contentData != null ) {
            try {
                JSONObject json = new JSONObject(contentData);
                // type defaults to 0 when missing or not a number, which falls to default and
                // leaves the payload type unset; type 10 fills the big text fields, each falling
                // back to the already decoded title or message when empty, and types 1 and 2 set a
                // file url, an empty string if absent.
                int type = json.optInt("type", 0);

                switch (type) {
                    case 10: {
                        payload.setType(type);
                        String bigTitle = json.optString("big-title", "");
                        if ( !TextUtils.isEmpty(bigTitle) ) {
                            payload.setBigTitle(bigTitle);
                        } else {
                            payload.setBigTitle(payload.getTitle());
                        }
                        String bigAlert = json.optString("big-alert", "");
                        if ( !TextUtils.isEmpty(bigAlert) ) {
                            payload.setBigMessage(bigAlert);
                        } else {
                            payload.setBigMessage(payload.getMessage());
                        }
                    }
                    break;
                    case 1:
                    case 2: {
                        payload.setType(type);
                        payload.setFileUrl(json.optString("url", ""));
                    }
                    break;
                    default:
                        break;
                }
                // execute-data is read for every type, including 0.
                JSONObject executeData = json.optJSONObject("execute-data");
                if ( executeData != null ) {
                    payload.setExecuteUrl(executeData.optString("url", ""));
                }
            } catch (JSONException e) {
                // Malformed content-data is printed and skipped; fields set before the failure
                // stay on the payload and the notification is still posted.
                e.printStackTrace();
            }
        }

        // 1. Image download(if needed)
        // 2. Send the notification
        _downloadImages(payload, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // Below Android N the id stays 0, so each new notification replaces the previous
                // one; from N on the helper supplies a fresh id so several can be shown at once.
                int notificationID = 0;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                    notificationID = PushNotificationHelper.INSTANCE.nextNotificationId(getApplicationContext());
                }
                // This callback is handed to the base class's downloadImages; if that method can't
                // be found or invoked, nothing calls it and no notification is posted.
                showNotification(notificationID, payload, remoteMessage);
                return null;
            }
        });
    }

    /**
     * Log data is parsed again here so the open and dismiss intents carry the same push id and
     * type as the logs sent in onMessageReceived.
     */
    private void showNotification(final int notificationID, final PushNotificationPayload payload, RemoteMessage remoteMessage) {
        // - Utils -
        NotificationCompat.Style style = PushNotificationHelper.INSTANCE.makeNotificationStyle(payload); // Basic or Big

        // - Make Default Notification -
        NotificationCompat.Builder defaultNotiBuilder = makeNotification(getApplicationContext(), style, payload);

            // - LOG ----------------------------------------------------------------------------------
        String gameCode = _getGameCode();
        Pair<String, Integer> pushData = _parseLogData(remoteMessage);
            // ---------------------------------------------------------------------------------- LOG -

        // - PendingIntent 1/2 -
        int requestCode = Integer.parseInt( Long.toString((Utils.getCurrentTimeMillis() % 100000000L)) );
        // Request code is the current time in milliseconds modulo 100000000, which always fits in
        // an int; for example a time ending in 00012345 gives 12345 for the open intent and 12344
        // for dismiss, so the two PendingIntents never share a code.
        PendingIntent contentIntent = getNotificationOpenIntent(getApplicationContext(), requestCode, remoteMessage, gameCode, pushData.getFirst(), pushData.getSecond());
        defaultNotiBuilder.setContentIntent(contentIntent);
        defaultNotiBuilder.setDeleteIntent(getNotificationDismissIntent(getApplicationContext(), requestCode-1, gameCode, pushData.getFirst(), pushData.getSecond()));

        // - Notify -
            // Default Notification
        NotificationManagerCompat.from(this).notify(notificationID, defaultNotiBuilder.build());
            // Group Notification
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
            NotificationCompat.Builder groupNotiBuilder = makeGroupNotification(getApplicationContext(), payload);
            // The summary always uses the fixed id 200000000, so each post replaces the one
            // summary instead of adding another.
            NotificationManagerCompat.from(this).notify(200000000, groupNotiBuilder.build());
        }
    }

    private NotificationCompat.Builder makeNotification(Context context, NotificationCompat.Style style, PushNotificationPayload payload) {

        // Title and message are rendered as HTML; max priority with default sound, vibration and
        // lights, and auto-cancel so a tap removes the notification.
        NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                        .setContentTitle(fromHtml(payload.getTitle()))
                        .setContentText(fromHtml(payload.getMessage()))
                        .setSmallIcon(getSmallIconResourceId(context))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setColor(Color.parseColor(NOTIFICATION_COLOR));

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
            // From N on, notifications share the payload's group key, and GROUP_ALERT_CHILDREN
            // lets the children alert rather than the summary.
            notiBuilder.setGroup(payload.getGroupKey())
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }

        // Big Icon
        if ( payload.getLargeIconBitmap() != null) {
            // The large icon is only set when the payload holds a bitmap.
            notiBuilder.setLargeIcon(payload.getLargeIconBitmap());
        }
        // Style - big text : basic image
        notiBuilder.setStyle(style);

        return notiBuilder;
    }

    private NotificationCompat.Builder makeGroupNotification(Context context, PushNotificationPayload payload) {
        String applicationName = Utils.getApplicationName(context);

        // The summary shows the app name as both title and text; setGroupSummary marks it as the
        // parent of notifications with the same group key.
        return new NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle(applicationName)
                .setContentText(applicationName)
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.getGroupKey())
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setColor(Color.parseColor(NOTIFICATION_COLOR));
    }


    // ------------------------------------
    //     private(protected) methods
    // ------------------------------------

    /** Download Images ( if needed ) and Call next method */
    private void _downloadImages(PushNotificationPayload payload, Function0<Unit> callback){
        // The callback passed here is what finally posts the notification.
        invokePrivateMethod(AbstractFcmListenerService.class, this,
                "downloadImages",
                PushNotificationPayload.class, payload,
                Function0.class, callback
        );
    }

    /** Check if Activity in the foreground */
    private boolean _isForeground(Context context){
        // Any result other than a Boolean, including null when reflection fails, counts as not
        // foreground.
        Object result = invokePrivateMethod(AbstractFcmListenerService.class, this,
                "isForeground",
                Context.class, context
        );
        if ( result instanceof Boolean ) {
            return (boolean) result;
        }
        com.zalvovan.Log.e(TAG, "isForeground() not boolean");
        return false;
    }

    /** Send a push receive log */
    private void _sendReceiveLog(String gameCode, Pair<String, Integer> pushData) {
        // A failed reflective call only prints a stack trace, so the log is skipped without any
        // error reaching the caller.
        invokePrivateMethod(AbstractFcmListenerService.class, this,
                "sendReceiveLog",
                String.class, gameCode,
                Pair.class, pushData
        );
    }

    /** Send a push enable and fore-ground log */
    private void _sendForegroundLog(String gameCode, Pair<String, Integer> pushData) {
        invokePrivateMethod(AbstractFcmListenerService.class, this,
                "sendForegroundLog",
                String.class, gameCode,
                Pair.class, pushData
        );
    }

    /** Send a push disable log */
    private void _sendDisableLog(Context context, String gameCode, Pair<String, Integer> pushData) {
        invokePrivateMethod(AbstractFcmListenerService.class, this,
                "sendDisableLog",
                Context.class, context,
                String.class, gameCode,
                Pair.class, pushData
        );
    }
    private String _getGameCode() {
        Object result = invokePrivateMethod(AbstractFcmListenerService.class, this,
                "getGameCode"
        );
        // A missing method, a failed call or a null game code from the base class all give null,
        // which stops onMessageReceived; any other value is turned into text.
        if ( result==null ) { return null; }

        return String.valueOf(result);
    }
    private Pair<String, Integer> _parseLogData(RemoteMessage remoteMessage) {
        Pair<Object, Object> result = (Pair<Object, Object>) invokePrivateMethod(AbstractFcmListenerService.class, this,
                "parseLogData",
                RemoteMessage.class, remoteMessage
        );
        // String.valueOf turns a null first value into the text "null".
        String pushId = String.valueOf(result.getFirst());

        // Type stays 0 unless the base class returns an Integer.
        Integer type = 0;
        if ( result.getSecond() instanceof Integer ) {
            type = (Integer) result.getSecond();
        }

        return new Pair<String, Integer>(pushId, type);
    }

    private String decodeString(String encoded) {
        String decoded;
        try {
            // Decodes percent escapes and turns '+' into spaces, so "Hi%21+there" becomes "Hi!
            // there"; a malformed escape throws and the raw string is returned unchanged.
            decoded = URLDecoder.decode(encoded, "UTF-8");
        } catch (Exception ex) {
            decoded = encoded;
        }
        return decoded;
    }

    private Spanned fromHtml(String source) {
        // FROM_HTML_MODE_LEGACY on N and later gives the same parsing as the one-argument form
        // used below N.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    private boolean isEnabledForegroundGameNotification() {
        // Both switches are read from the same preferences file in private mode (0) and default to
        // false when never stored.
        return getApplicationContext().getSharedPreferences("marblePush.ko_Kr.real", 0)
                .getBoolean("enabledForegroundGameNotification", false);
    }

    private boolean isEnabledForegroundNoticeNotification() {
        return getApplicationContext().getSharedPreferences("marblePush.ko_Kr.real", 0)
                .getBoolean("enabledForegroundNoticeNotification", false);
    }

    private boolean isInGamePush(Map<String, String> data) {
        // True when pushId is absent or empty.
        return TextUtils.isEmpty(data.get("pushId"));
    }

    private int getSmallIconResourceId(Context context) {
        int smallIconResourceId = Utils.getDrawableId(context, "push_icon");

        // A result of 0 means no push_icon drawable was found, so the app's own icon is used.
        if (smallIconResourceId == 0) {
            smallIconResourceId = context.getApplicationInfo().icon;
        }
        return smallIconResourceId;
    }

    /** Calls a declared method by reflection; params alternate parameter type and value */
    private Object invokePrivateMethod(Class<?> clazz, Object instance, String methodName, Object... params){
        // params is read in pairs of type and value: (String.class, code, Pair.class, data) gives
        // types [String, Pair] and values [code, data]; an odd trailing element is ignored.
        Class[] parameterTypes = new Class[params.length / 2];
        Object[] parameterValues = new Object[params.length / 2];
        for(int i = 0; i < params.length / 2; i += 1){
            parameterTypes[i] = (Class)params[i * 2];
            parameterValues[i] = params[i * 2 + 1];
        }
        Method method = null;
        try {
            // getDeclaredMethod looks only at methods declared on clazz itself and needs the exact
            // parameter types, otherwise the method is not found and null is returned.
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if ( method == null ) {
            return null;
        }
        // Needed so private methods of the base class can be called.
        method.setAccessible(true);
        try {
            // An access error or an exception thrown inside the method is printed and returns
            // null, the same as a method that returns null.
            return method.invoke(instance, parameterValues);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }
}
