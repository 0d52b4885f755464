/*
 * Builds parameter maps for notice events and sends each one through the shared platform logger
 * under one log id, always including the current game code.
 */
package com.zalvovan.uiview.contents.internal.notice

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

object NoticeLog {
    private const val LOG_ID = 102

    internal fun sendDeepLinkLog() {
        val param: HashMap<String, Any> = hashMapOf("GameCode" to Configuration.getGameCode(), "NoticeKey" to 0)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 14, param)
    }

    internal fun sendRunGameLog(runGameCode: String) {
        val param: HashMap<String, Any> = hashMapOf("GameCode" to Configuration.getGameCode(), "RunGameCode" to runGameCode)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 27, param)
    }

    internal fun sendClosedLog(openedTime: Long) {
        // RemainTime is the milliseconds elapsed since openedTime. For example, opening at 1000
        // and closing at 4500 gives 3500.
        val param: HashMap<String, Any> = hashMapOf("GameCode" to Configuration.getGameCode(), "RemainTime" to System.currentTimeMillis() - openedTime)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 13, param)
    }
}
