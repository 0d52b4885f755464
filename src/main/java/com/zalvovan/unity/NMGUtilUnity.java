/*
 * Static wrappers that let Unity read the time zone and device key from Util, logging each call.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Util;

public class NMGUtilUnity {
    private static final String TAG = NMGUtilUnity.class.getSimpleName();

    public static String nmg_util_getTimeZone() {
        Log.i(TAG, "nmg_util_getTimeZone");
        return Util.getTimeZone();
    }

    public static String nmg_util_getNMDeviceKey() {
        Log.i(TAG, "nmg_util_getNMDeviceKey");
        return Util.getNMDeviceKey();
    }
}
