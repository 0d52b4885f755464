/*
 * Sends a one-shot app-open log and a zone-change log as platform logs to the real-zone log
 * server. Loading the object first runs configuration setup on the ConfigurationImpl singleton.
 * sendAppOpenLogWhenForeground posts a delayed check on the main looper. If the process is then in
 * the foreground, it calls sendAppOpenLog, which is guarded by isSentAppOpenLog and builds its
 * zone, SDK type and game code map inside the advertising id callback. Both senders end in
 * sendPlatformLogToRealZone, which counts the log, wraps the map in the LogId/LogDetailId JSON
 * envelope and hands a one-element array to LogManager.
 */
package com.zalvovan.log.impl

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.util.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppOpenLogManager {

    private val TAG = AppOpenLogManager::class.java.name

    /**
     * Both logs share LogId 4 and are told apart by detail id: 6 for app open, 7 for a zone
     * change.
     */
    private const val LOG_ID_APP_OPEN = 4
    private const val LOG_DETAIL_ID_APP_OPEN = 6
    private const val LOG_DETAIL_ID_CHANGED_ZONE = 7

    /**
     * Manifest meta-data key whose value, when present, replaces the built-in log host chosen by
     * SDK type.
     */
    private const val META_APP_START_LOG_URL = "com.zalvovan.log.AppStartLogUrl"
    private const val REAL_LOG_URL = "https://netmarbleslog.zalvovan.com"
    private const val REAL_LOG_URL_NCHINA = "https://nmslog.galaxymx.com"

    /**
     * Built lazily on the first delayed send. Its looper is the main one, so posted checks run on
     * the main thread.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs once, when the object is first accessed, so configuration setup happens before any
     * method here executes.
     */
    init {
        initConfiguration()
    }

    private fun initConfiguration() {
        android.util.Log.v("AOLManager", "initConfiguration")
        ConfigurationImpl.getInstance().apply {
            initWithXml()
            disableUseLogIfRealZone()
            disableUsePushIfNChina()
            setDefaultLanguage()
            checkDynamicConfiguration()
        }
    }

    /**
     * Set before the advertising id callback runs, so a second call made while the first is
     * pending also returns early. Nothing in this object resets it.
     */
    var isSentAppOpenLog = false

    fun sendAppOpenLog() {
        Log.d(TAG, "sendAppOpenLog")

        // Without an application context nothing is sent and the flag stays false, so a later call
        // can still send.
        val context = ActivityManager.getInstance().applicationContext ?: run {
            Log.w(TAG, "ActivityManager.getInstance().applicationContext is null")
            return
        }

        if (isSentAppOpenLog) {
            Log.d(TAG, "isSentAppOpenLog")
            return
        }
        isSentAppOpenLog = true

        // The log is built and sent only from inside this callback, after the advertising id
        // lookup calls back; the flag is already true by then.
        Utils.getAdvertisingId(context) {
            Log.d(TAG, "sendAppOpenLog complete")

            val logDataMap = hashMapOf(
                    "zone" to Configuration.getZone(),
                    "SDKType" to Configuration.getSDKType().toString(),
                    "GameCode" to Configuration.getGameCode()
            )
            sendPlatformLogToRealZone(LOG_ID_APP_OPEN, LOG_DETAIL_ID_APP_OPEN, logDataMap)
        }
    }

    fun sendZoneChangedLog() {
        val zone = Configuration.getZone()
        Log.d(TAG, "sendZoneChangedLog : $zone")

        // The real zone gets no zone-changed log. Any other zone string is sent with detail id 7.
        if (zone == "real") {
            Log.d(TAG, "SKIP: real zone")
            return
        }

        val logDataMap: MutableMap<String, String> = HashMap()
        logDataMap["zone"] = zone
        logDataMap["SDKType"] = Configuration.getSDKType().toString()
        logDataMap["GameCode"] = Configuration.getGameCode()

        sendPlatformLogToRealZone(LOG_ID_APP_OPEN, LOG_DETAIL_ID_CHANGED_ZONE, logDataMap)
    }

    fun sendAppOpenLogWhenForeground(delayMs: Long) {
        Log.d(TAG, "sendAppOpenLogWhenForeground")

        val context = ActivityManager.getInstance().applicationContext ?: run {
            Log.w(TAG, "ActivityManager.getInstance().applicationContext is null")
            return
        }

        // Foreground is checked after the delay, not now. For example, with the 500 ms used at
        // process start, a launch not yet in the foreground by then gets no app-open log from this
        // call.
        handler.postDelayed({
            if (isForeground(context)) {
                sendAppOpenLog()
            } else {
                Log.d(TAG, "is not foreground")
            }
        }, delayMs)
    }

    /**
     * True only when this process's own entry in the running list has IMPORTANCE_FOREGROUND. A
     * null context, a missing service or a null list each yield an empty list, and so false.
     */
    internal fun isForeground(context: Context?): Boolean {
        val myPid: Int = android.os.Process.myPid()
        val runningAppProcesses: List<android.app.ActivityManager.RunningAppProcessInfo>
        val activityManager: android.app.ActivityManager? = context?.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        if (activityManager != null) {
            runningAppProcesses = activityManager.runningAppProcesses ?: listOf()
        } else {
            runningAppProcesses = listOf()
        }

        for (appProcess in runningAppProcesses) {
            if (appProcess.pid == myPid && appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    /**
     * Counts the log with LogDataManager before building it, so the count rises even if the JSON
     * puts fail.
     */
    internal fun sendPlatformLogToRealZone(logId: Int, logDetailId: Int, logDataMap: Map<String, Any?>? = null) {
        val context = ActivityManager.getInstance().applicationContext

        LogDataManager.addPlatformLogCount(context)

        var serialNumber = "0"

        val logDataJsonObj = JSONObject()

        try {
            logDataJsonObj.put("I_LogId", logId)
            logDataJsonObj.put("I_LogDetailId", logDetailId)
            logDataJsonObj.put("I_PCSeq", serialNumber)
            // A null map is replaced by an empty HashMap before conversion, so I_LogDes is still
            // put.
            logDataJsonObj.put("I_LogDes", logDataMap?.let { Utils.toJSON(it) } ?: Utils.toJSON(HashMap<String, Any>()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val logDataObj: JSONObject = LogManager.getInstance().makeOriginLog(1, logDataJsonObj)
        val jsonArray = JSONArray()
        jsonArray.put(logDataObj)

        // The meta-data value wins. Without it, NChina SDKs use the second built-in host and every
        // other SDK type uses the first.
        val logUrl = Utils.getMetaDataString(context, META_APP_START_LOG_URL)
                ?: if (Configuration.getSDKType() == Configuration.SDKType.NChina) REAL_LOG_URL_NCHINA else REAL_LOG_URL

        LogManager.getInstance().sendLogListToServer("origin", jsonArray, logUrl)
    }
}
