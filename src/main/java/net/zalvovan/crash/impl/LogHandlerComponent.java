/*
 * Collects, stores and uploads the SDK's diagnostic reports: an app-load report, per-request
 * network breadcrumbs, console log files, crash payloads, and ping, httpstat and session meta-info
 * reports. initialize must run first: it clears stale load files, creates the three payload
 * builders, sends network logs left by an earlier session, records the current network info for
 * the next start, uploads console files and posts the app-load report. Network events are written
 * one file each into a network directory and batched to the server once enough exist, with a
 * server-supplied Retry-When delay deferring later batches through a Timer. The shared
 * responseHandler turns app-load responses into settings changes, console tracking, ping and
 * httpstat checks, and the decision whether the saved load file should be resent.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends report payloads from a CoreComponent config, native support flags and the
 * breadcrumb store; the inherited enabled flag is set only by a successful initialize and is
 * checked by flushConsole, sendLoadFile, the build methods and the network-event methods.
 */
class LogHandlerComponent extends CrashModule {
    /**
     * Source of report URLs, app and session identity, remote config values and the
     * report-disabled switches used throughout.
     */
    private CoreComponent config;
    /**
     * Queried for whether Flatbuffers and httpstat support are available; this picks the payload
     * format and file naming.
     */
    private CrashReportNDKSupport ndkSupport;
    /**
     * Supplies current-session breadcrumbs for crash payloads and receives a breadcrumb for each
     * saved network event.
     */
    private BreadcrumbComponent breadcrumbs;
    /**
     * Stays null until an app-load response carries a Console-Tracking header with a usable config
     * value.
     */
    private ConsoleMonitoringComponent consoleComponent = null;

    /**
     * Created in initialize; its gzip-compressed bytes are sent by sendApploadLog and kept on disk
     * for sendLoadFile.
     */
    private ReportPayloads.AppInfoReport apploadBuilder;
    /**
     * Created in initialize and refilled by each buildCrashLog call, so crash payloads share one
     * builder.
     */
    private ReportPayloads.CrashReport eventBuilder;
    /**
     * Created in initialize; sendLatencyLogs replaces its breadcrumb list on each batch before
     * sending.
     */
    private ReportPayloads.CrashRequest networkLogBuilder;

    Timer flushTimer;
    /**
     * Suffix counter for network log file names, formatted with at least three digits, so 7
     * becomes "007" and 1000 stays "1000".
     */
    private AtomicInteger logFileIndex = new AtomicInteger();
    /**
     * True while a Timer-deferred batch is pending, so scheduleLatencySend adds no second timer;
     * cleared by the early exits of sendLatencyLogs, sendNetworkLogs and sendLoadFile and by the
     * network response callback.
     */
    private AtomicBoolean retryScheduled = new AtomicBoolean(false);
    /**
     * Set by responseHandler: true after an app-load response with a nonzero result code, which
     * lets sendLoadFile resend the saved load file.
     */
    private boolean apploadReady = false;
    /**
     * Delay in milliseconds before the next network batch, from a numeric Retry-When header in
     * seconds; 0 means scheduleLatencySend sends at once on the caller's thread.
     */
    private long retryDelay = 0;
    int maxLogFiles = 5;

