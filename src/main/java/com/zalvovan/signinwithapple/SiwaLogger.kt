/*
 * Wraps a private Logger tagged with the kit name and version. e and w forward only when the
 * device reports a network connection; otherwise they write a debug line that keeps just the error
 * code. d and i always forward. BaseLogger supplies Logger with a default context of session,
 * configuration and device fields.
 */
package com.zalvovan.signinwithapple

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

/**
 * SignInWithApple kit 내부 로거 유틸리티
 * <pre>
 * SignInWithApple 에러 로그와 관련된 정보들은 이 클래스를 통해서 수집된다.
 * 네트워크가 연결되어 있지 않으면 에러/경고 로그 대신 디버그 로그만 남긴다.
 * </pre>
 */
object SiwaLogger {

    private const val LOGGER_TAG = "SignInWithApple"
    private const val KIT_NAME = "SignInWithApple"

    /**
     * Public error code that callers can pass to e or w.
     */
    const val ERROR_AUTHENTICATE = "SIWA_AUTHENTICATE_ERROR"

    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.8.0.1.2")) {

        /**
         * Connectivity is checked on every access, with no caching. Before API 23 it uses
         * activeNetworkInfo.isConnected. From API 23 on it returns true if the active network has
         * any of the five listed transports. Any exception gives false, including the cast that
         * fails when the application context is null.
         */
        val isNetworkConnected: Boolean
            get() {
                val context = ActivityManager.getInstance().applicationContext
                try {
                    val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    if (Build.VERSION.SDK_INT < 23) {
                        val netInfo = cm.activeNetworkInfo

                        // A null netInfo falls through to false.
                        if (null != netInfo) {
                            return netInfo.isConnected
                        }
                    } else {
                        val nc = cm.getNetworkCapabilities(cm.activeNetwork)
                        for (transportType in intArrayOf(
                            NetworkCapabilities.TRANSPORT_WIFI,
                            NetworkCapabilities.TRANSPORT_CELLULAR,
                            NetworkCapabilities.TRANSPORT_BLUETOOTH,
                            NetworkCapabilities.TRANSPORT_ETHERNET,
                            NetworkCapabilities.TRANSPORT_VPN,
                        )) {
                            // nc is null when there is no active network, so the loop never
                            // returns true.
                            if (null != nc
                                && nc.hasTransport(transportType)
                            ) {
                                return true
                            }
                        }
                    }
                } catch (ignore: Exception) {
                }
                return false
            }

        override fun makeDefaultContext() = hashMapOf<String, Any?>().apply {

            val session = SessionImpl.getInstance()
            val configuration = ConfigurationImpl.getInstance()
            val activityManager = ActivityManager.getInstance()
            // Zone values are mapped: "real" becomes "prod" and "dev" becomes "cp-dev". Any other
            // value passes unchanged, and null becomes "".
            val zone = configuration.zone?.let {
                when (it) {
                    "real" -> "prod"
                    "dev" -> "cp-dev"
                    else -> it
                }
            } ?: ""

            // Each key is passed through LogConst.contextKey before being stored.
            put(LogConst.contextKey("playerId"), session.playerID)
            put(LogConst.contextKey("worldId"), session.world)
            put(LogConst.contextKey("region"), session.region)
            put(LogConst.contextKey("zone"), zone)
            put(LogConst.contextKey("language"), configuration.language)
            put(LogConst.contextKey("joinedCountryCode"), session.joinedCountryCode)
            put(LogConst.contextKey("countryCode"), session.countryCode)
            put(LogConst.contextKey("gameCode"), configuration.gameCode)
            // The device identifier is the Android ID read from the application context.
            put(LogConst.contextKey("udid"), Utils.getAndroidID(activityManager.applicationContext))
        }
    }

    @JvmStatic
    fun e(message: String, errorCode: String, meta: HashMap<String, Any?>? = null) {
        if (BaseLogger.isNetworkConnected) {
            BaseLogger.e(message, errorCode, meta)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, meta: HashMap<String, Any?>? = null) {
        if (BaseLogger.isNetworkConnected) {
            BaseLogger.w(message, errorCode, meta)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    /**
     * Debug and info lines skip the connectivity check.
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
