/*
 * Reads logging settings from the session's string values through SessionImpl.getInstance().getUrl
 * and turns them into typed values with fallbacks. The URL getters return null when a value is
 * missing or is not a valid URL. The boolean flags check a country-specific key first, then a
 * general key, then a constant default. The per-id diet checks load comma-separated origin id
 * lists once into static sets, and report an id as diet unless that list contains it. Sizes and
 * counts are constants or are derived from a configured multiplier, and IV and key strings are
 * found by building the key name from a numeric postfix.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalvovan.core.SessionImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LogConfiguration {
    private static final String KEY_LOG_URL = "secureLogUrl";
    private static final String KEY_LOG_CONTEXT_URL = "logContextUrl";
    private static final String KEY_USE_DIET_GAME_LOG = "useDietGameLog";
    private static final String KEY_USE_DIET_GAME_LOG_IN_COUNTRY = "useDietGameLogInCountry";
    private static final String KEY_USE_DIET_PLATFORM_LOG = "useDietPlatformLog";
    private static final String KEY_USE_DIET_PLATFORM_LOG_IN_COUNTRY = "useDietPlatformLogInCountry";
    private static final String KEY_ORIGIN_GAME_LOG = "originGameLog";
    private static final String KEY_ORIGIN_PLATFORM_LOG = "originPlatformLog";
    private static final String KEY_SAVE_LOG_MAX_SIZE = "saveLogMaxSize";
    private static final String KEY_MID_ENABLED = "mid";

    private static final boolean DEFAULT_USE_DIET_GAME_LOG = false;
    /**
     * The default origin sets are used only when the configured list for that kind produced no
     * entries.
     */
    private static final Set<String> DEFAULT_ORIGIN_GAME_LOG = new HashSet<>(Arrays.asList("1-2"));
    private static final boolean DEFAULT_USE_DIET_PLATFORM_LOG = false;
    private static final Set<String> DEFAULT_ORIGIN_PLATFORM_LOG = new HashSet<>(Arrays.asList("1-2"));
    private static final int DEFAULT_REMOVE_LOG_SIZE = 1000;
    private static final int DEFAULT_SEND_LOG_COUNT = 50;
    private static final int DEFAULT_SAVE_LOG_MAX_SIZE = 1000;

    /**
     * These three values are used by LogContextSender to tag its requests and set NetworkHelper's
     * retry count and backoff multiplier; LOG_MAX_RETRIES_DEFAULT also caps the sender's own
     * attempt counter.
     */
    static final String REQUEST_QUEUE_TAG = "Log";
    static final int LOG_MAX_RETRIES_DEFAULT = 2;
    static final float LOG_MAX_MULTI_DEFAULT = 2.0f;


    public static String getLogUrl()
    {
        String logUrl = SessionImpl.getInstance().getUrl(KEY_LOG_URL);
        if (TextUtils.isEmpty(logUrl)) {
            return null;
        }

        // URLUtil.isValidUrl rejects strings without a recognised scheme prefix, so callers get
        // null both for a missing value and for a malformed one.
        if (!URLUtil.isValidUrl(logUrl)) {
            return null;
        }

        return logUrl;
    }


    public static String getLogContextUrl()
    {
        String logContextUrl = SessionImpl.getInstance().getUrl(KEY_LOG_CONTEXT_URL);
        if (TextUtils.isEmpty(logContextUrl)) {
            return null;
        }

        if (!URLUtil.isValidUrl(logContextUrl)) {
            return null;
        }

        return logContextUrl;
    }


    public static boolean isDietGameLog()
    {
        // A non-empty country value wins even when it is not "true": any other text parses as
        // false and the general key is never consulted.
        String value = SessionImpl.getInstance().getUrl(KEY_USE_DIET_GAME_LOG_IN_COUNTRY);
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        }

        value = SessionImpl.getInstance().getUrl(KEY_USE_DIET_GAME_LOG);
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        }

        return DEFAULT_USE_DIET_GAME_LOG;
    }


    public static boolean isDietPlatformLog()
    {
        String value = SessionImpl.getInstance().getUrl(KEY_USE_DIET_PLATFORM_LOG_IN_COUNTRY);
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        }

        value = SessionImpl.getInstance().getUrl(KEY_USE_DIET_PLATFORM_LOG);
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        }

        return DEFAULT_USE_DIET_PLATFORM_LOG;
    }


    /**
     * Static lazy cache shared by both per-id checks. The flag is set once after both lists are
     * read and is never reset, so later changes to the session values are not picked up.
     */
    private static boolean isInitOriginLog = false;
    private static Set<String> originGameLog = new HashSet<>();
    private static Set<String> originPlatformLog = new HashSet<>();


    public static boolean isDietGameLog(int majorLogId, int minorLogId)
    {
        if (isDietGameLog()) {
            initOriginLog();

            // The id is built as major, dash, minor, e.g. 3 and 7 give "3-7". It must match a
            // configured entry exactly, because entries are not trimmed: "2-1, 3-7" stores " 3-7",
            // which does not match.
            String logId = majorLogId+"-"+minorLogId;
           
            // An empty set means the origin key was missing or empty, so the built-in default list
            // decides instead.
            if (originGameLog.isEmpty()) {
                return !DEFAULT_ORIGIN_GAME_LOG.contains(logId);
            }

            // Returns true, meaning diet, for every id not in the configured origin list.
            return !originGameLog.contains(logId);
        }

        return false;
    }


    public static boolean isDietPlatformLog(int majorLogId, int minorLogId)
    {
        if (LogConfiguration.isDietPlatformLog()) {
            initOriginLog();

            String logId = majorLogId+"-"+minorLogId;

            if (originPlatformLog.isEmpty()) {
                return !DEFAULT_ORIGIN_PLATFORM_LOG.contains(logId);
            }

            return !originPlatformLog.contains(logId);
        }

        return false;
    }


    private static void initOriginLog()
    {
        if (!isInitOriginLog) {

            String strGameLog = SessionImpl.getInstance().getUrl(KEY_ORIGIN_GAME_LOG);
            if (!TextUtils.isEmpty(strGameLog)) {
                // split drops trailing empty strings but keeps inner ones, so "a,,b" adds an empty
                // entry that no built id can match.
                String[] gameLog = strGameLog.split(",");
                for (int i = 0; i < gameLog.length; ++i) {
                    originGameLog.add(gameLog[i]);
                }
            }

            String strPlatformLog = SessionImpl.getInstance().getUrl(KEY_ORIGIN_PLATFORM_LOG);
            if (!TextUtils.isEmpty(strPlatformLog)) {
                String[] platformLog = strPlatformLog.split(",");
                for (int i = 0; i < platformLog.length; ++i) {
                    originPlatformLog.add(platformLog[i]);
                }
            }

            isInitOriginLog = true;
        }
    }

    
    public static int getRemoveLogSize()
    {
        return DEFAULT_REMOVE_LOG_SIZE;
    }

    
    public static int getSendLogCount()
    {
        return DEFAULT_SEND_LOG_COUNT;
    }


    public static String getIV(int postfix)
    {
        // For postfix 3 the looked-up name is "IV_3". A missing value yields an empty string,
        // which LogContextSender treats as a failure for that response.
        String key = "IV_"+postfix;
        String value = SessionImpl.getInstance().getUrl(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return "";
    }


    public static String getKey(int postfix)
    {
        String key = "KEY_"+postfix;
        String value = SessionImpl.getInstance().getUrl(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return "";
    }


    public static int getSaveLogMaxSize()
    {
        // The configured number is a multiplier of DEFAULT_SEND_LOG_COUNT (50). For example, "20"
        // gives 50 * 20 = 1000. Values below 1 give 50, values above 1000 give 50 * 1000 = 50000,
        // and missing or non-numeric text also gives 50000.
        String value = SessionImpl.getInstance().getUrl(KEY_SAVE_LOG_MAX_SIZE);
        if (!TextUtils.isEmpty(value)) {
            int size = 0;
            try {
                size = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return DEFAULT_SEND_LOG_COUNT * DEFAULT_SAVE_LOG_MAX_SIZE;
            }

            if (size < 1) {
                return DEFAULT_SEND_LOG_COUNT * 1;
            }
            else if (size > 1000) {
                return DEFAULT_SEND_LOG_COUNT * DEFAULT_SAVE_LOG_MAX_SIZE;
            }
            else {
                return DEFAULT_SEND_LOG_COUNT * size;
            }
        }

        return DEFAULT_SEND_LOG_COUNT * DEFAULT_SAVE_LOG_MAX_SIZE;
    }


    static boolean isMidEnabled() {
        String value = SessionImpl.getInstance().getUrl(KEY_MID_ENABLED);
        // Boolean.parseBoolean returns false for null or any text other than "true" (case
        // ignored), so a missing key means disabled.
        return Boolean.parseBoolean(value);
    }
}
