/*
 * Builds platform log events for the email-auth flows. Each static method puts the game code and
 * its event fields into a map and hands it to LogImpl.sendPlatformLog with a fixed pair of
 * numbers. sendNewVersion passes SDK_VERSION and LOG_ID; the others pass 1 and a per-event number:
 * 52 sign-in, 53 auto sign-in, 54 email send, 56 password change, 57 recovery email.
 */
package com.zalvovan.emailauth;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class EmailAuthLog {
    /**
     * Used only by sendNewVersion, as the first two arguments to sendPlatformLog.
     */
    public static final int SDK_VERSION = 6;
    public static final int LOG_ID = 1;

    /**
     * The game code comes from the caller here, while every other method reads it from
     * ConfigurationImpl.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("kitName", kitName);
        messages.put("version", version);
        messages.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_ID, messages);
    }
    /**
     * Shares event 52 with the three-argument overload but leaves out the type and UI id keys
     * instead of sending empty values.
     */
    public static void signIn(int emailAuthLoginResult) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        messages.put("email_login_result", emailAuthLoginResult);
        LogImpl.getInstance().sendPlatformLog(1, 52, messages);
    }

    public static void signIn(int emailAuthLoginResult, int emailAuthLoginType, String emailAuthUITid) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        messages.put("email_login_result", emailAuthLoginResult);
        messages.put("email_login_type", emailAuthLoginType);
        messages.put("email_ui_tid", emailAuthUITid);
        LogImpl.getInstance().sendPlatformLog(1, 52, messages);
    }

    /**
     * EmailAuthImpl.autoSignIn logs 0 on success, its own negative codes for local failures, and
     * the server's resultCode for server failures.
     */
    public static void autoSignIn(int emailAuthAutoLoginResult) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        messages.put("email_auto_login_result", emailAuthAutoLoginResult);
        LogImpl.getInstance().sendPlatformLog(1, 53, messages);
    }

    /**
     * Both sendEmail overloads use event 54; this one leaves out the email_ui_tid key.
     */
    public static void sendEmail(int emailAuthSendType, String emailAuthTid) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        messages.put("email_send_type", emailAuthSendType);
        messages.put("email_tid", emailAuthTid);
        LogImpl.getInstance().sendPlatformLog(1, 54, messages);
    }

    public static void sendEmail(int emailAuthSendType, String emailAuthTid, String emailAuthUITid) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        messages.put("email_send_type", emailAuthSendType);
        messages.put("email_tid", emailAuthTid);
        messages.put("email_ui_tid", emailAuthUITid);
        LogImpl.getInstance().sendPlatformLog(1, 54, messages);
    }

    /**
     * The result code and UI id are sent as given, with no checks on either.
     */
    public static void changePassword(int emailAuthChangePasswordResult, String emailAuthUITid) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        messages.put("email_change_password_result", emailAuthChangePasswordResult);
        messages.put("email_ui_tid", emailAuthUITid);
        LogImpl.getInstance().sendPlatformLog(1, 56, messages);
    }

    /**
     * Recovery-email results are logged under the key email_set_submail_result, with event 57.
     */
    public static void setRecoveryEmail(int emailAuthSetSubmailResult, String emailAuthUITid) {
        Map<String, Object> messages = new HashMap<>();
        messages.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        messages.put("email_set_submail_result", emailAuthSetSubmailResult);
        messages.put("email_ui_tid", emailAuthUITid);
        LogImpl.getInstance().sendPlatformLog(1, 57, messages);
    }
}