    /**
     * Only stores its arguments; the component stays disabled until initialize succeeds. Null
     * context or native support, or a config or breadcrumb component that ReflectionUtils does not
     * report as enabled, aborts construction.
     */
    LogHandlerComponent(Context context, CoreComponent config, CrashReportNDKSupport ndkSupport, BreadcrumbComponent breadcrumbs) throws Exception {
        if (context == null
                || !ReflectionUtils.isComponentEnabled(config)
                || ndkSupport == null
                || !ReflectionUtils.isComponentEnabled(breadcrumbs)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = config;
        this.ndkSupport = ndkSupport;
        this.breadcrumbs = breadcrumbs;
    }

    /**
     * Sends and then deletes network log files from earlier sessions. saveNetworkLog names each
     * file starting with its session id, so names not containing the current id belong to earlier
     * runs. Only contents passing Flatbuffers verification go into the request, the request
     * identity comes from the network info saved by the previous initialize, and the first file
     * name decides the format.
     */
    private void sendCachedNetworkLogs() {
        String session = getSessionId();
        // With no session id every file would look stale, so nothing is read or deleted.
        if (TextUtils.isEmpty(session)) {
            return;
        }

        File logDir = new File(context.getFilesDir(), "/nmscrash//network/");
        File[] logFiles = logDir.listFiles();
        // listFiles returns null when the directory does not exist yet, for example on a first
        // run.
        if (logFiles == null) {
            return;
        }
        List<File> list = new ArrayList<>();
        for (File file : logFiles) {
            if (!file.getName().contains(session)) {
                list.add(file);
            }
        }

        if (list.size() > 0) {
            File[] files = list.toArray(new File[list.size()]);
            ArrayList<byte[]> listLog = new ArrayList<>();
            for (File file : files) {
                byte[] readBytes = CrashFiles.readFileBytes(file);
                if (FlatbuffersUtils.verify(FlatbuffersUtils.DataType.NETWORK_LOG_DATA, readBytes)) {
                    listLog.add(readBytes);
                }
            }

            String networkInfo = config.getPreviousNetworkInfo();
            // Without previous network info nothing is sent, yet the stale files are still deleted
            // below.
            if (!TextUtils.isEmpty(networkInfo)) {
                try {
                    ReportPayloads.CrashRequest request = new ReportPayloads.CrashRequest(config, networkInfo);
                    request.setBreadcrumbs(listLog);


                    // Send previous network request
                    sendNetworkLogs(list.get(0).getName().contains("fbs"), request, false);
                } catch (JSONException ignored) {
                }
            }

            // Remove only previous session logs
            deleteFiles(list.toArray(files));
        }
    }

    /**
     * Builds the app-load payload, gzip-compresses it, stores it under the load directory and
     * posts it with responseHandler. Returns false with no request made when the LOAD URL is
     * missing, the payload is empty or the file cannot be written; true means the request was
     * handed to the network layer, not that it succeeded.
     */
    private boolean sendApploadLog() {
        String loadUrl = ReflectionUtils.isComponentEnabled(config) ? config.getReportUrl(ReportType.LOAD) : "";

        if (TextUtils.isEmpty(loadUrl)) {
            CrashLog.logError("Invalid ApploadURL. Do nothing.");

            return false;
        }

        byte[] apploadBytes = apploadBuilder.toBytes();
        if (apploadBytes == null || apploadBytes.length <= 0) {
            return false;
        }
        // The compressed bytes are both written to disk and sent, so sendLoadFile can resend the
        // file without compressing again.
        apploadBytes = CrashUtils.gzipCompressBytes(apploadBytes);

        try {
            // Saved before sending so a copy exists for sendLoadFile when responseHandler sets
            // apploadReady.
            saveLoadFile(ndkSupport.isFlatbuffersAvailable(), apploadBytes);
        } catch (IOException e) {
            CrashLog.logError("Error to save ApploadLog");

            return false;
        }

        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        headersBuilder.setGameCode(config.getAppId());
        headersBuilder.setSessionKey(config.getSessionId2());
        headersBuilder.setAppVersion(config.getAppVersionName());

        if (ndkSupport.isFlatbuffersAvailable()) {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
        } else {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
        }

        CrashReportNetwork.sendRequestBody(loadUrl, "POST", apploadBytes,
                headersBuilder.build().toHeaders(ReportHeaders.ReportKind.CommonLog), responseHandler);

        return true;
    }

    /**
     * Uploads one console log file per start, only when the console_file config value is set. If
     * console_current has files, the last one listFiles returns is kept, the others and all of
     * console_last are deleted, and the kept file is moved into console_last and uploaded.
     * Otherwise the last file of console_last is uploaded after its siblings are deleted. The
     * target is base + "/" + app id + "/android/" + user name, so "X", "A" and "U" give
     * "X/A/android/U".
     */
    private void moveConsoleFiles() {
        final String consoleUrl = config.getConfigValue("console_file", null);
        if (TextUtils.isEmpty(consoleUrl)) {
            return;
        }

        File currentDir = new File(context.getFilesDir(), "/nmscrash//console_current/");
        File lastDir = new File(context.getFilesDir(), "/nmscrash//console_last/");
        File[] current = currentDir.listFiles();
        File[] last = lastDir.listFiles();
        File toUpload;

        if (current != null && current.length > 0) {
            if (current.length > 1) {
                for (int i = 0; i < current.length - 1; i++) {
                    CrashFiles.deleteFile(current[i]);
                }
            }
            if (last != null && last.length > 0) {
                for (File file : last) {
                    CrashFiles.deleteFile(file);
                }
            }

            toUpload = current[current.length - 1];
            File newPath = new File(context.getFilesDir(), "/nmscrash//console_last/" + toUpload.getName());
            toUpload.renameTo(newPath);
            // Uploads from the new path in console_last, where the file now lives.
            CrashReportNetwork.uploadConsoleLog(consoleUrl + "/" + config.getAppId() + "/android/" + config.getUserName(), newPath);
        } else if (last != null && last.length > 0) {   // Check previous logs
            if (last.length > 1) {
                for (int i = 0; i < last.length - 1; i++) {
                    CrashFiles.deleteFile(last[i]);
                }
            }
            toUpload = last[last.length - 1];

            CrashReportNetwork.uploadConsoleLog(consoleUrl + "/" + config.getAppId() + "/android/" + config.getUserName(), toUpload);
        }
    }

    /**
     * Sends all stored network log files in one batch once at least networklog_count (default 1)
     * exist; for example a count of 3 with two files sends nothing. Synchronized with
     * saveNetworkLog, which calls it through scheduleLatencySend on the same monitor, and with
     * Timer-thread runs.
     */
    private synchronized void sendLatencyLogs() {
        int logCount = Integer.parseInt(config.getConfigValue("networklog_count", "1"));
        File[] logFiles = listNetworkLogFiles();

        // Clearing the flag here lets the next saved event schedule again.
        if (logFiles.length < logCount) {
            retryScheduled.set(false);
            return;
        }

        String networkUrl = ReflectionUtils.isComponentEnabled(config) ? config.getReportUrl(ReportType.NETWORK) : "";
        if (TextUtils.isEmpty(networkUrl)) {
            retryScheduled.set(false);
            CrashLog.logError("Invalid LatencyURL. Do nothing.");

            return;
        }

        ArrayList<byte[]> listLog = new ArrayList<>();
        // Walks the files from the end of the listing to the start, so bytes are added in reverse
        // listing order.
        for (int i = 0; i < logFiles.length; i++) {
            byte[] readBytes = CrashFiles.readFileBytes(logFiles[logFiles.length - 1 - i]);
            // The first file's name decides the format for the whole batch; only Flatbuffers
            // batches are verified.
            if (logFiles[0].getName().contains("fbs")) {
                if (FlatbuffersUtils.verify(FlatbuffersUtils.DataType.NETWORK_LOG_DATA, readBytes)) {
                    listLog.add(readBytes);
                }
            } else {
                listLog.add(CrashFiles.readFileBytes(logFiles[logFiles.length - 1 - i]));
            }
        }

        // Files are deleted before sending, so a failed request does not bring them back.
        deleteFiles(logFiles);
        // If every file failed verification there is nothing to send; the flag is cleared so later
        // events can schedule again.
        if (listLog.size() == 0) {
            retryScheduled.set(false);
            return;
        }

        networkLogBuilder.setBreadcrumbs(listLog);
        boolean isFlatbuffer = logFiles[0].getName().contains("fbs");
        // Sent with the current config identity, since these files belong to this session.
        sendNetworkLogs(isFlatbuffer, networkLogBuilder, true);
    }

    /**
     * Triggers a batch after a network event is saved. A pending deferred batch absorbs new files,
     * so the call returns. With retryDelay 0 the batch runs immediately on the calling thread;
     * otherwise a new Timer runs it once after the delay, for example 30000 ms after a Retry-When
     * of 30.
     */
    private void scheduleLatencySend() {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                sendLatencyLogs();
            }
        };

