/*
 * Builds log payloads tagged with the game code and sends them through LogImpl.sendPlatformLog.
 */
package com.zalvovan.googlesignin

import com.zalvovan.core.LogImpl

class GoogleSignInLog {
    private val SDK_VERSION = 6
    private val GOOGLE = 1000

    fun sendPlayerStats(gameCode: String, stats: Map<String, Any>) {
        // The stats are copied into a new mutable map, so the caller's map is not changed. A
        // gameCode key already in the stats is overwritten.
        val logData = stats.toMutableMap()
        logData["gameCode"] = gameCode

        LogImpl.getInstance().sendPlatformLog(GOOGLE, 1, logData)
    }

    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val logData = HashMap<String, Any>()
        logData["kitName"] = kitName
        logData["version"] = version
        logData["gameCode"] = gameCode

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logData)
    }
}
