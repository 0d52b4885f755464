package com.zalvovan.logger

/**
 * Log 설정 값
 */
object LogConst {
    /**
     * Namespace for label keys; CONTEXT_KIT, CONTEXT_KITVERSION, ERRORCODE and contextKey all
     * build on it, so changing it renames every label.
     */
    @JvmStatic
    val PREFIX = "labels"
    @JvmStatic
    val LEVEL = "log.level"
    @JvmStatic
    val TIMESTAMP = "@timestamp"
    @JvmStatic
    val MESSAGE = "message"

    /**
     * context 생성시 label 정보
     */
    @JvmStatic
    val CONTEXT_KIT = "$PREFIX.kit"
    @JvmStatic
    val CONTEXT_KITVERSION = "$PREFIX.kitVersion"
    @JvmStatic
    val ERRORCODE = "$PREFIX.errorCode"

    /**
     * Unlike the label keys above, this key has no PREFIX namespace.
     */
    @JvmStatic
    val LOGTIME = "logTime"

    @JvmStatic
    fun contextKey(key: String): String {
        // Example: contextKey("kit") gives "labels.kit", the same key as CONTEXT_KIT.
        return PREFIX + "." + key
    }

    /**
     * properties 설정 key
     */

    // logging server url
    @JvmStatic
    val KEY_URL = "url"

    // logging server authentication
    @JvmStatic
    val KEY_AUTHENTICATE = "authenticate"

    // logging validation day
    @JvmStatic
    val KEY_VALIDATEDAY = "validateDay"

    /**
     * logging 에 사용되는 저장 값
     */
    @JvmStatic
    val PREF_NAME = "_logger"
    @JvmStatic
    val PREF_KEY_LASTTIME = "nm_log_monitoring_last_send_time"

    /**
     * log 태그
     */
    @JvmStatic
    val TAG_INFORMATION = "INFO"

    @JvmStatic
    val LOG_TAG_VERBOSE = "VERBOSE"
    @JvmStatic
    val LOG_TAG_DEBUG = "DEBUG"
    @JvmStatic
    val LOG_TAG_WARNING = "WARNING"
    @JvmStatic
    val LOG_TAG_ERROR = "ERROR"

    /**
     * 임시 line separator
     */
    val TEMP_NEWLINE = "<_N>"
}
