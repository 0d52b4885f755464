/*
 * Routes the GoogleSignIn kit's log calls through one private Logger subclass, which tags entries
 * and supplies a default context of player, world, region, zone, language, country codes, game
 * code and device id, read from the session and configuration singletons. Errors and warnings
 * reach that logger only while an active network has one of the listed transports. Otherwise they
 * shrink to a debug line that carries just the error code. Debug and info messages pass straight
 * through.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

import java.util.HashMap

object GoogleSignInLogger {

    private const val KIT_NAME = "GoogleSignIn"
    private const val LOGGER_TAG = "GoogleSignIn"

    /**
     * Public code strings for e() and w(). When offline, only the code survives, for example as
     * "[Network disconnection] GOOGLE_SIGN_IN_JSON_PARSING_WARNING".
     */
    const val ERROR_VALIDATE_RESPONSE = "GOOGLE_SIGN_IN_VALIDATE_RESPONSE_ERROR"

    const val WARNING_JSON_PARSING = "GOOGLE_SIGN_IN_JSON_PARSING_WARNING"
    const val WARNING_GET_GAME_PLAYERS = "GOOGLE_SIGN_IN_GET_GAME_PLAYERS_WARNING"
    const val WARNING_CHECK_PLAYER_STATS = "GOOGLE_SIGN_IN_CHECK_PLAYER_STATS_WARNING"

    /**
     * The single shared Logger behind every public method here. LOGGER_TAG and KIT_NAME hold the
     * same string, used once as the tag and once as the kit name in the LogContext.
     */
    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.8.0.1.2")) {

        /**
         * Returns false when the application context is unset or any exception is thrown, so an
         * unknown state counts as offline.
         */
        fun isNetworkConnected(): Boolean {
            try {
                if (ActivityManager.getInstance().applicationContext == null) {
                    return false
                }

                val context = ActivityManager.getInstance().applicationContext!!
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // Below API 23 the older NetworkInfo check is used. From API 23 the capabilities
                // of activeNetwork are inspected, since that property exists only from that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val activeNetwork = cm.activeNetworkInfo

                    return activeNetwork != null && activeNetwork.isConnected
                } else {
                    val activeNetwork = cm.getNetworkCapabilities(cm.activeNetwork)
                    val transports = intArrayOf(
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                        NetworkCapabilities.TRANSPORT_WIFI,
                        NetworkCapabilities.TRANSPORT_BLUETOOTH,
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                        NetworkCapabilities.TRANSPORT_VPN
                    )

                    // Null capabilities, meaning no active network, fall through to false.
                    // Otherwise any one of the five transports counts as connected, whether or not
                    // the network has been validated.
                    if (activeNetwork != null) {
                        for (transport in transports) {
                            if (activeNetwork.hasTransport(transport)) {
                                return true
                            }
                        }
                    }
                }
            } catch (ex: Exception) {

            }

            return false
        }

        /**
         * Builds a fresh map on each call, so session changes show up in later entries. The zone
         * is renamed: "real" becomes "prod", "dev" becomes "cp-dev", any other non-empty zone is
         * kept, and null or empty becomes "".
         */
        override fun makeDefaultContext(): HashMap<String, Any?> {
            var zone = ConfigurationImpl.getInstance().zone

            zone = if (!zone.isNullOrEmpty()) {
                when (zone) {
                    "real" -> "prod"
                    "dev" -> "cp-dev"
                    else -> zone
                }
            } else {
                ""
            }

            val session = SessionImpl.getInstance()
            val config = ConfigurationImpl.getInstance()

            // The udid lookup is passed the application context as it stands, which is nullable
            // and is not checked here.
            return hashMapOf(
                LogConst.contextKey("playerId") to session.playerID,
                LogConst.contextKey("worldId") to session.world,
                LogConst.contextKey("region") to session.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to config.language,
                LogConst.contextKey("joinedCountryCode") to session.joinedCountryCode,
                LogConst.contextKey("countryCode") to session.countryCode,
                LogConst.contextKey("gameCode") to config.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }
    }

    /**
     * The connectivity check runs before each report. Offline errors are not queued or retried:
     * message and extra are dropped, and only the code reaches the debug log.
     */
    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    /**
     * Same offline rule as e(), at warning level.
     */
    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    /**
     * Debug and info skip the connectivity check entirely.
     */
    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }
}
