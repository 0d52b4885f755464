package com.zalvovan;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @class Push
 * @ingroup public
 * Provides functions for push notification.
 */
@Deprecated
public class Push {

    /** @cond _U_ */
    private static final String TAG = Push.class.getName();
    /**
     * Notification ID reserved for notice push. Every ID check in this class refuses values less
     * than or equal to this, so accepted IDs start at 1.
     */
    private static int NOTICE_PUSH = 0;

    /**
     * Returned by setLocalNotification for every input it refuses before reaching PushImpl.
     */
    final static int SET_LOCAL_NOTIFICATION_FAIL = -1;
    /**
     * Inclusive upper bound for the sec argument of setLocalNotification: MAX_SEC itself is
     * accepted and MAX_SEC + 1 is refused.
     */
    final static int MAX_SEC = 1892160000;
    /** @endcond */

    /**
     * @enum AllowPushNotification
     * @ingroup public
     * Receive or reject status.
     */
    public enum AllowPushNotification {
        NONE,

        ON,

        OFF,

        AllowPushNotification
    }

    /**
     * @class UsePush
     * @ingroup public
     * It is a class for management of usage whether to use Push notification.
     */
    public static class UsePush {
        /**
         * Pairs a notification ID with whether it is enabled, the element type that
         * getUseLocalPushNotificationList delivers.
         */
        private int notificationID;
        private boolean isUse;

        /**
         * @fn UsePush
         * @ingroup public
         * @brief Create the UsePush.
         */
        public UsePush() {
            // Defaults to ID 0, enabled. ID 0 is the notice-push ID, which
            // setUseLocalPushNotification refuses.
            notificationID = 0;
            isUse = true;
        }

        /**
         * @fn UsePush
         * @ingroup public
         * @brief Create the UsePush.
         * @param [in] notificationID Notification ID
         * @param [in] isUse boolean
         */
        public UsePush(int notificationID, boolean isUse) {
            this.notificationID = notificationID;
            this.isUse = isUse;
        }

        /**
         * @fn isUse
         * @ingroup public
         * @return boolean
         */
        public boolean isUse() {
            return isUse;
        }

        /**
         * @fn setUse
         * @ingroup public
         * @param [in] use boolean
         */
        public void setUse(boolean use) {
            isUse = use;
        }

        /**
         * @fn getNotificationID
         * @ingroup public
         * @return int
         */
        public int getNotificationID() {
            return notificationID;
        }

        /**
         * @fn setNotificationID
         * @ingroup public
         * @param [in] notificationID Notification ID
         */
        public void setNotificationID(int notificationID) {
            this.notificationID = notificationID;
        }

        /**
         * @fn toString
         * @ingroup public
         * @brief Returns the UsePush object to String.
         * @return String
         */
        public String toString() {
            return "UsePush{" +
                    "notificationID=" + notificationID +
                    ", isUse=" + isUse +
                    '}';
        }
    }

    /**
     * @class WorldAllowPushNotification
     * @ingroup public
     * It is a class for management of usage whether to use Push notification.
     */
    public static class WorldAllowPushNotification {
        /**
         * Holds one world's three push statuses, the shape sent by setWorldsAllowPushNotification
         * and returned by getWorldsAllowPushNotification.
         */
        private String worldID;
        private AllowPushNotification notice;
        private AllowPushNotification game;
        private AllowPushNotification nightNotice;

        /**
         * @fn WorldAllowPushNotification
         * @ingroup public
         * @brief Create the WorldAllowPushNotification
         * @param [in] worldID World (Server) ID
         * @param [in] notice Verification status of notification push
         * @param [in] game Verification status of game advertisement
         * @param [in] nightNotice Verification status of notification push at night
         */
        public WorldAllowPushNotification(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
            this.worldID = worldID;
            this.notice = notice;
            this.game = game;
            this.nightNotice = nightNotice;
        }

        /**
         * @fn getWorldID
         * @ingroup public
         * @brief Returns World ID.
         * @return String
         */
        public String getWorldID() {
            return worldID;
        }

