/*
 * Logging front end for the Facebook kit that sends everything through one private Logger
 * subclass, BaseLogger. Errors and warnings are sent in full only when the device reports an
 * active network. When it does not, they shrink to a debug line that keeps the error code but
 * drops the message and extras. BaseLogger supplies a default context of session, configuration
 * and device fields. Its connectivity check uses a different ConnectivityManager API depending on
 * the Android version.
 */
package com.zalvovan.facebook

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

object FacebookLogger {
    /**
     * These constants are meant for the errorCode argument of e and w.
     */
    @JvmField val ERROR_LOGIN: String = "FACEBOOK_LOGIN_ERROR"
    @JvmField val ERROR_GRAPH_RESPONSE: String = "FACEBOOK_GRAPH_RESPONSE_ERROR"
    @JvmField val WARNING_TOKEN_REFRESH: String = "FACEBOOK_TOKEN_REFRESH_WARNING"
    @JvmField val WARNING_JSON_PARSING: String = "FACEBOOK_JSON_PARSING_WARNING"

    private const val KIT_NAME = "Facebook"
    private const val LOGGER_TAG = KIT_NAME

    /**
     * For example, e("x", ERROR_LOGIN) while offline only logs "[Network disconnection]
     * FACEBOOK_LOGIN_ERROR" at debug level.
     */
    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        val logger = BaseLogger
        if (logger.isNetworkConnected()) {
            logger.e(message, errorCode, extra)
        } else {
            logger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        val logger = BaseLogger
        if (logger.isNetworkConnected()) {
            logger.w(message, errorCode, extra)
        } else {
            logger.d("[Network disconnection] $errorCode")
        }
    }

    /**
     * Debug and info messages skip the network check entirely.
     */
    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }

    /**
     * The kit name is used both as the log tag and as the LogContext name.
     */
    private object BaseLogger: Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.8.0.1.2")) {
        override fun makeDefaultContext(): HashMap<String, Any?> {
            val configuration = ConfigurationImpl.getInstance()
            val session = SessionImpl.getInstance()
            val appConfig = ConfigurationImpl.getInstance()
            // "dev" becomes "cp-dev" and "real" becomes "prod"; any other zone passes through
            // unchanged, and a null zone becomes an empty string.
            val zone = when (configuration.zone) {
                "dev" -> "cp-dev"
                "real" -> "prod"
                else -> configuration.zone ?: ""
            }

            return hashMapOf(
                LogConst.contextKey("playerId") to session.getPlayerID(),
                LogConst.contextKey("worldId") to session.getWorld(),
                LogConst.contextKey("region") to session.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to appConfig.language,
                LogConst.contextKey("joinedCountryCode") to session.getJoinedCountryCode(),
                LogConst.contextKey("countryCode") to session.getCountryCode(),
                LogConst.contextKey("gameCode") to appConfig.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(
                    ActivityManager.getInstance().applicationContext
                )
            )
        }

        fun isNetworkConnected(): Boolean {
            // Without an application context the device counts as offline.
            val context = ActivityManager.getInstance().applicationContext ?: return false
            try {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Below API 23 the deprecated activeNetworkInfo is checked; from API 23 the
                // capabilities of activeNetwork are inspected instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val activeNetworkInfo = manager.activeNetworkInfo

                    return activeNetworkInfo != null && activeNetworkInfo.isConnected
                } else {
                    val network = manager.activeNetwork
                    val networkCapabilities = manager.getNetworkCapabilities(network)
                    val transports = intArrayOf(
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                        NetworkCapabilities.TRANSPORT_WIFI,
                        NetworkCapabilities.TRANSPORT_BLUETOOTH,
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                        NetworkCapabilities.TRANSPORT_VPN
                    )
                    // Connected means the active network has at least one of these five
                    // transports. Null capabilities, as when there is no active network, yield
                    // false.
                    for (transport in transports) {
                        if (networkCapabilities != null && networkCapabilities.hasTransport(transport)) {
                            return true
                        }
                    }

                    return false
                }
            } catch (ignored: Exception) {
            }

            return false
        }
    }
}
