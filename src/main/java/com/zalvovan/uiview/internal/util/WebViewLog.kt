package com.zalvovan.uiview.internal.util

import com.zalvovan.core.LogImpl

class WebViewLog {

    companion object {
        private const val SDK_VERSION = 6

        /**
         * Platform Log Group (New Kit Version)
         * @param kitName Kit 이름,
         * @param version SDK 버전,
         * @param gameCode GameCode
         */
        fun sendNewVersion(kitName: String, version: String, gameCode: String){
            // SDK_VERSION goes as the log's own argument, separate from the version field in
            // params.
            var params = hashMapOf<String, Any>(Pair("kitName", kitName), Pair("version", version), Pair("gameCode", gameCode))
            LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, params)
        }
    }

}