        if (retryScheduled.get()) {
            return;
        }
        if (retryDelay == 0) {
            sendLatencyLogs();
        } else {
            Timer timer = new Timer();
            timer.schedule(task, retryDelay);

            retryScheduled.set(true);
        }
    }

    /**
     * Returns null when the network directory does not exist.
     */
    private File[] listNetworkLogFiles() {
        File logDir = new File(context.getFilesDir(), "/nmscrash//network/");

        return logDir.listFiles();
    }

    /**
     * Returns true when network reports are not disabled in config; callers leave early on a false
     * result.
     */
    private boolean isNetworkDisabled() {
        return !config.isReportDisabled(ReportType.NETWORK);
    }

    /**
     * Removes the saved app-load files; called at initialize and when an app-load response comes
     * back with result code 0.
     */
    private void clearLoadFiles() {
        File loadDir = new File(context.getFilesDir(), "/nmscrash//load/");

        File[] files = loadDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Only clears the enabled flag, leaving the component unusable until initialize succeeds.
     */
    public void createTimestamp() {
        this.enabled.set(false);
    }

    /**
     * Runs the startup sequence once. A second call while enabled clears the flag and returns,
     * leaving the component disabled. Any exception during the sequence also leaves it disabled.
     */
    public void initialize() {
        try {
            if (isEnabled()) {
                String exceptionMessage = "Already enabled component.";
                CrashLog.logError("Exception occurred during BreadcrumbComponent initializing. Exception Message : " + exceptionMessage);
                this.createTimestamp();

                return;
            }

            // Done before sendApploadLog saves this session's load file, so sendLoadFile only
            // finds the current one.
            clearLoadFiles();

            apploadBuilder = new ReportPayloads.AppInfoReport(config, ndkSupport.isFlatbuffersAvailable());
            eventBuilder = new ReportPayloads.CrashReport(context, config, ndkSupport.isFlatbuffersAvailable());
            networkLogBuilder = new ReportPayloads.CrashRequest(context, config, ndkSupport.isFlatbuffersAvailable());

            // Must run before the next line, which overwrites the previous network info this call
            // reads.
            sendCachedNetworkLogs();
            config.setPreviousNetworkInfo(networkLogBuilder.toJsonString());

            moveConsoleFiles();
            sendApploadLog();

            enabled.set(true);
            CrashLog.logInfo(LogHandlerComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLog.logError("Exception occurred during LogHandlerComponent initializing. Exception Message : " + e.getMessage());
            this.createTimestamp();
        }
    }

    /**
     * Does nothing unless an app-load response has started console tracking.
     */
    void flushConsole() {
        if (!isEnabled()) {
            CrashLog.logError("LogHandlerComponent is not available.");

            return;
        }

        if (consoleComponent != null) {
            consoleComponent.flushLogs();
        }
    }

    /**
     * Resends the first stored app-load file after responseHandler has set apploadReady. The
     * format header follows the file name, which saveLoadFile ends in ".fbs" for Flatbuffers. The
     * bytes are sent as stored, already gzip-compressed. Returns true once the request is handed
     * off.
     */
    boolean sendLoadFile() {
        if (!isEnabled()) {
            CrashLog.logError("LogHandlerComponent is not available.");
            return false;
        }

        if (!apploadReady) {
            return false;
        }

        // Clears retryScheduled on a missing URL, the same way the network-log paths do.
        String loadUrl = ReflectionUtils.isComponentEnabled(config) ? config.getReportUrl(ReportType.LOAD) : "";
        if (TextUtils.isEmpty(loadUrl)) {
            CrashLog.logError("Invalid ApploadURL. Do nothing.");
            retryScheduled.set(false);
            return false;
        }

        File logDir = new File(context.getFilesDir(), "/nmscrash//load/");
        File[] logFiles = logDir.listFiles();
        if (logFiles.length < 1) {
            return false;
        }
        final byte[] readBytes = CrashFiles.readFileBytes(logFiles[0]);

        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        headersBuilder.setGameCode(config.getAppId());
        headersBuilder.setSessionKey(config.getSessionId2());
        headersBuilder.setAppVersion(config.getAppVersionName());
        if (logFiles[0].getName().contains("fbs")) {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
        } else {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
        }

        CrashReportNetwork.sendRequestBody(loadUrl, "POST", readBytes,
                headersBuilder.build().toHeaders(ReportHeaders.ReportKind.CommonLog), responseHandler);

        return true;
    }

    /**
     * Shared callback for sendApploadLog and sendLoadFile. Retry-When "never", in any case,
     * disables network reports; other values are ignored here. Console-Tracking "realtime" or
     * "file" starts console monitoring when the matching config value exists, on API 14 and up.
     * The body may list ping hosts and httpstat URLs to check. The result code then decides
     * whether the saved load file is kept for resending or deleted.
     */
    private HttpTask.ResponseCallback responseHandler = new HttpTask.ResponseCallback() {
        @Override
        public void onResponse(OperationResult result, Map<String, List<String>> headers, String data) {
            if (headers != null && headers.get("Retry-When") != null) {
                String retryWhen = headers.get("Retry-When").get(0);

                if (!TextUtils.isEmpty(retryWhen)) {
                    if (retryWhen.toLowerCase(Locale.getDefault()).equals("never")) {
                        config.setReportDisabled(ReportType.NETWORK, true);
                    }
                }
            }

            if (headers != null && headers.get("Console-Tracking") != null && Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                String consoleTracking = headers.get("Console-Tracking").get(0);
                if (!TextUtils.isEmpty(consoleTracking)) {
                    if (consoleTracking.equals("realtime")) {
                        String consoleUrl = config.getConfigValue("console_udp", null);
                        if (!TextUtils.isEmpty(consoleUrl)) {
                            // Each matching response creates and starts a new component and
                            // replaces the stored reference.
                            consoleComponent = new ConsoleMonitoringComponent(context, config,
                                    ConsoleTracker.LogMode.REALTIME, consoleUrl);
                            consoleComponent.start();
                        }
                    }
                    if (consoleTracking.equals("file")) {
                        String path = config.getConfigValue("console_file", null);
                        if (!TextUtils.isEmpty(path)) {
                            consoleComponent = new ConsoleMonitoringComponent(context, config,
                                    ConsoleTracker.LogMode.FILE, null);
                            consoleComponent.start();
                        }
                    }
                }
            }

            // Extract ping and httpstat targets from the response body and start the checks
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray pingHosts = jsonObject.optJSONArray("pingHosts");
                    // Defaults to -1, so a body without pingCount starts no pings.
                    int pingCount = jsonObject.optInt("pingCount", -1);

                    if (pingHosts != null && pingCount > 0) {
                        for (int i = 0; i < pingHosts.length(); i++) {
                            String host = pingHosts.optString(i, "");
                            if (!TextUtils.isEmpty(host)) {
                                ReportPayloads.PingPayload pingPayload = new ReportPayloads.PingPayload(context, config, host, ndkSupport.isFlatbuffersAvailable());
                                PingMonitor monitor = new PingMonitor(config, ndkSupport.isFlatbuffersAvailable(), pingPayload, host, pingCount);
                                // Each host gets its own monitor; its finished payload is posted
                                // by sendPing.
                                monitor.startPing(new PingMonitor.PingListener() {
                                    @Override
                                    public void onPingFinished(ReportPayloads.PingPayload payload) {
                                        sendPing(payload);
                                    }
                                });
                            }
                        }
                    }

                    JSONArray httpstatUrls = jsonObject.optJSONArray("httpstatUrls");
                    // Defaults to 0, so a missing httpstatCount starts no checks; checks also need
                    // native httpstat support.
                    int httpstatCount = jsonObject.optInt("httpstatCount");
                    if (httpstatUrls != null && httpstatCount > 0 && ndkSupport.isHttpstatAvailable()) {
                        for (int i = 0; i < httpstatUrls.length(); i++) {
                            String url = httpstatUrls.optString(i, "");
                            if (!TextUtils.isEmpty(url)) {
                                ReportPayloads.HttpStatPayload httpStatPayload =
                                        new ReportPayloads.HttpStatPayload(context, config, url, ndkSupport.isFlatbuffersAvailable());
                                HttpstatChecker checker = new HttpstatChecker(config, ndkSupport.isFlatbuffersAvailable(), httpStatPayload, url, httpstatCount);
                                checker.startCheck(new HttpstatChecker.HttpstatListener() {
                                    @Override
                                    public void onHttpstatFinished(ReportPayloads.HttpStatPayload payload) {
                                        sendHttpstat(payload);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            // A nonzero code keeps the stored load file and enables sendLoadFile; code 0 clears
            // apploadReady and deletes the file.
            if (result.getCode() != 0) {
                apploadReady = true;
            } else {
                apploadReady = false;
                clearLoadFiles();
            }
        }
    };

    /**
     * Fills the shared eventBuilder with crash details, device memory, storage, native heap,
     * network, battery, orientation, logcat and breadcrumbs, then serializes it. Returns an empty
     * array when disabled, compact JSON when isOutOfMemory is set, and the builder's normal bytes
     * otherwise. CUSTOM and PLATFORM types need a non-null throwable.
     */
    byte[] buildCrashLog(boolean isOutOfMemory, Context context, CrashType type, long timestamp,
                         Throwable throwable, String extra,
                         int errorType, String customEvent, String versionUnity, String versionUnreal, String city, int breadcrumbCount,
                         String ndkReason) {
        if (!isEnabled()) {
            CrashLog.logError("LogHandlerComponent is not available.");

            return new byte[0];
        }

        int maxLines = config.getLogcatLines();
        String logcat = "";
        // Logcat is read only when a positive line count is set, the device runs API 16 or later,
        // and either config flag asks for it.
        if (maxLines > 0
                && Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
                && (config.getConfigCopy().getLogcatLogReporting() || config.isLogcatLogging())) {
            logcat = CrashUtils.readLogcat(maxLines);
        }

        long totalMemory = CrashUtils.getTotalMemoryMb(context);
        long availableMemory = CrashUtils.getAvailableMemoryMb(context);
        long jvmUsed = CrashUtils.getUsedMemoryMb();
        long jvmMax = CrashUtils.getMaxMemoryMb();

        long totalStorage = CrashUtils.getTotalStorageMb(false, "");
        long availableStorage = CrashUtils.getAvailableStorageMb(false, "");
        long totalExternalStorage;
        long availableExternalStorage;
        // On API 19 and later the external path is resolved first; if none is found both external
        // values are -1.
        if (Build.VERSION.SDK_INT >= 19) {
            String externalStoragePath = CrashUtils.getExternalStoragePath(context);
            if (TextUtils.isEmpty(externalStoragePath)) {
                totalExternalStorage = -1;
                availableExternalStorage = -1;
            } else {
                totalExternalStorage = CrashUtils.getTotalStorageMb(true, externalStoragePath);
                availableExternalStorage = CrashUtils.getAvailableStorageMb(true, externalStoragePath);
            }
        } else {
            totalExternalStorage = CrashUtils.getTotalStorageMb(true, "");
            availableExternalStorage = CrashUtils.getAvailableStorageMb(true, "");
        }

        // Native heap sizes in bytes; free is total minus allocated, so a 64 MB heap with 40 MB
        // allocated reports 24 MB free.
        final long ndkTotal = Debug.getNativeHeapSize();
        final long ndkUsed = Debug.getNativeHeapAllocatedSize();
        final long ndkFree = ndkTotal - ndkUsed;

        String mccInfo = config.getMccMnc();
        int battery = CrashUtils.getBatteryLevel(context);
        int orientation = CrashUtils.getScreenOrientation(context);
        int typeCode = CrashType.toTypeCode(type);

        String crashReason;
        String stacktrace;
        // Custom and platform reports take the reason from the throwable message and the stack
        // text from extra as given.
        if (CrashType.CUSTOM.equals(type) || CrashType.PLATFORM.equals(type)) {
            crashReason = throwable.getMessage();
            stacktrace = extra;
        } else {
            // Stack source in order: the throwable, then extra, then a fallback that dumps all
            // threads for NDK and is "" for other types.
            if (throwable != null) {
                stacktrace = buildStackTrace(type, throwable);
            } else if (!TextUtils.isEmpty(extra)) {
                stacktrace = extra;
            } else {
                stacktrace = buildStackTrace(type, null);
            }

            // NDK reports use the native reason when one is passed, otherwise "N/A"; other types
            // derive the reason from the stack text.
            if (type == CrashType.NDK) {
                if (!TextUtils.isEmpty(ndkReason)) {
                    crashReason = ndkReason;
                } else {
                    crashReason = "N/A";
                }
            } else {
                crashReason = CrashUtils.extractCrashReason(stacktrace);
            }
        }

        ArrayList<byte[]> listLog = new ArrayList<>();
        // These types attach current-session breadcrumbs, or an empty list when the breadcrumb
        // component is not enabled; other types such as NDK attach none and instead rotate the
        // current breadcrumbs to last.
        if (CrashType.ANR.equals(type)
                || CrashType.JAVA_CHECKED.equals(type)
                || CrashType.UNITY_CHECKED.equals(type)
                || CrashType.UNITY_UNCHECKED.equals(type)
                || CrashType.CUSTOM.equals(type)
                || CrashType.PLATFORM.equals(type)) {
            listLog = ReflectionUtils.isComponentEnabled(breadcrumbs)
                    ? breadcrumbs.getBreadcrumbs(BreadcrumbComponent.BreadcrumbSource.CURRENT_SESSION_BREADCRUMB)
                    : new ArrayList<byte[]>() {};
        } else {
            breadcrumbs.rotateCurrentToLast();
        }

        int finalErrorType;
        // An NDK crash with any errorType other than -1 is reported as native out-of-memory, and a
        // Java OutOfMemoryError as VM out-of-memory; anything else keeps the caller's code.
        if (CrashType.NDK.equals(type) && errorType != -1) {
            finalErrorType = ErrorType.NATIVE_OUT_OF_MEMORY.code;
        } else if (throwable != null && throwable.getClass().getCanonicalName().equals("java.lang.OutOfMemoryError")) {
            finalErrorType = ErrorType.VM_OUT_OF_MEMORY.code;
        } else {
            finalErrorType = errorType;
        }

        // Build crash log data
        eventBuilder.withCrashDetails(timestamp,
                finalErrorType,
                typeCode,
                crashReason,
                stacktrace,
                customEvent,
                listLog,
                availableMemory, totalMemory,
                jvmUsed, jvmMax,
                totalStorage, availableStorage,
                totalExternalStorage, availableExternalStorage,
                ndkTotal, ndkUsed, ndkFree,
                mccInfo, battery, orientation,
                logcat,
                versionUnity,
                versionUnreal,
                city,
                breadcrumbCount);

        if (isOutOfMemory) {
            return eventBuilder.toJsonCompact();
        } else {
            return eventBuilder.toBytes();
        }
    }

    /**
     * Wraps caller-supplied contents in a CrashRecord and returns its bytes, or an empty array
     * when disabled. The type string must be a decimal integer: "12" gives 12, while "abc" or null
     * gives -1.
     */
    byte[] buildLog(boolean isOutOfMemory, String contents, String type, long timestamp, String userKey) {
        if (!isEnabled()) {
            CrashLog.logError("LogHandlerComponent is not available.");

            return new byte[0];
        }

        ReportPayloads.CrashRecord customReportBuilder;
        int typeCode;
        try {
            typeCode = Integer.parseInt(type);
        } catch (NumberFormatException ignored) {
            typeCode = -1;
        }
        customReportBuilder = new ReportPayloads.CrashRecord(config.getAppId(), contents, typeCode, timestamp, userKey, isOutOfMemory);

        return customReportBuilder.toBytes();
    }

    /**
     * Splits the URL into protocol, host, path and query for saveNetworkLog, passing empty user id
     * and content type and the config's current network type.
     */
    void logNetworkEvent(String method, URL url, final int statusCode, long requestTime, long responseTime,
                         int breadcrumbs, Exception e) {
        if (!isEnabled()) {
            CrashLog.logError("LogHandlerComponent is not available.");

            return;
        }

        saveNetworkLog(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(),
                method, statusCode, breadcrumbs, requestTime, responseTime, e,
                "", "", config.getNetworkType());
    }

    /**
     * Records one network request as a breadcrumb and as its own file in the network directory,
     * then triggers a batch. Returns false when disabled, when network reports are disabled, when
     * the breadcrumb count is 30000 or more, without a session id, on an empty payload or on a
     * write failure. The int parameter breadcrumbs shadows the field, hence this.breadcrumbs
     * below.
     */
    synchronized boolean saveNetworkLog(final String protocol, final String host, final String path, final String query,
                                        final String method, final int statusCode, final int breadcrumbs, final long requestTime, final long responseTime,
                                        final Exception exception, final String userId, final String contentType, final String connectionType) {
        if (!isEnabled()) {
            CrashLog.logError("LogHandlerComponent is not available.");

            return false;
        }

        if (!isNetworkDisabled() || breadcrumbs >= 30000) {
            return false;
        }

        String sessionId = getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }

        int finalStatusCode = statusCode;
        // A failed request reports the code mapped from the exception's canonical class name, or 1
        // when the class has no mapping.
        if (exception != null) {
            Integer ncode = NetworkBreadcrumb.errorCodes.get(exception.getClass().getCanonicalName());
            finalStatusCode = ncode != null ? ncode : 1;
        }

        // Rejoins the query, so "/a" and "b=1" become "/a?b=1"; a null query leaves the path
        // alone.
        String finalPath = query == null ? path : path + "?" + query;
        ReportPayloads.NetworkBreadcrumb networkBreadcrumb = new ReportPayloads.NetworkBreadcrumb(protocol, host, finalPath,
                method, finalStatusCode, "",
                breadcrumbs, requestTime, responseTime,
                connectionType, CrashUtils.getServerTimeMillis(), userId, contentType,
                ndkSupport.isFlatbuffersAvailable());

        if (ReflectionUtils.isComponentEnabled(this.breadcrumbs)) {
            this.breadcrumbs.leaveBreadcrumb(null, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_NETWORK_EVENT, networkBreadcrumb);
        }

        byte[] breadcrumbBytes = networkBreadcrumb.toBytes();
        if (breadcrumbBytes != null && breadcrumbBytes.length > 0) {
            File logFile = null;
            // Names look like session + ".fbs.004" or session + ".004"; the "fbs" marker tells
            // sendLatencyLogs and sendCachedNetworkLogs which format the file holds.
            if (ndkSupport.isFlatbuffersAvailable()) {
                logFile = new File(context.getFilesDir(), "/nmscrash//network/" + sessionId + ".fbs." +
                        String.format("%03d", logFileIndex.getAndIncrement()));
            } else {
                logFile = new File(context.getFilesDir(), "/nmscrash//network/" + sessionId + "." +
                        String.format("%03d", logFileIndex.getAndIncrement()));
            }

            try {
                CrashFiles.writeBytesToFile(breadcrumbBytes, logFile);
                // Can send synchronously on this thread when no retry delay is set.
                scheduleLatencySend();
            } catch (IOException e) {
                CrashLog.logError("Error to save networkLogData!");
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Writes the load payload as the session id, with ".fbs" appended for Flatbuffers so
     * sendLoadFile can choose the format header from the name.
     */
    private void saveLoadFile(boolean isFlatbuffer, byte[] logData) throws IOException {
        if (logData == null || logData.length < 0) {
            return;
        }

        String sessionId = getSessionId();
        File file = null;

        if (isFlatbuffer) {
            file = new File(context.getFilesDir(), "/nmscrash//load/" + sessionId + ".fbs");
        } else {
            file = new File(context.getFilesDir(), "/nmscrash//load/" + sessionId);
        }

        CrashFiles.writeBytesToFile(logData, file);
    }

    /**
     * Posts a gzip-compressed network batch when network reports are enabled. Latency batches
     * carry the current config identity; cached batches from an earlier session carry the identity
     * stored in the request builder. Flatbuffers is used only when native support exists and the
     * files were Flatbuffers.
     */
    private void sendNetworkLogs(boolean isFlatbuffer, ReportPayloads.CrashRequest requestBuilder, boolean isLatency) {
        if (!isNetworkDisabled()) {
            return;
        }

        String latencyUrl = ReflectionUtils.isComponentEnabled(config) ? config.getReportUrl(ReportType.NETWORK) : "";
        if (TextUtils.isEmpty(latencyUrl)) {
            // Clearing the flag here keeps later events from being blocked by a deferred send that
            // never posted.
            retryScheduled.set(false);
            CrashLog.logError("Invalid LatencyURL. Do nothing.");

            return;
        }

        HttpTask.ResponseCallback responseCallback = new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(OperationResult result, Map<String, List<String>> headers, String data) {
                if (headers != null && headers.get("Retry-When") != null) {
                    String retryWhen = headers.get("Retry-When").get(0);

                    if (!TextUtils.isEmpty(retryWhen)) {
                        // "never" disables network reports; a number is seconds, so "30" sets a
                        // 30000 ms delay before the next batch, and unparsable text resets the
                        // delay to 0.
                        if (retryWhen.toLowerCase(Locale.getDefault()).equals("never")) {
                            config.setReportDisabled(ReportType.NETWORK, true);
                        } else {
                            try {
                                retryDelay = Long.parseLong(retryWhen) * 1000L;
                            } catch (NumberFormatException ignored) {
                                retryDelay = 0;
                            }
                        }
                    }
                }

                // Runs on every response, allowing scheduleLatencySend to act again.
                retryScheduled.set(false);
            }
        };

        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        if (isLatency) {
            headersBuilder.setGameCode(config.getAppId());
            headersBuilder.setSessionKey(config.getSessionId2());
            headersBuilder.setAppVersion(config.getAppVersionName());
        } else {
            headersBuilder.setGameCode(requestBuilder.getGameCode());
            headersBuilder.setSessionKey(requestBuilder.getSessionKey());
            headersBuilder.setAppVersion(requestBuilder.getAppVersion());
        }

        byte[] latencyBytes;
        if (ndkSupport.isFlatbuffersAvailable() && isFlatbuffer) {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
            latencyBytes = CrashUtils.gzipCompressBytes(requestBuilder.toFlatbuffers());
        } else {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
            latencyBytes = CrashUtils.gzipCompressBytes(requestBuilder.toJson());
        }
        CrashReportNetwork.sendRequestBody(latencyUrl, "POST", latencyBytes,
                headersBuilder.build().toHeaders(ReportHeaders.ReportKind.CommonLog), responseCallback);
    }

    /**
     * Posts a finished ping result to the PING URL, gzip-compressed; the empty callback ignores
     * the response.
     */
    private void sendPing(ReportPayloads.PingPayload pingPayload) {
        if (pingPayload == null) {
            return;
        }

        String pingUrl = ReflectionUtils.isComponentEnabled(config) ? config.getReportUrl(ReportType.PING) : "";
        if (TextUtils.isEmpty(pingUrl)) {
            CrashLog.logError("Invalid Ping URL. Do nothing.");

            return;
        }

        HttpTask.ResponseCallback responseCallback = new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(OperationResult result, Map<String, List<String>> headers, String data) {
            }
        };

        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        headersBuilder.setGameCode(pingPayload.getGameCode());
        headersBuilder.setSessionKey(pingPayload.getSessionKey());
        headersBuilder.setAppVersion(pingPayload.getAppVersion());

        byte[] pingBytes;
        if (ndkSupport.isFlatbuffersAvailable()) {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
            pingBytes = CrashUtils.gzipCompressBytes(pingPayload.toFlatbuffers());
        } else {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
            pingBytes = CrashUtils.gzipCompressBytes(pingPayload.toJson());
        }
        CrashReportNetwork.sendRequestBody(pingUrl, "POST", pingBytes,
                headersBuilder.build().toHeaders(ReportHeaders.ReportKind.CommonLog), responseCallback);
    }

    /**
     * Posts a finished httpstat result to the HTTPSTAT URL, gzip-compressed; the response is
     * ignored.
     */
    void sendHttpstat(ReportPayloads.HttpStatPayload httpstatPayload) {
        if (httpstatPayload == null) {
            return;
        }

        String httpstatUrl = ReflectionUtils.isComponentEnabled(config) ? config.getReportUrl(ReportType.HTTPSTAT) : "";
        if (TextUtils.isEmpty(httpstatUrl)) {
            CrashLog.logError("Invalid Httpstat URL. Do nothing.");

            return;
        }

        HttpTask.ResponseCallback responseCallback = new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(OperationResult result, Map<String, List<String>> headers, String data) {
            }
        };

        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        headersBuilder.setGameCode(httpstatPayload.getGameCode());
        headersBuilder.setSessionKey(httpstatPayload.getSessionKey());
        headersBuilder.setAppVersion(httpstatPayload.getAppVersion());

        byte[] httpstatBytes;
        if (ndkSupport.isFlatbuffersAvailable()) {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
            httpstatBytes = CrashUtils.gzipCompressBytes(httpstatPayload.toFlatbuffers());
        } else {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
            httpstatBytes = CrashUtils.gzipCompressBytes(httpstatPayload.toJson());
        }
        CrashReportNetwork.sendRequestBody(httpstatUrl, "POST", httpstatBytes,
                headersBuilder.build().toHeaders(ReportHeaders.ReportKind.CommonLog), responseCallback);
    }

    /**
     * Posts session meta info to the METAINFO URL, gzip-compressed; unlike the other senders its
     * headers carry no app version, and the response goes to a ResponseListener built with this
     * component and the payload.
     */
    void sendMetaInfo(ReportPayloads.SessionPayload sessionPayload) {
        if (sessionPayload == null) {
            return;
        }

        String metaInfoUrl = ReflectionUtils.isComponentEnabled(config) ? config.getReportUrl(ReportType.METAINFO) : "";
        if (TextUtils.isEmpty(metaInfoUrl)) {
            CrashLog.logError("Invalid MetaInfo URL. Do nothing.");

            return;
        }

        ResponseListener responseCallback = new ResponseListener(this, sessionPayload);

        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        headersBuilder.setGameCode(sessionPayload.getGameCode());
        headersBuilder.setSessionKey(sessionPayload.getSessionKey());

        byte[] metaInfoBytes;
        if (ndkSupport.isFlatbuffersAvailable()) {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
            metaInfoBytes = CrashUtils.gzipCompressBytes(sessionPayload.toFlatbuffers());
        } else {
            headersBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
            metaInfoBytes = CrashUtils.gzipCompressBytes(sessionPayload.toJson());
        }
        CrashReportNetwork.sendRequestBody(metaInfoUrl, "POST", metaInfoBytes,
                headersBuilder.build().toHeaders(ReportHeaders.ReportKind.CommonLog), responseCallback);
    }

    /**
     * Accepts null, which File.listFiles returns for a missing directory; delete results are not
     * checked.
     */
    private void deleteFiles(File[] files) {
        if (files == null) {
            return;
        }

        for (File file : files) {
            file.delete();
        }
    }

    /**
     * For NDK crashes the error is ignored and every live thread's stack is dumped, numbered from
     * 1, each block headed "Thread N:" and a name and state line and ending with a blank line. For
     * other types it returns "" when the error is null or has no frames; otherwise it prints the
     * error and then each cause in turn, and appends the same all-thread dump.
     */
    private String buildStackTrace(CrashType errorType, Throwable error) {
        if (CrashType.NDK.equals(errorType)) {
            StringBuilder sb = new StringBuilder();
            Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
            if (stackTraces != null) {
                int index = 1;
                Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = stackTraces.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();

                    Thread thread = entry.getKey();
                    sb.append("Thread " + (index++) + ":\n");
                    sb.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");
                    for (StackTraceElement element : thread.getStackTrace()) {
                        sb.append(element.toString() + "\n");
                    }
                    sb.append("\n");
                }
            }

            return sb.toString();
        } else {
            int index = 1;
            if (error == null || error.getStackTrace().length == 0) {
                return "";
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Walks the cause chain and prints each link with printStackTrace.
            while (error != null) {
                error.printStackTrace(pw);
                error = error.getCause();
            }
            String result = sw.toString();
            pw.close();

            StringBuilder sb = new StringBuilder();
            sb.append(result);
            Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
            if (stackTraces != null) {
                sb.append("\n");
                Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = stackTraces.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();

                    Thread thread = entry.getKey();
                    sb.append("Thread " + (index++) + ":\n");
                    sb.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");
                    for (StackTraceElement element : thread.getStackTrace()) {
                        sb.append(element.toString() + "\n");
                    }
                    sb.append("\n");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Forwards the key to the network and crash builders; before initialize creates them the call
     * does nothing.
     */
    public void setSessionId(String sBig) {
        if (networkLogBuilder != null) {
            networkLogBuilder.setUserKey(sBig);
        }
        if (eventBuilder != null) {
            eventBuilder.setUserKeyFrom(sBig);
        }
    }
}
