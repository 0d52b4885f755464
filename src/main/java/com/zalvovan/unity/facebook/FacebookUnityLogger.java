/*
 * Logger for the Facebook Unity plug-in that fills each entry with session and configuration
 * details. It adds logNetworkCheck, which swaps a message at or above the configured write level
 * for a network-disconnection entry when the device has no usable connection. FacebookImpl creates
 * it in initLogger and calls logNetworkCheck.
 */
package com.zalvovan.unity.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.LogLevel;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import java.util.HashMap;

class FacebookUnityLogger extends Logger {
    // Json Parsing Failed
    public static String WARNING_JSON_PARSING = "FACEBOOK_JSON_PARSING_WARNING";

    /**
     * The logger name and the context both use "FacebookUnity"; the channel name goes only into
     * the context.
     */
    public FacebookUnityLogger(String channelName) {
        super("FacebookUnity", new LogContext("FacebookUnity", channelName));
    }

    @Override
    public HashMap<String, Object> makeDefaultContext() {
        SessionImpl session = SessionImpl.getInstance();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();

        // "dev" is logged as "cp-dev" and "real" as "prod"; any other zone is logged as it is.
        String zone = configuration.getZone();
        switch (zone) {
            case "dev":
                zone = "cp-dev";
                break;
            case "real":
                zone = "prod";
                break;
        }

        HashMap<String, Object> context = new HashMap<>();
        // Values are read from the session and configuration each time the context is built, under
        // keys formed by LogConst.contextKey.
        context.put(LogConst.contextKey("playerId"), session.getPlayerID());
        context.put(LogConst.contextKey("worldId"), session.getWorld());
        context.put(LogConst.contextKey("region"), session.getRegion());
        context.put(LogConst.contextKey("zone"), zone);
        context.put(LogConst.contextKey("language"), configuration.getLanguage());
        context.put(LogConst.contextKey("joinedCountryCode"), session.getJoinedCountryCode());
        context.put(LogConst.contextKey("countryCode"), session.getCountryCode());
        context.put(LogConst.contextKey("gameCode"), configuration.getGameCode());
        context.put(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()));

        return context;
    }

    /**
     * Any exception, including a missing connectivity service, counts as not connected.
     */
    private boolean isNetworkConnected() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // From API 23 the active network's capabilities are checked for Bluetooth, cellular,
            // Ethernet, VPN or Wi-Fi transport. No active network, or a network with none of these
            // transports, gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities == null) return false;

                int[] transports = new int[] {
                        NetworkCapabilities.TRANSPORT_BLUETOOTH,
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                        NetworkCapabilities.TRANSPORT_VPN,
                        NetworkCapabilities.TRANSPORT_WIFI,
                };

                for (int transport : transports) {
                    if (capabilities.hasTransport(transport)) return true;
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * network가 끊긴 경우를 필터링하는 logNetworkCheck method를 구현한다. 사용하려면 log method대신 logNetworkCheck를 사용한다.
     *
     * @param logLevel 로그레벨
     * @param message 로그 메시지
     * @param errorCode 넷마블 정의 에러 코드
     */
    public void logNetworkCheck(LogLevel logLevel, String message, String errorCode) {
        // Example: with a write level of Warning, an Error raised while offline is logged at Debug
        // as a disconnection entry that keeps only the error code. A Debug message goes to log
        // unchanged whether or not the device is online.
        if (logLevel.getValue() >= getConfig().getWriteLogLevel().getValue() && !isNetworkConnected()) {
            log("[Network disconnection] $errorCode", null, LogLevel.Debug, errorCode, null);
        } else {
            log(message, null, logLevel, errorCode, null);
        }
    }
}
