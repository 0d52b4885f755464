package com.zalvovan.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 4.5.2 릴리즈에서 비활성 되었습니다.
 */
@Deprecated
public class ReferralReceiver extends BroadcastReceiver {

    static final String TAG = "REFERRER";

    @Override
    @Deprecated
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Install referrer is not supported since 4.5.2.");
    }

    /**
     * referral url 을 생성합니다.
     * <p>
     * 사용법
     *
     * <pre>
     * {@code
     * Intent.parseUri(ReferralReceiver.makeReferralUrl(url, adKey), 0).setPackage("com.android.vending");
     * }
     * </pre>
     *
     * </p>
     *
     * @param url 기존 구글 마켓 url
     * @param adKey 광고키
     * @return referral url
     */
    @Deprecated
    public static String makeReferralUrl(String url, int adKey) {
        // Null or empty input is returned unchanged, so a null url gives back null.
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, "url is null or empty.");
            return url;
        }
        if (!url.contains("market://")) {
            Log.d(TAG, "google market이 아니므로 referrer를 추가하지 않습니다.");
            return url;
        }
        String referrer = "serviceName=netmarbles&" + "adKey=" + adKey;
        // Encoding turns = into %3D and & into %26, so the whole referrer stays one query value;
        // if encoding fails, the raw text is used.
        try {
            referrer = URLEncoder.encode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder referralUrl = new StringBuilder();
        referralUrl.append(url).append("&referrer=").append(referrer);
        Log.d(TAG, "referralUrl : " + referralUrl.toString());
        return referralUrl.toString();
    }
}
