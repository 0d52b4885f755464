package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.util.Utils;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class Utility {
    private static final String TAG = "Utility";
    private static final Random random = new Random();

    // ADID 를 미리 조회해 둔다 (Purchase 생성 시 캐시 값 사용)
    public static void initADID(Activity activity) {
        Utils.getAdvertisingId(activity.getApplicationContext(), null);
    }

    // App set ID 를 미리 조회해 둔다
    public static void initAppSetId(Activity activity) {
        Utils.getAppSetId(activity.getApplicationContext(), null);
    }

    public static String mapToJsonString(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    // AndroidManifest.xml 의 application meta-data 값
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getMetaData: " + e.getMessage());
        }
        return null;
    }

    public static boolean isDevZone() {
        String zone = ConfigurationImpl.getInstance().getZone();
        return "dev".equalsIgnoreCase(zone) || "alpha".equalsIgnoreCase(zone);
    }

    /**
     * SDK 에서 발급하는 트랜잭션 ID. 첫 자리가 prefix 숫자 (9: SDK 발급 - 서버 발급 ID 와 구분)
     * prefix 1자리 + 시각(ms, 12자리) + 난수 5자리 = 18자리 (long 범위)
     */
    public static long generateTransactionId(int prefix) {
        long millis = System.currentTimeMillis() % 1000000000000L;
        return prefix * 100000000000000000L + millis * 100000L + random.nextInt(100000);
    }
}
