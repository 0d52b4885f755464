package com.zalvovan.emailauth;

import java.util.Map;

/**
 * EmailAuth.execute 의 요청. action 은 EmailAuth.AUTHENTICATE / ACCOUNT_SETTING / SET_RECOVERY_EMAIL ...
 */
public class Request {
    public int action;
    public Map<String, Object> params;
    public Callback callback;
}
