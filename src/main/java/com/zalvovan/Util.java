package com.zalvovan;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.Utils;

public class Util {
    public static String getTimeZone() {
        return Utils.getTimeZone();
    }

    public static String getNMDeviceKey() {
        return Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext());
    }
}
