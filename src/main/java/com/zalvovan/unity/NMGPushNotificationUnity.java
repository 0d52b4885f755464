/*
 * Static entry points that bridge Unity calls to the PushNotification and LocalPushNotification
 * singletons. Each method gets the application context from NMGUnityPlayer.getCurrentActivity(),
 * so a current activity must exist whenever any of them runs. Flag and registration queries and
 * setters return synchronously. Methods that take a handlerNum reply later by passing an
 * NMGMessage to NMGUnityPlayer.sendMessage from a Kotlin function callback or a listener. Allow
 * settings cross the boundary as integers: JSON with Notice, Game and NightNotice codes comes in,
 * and enum ordinals go out.
 */
package com.zalvovan.unity;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationPayload;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGPushNotificationUnity {
    public static final String VERSION = "4.8.1.1.1";

    private static final String TAG = NMGPushNotificationUnity.class.getSimpleName();

    static public void nmg_pushnotification_disableAutoRegister() {
        Log.i(TAG, "nmg_pushnotification_disableAutoRegister");

        // The context is fetched from the current activity on every call rather than cached, so
        // the activity must be available each time.
        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.disableAutoRegister(context);
    }

    /**
     * The Game and Notice foreground flags each have a getter and a setter pair. Every setter
     * writes the value its matching getter reads.
     */
    static public boolean nmg_pushnotification_enabledForegroundGameNotification() {
        Log.i(TAG, "nmg_pushnotification_enabledForegroundGameNotification");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return PushNotification.INSTANCE.enabledForegroundGameNotification(context);
    }

    static public void nmg_pushnotification_setEnabledForegroundGameNotification(boolean enabled) {
        Log.i(TAG, "nmg_pushnotification_setEnabledForegroundGameNotification enable(" + enabled + ")");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.setEnabledForegroundGameNotification(context, enabled);
    }

    static public boolean nmg_pushnotification_enabledForegroundNoticeNotification() {
        Log.i(TAG, "nmg_pushnotification_enabledForegroundNoticeNotification");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return PushNotification.INSTANCE.enabledForegroundNoticeNotification(context);
    }

    static public void nmg_pushnotification_setEnabledForegroundNoticeNotification(boolean enabled) {
        Log.i(TAG, "nmg_pushnotification_setEnabledForegroundNoticeNotification enable(" + enabled + ")");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(context, enabled);
    }

    static public boolean nmg_pushnotification_isRegistered() {
        Log.i(TAG, "nmg_pushnotification_isRegistered");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return PushNotification.INSTANCE.isRegistered(context);
    }

    /**
     * Reads the three allow settings and replies with the Result plus an "AllowTypes" map keyed
     * Notice, Game and NightNotice.
     */
    static public void nmg_pushnotification_getAllowPushNotification(final int handlerNum) {
        Log.i(TAG, "nmg_pushnotification_getAllowPushNotification");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.getAllowPushNotification(context, new Function2<Result, PushNotification.AllowTypes, Unit>() {

            @Override
            public Unit invoke(Result result, PushNotification.AllowTypes allowTypes) {
                final NMGMessage message = new NMGMessage(handlerNum, result);
                Map<String, Object> allowMap = new HashMap<String, Object>();
                // Values are enum ordinals, so reordering the AllowType constants changes the
                // numbers the receiver gets.
                allowMap.put("Notice", allowTypes.getNotice().ordinal());
                allowMap.put("Game", allowTypes.getGame().ordinal());
                allowMap.put("NightNotice", allowTypes.getNightNotice().ordinal());
                message.put("AllowTypes", allowMap);
                NMGUnityPlayer.sendMessage(message);
                return null;
            }
        });
    }

    /**
     * serialize must be a JSON object with integer Notice, Game and NightNotice fields. For
     * example, {"Notice":1,"Game":2,"NightNotice":0} maps through getAllowType to ON, OFF and
     * NONE.
     */
    static public void nmg_pushnotification_setAllowPushNotification(String serialize, final int handlerNum) {
        try
        {
            // A parse error or a missing key throws JSONException before the setter is reached.
            // The catch only prints the trace, so in that case no message is sent to handlerNum.
            JSONObject json = new JSONObject(serialize);

            int allowNotice = json.getInt("Notice");

            int allowGame = json.getInt("Game");

            int allowNightNotice = json.getInt("NightNotice");

            PushNotification.AllowTypes allowTypes = new PushNotification.AllowTypes(
                    getAllowType(allowNotice),
                    getAllowType(allowGame),
                    getAllowType(allowNightNotice)
            );

            Log.i(TAG, "nmg_push_setAllowPushNotification allowTypes(" + allowTypes + ")");

            final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
            PushNotification.INSTANCE.setAllowPushNotification(context,
                    allowTypes, new Function1<Result, Unit>() {

                        @Override
                        public Unit invoke(Result result) {
                            NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                            return null;
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The registration outcome arrives through the callback and is forwarded unchanged as the
     * message's Result.
     */
    static public void nmg_pushnotification_registerForRemoteNotification(final int handlerNum) {
        Log.i(TAG, "nmg_push_registerForRemoteNotification");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        PushNotification.INSTANCE.registerForRemoteNotification(context, new Function1<Result, Unit>() {
            @Override
            public Unit invoke(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                return null;
            }
        });
    }

    /**
     * Returns LocalPushNotification's boolean directly; no message is sent for local cancellation
     * or the foreground flag.
     */
    static public boolean nmg_localpushnotification_cancelAllLocalNotifications() {
        Log.i(TAG, "nmg_localpushnotification_cancelAllLocalNotifications");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return LocalPushNotification.INSTANCE.cancelAllLocalNotifications(context);
    }

    static public boolean nmg_localpushnotification_cancelLocalNotification(int notificationID) {
        Log.i(TAG, "nmg_localpushnotification_cancelLocalNotification notificationID(" + notificationID + ")");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return LocalPushNotification.INSTANCE.cancelLocalNotification(context, notificationID);
    }

    static public boolean nmg_localpushnotification_enabledForegroundLocalNotification() {
        Log.i(TAG, "nmg_localpushnotification_enabledForegroundLocalNotification");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        return LocalPushNotification.INSTANCE.enabledForegroundLocalNotification(context);
    }

    static public void nmg_localpushnotification_setEnabledForegroundLocalNotification(boolean enabled) {
        Log.i(TAG, "nmg_localpushnotification_setEnabledForegroundLocalNotification enable(" + enabled + ")");

        final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
        LocalPushNotification.INSTANCE.setEnabledForegroundLocalNotification(context, enabled);
    }

    /**
     * seconds, groupId and the parsed payload are handed to LocalPushNotification, and its int is
     * returned unchanged.
     */
    static public int nmg_localpushnotification_setLocalNotification(int seconds,
                                                                     int groupId,
                                                                     String serializePayload) {

        // -5 is what the caller gets when the payload JSON cannot be parsed; on success it is
        // replaced by setLocalNotification's result.
        int ret = -5;

        try {
            JSONObject json = new JSONObject(serializePayload);
            // A JSONException from the JSONObject constructor above skips this and the scheduling
            // call, and ends in the catch.
            PushNotificationPayload payload = PushNotificationPayload.Companion.fromJSONObject(json);

            Log.i(TAG, "nmg_localpushnotification_setLocalNotification seconds(" + seconds + ") groupID(" + groupId + ") payload(" + payload + ")");

            final Context context = NMGUnityPlayer.getCurrentActivity().getApplicationContext();
            ret = LocalPushNotification.INSTANCE.setLocalNotification(context,
                    seconds, groupId, payload);
        } catch (JSONException e) {
            ret = -5;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Maps the integer codes from Unity: 2 gives OFF and 1 gives ON. Any other value, such as 0, 3
     * or -1, gives NONE.
     */
    static private PushNotification.AllowType getAllowType(int allowType) {
        if(allowType == 2)
        {
            return PushNotification.AllowType.OFF;
        }
        else if(allowType == 1)
        {
            return PushNotification.AllowType.ON;
        }

        return PushNotification.AllowType.NONE;
    }

    /**
     * Returns PushNotification's permission code as a plain int, with no mapping.
     */
    static public int nmg_pushnotification_getCurrentNotificationPermissionCode() {

        Log.i(TAG, "nmg_push_getCurrentNotificationPermissionCode");

        Activity activity = NMGUnityPlayer.getCurrentActivity();
        return PushNotification.getCurrentNotificationPermissionCode(activity.getApplicationContext());
    }


    /**
     * The message here is built without a Result and carries only "permissionResultCode", holding
     * the code from the listener.
     */
    static public void nmg_pushnotification_requestNotificationPermission(final int handlerNum){

        Log.i(TAG, "nmg_push_requestNotificationPermission");

        Activity activity = NMGUnityPlayer.getCurrentActivity();

        PushNotification.requestNotificationPermission(activity.getApplicationContext(), new PushNotification.NotificationPermissionResultListener(){
            public void onRequestPermissionResult(int code){
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("permissionResultCode", code);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Opens the settings screen through the application context; nothing is returned or sent back.
     */
    static public void nmg_pushnotification_openAppNotificationSettings(){
        Log.i(TAG, "nmg_push_openAppNotificationSettings");

        Activity activity = NMGUnityPlayer.getCurrentActivity();
        PushNotification.openAppNotificationSettings(activity.getApplicationContext());
    }

}
