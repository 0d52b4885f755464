package com.zalvovan.emailauth;

import android.text.TextUtils;

/**
 * EmailAuth 로그인 토큰. expiresIn 은 만료 시각 (ms).
 */
public class EmailAuthToken {
    public String accessToken = "";
    public long expiresIn = 0;
    public String userKey = "";

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && expiresIn > System.currentTimeMillis();
    }
}
