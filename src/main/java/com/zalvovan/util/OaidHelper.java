package com.zalvovan.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Huawei OAID. Huawei ads identifier SDK 의 AdvertisingIdClient 를 reflection 으로 호출 (background thread).
 */
public class OaidHelper {
    public interface OaidCallback {
        void onReceived(String oaid);
    }

    public static void getOaid(final Context context, final OaidCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String oaid = "";
                try {
                    Class<?> client = Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient");
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    Method getId = info.getClass().getMethod("getId");
                    Object id = getId.invoke(info);
                    oaid = id == null ? "" : id.toString();
                } catch (Exception e) {
                    android.util.Log.w("OaidHelper", "getOaid : " + e);
                }
                callback.onReceived(oaid);
            }
        }).start();
    }
}