        /**
         * @fn setWorldID
         * @ingroup public
         * @param [in] worldID World (Server) ID
         */
        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        /**
         * @fn getNotice
         * @ingroup public
         * @brief Returns the verification status of notification push
         * @return AllowPushNotification
         */
        public AllowPushNotification getNotice() {
            return notice;
        }

        /**
         * @fn setNotice
         * @ingroup public
         * @param [in] notice Verification status of notification push
         */
        public void setNotice(AllowPushNotification notice) {
            this.notice = notice;
        }

        /**
         * @fn getGame
         * @ingroup public
         * @brief Returns the verification status of game advertisement.
         * @return AllowPushNotification
         */
        public AllowPushNotification getGame() {
            return game;
        }

        /**
         * @fn setGame
         * @ingroup public
         * @param [in] game Verification status of game advertisement
         */
        public void setGame(AllowPushNotification game) {
           this.game = game;
        }

        /**
         * @fn getNightNotice
         * @ingroup public
         * @brief  Returns the verification status of notification push at night
         * @return AllowPushNotification
         */
        public AllowPushNotification getNightNotice() {
            return nightNotice;
        }

        /**
         * @fn setNightNotice
         * @ingroup public
         * @param [in] nightNotice Verification status of notification push at night
         */
        public void setNightNotice(AllowPushNotification nightNotice) {
            this.nightNotice = nightNotice;
        }

        /**
         * @fn toString
         * @ingroup public
         * @brief Returns the WorldAllowPushNotification object to String.
         * @return String
         */
        public String toString() {
            // All three statuses must be non-null, since name() is called on each. worldID may be
            // null and then prints as "null".
            return "WorldAllowPushNotification{" +
                    "worldID=" + worldID +
                    ", notice=" + notice.name() +
                    ", game=" + game.name() +
                    ", nightNotice=" + nightNotice.name() +
                    '}';
        }
    }

    /**
     * @interface SendPushNotificationListener
     * @ingroup public
     * Interface for receiving notifications sent.
     */
    public interface SendPushNotificationListener {
        /**
         * @fn onSend
         * @ingroup public
         * @brief A callback invoked once the transmission of push notification is completed.
         *
         * @param [in] result Result object about message is successfully sent.
         * @return void
         */
        void onSend(Result result);
    }

    /**
     * @interface SetUsePushNotificationListener
     * @ingroup public
     * Interface to receive confirmation to receive push notification.
     */
    public interface SetUsePushNotificationListener {
        /**
         * @fn onSet
         * @ingroup public
         * @brief Results of the allowable setting of push notification..
         *
         * @param [in] result Result object about acceptance of notification push.
         * @return void
         */
        void onSet(Result result);
    }

    /**
     * @interface GetUsePushNotificationListener
     * @ingroup public
     * Interface to receive confirmation to receive push notification.
     */
    public interface GetUsePushNotificationListener {
        /**
         * @fn onGet
         * @ingroup public
         * @brief Results about receivable status of push notification.
         *
         * @param [in] result Result object about receivable status of push notification.
         * @param [in] use Receivable status
         * @return void
         */
        void onGet(Result result, boolean use);
    }

    /**
     * @interface GetUsePushNotificationListListener
     * @ingroup public
     * Interface to output receive confirmation to receive push notification list.
     */
    public interface GetUsePushNotificationListListener {
        /**
         * @fn onGet
         * @ingroup public
         * @brief Results about the receiving list of push notification.
         *
         * @param [in] result Results of receive confirmation of push notification.
         * @param [in] usePushList Receive Confirmation List of Push Notification.
         * @return void
         */
        void onGet(Result result, List<UsePush> usePushList);
    }

    /**
     * @interface SetAllowPushNotificationListener
     * @ingroup public
     * Interface to receive verification status of notification push.
     */
    public interface SetAllowPushNotificationListener {
        /**
         * @fn onSet
         * @ingroup public
         * @brief Return results of configuration of notification push.
         *
         * @param [in] result Return results of configuration of notification push.
         * @return void
         */
        void onSet(Result result);
    }

