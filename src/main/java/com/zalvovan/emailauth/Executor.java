package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthContents;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EmailAuth 요청 하나를 실행한다: 로그인 / 계정 설정 / 복구 메일 설정은 웹뷰 (EmailAuth 서버의 페이지), 토큰 갱신은 서버 요청.
 */
public class Executor {
    private static final String TAG = Executor.class.getName();

    /** EmailAuth 서버 (GMC2 constant) */
    private static final String EMAIL_AUTH_URL = "emailAuthUrl";
    /** autoSignIn 의 토큰 갱신 (V2 내부 요청) */
    private static final int ACTION_REFRESH_TOKEN = 99;

    public interface EmailAuthViewListener {
        void onResult(Response response);
    }

    private final Request request;
    private final EmailAuthAPI emailAuthAPI;
    private final AtomicBoolean answered = new AtomicBoolean(false);

    public Executor(Request request, EmailAuthAPI emailAuthAPI) {
        this.request = request;
        this.emailAuthAPI = emailAuthAPI;
    }

    /**
     * @return 1 실행됨 (결과는 request.callback 으로), -1 초기화되지 않음, -2 request 가 null, -3 지원하지 않는 action
     */
    public int execute() {
        if (request == null) {
            return -2;
        }
        Activity activity = ActivityManager.getInstance().getActivity();
        String url = SessionImpl.getInstance().getUrl(EMAIL_AUTH_URL);
        if (emailAuthAPI == null || activity == null || TextUtils.isEmpty(url)) {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return -1;
        }

        final String trackingId = UUID.randomUUID().toString();
        switch (request.action) {
            case EmailAuth.AUTHENTICATE:
                showWebView(page(url, "authenticate", trackingId), trackingId);
                return 1;
            case EmailAuth.ACCOUNT_SETTING:
                showWebView(page(url, "accountSetting", trackingId), trackingId);
                return 1;
            case EmailAuth.SET_RECOVERY_EMAIL:
                showRecoveryEmailDialog(activity, page(url, "recoveryEmail", trackingId), trackingId);
                return 1;
            case EmailAuth.REFRESH_ACCESS_TOKEN:
            case ACTION_REFRESH_TOKEN:
                refreshToken(url);
                return 1;
            default:
                Log.w(TAG, "execute: not supported action " + request.action);
                return -3;
        }
    }

    private String page(String url, String path, String trackingId) {
        Uri.Builder builder = Uri.parse(url).buildUpon().appendPath(path)
                .appendQueryParameter("clientId", emailAuthAPI.getClientId())
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .appendQueryParameter("trackingId", trackingId);
        String accessToken = emailAuthAPI.getToken().accessToken;
        if (!TextUtils.isEmpty(accessToken)) {
            builder.appendQueryParameter("accessToken", accessToken);
        }
        return builder.build().toString();
    }

