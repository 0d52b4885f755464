/*
 * A `Logger` for the "Core" context that supplies default context fields for its log entries.
 * `makeDefaultContext` shortens the configured zone, maps the configured market name to a short
 * code, and gathers player, world, region, language, country, game code and Android ID into a new
 * map on each call. Because values are read per call, they follow the current session and
 * configuration.
 */
package com.zalvovan.log;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import java.util.HashMap;

/**
 * The type CoreLog.
 */
public class CoreLog extends Logger {

    /** A map from market names to market codes. */
    public static HashMap<String, String> marketMap = new HashMap<String, String>() {
        {
            // Lookups are case-sensitive and exact; a name not listed here yields an empty market
            // code.
            put("googleplay", "GGL");
            put("kakaomarket", "KKM");
            put("kakaoshop", "KKS");
            put("onestore", "TST");
            put("alipay", "ALP");
            put("weixin", "LTC");
            put("qq", "QQ");
            put("baidu", "BID");
            put("huawei", "LHW");
            put("lenovo", "LLV");
        }
    };

    /**
     * Instantiates a new Core log.
     *
     * @param loggerName The logger name
     * @param context    The logger context
     */
    private CoreLog(String loggerName, LogContext context) {
        super(loggerName, context);
    }

    /**
     * Instantiates a new Core log.
     *
     * @param context the log context
     */
    private CoreLog(LogContext context) {
        super(context);
    }

    /**
     * Instantiates a new Core log.
     * Constructs the Core logger with the Core log context.
     */
    public CoreLog() {
        // The logger name and version string are fixed here.
        super(new LogContext("Core", "4.8.1.3"));
    }

    @Override
    public HashMap<String, Object> makeDefaultContext() {

        String zone = Configuration.getZone();
        String shortZone;
        // `equalsIgnoreCase` is called on the literal, so a null zone passes through unchanged.
        // Examples: "DEV" becomes "cp-dev", "Real" becomes "prod", and "stage" stays "stage".
        if ("dev".equalsIgnoreCase(zone)) {
            shortZone = "cp-dev";
        } else if ("real".equalsIgnoreCase(zone)) {
            shortZone = "prod";
        } else {
            shortZone = zone;
        }

        final String strMarket = Configuration.getMarket();
        String market = "";
        // Example: "googleplay" gives "GGL", while "GooglePlay", null or "" give "".
        if (strMarket != null && strMarket.length() > 0) {
            if (marketMap.containsKey(strMarket)) {
                market = marketMap.get(strMarket);
            }
        }
        // The anonymous map's initializer can only capture effectively final locals, and
        // `shortZone` is assigned in several branches.
        final String finalZone = shortZone;
        // The double-brace initializer builds a new anonymous `HashMap` subclass on every call.
        return new HashMap<String, Object>() {{
            put(LogConst.contextKey("playerId"), SessionImpl.getInstance().getPlayerID());
            put(LogConst.contextKey("worldId"), SessionImpl.getInstance().getWorld());
            put(LogConst.contextKey("region"), SessionImpl.getInstance().getRegion());
            put(LogConst.contextKey("zone"), finalZone);
            put(LogConst.contextKey("language"), ConfigurationImpl.getInstance().getLanguage());
            put(LogConst.contextKey("joinedCountryCode"), SessionImpl.getInstance().getJoinedCountryCode());
            put(LogConst.contextKey("countryCode"), SessionImpl.getInstance().getCountryCode());
            put(LogConst.contextKey("gameCode"), ConfigurationImpl.getInstance().getGameCode());
            put(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()));
        }};
    }
}