    /**
     * @interface GetAllowPushNotificationListener
     * @ingroup public
     * Interface for obtaining the verification status for notification push.
     */
    public interface GetAllowPushNotificationListener {
        /**
         * @fn onGet
         * @ingroup public
         * @brief  Return results for obtaining the verification status of notification push
         *
         * @param [in] result Obtain the result of verification status of notification push
         * @param [in] notice Verification status of notification push
         * @param [in] game Verification status of game advertisement
         * @param [in] nightNotice Verification status of notification push at night
         * @return void
         */
        void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice);
    }

    /**
     * @interface SetWorldsAllowPushNotificationListener
     * @ingroup public
     * Interface for configuring the verification for push notification per world.
     */
    public interface SetWorldsAllowPushNotificationListener {
        /**
         * @fn onSet
         * @ingroup public
         * @brief Return information on configuration of push status per world.
         *
         * @param [in] result Return information of push status per world.
         * @return void
         */
        void onSet(Result result);
    }

    /**
     * @interface GetWorldsAllowPushNotificationListener
     * @ingroup public
     * Interface for obtaining the verification of push notification per world.
     */
    public interface GetWorldsAllowPushNotificationListener {
        /**
         * @fn onGet
         * @ingroup public
         * @brief Return Results of Acquiring push status per world.
         *
         * @param [in] result Results for obtaining the verification of push notification per world.
         * @param [in] worldAllowPushNotificationList Verification list of push notification per world.
         * @return void
         */
        void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotificationList);
    }

    /**
     * @fn sendPushNotification(String message, List<String> playerIDList, SendPushNotificationListener listener)
     * @ingroup public
     * @brief
     * Deliver a push message.
     * @param [in] message String
     * @param [in] playerIDList Game account list to send a message.
     * @param [in] listener SendPushNotificationListener object
     * @return void
     */
    @Deprecated
    public static void sendPushNotification(final String message, List<String> playerIDList, final SendPushNotificationListener listener) {
        // Built on every call for logging; the list and the listener are printed through their
        // toString.
        String parameter = "Parameters"
                + "\nmessage : " + message
                + "\nplayerIDList : " + playerIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        // Without an activity there is nothing to post to, so the listener is called directly on
        // the caller's thread. Every later failure and every PushImpl result is posted with
        // runOnUiThread instead, so code that relies on UI-thread callbacks must allow for this
        // one case. The other methods follow the same rule.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, -109003, "Activity is null");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            // The failure is reported before the listener runs, so a listener that throws does not
            // prevent the report.
            reportResult("sendPushNotification", result);
            if (listener != null) {
                listener.onSend(result);
            }

            return;
        }

        // Checks run in a fixed order: activity, message, recipients, login. When several inputs
        // are bad, only the first failing check's code reaches the listener; an empty message
        // together with an empty list yields -109100. TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result result = new Result(196610, -109100, "message is null");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // A null or empty list is refused, but the entries themselves are not checked, so a list
        // of empty IDs still goes through.
        if (playerIDList == null || playerIDList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result result = new Result(196610, -109101, "playerIDList is null or empty");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // A missing or empty game token means no login. This check comes after all the input
        // checks.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result result = new Result(196609, -109001, "Not authenticated");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // Wraps the caller's listener so that every PushImpl result is logged, failures are
        // reported, and the caller is called back on the UI thread of the activity captured here,
        // even if another activity is current by then.
        SendPushNotificationListener syncListener = new SendPushNotificationListener() {
            @Override
            public void onSend(Result result) {
                String str = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + str);
                Log.APICallback("void Push.sendPushNotification()", str);

                reportResult("sendPushNotification", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // Null extras is what separates this send from the overload that carries a notificationID.
        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, playerIDList, null, syncListener);
    }

    /**
     * @fn sendPushNotification(String message, int notificationID, List<String> playerIDList, SendPushNotificationListener listener)
     * @ingroup public
     * @brief
     * Transfer game contents push.
     * @param [in] message Details of game contents push
     * @param [in] notificationID Configures whether to use push notification. (0 is used for notification, greater than 0 will be for game content push.)
     * @param [in] playerIDList Game account list to send a message.
     * @param [in] listener SendPushNotificationListener object.
     * @return void
     */
    @Deprecated
    public static void sendPushNotification(final String message, final int notificationID, List<String> playerIDList, final SendPushNotificationListener listener) {
        String parameter = "Parameters"
                + "\nmessage : " + message
                + "\nnotificationID : " + notificationID
                + "\nplayerIDList : " + playerIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, -109003, "Activity is null");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                listener.onSend(result);
            }

            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result result = new Result(196610, -109100, "message is null");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        // IDs must be at least 1, because 0 belongs to notice push and negatives are refused too.
        // This check runs before the recipient check, so a bad ID together with an empty list
        // reports -109102.
        if (NOTICE_PUSH >= notificationID) {
            Log.e(TAG, "notificationId is wrong."
                    + "\n 0 : notice push"
                    + "\n can not be less than 0."
                    + "\n notificationId : " + notificationID);
            final Result result = new Result(196610, -109102, "notificationID is wrong");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        if (playerIDList == null || playerIDList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result result = new Result(196610, -109101, "playerIDList is null or empty");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result result = new Result(196609, -109001, "Not authenticated");

            String str = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + str);
            Log.APICallback("void Push.sendPushNotification()", str);

            reportResult("sendPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }
            return;
        }

        SendPushNotificationListener syncListener = new SendPushNotificationListener() {
            @Override
            public void onSend(Result result) {
                String str = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + str);
                Log.APICallback("void Push.sendPushNotification()", str);

                reportResult("sendPushNotification", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // The ID reaches PushImpl only inside extras, under the key "notificationID" and boxed as
        // an Integer.
        Map<String, Object> extras = new HashMap<>();
        extras.put("notificationID", notificationID);
        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, playerIDList, extras, syncListener);
    }


    /**
     * @fn setUseLocalPushNotification(boolean use, int notificationID, SetUsePushNotificationListener listener)
     * @ingroup public
     * @brief
     * Set the consent to receive a designated push notification.
     * @param [in] use Receive confirmation boolean for push type
     * @param [in] notificationID Notification ID. Do not set 0 (0 is used for Notice).
     * @param [in] listener SetUsePushNotificationListener object.
     * @return void
     */
    public static void setUseLocalPushNotification(boolean use, final int notificationID, final SetUsePushNotificationListener listener) {
        String parameter = "Parameters"
                + "\nuse : " + use
                + "\nnotificationID : " + notificationID
                + "\nlistener : " + listener;
        // API log entries here use the name setUsePushNotification, while failure reports use
        // setUseLocalPushNotification. Search for both names when tracing a call.
        Log.APICalled("void Push.setUsePushNotification()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, -114003, "Activity is null");
            String str = result.toString();
            Log.d(TAG, "setUsePushNotification_callback " + str);
            Log.APICallback("void Push.setUsePushNotification()", str);

            reportResult("setUseLocalPushNotification", result);
            if (listener != null) {
                listener.onSet(result);
            }

            return;
        }

        // No login check comes before this one. Local settings need only an activity and an ID of
        // at least 1.
        if (NOTICE_PUSH >= notificationID) {
            StringBuffer msg = new StringBuffer();
            msg.append("notificationId is wrong.");
            msg.append("\n 0 : notice push");
            msg.append("\n can not be less than 1.");
            msg.append("\n notificationId : " + notificationID);
            Log.e(TAG, msg.toString());

            Log.d(TAG, "setUsePushNotification_callback notificationID <= 0");
            Log.APICallback("void Push.setUsePushNotification()", "notificationID <= 0");
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In this branch the Result is built and reported inside the UI-thread
                        // task, after listener.onSet returns. With a null listener nothing is
                        // reported at all, unlike the other failure paths in this class.
                        Result result = new Result(196610, -114101, "notificationID <= 0");
                        listener.onSet(result);

                        reportResult("setUseLocalPushNotification", result);
                    }
                });
            }

            return;
        }

        SetUsePushNotificationListener syncListener = new SetUsePushNotificationListener() {
            @Override
            public void onSet(Result result) {
                String str = result.toString();
                Log.d(TAG, "setUsePushNotification_callback " + str);
                Log.APICallback("void Push.setUsePushNotification()", str);

                reportResult("setUseLocalPushNotification", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // PushImpl receives the application context, which outlives the activity. The activity
        // itself is kept only by syncListener, for posting the callback.
        PushImpl.getInstance().setUseLocalPushNotification(activity.getApplicationContext(), use, notificationID, syncListener);
    }

    /**
     * @fn getUseLocalPushNotificationList(GetUsePushNotificationListListener listener)
     * @ingroup public
     * @brief
     * Obtain the receiving list of Push notification.
     * @param [in] listener GetUsePushNotificationListListener object.
     * @return void
     */
    public static void getUseLocalPushNotificationList(final GetUsePushNotificationListListener listener) {
        String parameter = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getUsePushNotificationList()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, -115003, "Activity is null");
            // On failure the listener gets an empty list, not null, so it can iterate the list
            // directly. getWorldsAllowPushNotification passes null instead.
            List<UsePush> usePushList = new ArrayList<>();
            String str = result + "\nusePushList : " + usePushList;
            Log.d(TAG, "getUsePushNotificationList_callback " + str);
            Log.APICallback("void Push.getUsePushNotificationList()", str);

            reportResult("getUseLocalPushNotificationList", result);
            if (listener != null) {
                listener.onGet(result, usePushList);
            }

            return;
        }

        GetUsePushNotificationListListener syncListener = new GetUsePushNotificationListListener() {
            @Override
            public void onGet(Result result, List<UsePush> usePushList) {
                String str = result + "\nusePushList : " + usePushList;
                Log.d(TAG, "getUsePushNotificationList_callback " + str);
                Log.APICallback("void Push.getUsePushNotificationList()", str);

                reportResult("getUseLocalPushNotificationList", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(result, usePushList);
                        }
                    });
                }
            }
        };

        // No login check is made for the local list; an activity is enough.
        PushImpl.getInstance().getUseLocalPushNotificationList(activity.getApplicationContext(), syncListener);
    }

    /**
     * @fn setLocalNotification(int sec, String message, int notificationID, String soundFileName, Map<String, Object> extras)
     * @ingroup public
     * @brief
     * Schedules time-specific notification locally.
     * @param [in] sec Seconds before notification
     * @param [in] message Notification message
     * @param [in] notificationID Notification ID
     * @param [in] soundFileName The filename of push sound.
     * @param [in] extras Free additional data related to notification
     * @return int Local notification ID, or -1 on failure
     */
    public static int setLocalNotification(int sec, String message, int notificationID, String soundFileName, Map<String, Object> extras) {
        String parameter = "Parameters"
                + "\nsec : " + sec
                + "\nmessage : " + message
                + "\nnotificationID : " + notificationID
                + "\nsoundFileName: " + soundFileName
                + "\nextras: " + extras;
        Log.APICalled("void Push.setLocalNotification()", parameter);
        Log.d(TAG, parameter);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            String strLog = "Activity is null"
                    + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;

            Log.d(TAG, strLog);
            Log.APIReturn("void Push.setLocalNotification()", strLog);

            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        // Valid delays run from 1 to MAX_SEC seconds inclusive. Zero and negative values return -1
        // without scheduling anything.
        if (sec < 1) {
            Log.e(TAG, "sec is less than 1");

            String strLog = "sec is less than 1"
                    + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;

            Log.d(TAG, strLog);
            Log.APIReturn("void Push.setLocalNotification()", strLog);

            return SET_LOCAL_NOTIFICATION_FAIL;
        }
        if (sec > MAX_SEC) {
            Log.e(TAG, "sec is greater than " + MAX_SEC);
            String strLog = "sec is greater than " + MAX_SEC
                    + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;

            Log.d(TAG, strLog);
            Log.APIReturn("void Push.setLocalNotification()", strLog);

            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null or empty");

            String strLog = "message is null or empty"
                    + "\nlocalNotificationID : " + SET_LOCAL_NOTIFICATION_FAIL;

            Log.d(TAG, strLog);
            Log.APIReturn("void Push.setLocalNotification()", strLog);

            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        // Same rule as the remote sends: the ID must be 1 or greater.
        if (notificationID <= NOTICE_PUSH) {
            StringBuffer msg = new StringBuffer();
            msg.append("notificationId is wrong.");
            msg.append("\n 0 : notice push");
            msg.append("\n can not be less than 1.");
            msg.append("\n notificationId : " + notificationID);
            Log.e(TAG, msg.toString());

            String strLog = "notificationID is less than 0"
                    + "\nlocalNotificationID: " + SET_LOCAL_NOTIFICATION_FAIL;

            Log.d(TAG, strLog);
            Log.APIReturn("void Push.setLocalNotification()", strLog);

            return SET_LOCAL_NOTIFICATION_FAIL;
        }

        int localPushId;
        PushImpl pushImpl = PushImpl.getInstance();
        // From API level 26 the job scheduler variant is used, and it is not given soundFileName,
        // so the sound argument only has an effect below 26.
        if (Build.VERSION.SDK_INT >= 26) {
            localPushId = pushImpl.setLocalNotificationWithJobScheduler(activity.getApplicationContext(), sec, message, notificationID, extras);
        } else {
            localPushId = pushImpl.setLocalNotification(activity.getApplicationContext(), sec, message, notificationID, soundFileName, extras);
        }
        String strLog = "localNotificationID : " + localPushId;
        Log.d(TAG, strLog);
        Log.APIReturn("void Push.setLocalNotification()", strLog);

        // The value comes straight from PushImpl and is what cancelLocalNotification expects as
        // its localPushID.
        return localPushId;
    }

    /**
     * @fn cancelLocalNotification(int localPushID)
     * @ingroup public
     * @brief
     * Cancel local push.
     * @param [in] localPushID Local push ID.
     * @return boolean
     */
    public static boolean cancelLocalNotification(int localPushID) {
        String parameter = "Parameters"
                + "\nlocalPushID : " + localPushID;
        Log.APICalled("boolean Push.cancelLocalNotification()", parameter);
        Log.d(TAG, parameter);

        // Stays false on both early exits, so false covers a refused input as well as a failed
        // cancel.
        boolean result = false;

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called.\n activity is null");

            String strLog = "Activity is null"
                    + "\nreturn : " + result;

            Log.d(TAG, strLog);
            Log.APIReturn("boolean Push.cancelLocalNotification()", strLog);

            return result;
        }

        // A local push ID of 0 or below is refused, and false is returned without touching
        // PushImpl.
        if (NOTICE_PUSH >= localPushID) {
            StringBuffer msg = new StringBuffer();
            msg.append("localNotificationID is wrong.");
            msg.append("\n 0 : notice push");
            msg.append("\n can not be less than 1.");
            msg.append("\n localNotificationID : " + localPushID);
            Log.e(TAG, msg.toString());

            String strLog = "localPushID less than 1"
                    + "\nreturn : " + result;

            Log.d(TAG, strLog);
            Log.APIReturn("boolean Push.cancelLocalNotification()", strLog);

            return result;
        }

        PushImpl pushImpl = PushImpl.getInstance();
        // This branch must match the one in setLocalNotification. An ID scheduled through the job
        // scheduler path can only be cancelled through that same path, and the SDK level does not
        // change between the two calls on one device. The job scheduler variant takes no context.
        if (Build.VERSION.SDK_INT >= 26) {
            result = pushImpl.cancelLocalNotificationWithJobScheduler(localPushID);
        } else {
            result = pushImpl.cancelLocalNotification(activity.getApplicationContext(), localPushID);
        }

        String strLog = "return : " + result;
        Log.d(TAG, strLog);
        Log.APIReturn("boolean Push.cancelLocalNotification()", strLog);

        return result;
    }

    /**
     * @fn deleteAllNotification()
     * @ingroup public
     * @brief
     * Delete all push message from tray.
     * @return void
     */
    public static void deleteAllNotification() {
        // There is no listener and no return value, so a missing activity only logs and returns.
        Log.APICalled("void Push.deleteAllNotification()", null);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called.\n activity is null");
            return;
        }
        PushImpl pushImpl = PushImpl.getInstance();
        pushImpl.deleteAllNotification(activity.getApplicationContext());
    }

    /**
     * @fn setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice, SetAllowPushNotificationListener listener)
     * @ingroup public
     * @brief
     * Configure notification push.
     * @param [in] notice Verification status of notification push
     * @param [in] game Verification status of game advertisement
     * @param [in] nightNotice Verification status of notification push at night
     * @param [in] listener SetAllowPushNotificationListener object.
     * @return void
     */
    public static void setAllowPushNotification(final AllowPushNotification notice, final AllowPushNotification game, final AllowPushNotification nightNotice, final SetAllowPushNotificationListener listener) {
        String parameter = "Parameters"
                + "\nnotice : " + notice
                + "\ngame" + game
                + "\nnightNotice" + nightNotice
                + "\nlistener : " + listener;

        Log.APICalled("void Push.setAllowPushNotification()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, -110003, "Activity is null");
            String str = result.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + str);
            Log.APICallback("void Push.setAllowPushNotification()", str);

            reportResult("setAllowPushNotification", result);
            if (listener != null) {
                listener.onSet(result);
            }

            return;
        }

        // Final because the same token is handed on to PushImpl with the request below.
        final String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");

            final Result result = new Result(196609, -110001, "Not authenticated");
            String str = result.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + str);
            Log.APICallback("void Push.setAllowPushNotification()", str);

            reportResult("setAllowPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSet(result);
                    }
                });
            }

            return;
        }

        SetAllowPushNotificationListener syncListener = new SetAllowPushNotificationListener() {
            @Override
            public void onSet(Result result) {
                String str = result.toString();
                Log.d(TAG, "setAllowPushNotification_callback " + str);
                Log.APICallback("void Push.setAllowPushNotification()", str);

                reportResult("setAllowPushNotification", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // The player ID is read at call time and not checked; only the token gates the request.
        String playerID = SessionImpl.getInstance().getPlayerID();
        PushImpl.getInstance().requestUpdateAllowPush(activity.getApplicationContext(), playerID, notice, game, nightNotice, gameToken, syncListener);
    }

    /**
     * @fn getAllowPushNotification(GetAllowPushNotificationListener listener)
     * @ingroup public
     * @brief
     * Obtain the verification status of notification push
     * @param [in] listener GetAllowPushNotificationListener object
     */
    public static void getAllowPushNotification(final GetAllowPushNotificationListener listener) {
        String parameter = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getAllowPushNotification()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, -111003, "Activity is null");
            // With no activity, all three statuses are reported as OFF rather than NONE.
            final AllowPushNotification notice = AllowPushNotification.OFF;

            final AllowPushNotification game = AllowPushNotification.OFF;
            final AllowPushNotification nightNotice = AllowPushNotification.OFF;
            String str = result + "\nNotice : " + notice + "\nGame : " + game + "\nNightNotice : " + nightNotice;
            Log.d(TAG, "getAllowPushNotification_callback " + str);
            Log.APICallback("void Push.getAllowPushNotification()", str);

            reportResult("getAllowPushNotification", result);
            if (listener != null) {
                listener.onGet(result, notice, game, nightNotice);
            }

            return;
        }

        // This getter has no game-token check; only the activity is required.
        GetAllowPushNotificationListener syncListener = new GetAllowPushNotificationListener() {
            @Override
            public void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
                String str = result + "\nNotice : " + notice + "\nGame : " + game + "\nNightNotice : " + nightNotice;
                Log.d(TAG, "getAllowPushNotification_callback " + str);
                Log.APICallback("void Push.getAllowPushNotification()", str);

                reportResult("getAllowPushNotification", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(result, notice, game, nightNotice);
                        }
                    });
                }
            }
        };

        String playerID = SessionImpl.getInstance().getPlayerID();
        PushImpl.getInstance().requestAllowPush(activity.getApplicationContext(), playerID, syncListener);
    }

    /**
     * @fn setWorldsAllowPushNotification(List<WorldAllowPushNotification> worldAllowPushNotifications, SetWorldsAllowPushNotificationListener listener)
     * @ingroup public
     * @brief
     * Set the push notification status per world.
     * @param [in] worldAllowPushNotifications push notification status per world
     * @param [in] listener SetWorldsAllowPushNotificationListener object.
     * @return void
     */
    public static void setWorldsAllowPushNotification(List<WorldAllowPushNotification> worldAllowPushNotifications, final SetWorldsAllowPushNotificationListener listener) {
        String parameter = "Parameters"
                + "\nworldAllowPushNotifications : " + worldAllowPushNotifications
                + "\nlistener" + listener;
        Log.APICalled("void Push.setWorldsAllowPushNotification()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            Result result = new Result(196610, -112003, "Activity is null");
            String str = result.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + str);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", str);

            reportResult("setWorldsAllowPushNotification", result);
            if (listener != null) {
                listener.onSet(result);
            }

            return;
        }

        // Login is required here even though the request below does not carry the token.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");

            final Result result = new Result(196609, -112001, "Not authenticated");
            String str = result.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + str);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", str);

            reportResult("setWorldsAllowPushNotification", result);
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSet(result);
                    }
                });
            }

            return;
        }

        SetWorldsAllowPushNotificationListener syncListener = new SetWorldsAllowPushNotificationListener() {
            @Override
            public void onSet(Result result) {
                String str = result.toString();
                Log.d(TAG, "setWorldsAllowPushNotification_callback " + str);
                Log.APICallback("void Push.setWorldsAllowPushNotification()", str);

                reportResult("setWorldsAllowPushNotification", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // The list is forwarded as given, and null, empty or duplicate worlds are not screened.
        // The token checked above is not passed along with it.
        PushImpl.getInstance().requestUpdateWorldsAllowPush(activity.getApplicationContext(), worldAllowPushNotifications, syncListener);
    }

    /**
     * @fn getWorldsAllowPushNotification(GetWorldsAllowPushNotificationListener)
     * @ingroup public
     * @brief
     * Obtain the push notification status per world.
     * @param [in] listener GetWorldsAllowPushNotificationListener object.
     * @return void
     */
    public static void getWorldsAllowPushNotification(final GetWorldsAllowPushNotificationListener listener) {
        String parameter = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getWorldsAllowPushNotification()", parameter);
        Log.d(TAG, parameter);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, -113003, "Activity is null");
            String str = result.toString();
            Log.d(TAG, "getWorldsAllowPushNotification_callback " + str);
            Log.APICallback("void Push.getWorldsAllowPushNotification()", str);

            reportResult("getWorldsAllowPushNotification", result);
            if (listener != null) {
                // The list is null here, not empty, so listeners must check it before iterating.
                listener.onGet(result, null);
            }

            return;
        }

        GetWorldsAllowPushNotificationListener syncListener = new GetWorldsAllowPushNotificationListener() {
            @Override
            public void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotificationList) {
                String str = result + "\nworldAllowPushNotification : " + worldAllowPushNotificationList;
                Log.d(TAG, "getWorldsAllowPushNotification_callback " + str);
                Log.APICallback("void Push.getWorldsAllowPushNotification()", str);

                reportResult("getWorldsAllowPushNotification", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(result, worldAllowPushNotificationList);
                        }
                    });
                }
            }
        };
        PushImpl.getInstance().requestWorldsAllowPush(activity.getApplicationContext(), syncListener);
    }

    // Forwards failed results to the crash reporter, if that library is present
    private static void reportResult(String api, Result result) {
        // An empty api name or a null result is ignored rather than reported.
        if (TextUtils.isEmpty(api))
            return;
        if (result == null)
            return;

        // Only failures are forwarded; a successful Result never reaches the reporter.
        if (result.isSuccess())
            return;

        // The reporter is reached by name through reflection, so this class needs no compile-time
        // dependency on it. A missing class, a changed signature or an exception thrown inside
        // reportPlatformLog all land in the empty catch, and the report is dropped with no log.
        try {
            // The class and method are looked up again on every failed call; nothing is cached.
            Class<?> crashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
            Method reportPlatformLog = crashReporter.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            // invoke receives null as the target, so reportPlatformLog has to be static, and its
            // parameters must match the lookup exactly, with the detail code as a primitive int.
            reportPlatformLog.invoke(null, api, result.getDomain(), result.getDetailCode(), result.getMessage());
        } catch (Exception e) { }
    }
}
