/*
 * Sets up and exposes the process-wide session. The static createSession calls check an Activity,
 * run configuration setup and set a volatile flag, and that flag decides whether getInstance
 * returns the singleton or null. The instance calls (signIn, the channel calls and the OTP calls)
 * share one shape. Each reads the current Activity from ActivityManager and, if there is none,
 * fails at once with an error Result. Otherwise it gives SessionImpl or ChannelManager a wrapper
 * listener that logs, reports failures through reportResult and posts the caller's listener onto
 * that Activity's UI thread. Getters and lifecycle hooks log their inputs or outputs and delegate.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from SessionHolder through getInstance, because the constructor is private.
 * All shared state lives in static fields or in the core singletons, not in the instance.
 */
public class Session {
    private static final String TAG = Session.class.getName();
    /**
     * These are public, non-final statics, so any code in the process can change them at runtime,
     * and every reader sees the change.
     */
    public static boolean USE_CHANNEL_CONNECTION_MODIFIED = false;
    public static int OTP_LENGTH = 8;
    public static int OTP_LIFE_CYCLE = 180;
    public static int OTP_HISTORY_PERIOD = 30;
    /**
     * Set to true only inside initialize, after both configuration checks pass, and never set back
     * to false in this class. Being volatile, the write is visible to other threads that call
     * getInstance or createSession.
     */
    private static volatile boolean isCreateSession = false;

