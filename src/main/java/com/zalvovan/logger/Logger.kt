/*
 * Formats each message with a bracketed prefix for logcat, keeps lower-level messages in a shared
 * in-memory history, and, for a message at or above writeLogLevel, writes one JSON record
 * (message, error code, history and context maps) through AES256 into its own file under
 * filesDir/_monitoringLog. init must run before any logging that reaches the file or the history,
 * because applicationContext and logFormatter are lateinit. Messages at or above sendLogLevel, and
 * foreground starts at most once an hour, cancel and re-enqueue a delayed SendLogWorker job tagged
 * "NML" that needs a network. All history and file work runs on one single-thread executor, so
 * logBuffer is touched only from that thread.
 */
package com.zalvovan.logger

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Each instance pairs an optional tag with a LogContext: the tag and context.kitName() go into the
 * console prefix, and context.p seeds every written record's map.
 */
open class Logger constructor(val tag: String?, var context: LogContext) {
    constructor(context: LogContext) : this(null, context)

    companion object {
        private lateinit var applicationContext: Context
        // Serves both as the first prefix element and as the WorkManager tag, so
        // cancelAllWorkByTag clears every request that sendLog enqueued.
        val logTag = "NML"

        @JvmStatic
        val config = LoggerConfig()
        @JvmStatic
        val commonParams = HashMap<String, Any?>()

        var url: URL? = null
            get() = field
            internal set(value){
                field = value
            }

        // Holds up to config.bufferCount timestamped lines below writeLogLevel; they are folded
        // into the next written record and then cleared.
        private val logBuffer = ArrayList<String>()
        private val addBufferExecutor = Executors.newSingleThreadExecutor()
        internal var lifeCycleObserver : LoggerLifeCycleObserver? = null
        private lateinit var logFormatter : SimpleDateFormat

        // A new formatter on each call, fixed to UTC with a literal Z; for example, time 0 formats
        // as 1970-01-01T00:00:00.000Z.
        private fun getServerFormatter() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }

        @JvmStatic
        var authenticateValue : String? = null
            set(value) {
                // Values already starting with the prefix in any case are kept: "basic xyz" stays
                // as given, "xyz" becomes "BASIC xyz" and null becomes "BASIC ".
                val prefix = "BASIC "
                if (value != null && value.startsWith(prefix, ignoreCase = true)) {
                    field = value
                } else {
                    field = String.format("${prefix}%s", value ?: "")
                }
                // Every assignment, null included, also passes the final value to
                // AES256.setSecretKey.
                AES256.setSecretKey(field)
            }

        // Millis of the last send; 0 until set, so the first foreground check always passes the
        // one-hour throttle.
        private var sendLogTime = 0L

        var lastContext : LogContext? = null

        @JvmStatic
        fun init(context: Context, url: URL)
        {
            applicationContext = context
            Logger.url = url

            // The observer is made once; later init calls only replace the context, url and
            // formatter. The closure is posted to the main looper rather than run here.
            if (lifeCycleObserver == null) {
                lifeCycleObserver = LoggerLifeCycleObserver()
                Handler(Looper.getMainLooper()).post(LoggerCompanionInitClosure2)
            }

            logFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        }

        // With appStateChanged true it is throttled: with sendLogTime at 10:00, a start at 10:30
        // gives 1,800,000 ms and returns, while one at 11:01 schedules. Calls with false always
        // reschedule.
        private fun sendLog(appStateChanged: Boolean) {

            if (appStateChanged && ((System.currentTimeMillis() - sendLogTime) < 3600000)) {
                return
            }

            val context = applicationContext
            WorkManager.getInstance(context).let {
                // Cancelling first means each call restarts the delay, so a burst of high-level
                // logs pushes the upload back to periodSeconds after the last one.
                it.cancelAllWorkByTag(logTag)


                // The credential and url are copied into the input data when the job is scheduled,
                // not when it runs.
                val data = Data.Builder()
                        .putString(LogConst.KEY_URL, url?.toString())
                        .putString(LogConst.KEY_AUTHENTICATE, authenticateValue)
                        .putInt(LogConst.KEY_VALIDATEDAY, config.validationDay)
                        .build()

                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                val req = OneTimeWorkRequest.Builder(SendLogWorker::class.java)
                        .addTag(logTag)
                        .setConstraints(constraints)
                        .setInitialDelay(config.periodSeconds.toLong(), TimeUnit.SECONDS)
                        .setInputData(data)
                        .build()

                it.enqueue(req)
            }
        }

