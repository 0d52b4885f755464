package com.zalvovan.unity.facebook;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends platform logs. The first argument of sendPlatformLog selects the log type.
 */
class FacebookLog {

    /**
     * Log type identifiers passed as the first argument of sendPlatformLog.
     */
    private static final int SDK_VERSION = 6;
    private static final int FACEBOOK_DEEP_LINK = 7777;

    /**
     * Send new version.
     *
     * @param kitName   the kit name
     * @param version   the version
     * @param gameCode  the game code
     */
    static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("kitName", kitName);
        data.put("version", version);
        data.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, data);
    }

    static void sendFacebookDeepLinkLog(Map<String, Object> data) {
        LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, data);
    }
}