    private void showWebView(String url, String trackingId) {
        final EmailAuthViewListener viewListener = new EmailAuthViewListener() {
            @Override
            public void onResult(Response response) {
                respond(response);
            }
        };
        // 페이지의 nm<gameCode>://emailauth/callback (취소) 을 받는다
        EmailAuthV2Impl.getInstance().setEmailAuthViewListener(viewListener);

        WebView.contents(new EmailAuthContents(url, trackingId)).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(WebViewState state, WebViewResult result) {
                if (state == WebViewState.CLOSED) {
                    if (result.getResultCode() == 0) {
                        if (request.action == EmailAuth.AUTHENTICATE) {
                            onAuthenticated(result.getData());
                        } else {
                            respond(0, result.getMessage(), null);
                        }
                    } else {
                        respond(canceledCode(result.getResultCode()), result.getMessage(), null);
                    }
                } else if (state == WebViewState.FAILED) {
                    respond(result.getResultCode(), result.getMessage(), null);
                }
            }
        }).show();
    }

    private void showRecoveryEmailDialog(final Activity activity, final String url, final String trackingId) {
        String emailAddress = EmailAuthDataManager.getEmailAddress(emailAuthAPI.getContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RecoveryEmailDialog(activity, android.R.style.Theme_Translucent_NoTitleBar, emailAddress, new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        if (response.resultCode == 0) {
                            showWebView(url, trackingId);
                        } else {
                            respond(canceledCode(response.resultCode), response.resultMessage, null);
                        }
                    }
                }).show();
            }
        });
    }

    /** 사용자 취소 (-1) 는 -20{action}004 */
    private int canceledCode(int resultCode) {
        return resultCode == -1 ? -(2000000 + request.action * 1000 + 4) : resultCode;
    }

    /** 로그인 페이지의 결과 (nm<gameCode>://nmwebview/authenticate?...) 를 토큰으로 저장 */
    private void onAuthenticated(Object data) {
        if (!(data instanceof Map)) {
            respond(-(2000000 + request.action * 1000 + 5), "authenticate result is empty", null);
            return;
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            values.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        long expiresIn = 0;
        try {
            expiresIn = System.currentTimeMillis() + Long.parseLong(String.valueOf(values.get("expiresIn"))) * 1000L;
        } catch (NumberFormatException e) {
            Log.w(TAG, "expiresIn : " + values.get("expiresIn"));
        }
        saveToken(String.valueOf(values.get("userKey")), String.valueOf(values.get("accessToken")),
                String.valueOf(values.get("refreshToken")), expiresIn);
        Context context = emailAuthAPI.getContext();
        EmailAuthDataManager.setEmailAddress(context, String.valueOf(values.get("emailAddress")));
        values.put("expiresIn", expiresIn);
        emailAuthAPI.setValues(values);
        respond(0, "Success", values);
    }

    private void saveToken(String userKey, String accessToken, String refreshToken, long expiresIn) {
        EmailAuthToken token = emailAuthAPI.getToken();
        token.userKey = userKey;
        token.accessToken = accessToken;
        token.expiresIn = expiresIn;
        Context context = emailAuthAPI.getContext();
        EmailAuthDataManager.setUserKey(context, userKey);
        EmailAuthDataManager.setAccessToken(context, accessToken);
        EmailAuthDataManager.setRefreshToken(context, refreshToken);
        EmailAuthDataManager.setExpiresIn(context, expiresIn);
    }

    /** POST {emailAuthUrl}/token : refreshToken 으로 새 accessToken 을 받는다 */
    private void refreshToken(String url) {
        final Context context = emailAuthAPI.getContext();
        JSONObject body = new JSONObject();
        try {
            body.put("clientId", emailAuthAPI.getClientId());
            body.put("userKey", emailAuthAPI.getToken().userKey);
            Object accessToken = request.params != null ? request.params.get("accessToken") : null;
            body.put("accessToken", accessToken != null ? accessToken : emailAuthAPI.getToken().accessToken);
            body.put("refreshToken", EmailAuthDataManager.getRefreshToken(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkHelper<JSONObject> helper = new NetworkHelper<>(Uri.parse(url).buildUpon().appendPath("token").build().toString(),
                "POST", NetworkHelper.getCONVERTER_JSON_OBJECT());
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        helper.addHeaders(headers);
        helper.execute(body, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject json) {
                int errorCode = json == null ? -1 : json.optInt("errorCode", -1);
                if (errorCode != 0) {
                    String message = json == null ? result.getMessage() : json.optString("errorMessage", result.getMessage());
                    respond(errorCode == -1 ? result.getCode() : errorCode, message, null);
                    return Unit.INSTANCE;
                }
                JSONObject data = json.optJSONObject("resultData");
                if (data == null) {
                    respond(-(2000000 + request.action * 1000 + 5), "resultData is empty", null);
                    return Unit.INSTANCE;
                }
                long expiresIn = System.currentTimeMillis() + data.optLong("expiresIn") * 1000L;
                saveToken(emailAuthAPI.getToken().userKey, data.optString("accessToken"),
                        data.optString("refreshToken", EmailAuthDataManager.getRefreshToken(context)), expiresIn);
                respond(0, "Success", null);
                return Unit.INSTANCE;
            }
        });
    }

    private void respond(int resultCode, String resultMessage, Map<String, Object> resultData) {
        Response response = new Response();
        response.resultCode = resultCode;
        response.resultMessage = resultMessage;
        response.resultData = resultData;
        respond(response);
    }

    private void respond(Response response) {
        if (!answered.compareAndSet(false, true)) {
            return;
        }
        if (request.callback != null) {
            request.callback.onReceived(response);
        }
    }
}
