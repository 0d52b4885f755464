/*
 * Sends push-related platform logs through LogImpl and records API calls through Log.APICalled.
 * The init block runs on first access of the object and loads plugin classes, the configuration
 * XML and platform constants before any send, but only when ActivityManager has an application
 * context. Each event method builds its parameter map with makeLogDesc and sends it under LOG_ID
 * and LOG_DETAIL_ID, whereas sendNewVersion builds its own map and sends it under SDK_VERSION.
 */
package com.zalvovan.pushnotification.impl

import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl

object PushNotificationLog {
    private const val tag = "PushNotificationLog"
    private const val LOG_ID = 401
    private const val LOG_DETAIL_ID = 1
    private const val SDK_VERSION = 6

    // Loads plugin classes, configuration and platform constants before any log is sent
    init {
        val activityManager = ActivityManager.getInstance()
        // When the context is null, all of this setup is skipped, and later sends go out without
        // it.
        activityManager.applicationContext?.let { applicationContext ->
            com.zalvovan.core.ClassLoader.getInstance().loadOnlyPluginClass(applicationContext)
            ConfigurationImpl.getInstance().initWithXml()
            val configuration = PlatformDetails.Configuration(
                com.zalvovan.Configuration.getGameCode(),
                com.zalvovan.Configuration.getZone(),
                com.zalvovan.Configuration.getMajorVersion(),
                com.zalvovan.Configuration.getSDKType()
            )
            PlatformDetails.onlyLoadConstant(applicationContext, configuration)
        }
    }

    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val param = HashMap<String, String?>().apply {
            put("kitName", kitName)
            put("version", version)
            put("gameCode", gameCode)
        }
        // The map holds only the three string values put above and is cast to the map type that
        // sendPlatformLog takes.
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_DETAIL_ID, param as HashMap<String, Any>)
    }

    /**
     * Builds the shared event map with a fixed service group and service code. instanceId and
     * value are added only when non-null, so a missing one is an absent key rather than a null
     * entry. Example: receivePush("g", "p1", null) yields GameCode=g, serviceGroupCode=Push,
     * serviceCode=PushKit, eventType=RECEIVED, instanceId=p1.
     */
    private fun makeLogDesc(gameCode: String, eventType: String, instanceId: String? = null, value: Int? = null): HashMap<String, Any> {
        val param = HashMap<String, Any>().apply {
            put("GameCode", gameCode)
            put("serviceGroupCode", "Push")
            put("serviceCode", "PushKit")
            put("eventType", eventType)
            instanceId?.let { put("instanceId", it) }
            value?.let { put("value", value) }
        }
        return param
    }

    /**
     * Sends only the game code and UPDATE_DEVICE, with no instance ID and no value.
     */
    fun updatePush(gameCode: String) {
        val param = makeLogDesc(gameCode, "UPDATE_DEVICE")
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, param)
    }

    fun receivePush(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "receivePush")
        val param = makeLogDesc(gameCode, "RECEIVED", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, param)
    }

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "clickNotification")
        val param = makeLogDesc(gameCode, "CLICK", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, param)
    }

    fun dismissNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "dismissNotification")
        val param = makeLogDesc(gameCode, "DISMISS", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, param)
    }

    fun disable(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "disable")
        val param = makeLogDesc(gameCode, "PUSH_OFF", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, param)
    }

    fun foreground(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "foreground")
        val param = makeLogDesc(gameCode, "RECEIVED_RUN", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, param)
    }

    fun printAPICalledLog(returnType: String, vararg params: Any?): String {
        val stackTraceElements = Thread.currentThread().stackTrace
        // Takes the method name from the stack frame at index 3, and falls back to unknownMethod
        // when the stack has fewer than four frames.
        val methodName = if (stackTraceElements != null && stackTraceElements.size >= 4) {
            stackTraceElements[3].methodName
        } else {
            "unknownMethod"
        }

        val apiName = "$returnType $methodName"
        var parameters: String? = null
        if (params.isNotEmpty()) {
            val builder = StringBuilder("Parameters")
            for (arg in params) {
                // A Pair whose first item is a String prints as name : value. Any other argument
                // prints as its simple class name and its value, and a null argument prints as
                // null : null. Example: ("void", "userId" to "u1", 5) gives Parameters, then
                // userId : u1, then Integer : 5, each on its own line.
                if (arg is Pair<*, *> && arg.first is String) {
                    builder.append("\n" + arg.first + " : " + arg.second)
                } else {
                    builder.append("\n" + (arg?.javaClass?.simpleName) + " : " + arg)
                }
            }
            parameters = builder.toString()
        }

        // parameters stays null when no params are passed, and the returned apiName has the form
        // "void register".
        com.zalvovan.Log.APICalled(apiName, parameters)
        return apiName
    }
}