    /**
     * Each listener below is wrapped by its matching instance method. When an Activity exists, the
     * wrapper delivers through Activity.runOnUiThread. On the Activity-is-null path, the caller's
     * listener is invoked directly on the calling thread.
     */
    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channelName);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> list);
    }

    public interface CopyPlayerIDWithOTPListener {
        void onCopy(Result result, RestrictOTPInput restrictOTPInput);
    }

    public interface CreateSessionListener {
        void onComplete(Result result);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    public interface IssueOTPListener {
        void onIssue(Result result, String otp, List<OTPAuthenticationHistory> list);
    }

    public interface RequestOTPInfoListener {
        void onReceived(Result result, OTPInfo otpInfo, RestrictOTPInput restrictOTPInput);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    public interface SignInListener {
        void onSignIn(Result result);
    }

    /**
     * value is a fixed code separate from the ordinal. Cancel is 0/0, but LoadChannelConnection
     * has ordinal 1 and value 2, and CreateChannelConnection has ordinal 2 and value 3, so use
     * getValue, not ordinal(), wherever the code matters.
     */
    public enum ChannelConnectOptionType {
        Cancel(0, "Cancel"),
        LoadChannelConnection(2, "LoadChannelConnection"),
        CreateChannelConnection(3, "CreateChannelConnection");
        
        private String optionName;
        private int value;
        private ChannelConnectOptionType(int index, String name) {
            this.value = index;
            this.optionName = name;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.optionName;
        }
    }

    /**
     * Has no setters, so each field keeps the value given to the constructor.
     * selectChannelConnectOption reads channelName directly from the field, which the enclosing
     * class is allowed to do.
     */
    public static class ChannelConnectOption {
        private ChannelConnectOptionType type;
        private String playerID;
        private String channelName;
        private String channelID;
        private String region;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
            this.region = region;
        }

        /**
         * Calls type.getName(), so an option built with a null type throws NullPointerException
         * here. The other fields may be null and print as "null".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ChannelConnectOption");
            sb.append("{Type=" + this.type.getName() + ", PlayerID=" + this.playerID + ", Channel=" + this.channelName + ", ChannelID=" + this.channelID + ", Region=" + this.region + "}");
            return sb.toString();
        }

        public ChannelConnectOptionType getType() {
            return this.type;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public String getChannelName() {
            return this.channelName;
        }

        public String getChannelID() {
            return this.channelID;
        }

        public String getRegion() {
            return this.region;
        }
    }

    /**
     * Mutable holder for one history entry. creationDate is kept as a plain String, so its format
     * is whatever the producer supplied.
     */
    public static class OTPAuthenticationHistory {
        private String gameCode;
        private String playerID;
        private String creationDate;

        public OTPAuthenticationHistory(String gameCode, String playerID, String creationDate) {
            this.gameCode = gameCode;
            this.playerID = playerID;
            this.creationDate = creationDate;
        }

        public String getGameCode() {
            return this.gameCode;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public String getCreationDate() {
            return this.creationDate;
        }

        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("OTPAuthenticationHistory");
            sb.append("{GameCode=" + this.gameCode + ", PlayerID=" + this.playerID + ", CreationDate=" + this.creationDate + "}");
            return sb.toString();
        }
    }

    /**
     * Bundle returned through RequestOTPInfoListener. On the Activity-is-null path, requestOTPInfo
     * fills it with the no-argument constructor, so listeners still get non-null fields.
     */
    public static class OTPInfo {
        private String OTP;
        private List<OTPAuthenticationHistory> OTPAuthenticationHistoryList;
        private String playerID;
        private String region;

        /**
         * Starts every field as an empty String or an empty ArrayList, so getters on a default
         * instance never return null.
         */
        public OTPInfo() {
            this.OTP = new String();
            this.playerID = new String();
            this.region = new String();
            this.OTPAuthenticationHistoryList = new ArrayList<>();
        }

        /**
         * Stores the caller's list reference itself, not a copy. Later changes to that list show
         * through getOTPAuthenticationHistoryList and toString.
         */
        public OTPInfo(String OTP, String playerID, String region, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTP = OTP;
            this.playerID = playerID;
            this.region = region;
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public String getOTP() {
            return this.OTP;
        }

        public String getPlayerID() {
            return this.playerID;
        }

        public String getRegion() {
            return this.region;
        }

        public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList() {
            return this.OTPAuthenticationHistoryList;
        }

        public void setOTP(String OTP) {
            this.OTP = OTP;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setOTPAuthenticationHistoryList(List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        /**
         * The list is rendered by its own toString, which calls each
         * OTPAuthenticationHistory.toString, for example "[OTPAuthenticationHistory{GameCode=...,
         * ...}]".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("OTPInfo");
            sb.append("{OTP=" + this.OTP + ", PlayerID=" + this.playerID + ", Region=" + this.region + ", OTPAuthenticationHistoryList=" + this.OTPAuthenticationHistoryList + "}");
            return sb.toString();
        }
    }

    /**
     * Wraps the createSession listener so that every completion is logged once before the caller's
     * listener, which may be null, is told.
     */
    private static class CreateSessionCallback implements CreateSessionListener {
        private final CreateSessionListener listener;

        CreateSessionCallback(CreateSessionListener createSessionListener) {
            this.listener = createSessionListener;
        }

        /**
         * Logs at debug level on success and at error level otherwise, then records the API
         * callback. Unlike the instance-method wrappers, it forwards on whatever thread invoked
         * it, without runOnUiThread.
         */
        public void onComplete(Result result) {
            if (result.isSuccess()) {
                android.util.Log.d(Session.TAG, result.toString());
            } else {
                android.util.Log.e(Session.TAG, result.toString());
            }
            Log.APICallback("void Session.createSession()", result.toString());
            CreateSessionListener createSessionListener = this.listener;
            if (createSessionListener != null) {
                createSessionListener.onComplete(result);
            }
        }
    }

    /**
     * The fields are package-private, so other code in this package can set them without the
     * setters. The defaults are 0 failures and an empty retry time.
     */
    public static class RestrictOTPInput {
        int failCount;
        String retryDateTime;

        public RestrictOTPInput() {
            this.failCount = 0;
            this.retryDateTime = new String();
        }

        public RestrictOTPInput(int failCount, String retryDateTime) {
            this.failCount = failCount;
            this.retryDateTime = retryDateTime;
        }

        public int getFailCount() {
            return this.failCount;
        }

        public String getRetryDateTime() {
            return this.retryDateTime;
        }

        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }

        public void setRetryDateTime(String retryDateTime) {
            this.retryDateTime = retryDateTime;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("RestrictOTPInput");
            sb.append("{FailCount=" + this.failCount + ", RetryDateTime=" + this.retryDateTime + "}");
            return sb.toString();
        }
    }

    /**
     * Lazy holder: Session is built when SessionHolder is first touched, which only getInstance
     * does, and only after the flag is set. JVM class initialisation makes that creation happen
     * once, even across threads.
     */
    private static class SessionHolder {
        static final Session INSTANCE = new Session();

        private SessionHolder() {
        }
    }

    /**
     * Async variant. Every outcome reaches the listener through CreateSessionCallback, either
     * immediately in this method or later from the core code that receives cb.
     */
    public static void createSession(Activity activity, CreateSessionListener listener) {
        String strMsg = "Parameters\nactivity : " + activity + "\nlistener : " + listener;
        Log.APICalled("void Session.createSession()", strMsg);
        android.util.Log.d(TAG, strMsg);
        // Wrapped once here, so the same logging applies whether the result comes from this method
        // or from SessionImpl.
        CreateSessionListener cb = new CreateSessionCallback(listener);
        SessionStatus status = SessionImpl.getInstance().getStatus();
        Result result;
        // A repeat call after setup has moved past INITIALIZING, by SessionStatus.compare, reports
        // success straight away without re-running initialize.
        if (isCreateSession && status.compare(SessionStatus.INITIALIZING) > 0) {
            result = new Result(0, "Success");
            android.util.Log.w(TAG, "Already created");
            cb.onComplete(result);
        } else if (isCreateSession && status == SessionStatus.INITIALIZING) {
            result = new Result(196614, -100103, "Already API called : createSession");
            cb.onComplete(result);
        } else if (!isCreateSession || status != SessionStatus.NONE) {
            result = initialize(activity, cb);
            if (!result.isSuccess()) {
                cb.onComplete(result);
            }
        } else {
            // The only remaining case is the flag set with status NONE. Configuration already
            // passed once, so only SessionImpl.requestGmc2 is retried with the same callback.
            android.util.Log.d(TAG, "Retry to get zalvovanS constants.");
            SessionImpl.getInstance().requestGmc2(cb);
        }
    }

    /**
     * Synchronous variant with no listener. It returns whether initialize succeeded, or true
     * straight away once the flag is set.
     */
    public static boolean createSession(Activity activity) {
        String strMsg = "Parameters\nactivity : " + activity;
        Log.APICalled("boolean Session.createSession()", strMsg);
        android.util.Log.d(TAG, strMsg);
        // Checks only the flag, not SessionStatus. It returns true even if a previous async setup
        // is still INITIALIZING or stalled at NONE.
        if (isCreateSession) {
            android.util.Log.w(TAG, "Already created");
            android.util.Log.d(TAG, "return true");
            Log.APIReturn("boolean Session.createSession()", "return true");
            return true;
        }
        // Passing null means SessionImpl.initialize gets no listener to notify.
        Result result = initialize(activity, null);
        if (result.isSuccess()) {
            Log.d(TAG, "return true");
            Log.APIReturn("boolean Session.createSession()", "return true");
            return true;
        }
        android.util.Log.e(TAG, result.getMessage());
        Log.APIReturn("boolean Session.createSession()", result.getMessage() + " return false");
        return false;
    }

    /**
     * Shared setup for both createSession variants. It returns an error Result at the first
     * failing step and success only after every check passes.
     */
    private static Result initialize(Activity activity, CreateSessionListener listener) {
        // Checked before any global state is touched, so a null Activity leaves ActivityManager
        // and the flag unchanged.
        if (activity == null) {
            return new Result(196610, -100003, "Activity is null. init fail");
        }
        // The Activity is stored before the plugin load and the configuration steps, which run
        // after it and may read it from ActivityManager.
        ActivityManager.getInstance().setActivity(activity);
        com.zalvovan.core.ClassLoader.getInstance().loadPlugin(activity);
        // Material theme is only available from API 21
        if (Build.VERSION.SDK_INT >= 21) {
            Configuration.UIVIEW_DEFAULT_THEME = android.R.style.Theme_Material_NoActionBar_Fullscreen;
        }
        // Order matters: the XML is read first, and the later steps adjust and validate the values
        // it loaded, with print logging the final state before validation.
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        configurationImpl.initWithXml();
        configurationImpl.disableUseLogIfRealZone();
        configurationImpl.disableUsePushIfNChina();
        configurationImpl.setDefaultLanguage();
        configurationImpl.checkDynamicConfiguration();
        configurationImpl.print();
        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.print();
        // On either check failure the stored Activity is cleared, so later instance calls take
        // their Activity-is-null path and the flag stays false.
        if (!configurationImpl.checkConfiguration()) {
            ActivityManager.getInstance().setActivity(null);
            return new Result(196610, -100101, "Configuration setting is fail. Check nmconfiguration.xml");
        }
        if (!channelManager.checkConfiguration()) {
            ActivityManager.getInstance().setActivity(null);
            return new Result(196610, -100102, "Channel Configuration setting is fail");
        }
        // The flag is raised before SessionImpl.initialize. The status checks in createSession
        // therefore see a created session while core setup is still running.
        isCreateSession = true;
        SessionImpl.getInstance().initialize(listener);
        return new Result(0, "Success");
    }

    /**
     * Returns null, not the singleton, until initialize has succeeded. Callers must check for null
     * or call createSession first.
     */
    public static Session getInstance() {
        Session instance;
        if (isCreateSession) {
            instance = SessionHolder.INSTANCE;
        } else {
            instance = null;
            Log.e(TAG, "Session has not been created yet. call API. boolean createSession(Activity activity)");
        }
        return instance;
    }

    /**
     * Every outcome goes through reportResult, so failures are forwarded to crash reporting. This
     * includes the local Activity-is-null failure.
     */
    public void signIn(SignInListener listener) {
        String strMsg = "Parameters\nlistener : " + listener;
        Log.APICalled("void Session.signIn()", strMsg);
        Log.d(TAG, strMsg);
        // The Activity is read once, at call time. That same object is captured below, so a later
        // setActivity call does not redirect this call's callback.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -101003, "Activity is null");
            String resultMessage = result.toString();
            Log.d(TAG, "signIn_callback " + resultMessage);
            Log.APICallback("void Session.signIn()", resultMessage);
            // This error path reports and calls the listener synchronously on the caller's thread,
            // before signIn returns.
            reportResult("signIn", result);
            if (listener != null) {
                listener.onSignIn(result);
                return;
            }
            return;
        }
        // Final copies let the anonymous listener capture the caller's listener and the Activity.
        final SignInListener signInListener = listener;
        final Activity activity2 = activity;
        // The second argument to SessionImpl.signIn is passed as false here.
        SessionImpl.getInstance().signIn(new SignInListener() {

            // Holds the result as a final field, so the value posted to the UI thread is fixed
            // when the callback fires.
            class SignInRunnable implements Runnable {
                private final SignInListener listener;
                private final Result result;

                SignInRunnable(SignInListener signInListener, Result result) {
                    this.listener = signInListener;
                    this.result = result;
                }

                public void run() {
                    this.listener.onSignIn(this.result);
                }
            }

            public void onSignIn(Result result) {
                String resultMessage = result.toString();
                Log.d(Session.TAG, "signIn_callback " + resultMessage);
                Log.APICallback("void Session.signIn()", resultMessage);
                Session.reportResult("signIn", result);
                if (signInListener != null) {
                    // runOnUiThread runs the Runnable immediately when already on the UI thread,
                    // and otherwise queues it on that thread. Logging and reporting above happen
                    // on the callback's own thread.
                    activity2.runOnUiThread(new SignInRunnable(signInListener, result));
                }
            }
        }, false);
    }

    /**
     * Registers a long-lived wrapper with ChannelManager rather than starting work. A null
     * listener still installs a wrapper, which then only logs and reports.
     */
    public void setChannelSignInListener(ChannelSignInListener listener) {
        String strMsg = "Parameters\nlistener : " + listener;
        Log.APICalled("void Session.setChannelSignInListener()", strMsg);
        Log.d(TAG, strMsg);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            // No channel is known on this path, so the listener receives a null channel name.
            String channel = null;
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -116003, "Activity is null");
            String resultMessage = result + "\nchannel : " + null;
            Log.d(TAG, "setChannelSignInListener_callback " + resultMessage);
            Log.APICallback("void Session.setChannelSignInListener()", resultMessage);
            reportResult("setChannelSignInListener", result);
            if (listener != null) {
                listener.onChannelSignIn(result, channel);
                return;
            }
            return;
        }
        final ChannelSignInListener channelSignInListener = listener;
        final Activity activity2 = activity;
        ChannelSignInListener cb = new ChannelSignInListener() {

            class ChannelSignInRunnable implements Runnable {
                private final String channel;
                private final ChannelSignInListener listener;
                private final Result result;

                ChannelSignInRunnable(ChannelSignInListener channelSignInListener, Result result, String channel) {
                    this.listener = channelSignInListener;
                    this.result = result;
                    this.channel = channel;
                }

                public void run() {
                    this.listener.onChannelSignIn(this.result, this.channel);
                }
            }

            public void onChannelSignIn(Result result, String channel) {
                String resultMessage = result + "\nchannel : " + channel;
                Log.d(Session.TAG, "setChannelSignInListener_callback " + resultMessage);
                Log.APICallback("void Session.setChannelSignInListener()", resultMessage);
                Session.reportResult("setChannelSignInListener", result);
                if (channelSignInListener != null) {
                    activity2.runOnUiThread(new ChannelSignInRunnable(channelSignInListener, result, channel));
                }
            }
        };
        // The wrapper captured activity2 at registration time. Later sign-in events post to that
        // Activity even if ActivityManager has since been given another one.
        ChannelManager.getInstance().setChannelSignInListener(cb);
    }

    /**
     * Pure pass-through from SessionImpl. It does not check the Activity or the flag, and logs the
     * returned value.
     */
    public String getConnectedChannelsByAuthServer() {
        Log.APICalled("String Session.getConnectedChannelsByAuthServer()", null);
        String connectedChannelsByAuthServer = SessionImpl.getInstance().getConnectedChannelsByAuthServer();
        String returnMessage = "connectedChannelsByAuthServer : " + connectedChannelsByAuthServer;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getConnectedChannelsByAuthServer()", returnMessage);
        return connectedChannelsByAuthServer;
    }

    /**
     * Asks ChannelManager to connect to the named channel. The options it offers come back as
     * ChannelConnectOption values for selectChannelConnectOption.
     */
    public void connectToChannel(String channelName, ConnectToChannelListener listener) {
        String strMsg = "Parameters\nchannel : " + channelName + "\nlistener : " + listener;
        Log.APICalled("void Session.connectToChannel()", strMsg);
        Log.d(TAG, strMsg);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -102003, "Activity is null");
            // An empty list, not null, so listeners can iterate without a null check even on
            // failure.
            List<ChannelConnectOption> channelConnectOptionList = new ArrayList<>();
            String resultMessage = result + "\nchannel : " + channelName;
            Log.d(TAG, "connectToChannel_callback " + resultMessage);
            Log.APICallback("void Session.connectToChannel()", resultMessage);
            reportResult("connectToChannel", result);
            if (listener != null) {
                listener.onConnect(result, channelConnectOptionList);
                return;
            }
            return;
        }
        // The channel name is captured so that each callback log line shows which connectToChannel
        // call it answers.
        final String str = channelName;
        final ConnectToChannelListener connectToChannelListener = listener;
        final Activity activity2 = activity;
        ConnectToChannelListener cb = new ConnectToChannelListener() {

            class ConnectRunnable implements Runnable {
                private final List<ChannelConnectOption> channelConnectOptionList;
                private final ConnectToChannelListener listener;
                private final Result result;

                ConnectRunnable(ConnectToChannelListener connectToChannelListener, Result result, List<ChannelConnectOption> channelConnectOptionList) {
                    this.listener = connectToChannelListener;
                    this.result = result;
                    this.channelConnectOptionList = channelConnectOptionList;
                }

                public void run() {
                    this.listener.onConnect(this.result, this.channelConnectOptionList);
                }
            }

            public void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList) {
                // Example log text: "NAME\n<result>\nchannelConnectOptionList :
                // [ChannelConnectOption{Type=Cancel, ...}]".
                String resultMessage = str + "\n" + result + "\nchannelConnectOptionList : " + channelConnectOptionList;
                Log.d(Session.TAG, "connectToChannel_callback " + resultMessage);
                Log.APICallback("void Session.connectToChannel()", resultMessage);
                Session.reportResult("connectToChannel", result);
                if (connectToChannelListener != null) {
                    activity2.runOnUiThread(new ConnectRunnable(connectToChannelListener, result, channelConnectOptionList));
                }
            }
        };
        ChannelManager.getInstance().connectToChannel(channelName, cb);
    }

    /**
     * Sends the chosen option back to ChannelManager, together with the channel name taken from
     * that option.
     */
    public void selectChannelConnectOption(ChannelConnectOption option, SelectChannelConnectOptionListener listener) {
        String strMsg = "Parameters\noption : " + option + "\nlistener : " + listener;
        Log.APICalled("void Session.selectChannelConnectOption()", strMsg);
        Log.d(TAG, strMsg);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -103003, "Activity is null");
            String resultMessage = result.toString();
            Log.d(TAG, "selectChannelConnectOption_callback " + resultMessage);
            Log.APICallback("void Session.selectChannelConnectOption()", resultMessage);
            reportResult("selectChannelConnectOption", result);
            if (listener != null) {
                listener.onSelect(result);
                return;
            }
            return;
        }
        final SelectChannelConnectOptionListener selectChannelConnectOptionListener = listener;
        final Activity activity2 = activity;
        SelectChannelConnectOptionListener cb = new SelectChannelConnectOptionListener() {

            class SelectRunnable implements Runnable {
                private final SelectChannelConnectOptionListener listener;
                private final Result result;

                SelectRunnable(SelectChannelConnectOptionListener selectChannelConnectOptionListener, Result result) {
                    this.listener = selectChannelConnectOptionListener;
                    this.result = result;
                }

                public void run() {
                    this.listener.onSelect(this.result);
                }
            }

            public void onSelect(Result result) {
                String resultMessage = result.toString();
                Log.d(Session.TAG, "selectChannelConnectOption_callback " + resultMessage);
                Log.APICallback("void Session.selectChannelConnectOption()", resultMessage);
                Session.reportResult("selectChannelConnectOption", result);
                if (selectChannelConnectOptionListener != null) {
                    activity2.runOnUiThread(new SelectRunnable(selectChannelConnectOptionListener, result));
                }
            }
        };
        ChannelManager instance = ChannelManager.getInstance();
        // A null option is passed through as is, with a null channel name. Any validation is left
        // to ChannelManager.
        String str = option != null ? option.channelName : null;
        instance.selectChannelConnectOption(str, option, cb);
    }

    /**
     * Mirrors connectToChannel, but the listener receives only a Result.
     */
    public void disconnectFromChannel(String channelName, DisconnectFromChannelListener listener) {
        String strMsg = "Parameters\nchannel : " + channelName + "\nlistener : " + listener;
        Log.APICalled("void Session.disconnectFromChannel()", strMsg);
        Log.d(TAG, strMsg);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -104003, "Activity is null");
            String resultMessage = result.toString();
            // The log carries the channel name here, but the API callback record gets only the
            // result text.
            Log.d(TAG, "disconnectFromChannel_callback " + channelName + ", " + resultMessage);
            Log.APICallback("void Session.disconnectFromChannel()", resultMessage);
            reportResult("disconnectFromChannel", result);
            if (listener != null) {
                listener.onDisconnect(result);
                return;
            }
            return;
        }
        final String str = channelName;
        final DisconnectFromChannelListener disconnectFromChannelListener = listener;
        final Activity activity2 = activity;
        DisconnectFromChannelListener cb = new DisconnectFromChannelListener() {

            class DisconnectRunnable implements Runnable {
                private final DisconnectFromChannelListener listener;
                private final Result result;

                DisconnectRunnable(DisconnectFromChannelListener disconnectFromChannelListener, Result result) {
                    this.listener = disconnectFromChannelListener;
                    this.result = result;
                }

                public void run() {
                    this.listener.onDisconnect(this.result);
                }
            }

            public void onDisconnect(Result result) {
                String resultMessage = str + ", " + result;
                Log.d(Session.TAG, "disconnectFromChannel_callback " + resultMessage);
                Log.APICallback("void Session.disconnectFromChannel()", resultMessage);
                Session.reportResult("disconnectFromChannel", result);
                if (disconnectFromChannelListener != null) {
                    activity2.runOnUiThread(new DisconnectRunnable(disconnectFromChannelListener, result));
                }
            }
        };
        ChannelManager.getInstance().disconnectFromChannel(channelName, cb);
    }

    /**
     * SessionImpl is fetched before the Activity check. Only the success path uses it.
     */
    public void issueOTP(IssueOTPListener listener) {
        String strMsg = "Parameters\nlistener : " + listener;
        Log.APICalled("void Session.issueOTP()", strMsg);
        Log.d(TAG, strMsg);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -106003, "Activity is null");
            String resultMessage = result.toString();
            Log.d(TAG, "issueOTP_callback " + resultMessage);
            Log.APICallback("void Session.issueOTP()", resultMessage);
            reportResult("issueOTP", result);
            if (listener != null) {
                // A fresh empty String and an empty list stand in for the OTP and history, so the
                // listener never sees null on this path.
                listener.onIssue(result, new String(), new ArrayList<>());
                return;
            }
            return;
        }
        final IssueOTPListener issueOTPListener = listener;
        final Activity activity2 = activity;
        sessionImpl.issueOTP(new IssueOTPListener() {

            class IssueOTPRunnable implements Runnable {
                private final String otp;
                private final List<OTPAuthenticationHistory> otpAuthenticationHistoryList;
                private final IssueOTPListener listener;
                private final Result result;

                IssueOTPRunnable(IssueOTPListener issueOTPListener, Result result, String otp, List<OTPAuthenticationHistory> otpAuthenticationHistoryList) {
                    this.listener = issueOTPListener;
                    this.result = result;
                    this.otp = otp;
                    this.otpAuthenticationHistoryList = otpAuthenticationHistoryList;
                }

                public void run() {
                    this.listener.onIssue(this.result, this.otp, this.otpAuthenticationHistoryList);
                }
            }

            public void onIssue(Result result, String OTP, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
                String resultMessage = result + " OTP : " + OTP + ", OTPAuthenticationHistoryList : " + OTPAuthenticationHistoryList;
                Log.d(Session.TAG, "issueOTP_callback " + resultMessage);
                Log.APICallback("void Session.issueOTP()", resultMessage);
                Session.reportResult("issueOTP", result);
                if (issueOTPListener != null) {
                    activity2.runOnUiThread(new IssueOTPRunnable(issueOTPListener, result, OTP, OTPAuthenticationHistoryList));
                }
            }
        });
    }

    /**
     * Looks up details for the given OTP. The result carries an OTPInfo and the current
     * RestrictOTPInput state.
     */
    public void requestOTPInfo(String OTP, RequestOTPInfoListener listener) {
        String strMsg = "Parameters\nOTP : " + OTP + ", listener : " + listener;
        Log.APICalled("void Session.requestOTPInfo()", strMsg);
        Log.d(TAG, strMsg);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -107003, "Activity is null");
            String resultMessage = result.toString();
            Log.d(TAG, "requestOTP_callback " + resultMessage);
            Log.APICallback("void Session.requestOTPInfo()", resultMessage);
            reportResult("requestOTPInfo", result);
            if (listener != null) {
                // Defaults built with the no-argument constructors: OTPInfo with empty fields, and
                // RestrictOTPInput with failCount 0 and an empty retry time.
                listener.onReceived(result, new OTPInfo(), new RestrictOTPInput());
                return;
            }
            return;
        }
        final RequestOTPInfoListener requestOTPInfoListener = listener;
        final Activity activity2 = activity;
        sessionImpl.requestOTPInfo(OTP, new RequestOTPInfoListener() {

            class OTPInfoRunnable implements Runnable {
                private final OTPInfo otpInfo;
                private final RestrictOTPInput restrictOTPInput;
                private final RequestOTPInfoListener listener;
                private final Result result;

                OTPInfoRunnable(RequestOTPInfoListener requestOTPInfoListener, Result result, OTPInfo otpInfo, RestrictOTPInput restrictOTPInput) {
                    this.listener = requestOTPInfoListener;
                    this.result = result;
                    this.otpInfo = otpInfo;
                    this.restrictOTPInput = restrictOTPInput;
                }

                public void run() {
                    this.listener.onReceived(this.result, this.otpInfo, this.restrictOTPInput);
                }
            }

            public void onReceived(Result result, OTPInfo OTPInfo, RestrictOTPInput restrictOTPInput) {
                String resultMessage = result + " OTPInfo : " + OTPInfo + " RestrictOTPInput : " + restrictOTPInput;
                Log.d(Session.TAG, "requestOTPInfo_callback " + resultMessage);
                Log.APICallback("void Session.requestOTPInfo()", resultMessage);
                Session.reportResult("requestOTPInfo", result);
                if (requestOTPInfoListener != null) {
                    activity2.runOnUiThread(new OTPInfoRunnable(requestOTPInfoListener, result, OTPInfo, restrictOTPInput));
                }
            }
        });
    }

    /**
     * Submits the OTP through SessionImpl. The callback returns only a Result and the
     * RestrictOTPInput state.
     */
    public void copyPlayerIDWithOTP(String OTP, CopyPlayerIDWithOTPListener listener) {
        String strMsg = "Parameters\nOTP : " + OTP + ", listener : " + listener;
        Log.APICalled("void Session.copyPlayerIDWithOTP()", strMsg);
        Log.d(TAG, strMsg);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -108003, "Activity is null");
            String resultMessage = result.toString();
            Log.d(TAG, "copyPlayerIDWithOTP_callback " + resultMessage);
            Log.APICallback("void Session.copyPlayerIDWithOTP()", resultMessage);
            reportResult("copyPlayerIDWithOTP", result);
            if (listener != null) {
                // The default RestrictOTPInput reports 0 failures and an empty retry time.
                listener.onCopy(result, new RestrictOTPInput());
                return;
            }
            return;
        }
        final CopyPlayerIDWithOTPListener copyPlayerIDWithOTPListener = listener;
        final Activity activity2 = activity;
        sessionImpl.copyPlayerIDWithOTP(OTP, new CopyPlayerIDWithOTPListener() {

            class CopyRunnable implements Runnable {
                private final CopyPlayerIDWithOTPListener listener;
                private final RestrictOTPInput restrictOTPInput;
                private final Result result;

                CopyRunnable(CopyPlayerIDWithOTPListener copyPlayerIDWithOTPListener, Result result, RestrictOTPInput restrictOTPInput) {
                    this.listener = copyPlayerIDWithOTPListener;
                    this.result = result;
                    this.restrictOTPInput = restrictOTPInput;
                }

                public void run() {
                    this.listener.onCopy(this.result, this.restrictOTPInput);
                }
            }

            public void onCopy(Result result, RestrictOTPInput restrictOTPInput) {
                String resultMessage = result + " RestrictOTPInput : " + restrictOTPInput;
                Log.d(Session.TAG, "copyPlayerIDWithOTP_callback " + result);
                Log.APICallback("void Session.copyPlayerIDWithOTP()", resultMessage);
                Session.reportResult("copyPlayerIDWithOTP", result);
                if (copyPlayerIDWithOTPListener != null) {
                    activity2.runOnUiThread(new CopyRunnable(copyPlayerIDWithOTPListener, result, restrictOTPInput));
                }
            }
        });
    }

    /**
     * These getters do no Activity or flag checks. Each asks SessionImpl for the value, logs it
     * and returns it unchanged, null included.
     */
    public String getPlayerID() {
        Log.APICalled("String session.getPlayerID()", null);
        String playerID = SessionImpl.getInstance().getPlayerID();
        String returnMessage = "playerID : " + playerID;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String session.getPlayerID()", returnMessage);
        return playerID;
    }

    public String getGameToken() {
        Log.APICalled("String Session.getGameToken()", null);
        String gameToken = SessionImpl.getInstance().getGameToken();
        String returnMessage = "gameToken : " + gameToken;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getGameToken()", returnMessage);
        return gameToken;
    }

    /**
     * The cipherType is passed straight to SessionImpl.getCipherData, and the returned Cipher is
     * logged through its toString.
     */
    public Cipher getCipherData(CipherType cipherType) {
        String strMsg = "Parameters\ncipherType : " + cipherType;
        Log.APICalled("Cipher Session.getCipherData()", strMsg);
        Log.d(TAG, strMsg);
        Cipher cipher = SessionImpl.getInstance().getCipherData(cipherType);
        String returnMessage = "cipher : " + cipher;
        Log.d(TAG, returnMessage);
        Log.APIReturn("Cipher Session.getCipherData()", returnMessage);
        return cipher;
    }

    /**
     * Unlike the neighbouring getters, this one asks ChannelManager, not SessionImpl, keyed by the
     * channel name given.
     */
    public String getChannelID(String channelName) {
        String strMsg = "Parameters\nchannel : " + channelName;
        Log.APICalled("String Session.getChannelID()", strMsg);
        Log.d(TAG, strMsg);
        String channelID = ChannelManager.getInstance().getChannelID(channelName);
        String returnMessage = "channelID : " + channelID;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getChannelID()", returnMessage);
        return channelID;
    }

    public String getCountryCode() {
        Log.APICalled("String Session.getCountryCode()", null);
        String countryCode = SessionImpl.getInstance().getCountryCode();
        String returnMessage = "countryCode : " + countryCode;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getCountryCode()", returnMessage);
        return countryCode;
    }

    public String getJoinedCountryCode() {
        Log.APICalled("String Session.getJoinedCountryCode()", null);
        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        String returnMessage = "JoinedCountryCode : " + joinedCountryCode;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getJoinedCountryCode()", returnMessage);
        return joinedCountryCode;
    }

    public String getIPAddress() {
        Log.APICalled("String Session.getIPAddress()", null);
        String ip = SessionImpl.getInstance().getClientIP();
        String returnMessage = "IP address : " + ip;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getIPAddress()", returnMessage);
        return ip;
    }

    public String getRegion() {
        Log.APICalled("String Session.getRegion()", null);
        String region = SessionImpl.getInstance().getRegion();
        String returnMessage = "region : " + region;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getRegion()", returnMessage);
        return region;
    }

    /**
     * Stores the world value in SessionImpl. getWorld reads it back, and removeWorld clears it
     * there.
     */
    public void setWorld(String world) {
        String strMsg = "Parameters\nworldID : " + world;
        Log.APICalled("void Session.setWorld()", strMsg);
        Log.d(TAG, strMsg);
        SessionImpl.getInstance().setWorld(world);
    }

    public String getWorld() {
        Log.APICalled("String Session.getWorld()", null);
        String world = SessionImpl.getInstance().getWorld();
        String returnMessage = "world : " + world;
        Log.d(TAG, returnMessage);
        Log.APIReturn("String Session.getWorld()", returnMessage);
        return world;
    }

    public void removeWorld() {
        Log.APICalled("void Session.removeWorld()", null);
        SessionImpl.getInstance().removeWorld();
    }

    /**
     * Delegates entirely to SessionImpl. The flag, the stored Activity and the singleton here are
     * left unchanged.
     */
    public void resetSession() {
        Log.APICalled("void Session.resetSession()", null);
        SessionImpl.getInstance().resetSession();
    }

    /**
     * Replaces the Activity that every later instance call reads. Passing null makes those calls
     * fail with their Activity-is-null Result.
     */
    public void setActivity(Activity activity) {
        String strMsg = "Parameters\nactivity : " + activity;
        Log.APICalled("void Session.setActivity()", strMsg);
        Log.d(TAG, strMsg);
        ActivityManager.getInstance().setActivity(activity);
    }

    /**
     * Static, so it works before createSession. With a null Activity nothing is broadcast and the
     * API log gets a null message.
     */
    public static void onCreated(Activity activity) {
        String strMsg = null;
        if (activity != null) {
            Intent intent = activity.getIntent();
            passIntentByBroadcast(activity, intent);
            strMsg = "Parameters\nnewConfig : " + intent;
        }
        Log.APICalled("void Session.onCreated()", strMsg);
    }

    /**
     * The broadcast happens whether or not a session exists. ActivityManager only receives the
     * intent once the flag is set.
     */
    public static void onNewIntent(Context context, Intent newConfig) {
        Log.APICalled("void Session.onNewIntent()", "Parameters\nnewConfig : " + newConfig);
        passIntentByBroadcast(context, newConfig);
        if (isCreateSession) {
            ActivityManager.getInstance().onNewIntent(newConfig);
        }
    }

    /**
     * The lifecycle hooks are reachable only through getInstance, which returns null until
     * initialize succeeds. Each forwards directly to ActivityManager.
     */
    public void onResume() {
        Log.APICalled("void Session.onResume()", null);
        ActivityManager.getInstance().onResume();
    }

    public void onPause() {
        Log.APICalled("void Session.onPause()", null);
        ActivityManager.getInstance().onPause();
    }

    public void onStop() {
        Log.APICalled("void Session.onStop()", null);
        ActivityManager.getInstance().onStop();
    }

    public void onDestroy() {
        Log.APICalled("void Session.onDestroy()", null);
        ActivityManager.getInstance().onDestroy();
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Log.APICalled("void Session.onConfigurationChanged()", "Parameters\nnewConfig : " + newConfig);
        ActivityManager.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Array items are appended with no separator. For example, code 7, permissions {"a","b"} and
     * results {0,-1} log "requestCode : 7, permissions : ab, grantResults : 0-1". Null arrays log
     * as empty.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StringBuilder sb = new StringBuilder();
        sb.append("Parameters\n");
        sb.append("requestCode : ").append(requestCode);
        sb.append(", permissions : ");
        if (permissions != null) {
            for (String permission : permissions) {
                sb.append(permission);
            }
        }
        sb.append(", grantResults : ");
        if (grantResults != null) {
            for (int grant : grantResults) {
                sb.append(grant);
            }
        }
        String strMsg = sb.toString();
        Log.APICalled("void Session.onRequestPermissionsResult()", strMsg);
        Log.d(TAG, strMsg);
        ActivityManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Logs the three values and forwards them unchanged to ActivityManager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String strMsg = "Parameters\nrequestCode : " + requestCode + "\nresultCode : " + resultCode + "\ndata : " + data;
        Log.APICalled("void Session.onActivityResult()", strMsg);
        Log.d(TAG, strMsg);
        ActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Private, so only SessionHolder can create the single instance.
     */
    private Session() {
    }

    /**
     * Forwards failed results to crash reporting, keyed by the API action name. Empty names, null
     * results and successes are skipped.
     */
    private static void reportResult(String actionName, Result result) {
        if (!TextUtils.isEmpty(actionName)) {
            if (result != null) {
                if (!result.isSuccess()) {
                    int code = result.getDetailCode();
                    // Detail codes -102101 and -102102 are never reported. Every other failure
                    // code is.
                    if (!(code == -102102 || code == -102101)) {
                        try {
                            // The reporter is found by class name at runtime, and its static
                            // reportPlatformLog(String, String, int, String) receives action,
                            // domain, detail code and message. Integer.TYPE matches the primitive
                            // int parameter. Any Exception, such as the class being absent, is
                            // swallowed, so reporting never changes the API's outcome.
                            Class.forName("net.zalvovan.crash.CrashReporter").getDeclaredMethod("reportPlatformLog", new Class[]{String.class, String.class, Integer.TYPE, String.class}).invoke(null, new Object[]{actionName, result.getDomain(), Integer.valueOf(result.getDetailCode()), result.getMessage()});
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebroadcasts an incoming intent inside the app. It acts only when the context, intent,
     * action and extras are all non-null.
     */
    private static void passIntentByBroadcast(Context context, Intent intent) {
        if (context != null) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(action);
                        // setPackage limits delivery to receivers in this app's own package.
                        broadcastIntent.setPackage(context.getPackageName());
                        broadcastIntent.putExtras(bundle);
                        // Takes the method name at index 3 of the current thread's stack trace as
                        // the sender name. A trace shorter than four frames leaves it as
                        // "unknown".
                        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                        String callerName = "unknown";
                        if (stackTrace.length >= 4) {
                            callerName = stackTrace[3].getMethodName();
                        }
                        broadcastIntent.putExtra("broadcastSenderName", callerName);
                        // Sent through the application context, so the broadcast does not depend
                        // on the Activity that was passed in.
                        context.getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
    }
}
