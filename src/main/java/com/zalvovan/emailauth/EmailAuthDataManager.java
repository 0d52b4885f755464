package com.zalvovan.emailauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EmailAuthDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.EmailAuth";
    public static final String KEY_VERSION = "ZalvovanS.EmailAuthVersion";
    public static final String KEY_EXPIRES_IN = "ZalvovanS.EmailAuthExpiresIn";
    public static final String KEY_EMAIL_ADDRESS = "ZalvovanS.EmailAuthEmailAddress";
    public static final String KEY_USER_KEY = "ZalvovanS.EmailAuthUserKey";
    public static final String KEY_ACCESS_TOKEN = "ZalvovanS.EmailAuthAccessToken";
    public static final String KEY_REFRESH_TOKEN = "ZalvovanS.EmailAuthRefreshToken";

    private static SharedPreferences preferences;

    public static void createPreference(Context context) {
        if (EmailAuthDataManager.preferences == null) {
            EmailAuthDataManager.preferences = context.getSharedPreferences(SETTING_FILENAME, 0);
        }
    }

    private static void setString(Context context, String key, String value) {
        if (context == null)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = EmailAuthDataManager.preferences.edit();
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    private static String getString(Context context, String key, String defaultValue) {
        if (context == null)
            return defaultValue;

        createPreference(context);

        return EmailAuthDataManager.preferences.getString(key, defaultValue);
    }

    public static void setVersion(Context context, String version) {
        setString(context, KEY_VERSION, version);
    }

    public static String getVersion(Context context) {
        return getString(context, KEY_VERSION, "1.0.0");
    }

    public static void setExpiresIn(Context context, long expiresIn) {
        if (context == null)
            return;

        createPreference(context);
        EmailAuthDataManager.preferences.edit().putLong(KEY_EXPIRES_IN, expiresIn).commit();
    }

    public static long getExpiresIn(Context context) {
        if (context == null)
            return 0;

        createPreference(context);
        return EmailAuthDataManager.preferences.getLong(KEY_EXPIRES_IN, 0);
    }

    public static void setEmailAddress(Context context, String emailAddress) {
        setString(context, KEY_EMAIL_ADDRESS, emailAddress);
    }

    public static String getEmailAddress(Context context) {
        return getString(context, KEY_EMAIL_ADDRESS, "");
    }

    public static void setUserKey(Context context, String userKey) {
        setString(context, KEY_USER_KEY, userKey);
    }

    public static void setAccessToken(Context context, String accessToken) {
        setString(context, KEY_ACCESS_TOKEN, accessToken);
    }

    public static void setRefreshToken(Context context, String refreshToken) {
        setString(context, KEY_REFRESH_TOKEN, refreshToken);
    }

    public static String getRefreshToken(Context context) {
        return getString(context, KEY_REFRESH_TOKEN, "");
    }
}
