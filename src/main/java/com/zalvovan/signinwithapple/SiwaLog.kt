/*
 * Sends a platform log with id 6 and weight 1 that records the kit name, kit version and game
 * code.
 */
package com.zalvovan.signinwithapple

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/**
 * SDK의 사용 현황을 로깅하는 객체
 */
object SiwaLog {

    /**
     * SDK의 버전을 로깅
     */
    fun sendNewVersion() {

        hashMapOf<String, Any?>().also {
            it["kitName"] = "SignInWithApple"
            // This fixed version string matches the one SiwaLogger passes to its LogContext.
            it["version"] = "4.8.0.1.2"
            it["gameCode"] = Configuration.getGameCode()
        }.let {
            LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, it)
        }
    }

    private const val LOG_ID_SDK_VERSION = 6
}