        // Sets only the in-memory time; enterForeground overwrites it from preferences on each
        // start.
        fun updateSendLogTime(time: Long) {
            sendLogTime = time
        }
    }

    class LoggerLifeCycleObserver: Application(), LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun enterBackground() {
            Log.i("Logger", "logger into background!")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun enterForeground() {
            Log.i("Logger", "logger into foreground!")

            // The persisted time is read before sendLog so the one-hour throttle also holds across
            // process restarts.
            val sp = applicationContext.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
            (sp.getLong(LogConst.PREF_KEY_LASTTIME,0L)).let {
                Logger.sendLogTime = it
            }
            sendLog(true)
        }
    }

    /**
     * With debug off, error and warning calls at or above writeLogLevel show errorCode on the
     * console in place of the message; the file still gets the message.
     */
    fun e(message: String, errorCode: String) = log(message, null, LogLevel.Error, errorCode,null)

    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>?) = log(message, null, LogLevel.Error, errorCode,extra)

    fun w(message: String, errorCode: String) = log(message, null, LogLevel.Warning, errorCode,null)

    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>?) = log(message, null, LogLevel.Warning, errorCode,extra)

    fun d(message: String) = log(message, null, LogLevel.Debug, null,null)

    fun i(message: String) = log(message, null, LogLevel.Info, null,null)

    /**
     * A null message becomes an empty string, and the prefix marks the entry in the console tag
     * list.
     */
    fun methodCall(message: String?) = log(message ?: "", "MethodCall", LogLevel.Debug, null,null)

    fun methodFinish(message: String?) = log(message ?: "", "MethodFinish", LogLevel.Debug, null,null)

    fun log(message: String, prefix: String?, level: LogLevel, errorCode:String?, extra: HashMap<String, Any?>?){
        // With tag "Net", kit name "K", level Debug and prefix "MethodCall" this gives
        // [NML|Net|K|<LOG_TAG_DEBUG>|MethodCall].
        val options = mutableListOf<String>().also {
            it.add(logTag)
            tag?.let{tag ->  it.add(tag)}
            context.kitName().let { kitName -> it.add(kitName) }
            makeTypeString(level).let{ typeStr -> it.add(typeStr)}
            prefix?.let{prefixStr-> it.add(prefixStr)}
        }.joinToString(separator = "|", prefix = "[", postfix = "]")

        val methodInfo = getMethodInfo()

        if(config.debug) {
            val printMessage = "$options $message $methodInfo"
            printLog(level, printMessage)
        } else {
            // Below writeLogLevel the message is printed; at or above it, the error code or
            // ERROR_UNKNOWN is printed.
            val printMessage = "$options ${if(level >= config.writeLogLevel) errorCode ?: "ERROR_UNKNOWN" else message}"
            printLog(level, printMessage)
        }

        // Records and history are kept only on API levels above KitKat and only while
        // config.enable is set.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if(config.enable) {
                this.addBuffer(message, methodInfo, level, errorCode,extra)
            }
        }

    }

    /**
     * The level decides the branch: lower levels only add a line to the history, higher ones build
     * a context map and write a record from the message plus that history.
     */
    fun addBuffer(message: String?, functionName: String, type: LogLevel,errorCode : String?, extra: HashMap<String, Any?>?) {
        addBufferExecutor.submit {

            if (type >= config.writeLogLevel) {
                // Merge order decides precedence, later wins: context.p, commonParams,
                // makeDefaultContext, extra, then errorCode.
                val hashcontext = HashMap<String, Any?>(context.p)
                hashcontext.putAll(commonParams)
                val defaultHashContext = makeDefaultContext()
                if(defaultHashContext != null) {
                    hashcontext.putAll(defaultHashContext)
                }
                if (extra != null) {
                    hashcontext.putAll(extra)
                }
                if (errorCode != null) {
                    hashcontext[LogConst.ERRORCODE] = errorCode
                }

                // remove null value.
                while(true){
                    // values.remove(null) drops one matching entry per call, so it loops until
                    // none is left.
                    if(!hashcontext.values.remove(null)) {
                        break
                    }
                }
                // Measured with errorCode already in the map but without the message; the size is
                // used to budget the history.
                val contextSize = JSONObject(hashcontext).toString().length

                var messges = mutableListOf<String>()
                message?.let {
                    messges.add(it)
                }
                // Because errorCode was written last, this is the passed code when given;
                // otherwise it is whatever extra or the context held under that key.
                hashcontext[LogConst.ERRORCODE]?.let {
                    messges.add(it as String)
                }

                var prevLog = logBuffer.joinToString(LogConst.TEMP_NEWLINE)
                if (prevLog.isNotEmpty()) {
                    // With loggerTotalSize 10 and contextSize 240, remainSize is 10,000; a
                    // 10,500-character history loses only its first line, once. If remainSize is
                    // zero or less, no history is added.
                    val remainSize = (config.loggerTotalSize * 1024) - contextSize
                    if (remainSize > 0) {
                        // 이전 로그가 남은 크기보다 크면 첫 항목을 잘라낸다
                        if (prevLog.length > remainSize) {
                            Regex(LogConst.TEMP_NEWLINE).find(prevLog)?.let {
                                prevLog = prevLog.substring(it.range.last + 1)
                            }
                        }

                        messges.add(prevLog)
                    }
                }

                // The record text is the message, then the error code, then the history, joined by
                // the same separator.
                val message = messges.joinToString(LogConst.TEMP_NEWLINE)
                writeLogFile(message, type, hashcontext, true)
                // The history is cleared after every write, whether or not it fitted the budget.
                logBuffer.clear()

                if (type >= config.sendLogLevel) {
                    sendLog(false)
                }
            } else {
                // Acts as a ring buffer: when full, the oldest line is dropped before the new one
                // is added.
                if (logBuffer.size >= config.bufferCount) {
                    logBuffer.removeAt(0)
                }
                val string = message ?: ""
                logBuffer.add("[${logFormatter.format(Date())}] $string $functionName")
            }

        }
    }

    private fun makeTypeString(type : LogLevel) : String {
        return when(type) {
            LogLevel.Error -> LogConst.LOG_TAG_ERROR
            LogLevel.Warning -> LogConst.LOG_TAG_WARNING
            LogLevel.Info -> LogConst.TAG_INFORMATION
            LogLevel.Debug -> LogConst.LOG_TAG_DEBUG
            LogLevel.Verbose -> LogConst.LOG_TAG_VERBOSE
        }
    }

    /**
     * Debug mode prints every level; otherwise only levels at or above consoleLogLevel, each under
     * the kit name as logcat tag.
     */
    private fun printLog(type : LogLevel, message: String){
        if (config.debug || type >= config.consoleLogLevel) {
            when (type) {
                LogLevel.Error -> Log.e(context.kitName(), message)
                LogLevel.Warning -> Log.w(context.kitName(), message)
                LogLevel.Info -> Log.i(context.kitName(), message)
                LogLevel.Debug -> Log.d(context.kitName(), message)
                LogLevel.Verbose -> Log.v(context.kitName(), message)
            }
        }
    }

    /**
     * The file is named by the current millis, so two writes in the same millisecond share a name;
     * with overwrite true, as here, the later write replaces the earlier one.
     */
    private fun writeLogFile(log:String, type:LogLevel, context : HashMap<String, Any?>, overwrite : Boolean) : Boolean {
        val filePath = File(applicationContext.filesDir, "_monitoringLog")
        if(!filePath.exists()) {
            filePath.mkdir()
        }

        val logTime = System.currentTimeMillis()
        val logFile = File(filePath, "$logTime.nmlog")
        if(!overwrite) {
            if(logFile.exists()) {
                return false
            }
        }

        val makeLog = makeLogStringWithContext(log,type,logTime,context).let { AES256.encode(it) }

        logFile.writeText(makeLog)

        return true
    }

    private fun getAppVersion() : String {
        return try {
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, PackageManager.GET_META_DATA).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The fixed device and app fields go in first and context is merged last, so context keys with
     * the same name replace them; entries left null are then removed.
     */
    private fun makeLogStringWithContext(logString: String, type: LogLevel, time : Long, context: HashMap<String, Any?>) : String{
        val paramMap = HashMap<String, Any?>()
        paramMap[LogConst.contextKey("bundleId")] = applicationContext.packageName
        paramMap[LogConst.contextKey("modelName")] = LoggerUtil.deviceName()
        paramMap[LogConst.contextKey("appVersion")] = applicationContext.packageManager.getPackageInfo(applicationContext.packageName,0).versionName
        paramMap[LogConst.contextKey("loggerVersion")] = "1.0.4"
        paramMap[LogConst.contextKey("os")] = "AOS"
        paramMap[LogConst.contextKey("osVersion")] = android.os.Build.VERSION.RELEASE
        paramMap[LogConst.contextKey("networkType")] = currentNetwork()
        paramMap[LogConst.LEVEL] = LoggerUtil.convertLogLevel(type)
        paramMap[LogConst.MESSAGE] = logString
        // LOGTIME keeps raw millis and TIMESTAMP the same instant as UTC text.
        paramMap[LogConst.LOGTIME] = time
        paramMap[LogConst.TIMESTAMP] = getServerFormatter().format(Date(time))
        paramMap.putAll(context)

        // remove null values
        while(true){
            if(!paramMap.values.remove(null)) break
        }

        return JSONObject(paramMap).toString()
    }


    /**
     * On API 23 and up, wifi is checked before cellular; a missing capabilities object falls
     * through to the final "none".
     */
    private fun currentNetwork() : String {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            if (networkCapabilities != null) {
                return when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi" // 와이파이
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celluar" // 모바일 데이터
                    else -> "none"
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = cm.activeNetworkInfo ?: return "none"
            @Suppress("DEPRECATION")
            return when (networkInfo.type) {
                ConnectivityManager.TYPE_MOBILE -> "celluar" // 모바일 데이터
                ConnectivityManager.TYPE_WIFI -> "wifi"
                else -> "none"
            }
        }
        return "none"
    }

    private fun getMethodInfo() : String {
        val ste = Thread.currentThread().stackTrace
        var skiped = false
        for(trace in ste) {
            if(!skiped) {
                if (trace.methodName == "getMethodInfo") {
                    skiped = true
                }
                continue
            }

            if(trace.className == Logger::class.qualifiedName) {
                continue
            }
            return "(${trace.className.split(".").last()}.${trace.methodName}, ${trace.lineNumber})"

        }
        return ""
    }

    /**
     * Hook for subclasses: the result is merged after commonParams and before extra, on the
     * executor thread; null adds nothing.
     */
    open fun makeDefaultContext() : HashMap<String, Any?>? {
        return null
    }
}
