package com.zalvovan.emailauth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * EmailAuth 의 토큰, 값, 요청 실행.
 */
public class EmailAuthAPI {
    private final Context context;
    private final String clientId;
    private final EmailAuthToken token = new EmailAuthToken();
    private final Map<String, Object> values = new HashMap<>();

    public EmailAuthAPI(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        values.put("emailAddress", EmailAuthDataManager.getEmailAddress(context));
    }

    Context getContext() {
        return context;
    }

    String getClientId() {
        return clientId;
    }

    public EmailAuthToken getToken() {
        return token;
    }

    public int execute(Request request) {
        return new Executor(request, this).execute();
    }

    /** 저장된 값 중 keys 에 해당하는 값 (로그인 결과의 emailAddress, loginType ... 과 setValues 로 넘겨받은 값) */
    public Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> map = new HashMap<>();
        if (keys == null) {
            return map;
        }
        synchronized (values) {
            for (String key : keys) {
                if (values.containsKey(key)) {
                    map.put(key, values.get(key));
                }
            }
        }
        return map;
    }

    public void setValues(Map<String, Object> newValues) {
        if (newValues == null) {
            return;
        }
        synchronized (values) {
            values.putAll(newValues);
        }
    }

    Object getValue(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }
}
