/*
 * Exposes the Push API as flat static methods that take only primitives and JSON strings,
 * converting each argument into the type Push expects before forwarding the call. Asynchronous
 * results come back through a listener that wraps the Result, tagged with the caller's handler
 * number, in an NMGMessage and sends it through NMGUnityPlayer. A handler number of 0 passes a
 * null listener, so nothing is sent back for that call. Permission settings cross this boundary as
 * integers (1 for ON, 2 for OFF, anything else NONE or 0), translated by the two private helpers
 * at the end. Unparseable JSON input is printed as a stack trace and treated as absent rather than
 * failing the call.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGPushUnity {

    private static final String TAG = NMGPushUnity.class.getSimpleName();

    /**
     * Push notification sent.
     *
     * @param message Message content.
     * @param playerIdJson List of targets to send message(JSONArray).
     * @param handlerNum Callback{@link Push.SendPushNotificationListener}.
     */
    public static void nmg_push_sendPushNotification(String message, String playerIdJson, final int handlerNum) {
        Log.i(TAG, "nmg_push_sendPushNotification (message: " + message + ", playerIdJson: " + playerIdJson + ")");

        // Stays null when the JSON string is null, empty or not a valid JSON array, so Push
        // receives null targets in all three cases.
        List playerId;
        if (!TextUtils.isEmpty(playerIdJson)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(playerIdJson);
                playerId = Utils.toList(jsonArray);
            } catch (JSONException e) {
                // Parse errors are swallowed here; the send still goes ahead with null targets
                // instead of throwing back across the bridge.
                e.printStackTrace();
                playerId = null;
            }
        } else {
            playerId = null;
        }

        // Zero is the "no callback" handler number: the request is still sent, but with a null
        // listener, so the caller never hears the result.
        if (handlerNum == 0) {
            Push.sendPushNotification(message, playerId, null);
            return;
        }

        Push.sendPushNotification(message, playerId, new Push.SendPushNotificationListener() {
            @Override
            public void onSend(Result result) {
                // The handler number is captured from the enclosing call so that the result can be
                // routed back to the callback the caller registered for this request.
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    /**
     * Push notification sent with a notification id.
     *
     * @param message Message content.
     * @param notificationId A push identifier to update.
     * @param playerIdJson List of targets to send message(JSONArray).
     * @param handlerNum Callback {@link Push.SendPushNotificationListener}
     */
    public static void nmg_push_sendPushNotificationWithNotificationId(String message, int notificationId, String playerIdJson, final int handlerNum) {
        Log.i(TAG, "nmg_push_sendPushNotificationWithNotificationId (message: " + message
                + ", notificationId: " + notificationId + ", playerIdJson: " + playerIdJson + ")");

        // Same target parsing as nmg_push_sendPushNotification: an empty, null or malformed
        // playerIdJson becomes null.
        List playerId;

        if (!TextUtils.isEmpty(playerIdJson)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(playerIdJson);
                playerId = Utils.toList(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                playerId = null;
            }
        } else {
            playerId = null;
        }

        if (handlerNum == 0) {
            // Uses the Push overload that also takes notificationId; the handlerNum 0 rule is the
            // same as in the plain send.
            Push.sendPushNotification(message, notificationId, playerId, null);
            return;
        }

        Push.sendPushNotification(message, notificationId, playerId, new Push.SendPushNotificationListener() {
            @Override
            public void onSend(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    public static int nmg_push_setLocalNotification(int sec, String message, int localNotificationId, String soundFileName, String extrasJson) {
        Log.i(TAG, "nmg_push_setLocalNotification(sec: " + sec + ", message: " +
                message + ", notificationId: " + localNotificationId + ", soundFileName: " + soundFileName +
                ", extrasJson: " + extrasJson + ")");

        // An empty, null or malformed extrasJson yields null extras, and the notification is still
        // scheduled.
        Map<String, Object> extras;
        if (!TextUtils.isEmpty(extrasJson)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(extrasJson);
                extras = Utils.toMap(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                extras = null;
            }
        } else {
            extras = null;
        }

        // The int from Push.setLocalNotification is passed straight back to the caller without
        // inspection.
        return Push.setLocalNotification(sec, message, localNotificationId, soundFileName, extras);
    }

    public static boolean nmg_push_cancelLocalNotification(int localPushId) {
        Log.i(TAG, "nmg_push_cancleLocalNotification (localPushId: " + localPushId + ")");
        // The boolean result from Push is returned unchanged; this call has no listener or handler
        // number.
        return Push.cancelLocalNotification(localPushId);
    }

    /**
     * Setting whether Use/Notuse. Local Notification.
     *
     * @param use Use/Notuse.
     * @param notificationId A push identifier to update.
     * @param handlerNum Callback {@link Push.SetUsePushNotificationListener}.
     */
    public static void nmg_push_setUseLocalPushNotification(boolean use, int notificationId, final int handlerNum) {
        Log.i(TAG, "nmg_push_cancleLocalNotification (use: " + use + ", notificationId: " + notificationId + ")");

        // With handlerNum 0 the setting is still applied, only the result callback is dropped.
        if (handlerNum == 0) {
            Push.setUseLocalPushNotification(use, notificationId, null);
            return;
        }

        Push.setUseLocalPushNotification(use, notificationId, new Push.SetUsePushNotificationListener() {
            @Override
            public void onSet(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    public static void nmg_push_getUseLocalPushNotificationList (final int handlerNum) {
        Log.i(TAG, "nmg_push_getUseLocalPushNotificationList");

        if (handlerNum == 0) {
            Push.getUseLocalPushNotificationList(null);
            return;
        }

        Push.getUseLocalPushNotificationList(new Push.GetUsePushNotificationListListener() {
            @Override
            public void onGet(Result result, List<Push.UsePush> usePushList) {
                NMGMessage message = new NMGMessage(handlerNum, result);

                // Stays null when Push reports no list, and the message then carries a null
                // "usePushList" rather than an empty list.
                List<Map<String, Object>> list = null;

                if (usePushList != null) {
                    list = new ArrayList<>();

                    for (Push.UsePush p : usePushList) {
                        // Each UsePush becomes a plain map with the keys "notificationId" and
                        // "isUse", so the receiving side reads only map entries, not Push types.
                        Map<String, Object> map = new HashMap<>();
                        map.put("notificationId", p.getNotificationID());
                        map.put("isUse", p.isUse());
                        list.add(map);
                    }
                }

                // The entry is added even when list is null, so the key is always present in the
                // message.
                message.put("usePushList", list);

                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    public static void nmg_push_setAllowPushNotification(int noticeNum, int gameNum, int nightNoticeNum, final int handlerNum) {
        Log.i(TAG, "nmg_push_setAllowPushNotification (noticeNum: " + noticeNum + ", gameNum: " + gameNum + ", nightNotice: " + nightNoticeNum + ")");

        if (handlerNum == 0) {
            // Each integer goes through getAllowPushNotification, e.g. (1, 2, 7) becomes ON, OFF
            // and NONE.
            Push.setAllowPushNotification(getAllowPushNotification(noticeNum),
                    getAllowPushNotification(gameNum),
                    getAllowPushNotification(nightNoticeNum),
                    null);
            return;
        }

        Push.setAllowPushNotification(getAllowPushNotification(noticeNum),
                getAllowPushNotification(gameNum),
                getAllowPushNotification(nightNoticeNum),
                new Push.SetAllowPushNotificationListener() {
                    @Override
                    public void onSet(Result result) {
                        NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                    }
                });
    }

    public static void nmg_push_getAllowPushNotification(final int handlerNum) {
        Log.i(TAG, "nmg_push_getAllowPushNotification");

        if (handlerNum == 0) {
            Push.getAllowPushNotification(null);
            return;
        }

        Push.getAllowPushNotification(new Push.GetAllowPushNotificationListener() {
            @Override
            public void onGet(Result result, Push.AllowPushNotification notice,
                              Push.AllowPushNotification game, Push.AllowPushNotification nightNotice) {
                NMGMessage message = new NMGMessage(handlerNum, result);
                // Each setting is turned back into its integer with getAllowPushNotificationNum:
                // ON as 1, OFF as 2, and NONE or null as 0.
                message.put("notice", getAllowPushNotificationNum(notice));
                message.put("game", getAllowPushNotificationNum(game));
                message.put("nightNotice", getAllowPushNotificationNum(nightNotice));
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    public static void nmg_push_setWorldsAllowPushNotification(String worldAllowsJson, final int handlerNum) {
        Log.i(TAG, "nmg_push_setWorldsAllowPushNotification (worldAllowsJson: " + worldAllowsJson + ")");

        // Stays null when worldAllowsJson is empty or not a JSON array, because the exception is
        // thrown before the list is created.
        List<Push.WorldAllowPushNotification> list = null;

        if (!TextUtils.isEmpty(worldAllowsJson)) {
            try {
                // Expects an array of objects such as
                // [{"WorldID":"w1","Notice":1,"Game":2,"NightNotice":0}], which yields one entry
                // for w1 with ON, OFF and NONE.
                JSONArray jsonArray = new JSONArray(worldAllowsJson);
                list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject value = (JSONObject)jsonArray.get(i);
                    // getString and getInt throw JSONException when a key is missing, which ends
                    // the loop; entries added before that point stay in the list and are still
                    // sent.
                    String worldId = value.getString("WorldID");
                    Push.AllowPushNotification notice = getAllowPushNotification(value.getInt("Notice"));
                    Push.AllowPushNotification game = getAllowPushNotification(value.getInt("Game"));
                    Push.AllowPushNotification nightNotice = getAllowPushNotification(value.getInt("NightNotice"));
                    list.add(new Push.WorldAllowPushNotification(worldId, notice, game, nightNotice));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (handlerNum == 0) {
            // The list may be null, partial or empty here, and it is forwarded to Push as it
            // stands.
            Push.setWorldsAllowPushNotification(list, null);
            return;
        }

        Push.setWorldsAllowPushNotification(list, new Push.SetWorldsAllowPushNotificationListener() {
            @Override
            public void onSet(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    public static void nmg_push_getWorldsAllowPushNotification(final int handlerNum) {
        Log.i(TAG, "nmg_push_getWorldsAllowPushNotification");

        if (handlerNum == 0) {
            Push.getWorldsAllowPushNotification(null);
            return;
        }

        Push.getWorldsAllowPushNotification(new Push.GetWorldsAllowPushNotificationListener() {
            @Override
            public void onGet(Result result, List<Push.WorldAllowPushNotification> worldAllowList) {
                NMGMessage message = new NMGMessage(handlerNum, result);
                // Null when Push returns no list; the message then carries a null
                // "worldAllowPushNotificationList".
                List<Map<String, Object>> list = null;

                if (worldAllowList != null) {
                    list = new ArrayList<>();
                    for (Push.WorldAllowPushNotification w : worldAllowList) {
                        Map<String, Object> map = new HashMap<>();
                        // Each world becomes a map whose three setting values use the same 0/1/2
                        // integers that nmg_push_setWorldsAllowPushNotification reads.
                        map.put("worldId", w.getWorldID());
                        map.put("notice", getAllowPushNotificationNum(w.getNotice()));
                        map.put("game", getAllowPushNotificationNum(w.getGame()));
                        map.put("nightNotice", getAllowPushNotificationNum(w.getNightNotice()));
                        list.add(map);
                    }
                }

                message.put("worldAllowPushNotificationList", list);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /// Private Method
    private static int getAllowPushNotificationNum(Push.AllowPushNotification notification) {
        // Inverse of getAllowPushNotification for ON and OFF; NONE, null and any other value all
        // collapse to 0.
        if (notification == Push.AllowPushNotification.ON) {
            return 1;
        } else if (notification == Push.AllowPushNotification.OFF) {
            return 2;
        }
        return 0;
    }

    /**
     * Defaults to NONE, so any value other than 1 or 2 (0, negative, 3 and so on) maps to NONE,
     * which later converts back to 0.
     */
    private static Push.AllowPushNotification getAllowPushNotification(int value) {
        Push.AllowPushNotification allowPushNotification = Push.AllowPushNotification.NONE;

        if (value == 1) {
            allowPushNotification = Push.AllowPushNotification.ON;
        } else if (value == 2) {
            allowPushNotification = Push.AllowPushNotification.OFF;
        }

        return allowPushNotification;
    }
}
