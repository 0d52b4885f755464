/*
 * Captures uncaught Java exceptions, handled Java and Unity exceptions, custom and platform
 * reports, native crashes and ANRs, and turns each one into report bytes that are either uploaded
 * at once or written to disk. Fatal crashes are written to "dump_current" as ".absent" files, and
 * a CrashRecord is saved in settings under the session id. On the next enable(),
 * processCurrentDumps rewrites those files with the previous session's breadcrumbs,
 * processCachedDumps retries uploads that failed earlier, and createTimestamp starts sendDumps,
 * possibly after an asynchronous agreement query. Settings hold the shared state: crash records
 * keyed by base file name, the ignored-file list and the per-type disabled flags.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashContext;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * enable() registers this instance as the process-wide default uncaught-exception handler and as
 * the NDK handler. uncaughtException and each handle method check isEnabled() first, so nothing is
 * captured before enable() succeeds or after disable().
 */
class ExceptionHandlerComponent extends CrashModule implements Thread.UncaughtExceptionHandler {


    private BreadcrumbComponent breadcrumbs;

    private CoreComponent settings;

    private LogHandlerComponent crashDataBuilder;

    private CrashReportNDKSupport ndkSupport;

    /**
     * This is captured when the object is constructed, which happens before enable() installs this
     * instance, so it holds the handler that was installed earlier. uncaughtException chains to
     * it. If it were read after installation it would point back to this object.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    private CrashReporter.OnCrashListener crashListener;

    private CrashReporter.OnCrashWithContextListener contextCrashListener;

    private CrashContext crashContext;

    private CrashMonitor agreementManager;

    /**
     * The first uncaught exception sets this, and none of the code here clears it. After that, a
     * later uncaught exception returns early without chaining, and handleAnrException drops ANR
     * reports.
     */
    private AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Receives the result of the agreement dialog that CrashMonitor shows. The boolean goes
     * straight into sendDumps, where true takes the minimal-report branch and false takes the full
     * upload.
     */
    private CrashMonitor.AgreementCallback agreementListener = new CrashMonitor.AgreementCallback() {
        @Override
        public void onAgreementResult(boolean isAgree) {
            sendDumps(isAgree);
        }
    };

    // Maximum number of latest crash information stored
    @SuppressWarnings("serial")
    private Map<Integer, Long> recentHashLimit = new LinkedHashMap<Integer, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest) {
            // Returning true once size() exceeds 10 evicts the eldest insertion after a put, so at
            // most 10 hashes are kept; for example, the 11th distinct put drops the first one.
            // Keys are hashCodes of exception messages or custom reasons. The stored server times
            // are only ever tested for null.
            return 10 < size();
        }
    };

    /**
     * Every lookup and insert goes through this synchronized view. Handled exceptions, custom
     * reports and platform reports therefore share one dedup window: a custom reason whose hash
     * equals a recent exception message is dropped as well.
     */
    private Map<Integer, Long> recentHashes = Collections.synchronizedMap(recentHashLimit);

    ExceptionHandlerComponent(Context context, CoreComponent settings,
                              CrashReportNDKSupport crashReportNDKSupport,
                              BreadcrumbComponent breadcrumbs,
                              LogHandlerComponent crashDataBuilder, CrashMonitor crashMonitor) throws Exception {
        // A null context, null NDK support or any disabled dependency makes construction throw.
        // Because of this, the rest of the class uses ndkSupport and the agreement manager without
        // null checks.
        if (null == context
                || !ReflectionUtils.isComponentEnabled(settings)
                || null == crashReportNDKSupport
                || !ReflectionUtils.isComponentEnabled(breadcrumbs)
                || !ReflectionUtils.isComponentEnabled(crashDataBuilder)
                || !ReflectionUtils.isComponentEnabled(crashMonitor)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.settings = settings;
        this.ndkSupport = crashReportNDKSupport;
        this.breadcrumbs = breadcrumbs;
        this.crashDataBuilder = crashDataBuilder;
        this.agreementManager = crashMonitor;
        // Routes the dialog result to sendDumps through agreementListener. Without this,
        // showAgreementDialog would not lead to any upload.
        agreementManager.setCallback(agreementListener);
        try {
            // Creates CrashContext through its declared no-argument constructor, made accessible
            // by reflection. If any reflective step throws, crashContext stays null and the
            // context listener receives null.
            Constructor contextCtor = CrashContext.class.getDeclaredConstructor();
            contextCtor.setAccessible(true);
            crashContext = (CrashContext) contextCtor.newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) { }
        ExtraData.getInstance();
    }

    /**
     * Returns the text before the first dot, which is the settings key of the file's crash record;
     * for example, "S1.fbs.v3.absent.stacktrace" gives "S1". A name that starts with a dot gives
     * "", and a name made only of dots splits to an empty array and also gives "".
     */
    private String getBaseName(String filename) {
        String[] tokens = filename.split("\\.");
        if (0 < tokens.length) {
            return tokens[0];
        }
        return "";
    }

    /**
     * Writes the ExtraData text, when it is non-empty, to a file named after the current session
     * id in the "dump_context" folder under the app's files directory. An IOException is
     * swallowed, so the rest of crash handling continues.
     */
    private void saveDumpContext() {
        String ctx = ExtraData.getInstance().toString();
        if (!TextUtils.isEmpty(ctx)) {
            String sessionId =  settings.getSessionId2();
            String fileName = context.getFilesDir() + File.separator + "/nmscrash" + File.separator;
            fileName += "/dump_context" + File.separator + sessionId;
            File file = new File(fileName);
            try {
                CrashFiles.writeBytesToFile(ctx.getBytes(), file);
            } catch (IOException e) { }
        }
    }


    /**
     * Only clears the flag. The default and NDK handlers stay registered but return early through
     * their isEnabled() checks.
     */
    public void disable() {
        enabled.set(false);
    }


    /**
     * A second call while already enabled logs an error, disables the component and returns, so
     * the component ends up disabled. On a first call the order is: install the handlers, convert
     * leftover ".absent" dumps, retry cached uploads, mark the component enabled, then let
     * createTimestamp decide whether to send now. Any exception on the way disables the component.
     */
    public void enable() {
        try {
            if (isEnabled()) {
                CrashLog.logError("Exception occurred during ExceptionHandlerComponent initializing."
                        + " Exception Message : " + "Already enabled component.");
                disable();
                return;
            }
            Thread.setDefaultUncaughtExceptionHandler(this);
            if (null != ndkSupport) {
                ndkSupport.setExceptionHandler(this);
            }
            // Runs before any sending so that the files sendDumps later lists in "dump_current"
            // have already been rewritten into report payloads with the previous session's
            // breadcrumbs.
            processCurrentDumps();
            processCachedDumps();
            enabled.set(true);
            CrashLog.logInfo(ExceptionHandlerComponent.class.getSimpleName() + " :::: "
                    + "Initializing Successfully Completed" + " :::: ");

            // Sending a Crash Report
            if (createTimestamp()) {
                // Runs only when createTimestamp returned true, meaning no agreement query is
                // pending. When createTimestamp starts an asynchronous query it returns false, and
                // its response callback calls sendDumps or shows the dialog itself.
                sendDumps(false);
            }
        } catch (Exception e) {
            CrashLog.logError("Exception occurred during ExceptionHandlerComponent initializing."
                    + " Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Converts raw crash files left in "dump_current" by the previous run, touching only names
     * that contain "absent". For example, "S1.absent.stacktrace" has the base "S1". It is wrapped,
     * together with the breadcrumbs saved for "S1", into a CrashReport payload and written as
     * "S1.stacktrace", or as "S1.fbs.v3.stacktrace" when flatbuffers are on. The original file is
     * then deleted.
     */
    void processCurrentDumps() {

        String[] dumpFiles = CrashFiles.listStackTraceFiles(context, "/dump_current");
        if (null == dumpFiles || 0 == dumpFiles.length) {
            return;
        }

        for (String currentDumpFile : dumpFiles) {
            String baseName = getBaseName(currentDumpFile);
            if (currentDumpFile.contains("absent")) {
                ArrayList previousBreadcrumbs = breadcrumbs.getPreviousBreadcrumbs(baseName);
                byte[] dumpData = CrashFiles.readReportBytes(context, "/dump_current", currentDumpFile);
                try {
                    byte[] payload = new ReportPayloads.CrashReport(settings, dumpData,
                            previousBreadcrumbs, ndkSupport.isFlatbuffersEnabled()).toBytes();
                    // If the write throws an IOException, the delete is skipped and the exception
                    // is ignored. The ".absent" file then stays and is converted again the next
                    // time this runs.
                    try {
                        String currentDumpFileTo = ndkSupport.isFlatbuffersEnabled() ? baseName + ".fbs.v3.stacktrace" : baseName + ".stacktrace";
                        CrashFiles.writeReport(context, payload, "/dump_current", currentDumpFileTo);
                        CrashFiles.deleteReport(context, "/dump_current", currentDumpFile);
                    } catch (IOException e) { }
                } catch (JSONException e) {
                    // A dump that cannot be serialized is discarded together with its saved
                    // breadcrumbs, so it does not fail the same way on every start.
                    CrashFiles.deleteReport(context, "/dump_current", currentDumpFile);
                    breadcrumbs.deletePreviousWithPrefix(baseName);
                }
            }
        }
    }

    /**
     * Retries uploads that failed earlier. The names are sorted and only the last three in sorted
     * order are kept; with five files, the first two are deleted and their crash records removed.
     * A trimmed file whose delete fails is added to the ignored list so the delete is tried again
     * later.
     */
    void processCachedDumps() {

        String[] dumpFiles = CrashFiles.listStackTraceFiles(context, "/dump_cached");
        if (null == dumpFiles || 0 == dumpFiles.length) {
            return;
        }

        Arrays.sort(dumpFiles);
        if (3 < dumpFiles.length) {
            int oldCount = dumpFiles.length - 3;
            for (int i = 0; i < oldCount; ++i) {
                String baseName = getBaseName(dumpFiles[i]);
                settings.removeKey(baseName);
                // For trimmed files: a name already on the ignored list is deleted again and
                // leaves the list on success. Any other name is deleted and is added to the list
                // only if that delete fails.
                if (settings.isIgnoredCrash(dumpFiles[i])) {
                    if (CrashFiles.deleteReport(context, "/dump_cached", dumpFiles[i])) {
                        settings.removeIgnoredCrash(dumpFiles[i]);
                    }
                } else {
                    if (!CrashFiles.deleteReport(context, "/dump_cached", dumpFiles[i])) {
                        settings.addIgnoredCrash(dumpFiles[i]);
                    }
                }
            }
            dumpFiles = Arrays.copyOfRange(dumpFiles, oldCount, dumpFiles.length);
        }

        // Each remaining file is first checked against the ignored list. It is then uploaded to
        // the minimal URL if its name contains "minimal" and to the full crash URL otherwise.
        // Headers come from the CrashRecord stored under its base name, and a file without a valid
        // record is deleted along with its key.
        for (final String dumpFile : dumpFiles) {
            if (settings.isIgnoredCrash(dumpFile)) {
                if (CrashFiles.deleteReport(context, "/dump_cached", dumpFile)) {
                    settings.removeIgnoredCrash(dumpFile);
                }
            } else {
                final String baseName = getBaseName(dumpFile);
                boolean useMinimal = dumpFile.contains("minimal");
                String crashUrl = useMinimal ?
                        settings.getReportUrl(ReportType.CRASH_MINIMAL) :
                        settings.getReportUrl(ReportType.CRASH);
                // With no URL configured the file stays cached and is retried at a later enable().
                if (TextUtils.isEmpty(crashUrl)) {
                    CrashLog.logError("Invalid CrashReportURL. Do nothing.");
                    continue;
                }

                ReportPayloads.CrashRecord cachedCrash = loadCrashInfo(baseName);
                if (null == cachedCrash) {
                    CrashFiles.deleteReport(context, "/dump_cached", dumpFile);
                    settings.removeKey(baseName);
                    continue;
                }

                ReportHeaders.Builder reportBuilder = (new ReportHeaders.Builder())
                        .setGameCode(cachedCrash.getGameCode())
                        .setAppVersion(cachedCrash.getVersion())
                        .setCrashTypeCode(cachedCrash.getType())
                        .setReportDatetimeMillis(cachedCrash.getCrashDatetime())
                        .setSessionKey(cachedCrash.getSessionKey());
                ReportHeaders reportHeaders;

                // The serialization header is derived from the file name, so a cached file keeps
                // the format it was written in even if the current NDK setting has changed.
                reportBuilder.setSerializationFormat(getReportType(dumpFile));
                reportHeaders = reportBuilder.build();
                Map<String, String> headersWithSerialization = reportHeaders.toHeaders(ReportHeaders.ReportKind.CrashLog);
                byte[] dumpBinary = CrashFiles.readReportBytes(context, "/dump_cached", dumpFile);
                HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                    @Override
                    public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                        // Result codes 65537 and 65540 leave the file and its record in place for
                        // the next run. Any other code, successful or not, deletes the file and
                        // removes its record, and a failed delete puts the file on the ignored
                        // list.
                        if (result.getCode() == 65537) {
                            CrashLog.logInfo(dumpFile + " Error Occurred!\n");
                        } else if (result.getCode() == 65540) {
                            CrashLog.logInfo(dumpFile + " Error Occurred!\n");
                        } else {
                            if (!CrashFiles.deleteReport(context, "/dump_cached", dumpFile)) {
                                settings.addIgnoredCrash(dumpFile);
                            }
                            settings.removeKey(baseName); // remove cached crash info
                        }
                    }
                };
                CrashReportNetwork.reportCrash(crashUrl, dumpFile.contains("fbs"), dumpBinary, headersWithSerialization, callback);
            }
        }
    }

    /**
     * Fallback used when the agreement query fails or returns an unexpected code. With
     * always-agreement set, the full upload starts at once. Otherwise the dialog is shown and its
     * answer reaches sendDumps through agreementListener. It does nothing if settings are
     * disabled.
     */
    void checkAgreementStatus() {

        if (!ReflectionUtils.isComponentEnabled(settings)) {
            return;
        }

        boolean isAlwaysAgreement = settings.isAlwaysAgreement();
        if (isAlwaysAgreement) {
            sendDumps(false);
        } else {
            agreementManager.showAgreementDialog();
        }
    }


    /**
     * Runs on the crashing thread. It records that a crash happened and lets only the first
     * uncaught exception go further. The steps then run in order: build and store the report, call
     * one listener, save the context file, flush the console log, and finally pass the exception
     * to the previously installed handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        CrashLog.logDebug("CrashReporterInternal.uncaughtException() Called: ");

        if (!isEnabled()) {
            CrashLog.logError("ExceptionHandlerComponent is not available.");
            return;
        }

        if (ReflectionUtils.isComponentEnabled(settings)) {
            settings.setDidCrashOnLastSession(true);
        }

        // The get-then-set pair acts as the reentrancy guard. Once it is set, later uncaught
        // exceptions return here without reporting and without calling defaultHandler.
        if (inProgress.get()) {
            return;
        }
        inProgress.set(true);

        handleJavaException(e, CrashType.JAVA_UNCHECKED);

        // Only one listener is called, and the context listener takes priority when both are set.
        if (null != contextCrashListener) {
            contextCrashListener.onCrash(crashContext);
        } else if (null != crashListener) {
            crashListener.onCrash();
        }

        saveDumpContext();

        if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
            crashDataBuilder.flushConsole();
        }

        // Null when no handler was installed before construction; in that case handling ends here.
        if (null != defaultHandler) {
            defaultHandler.uncaughtException(t, e);
        }
    }


    /**
     * Parses the JSON string stored in settings under the base-name key. An unset or invalid value
     * yields null. Callers handle null either by deleting the dump or, in the full upload path of
     * sendDumps, by sending headers without record data.
     */
    private ReportPayloads.CrashRecord loadCrashInfo(String key) {
        String keyValueByString = settings.getPrefString(key);
        ReportPayloads.CrashRecord address = new ReportPayloads.CrashRecord(keyValueByString);
        if (address.isValid()) {
            return address;
        }
        return null;
    }


    void setOnCrashListener(CrashReporter.OnCrashListener listener) {
        this.crashListener = listener;
    }


    /**
     * Replaces any earlier listener. uncaughtException and handleNdkException prefer this listener
     * over the plain one when both are set.
     */
    void setOnCrashWithContextListener(CrashReporter.OnCrashWithContextListener listener) {
        this.contextCrashListener = listener;
    }


    /**
     * Synchronized, like handleCustomException and handleAnrException, so the dedup
     * check-and-record steps of these handlers do not interleave on this object. Returns true once
     * the report is written to disk (unchecked) or once the non-fatal path is finished. That
     * includes the case where isAgreementApi is off and nothing is sent.
     */
    synchronized boolean handleJavaException(Throwable e, CrashType crashType) {

        if (!isEnabled()) {
            CrashLog.logError("ExceptionHandlerComponent is not available.");
            return false;
        }

        // Handled Java and Unity types stop here when exception reports are disabled in settings.
        // JAVA_UNCHECKED is not gated by this flag.
        if ((CrashType.JAVA_CHECKED == crashType
                || CrashType.UNITY_CHECKED == crashType
                || CrashType.UNITY_UNCHECKED == crashType)
                && settings.isReportDisabled(ReportType.EXCEPTION)) {
            return false;
        }

        // Every type, fatal ones included, needs the exception URL. Without it nothing is written,
        // not even the on-disk dump for an uncaught crash.
        String crashReportUrl = ReflectionUtils.isComponentEnabled(settings) ? settings.getReportUrl(ReportType.EXCEPTION) : "";
        if (TextUtils.isEmpty(crashReportUrl)) {
            CrashLog.logError("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        // The same timestamp goes into the built log, the CrashRecord and the upload headers, so
        // the values on disk and in the request agree.
        long timeInMillis = CrashUtils.getServerTimeMillis();

        CrashLog.logDebug("["+timeInMillis+"]" + " Uncaught Exception handling start");

        // Set for every type that passes the URL check, handled exceptions included, so the next
        // createTimestamp treats the last session as having crashed.
        if (ReflectionUtils.isComponentEnabled(settings)) {
            settings.setDidCrashOnLastSession(true);
        }

        if (null != e) {
            CrashLog.logError("caught a " + e.getClass().getSimpleName() + " for " + context.getPackageName());
        }

        CrashLog.logDebug("Building report");
        // From here on, Unity unchecked exceptions follow the checked path: they get a
        // handled-exception breadcrumb, go through the dedup check and are sent immediately rather
        // than written to disk.
        if (CrashType.UNITY_UNCHECKED.equals(crashType)) {
            crashType = CrashType.UNITY_CHECKED;
        }

        // Fatal Java crashes skip dedup and leave a CRASH breadcrumb. Handled ones need a
        // non-empty message, and a message whose hash is among the last ten recorded returns
        // false. For example, the same handled exception thrown twice in a row is reported only
        // once.
        if(CrashType.JAVA_UNCHECKED.equals(crashType) ) { // java unchecked
            if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                breadcrumbs.leaveBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
            }

        } else if (CrashType.JAVA_CHECKED.equals(crashType) || CrashType.UNITY_CHECKED.equals(crashType)) { // java checked

            if (null != e) {
                if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                    breadcrumbs.leaveBreadcrumb(e.getMessage(), BreadcrumbComponent.BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION, null);
                }
            }

            if (null == e || TextUtils.isEmpty(e.getMessage())) {
                return false;
            } else {

                Long time = recentHashes.get(e.getMessage().hashCode());
                if (null != time) {
                    return false;
                }
                recentHashes.put(e.getMessage().hashCode(), CrashUtils.getServerTimeMillis()); // 최신 정보 저장.
            }
        }

        // The current NDK flatbuffers setting decides both the ".fbs.v3." part of the file name
        // and the serialization header sent for immediate uploads.
        boolean useFlatbuffers = ndkSupport.isFlatbuffersEnabled();
        byte[] dataOfBytes;
        // Unchecked types are built with true as the first argument and the others with false; the
        // other arguments are the same. With the log builder disabled, both branches produce an
        // empty array.
        if (crashType == CrashType.JAVA_UNCHECKED || crashType == CrashType.UNITY_UNCHECKED) {

            if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
                dataOfBytes = crashDataBuilder.buildCrashLog(
                        true, context, crashType, timeInMillis, e, null,
                        ErrorType.DEFAULT_VALUE.getCode(), null, null, null,
                        null, -1, null);
            } else {
                dataOfBytes = new byte[0];
            }
        } else {

            if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
                dataOfBytes = crashDataBuilder.buildCrashLog(
                        false, context, crashType, timeInMillis, e, null,
                        ErrorType.DEFAULT_VALUE.getCode(), null, null, null,
                        null, -1, null);
            } else {
                dataOfBytes = new byte[0];
            }
        }

        // An empty report, including the one produced when the log builder is disabled, ends
        // handling with false.
        if (null != dataOfBytes && dataOfBytes.length < 1) { return false; }

        // Produces "<SESSION_ID>.absent.stacktrace", or the same name with ".fbs.v3." inserted.
        // processCurrentDumps looks for the "absent" marker on the next start. The base name
        // before the first dot is SESSION_ID, which is the settings key written below, as long as
        // the id itself contains no dot.
        String fileName = useFlatbuffers ? SESSION_ID + ".fbs.v3." + "absent" + ".stacktrace" : SESSION_ID + "." + "absent" + ".stacktrace";

        CrashLog.logInfo("write file start");

        try {
            if (crashType == CrashType.JAVA_UNCHECKED || crashType == CrashType.UNITY_UNCHECKED) {

                // Writes two copies: the working file, which will be converted and uploaded, and
                // "lastCrash.stacktrace" in "dump_last", which always uses the same name.
                CrashFiles.writeReport(context, dataOfBytes, "/dump_current", fileName);
                CrashFiles.writeReport(context, dataOfBytes, "/dump_last", "lastCrash.stacktrace");

                // The record keeps app id, version, type code, time, session key and format flag,
                // so the upload headers can be rebuilt at the next start from settings alone.
                ReportPayloads.CrashRecord address = new ReportPayloads.CrashRecord(settings.getAppId(),
                        settings.getAppVersionName(), CrashType.toTypeCode(crashType), timeInMillis, settings.getSessionId2(), useFlatbuffers);
                String value = new String(address.toJson());

                settings.putPrefString(SESSION_ID, value);
            } else {

                // Non-fatal reports are only sent, never stored, and only when isAgreementApi is
                // true. Otherwise the report is dropped and the method still returns true.
                if (ReflectionUtils.isComponentEnabled(settings) ? settings.isAgreementApi() : false) {      // 자동화 동의 관련 - api에 로그를 send한다.
                    ReportHeaders.Builder reportBuilder = (new ReportHeaders.Builder())
                            .setGameCode(settings.getAppId())
                            .setAppVersion(settings.getAppVersionName())
                            .setCrashTypeValue(crashType)
                            .setReportDatetimeMillis(timeInMillis)
                            .setSessionKey(settings.getSessionId2());
                    if (useFlatbuffers) {
                        reportBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
                    } else {
                        reportBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
                    }

                    ReportHeaders reportHeaders = reportBuilder.build();
                    HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                        @Override
                        public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                            if (null == headers) {
                                return;
                            }
                            // The header is looked up by the exact key "Retry-When", and only its
                            // first value is compared, ignoring case. A value of "never" disables
                            // exception reports in settings, which makes the early check in this
                            // method reject later handled exceptions.
                            List<String> retryValues = headers.get("Retry-When");
                            if (null != retryValues) {
                                String value = retryValues.get(0);
                                if (!TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).equals("never")) {
                                    settings.setReportDisabled(ReportType.EXCEPTION, true);
                                }
                            }
                        }
                    };
                    CrashReportNetwork.reportCrash(crashReportUrl, useFlatbuffers, dataOfBytes,
                            reportHeaders.toHeaders(ReportHeaders.ReportKind.CrashLog), callback);
                }
            }
        } catch (IOException e1) {
            return false;
        }

        return true;
    }

    /**
     * Decides whether enable() should send immediately. With no files in "dump_current" it clears
     * the NDK crash folder and returns false. When the agreement popup is configured (and, if no
     * crash is flagged, the send-button flag is off), it queries the agreement state
     * asynchronously and returns false, leaving the decision to the callback. Every other case
     * returns true.
     */
    boolean createTimestamp() {
        String[] dumpFiles = CrashFiles.listStackTraceFiles(context, "/dump_current");
        if (null == dumpFiles || 0 == dumpFiles.length) {
            clearNdkCrashes(context);
            return false;
        }

        boolean didCrashOnLastSession = settings.isDidCrashOnLastSession();
        if (didCrashOnLastSession) {

            // After a crash in the last session, a set send-button flag is cleared before the
            // agreement check, so it does not carry over to the next start.
            if ((settings.isSendButtonFlag())) {
                settings.setSendButtonFlag(false);
                CrashLog.logInfo("setAlwaysAgreementStatus, true -> false");
                CrashLog.logInfo("getAlwaysAgreementStatus : " + settings.isAlwaysAgreement());
            }

            boolean isAgreementPopup = settings.isAgreementPopup();
            if (isAgreementPopup) {
                HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                    @Override
                    public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                        CrashLog.logInfo("getAgreementStatus onReceive, header : " + headers + ", response : " + response);

                        if (result.isSuccess()) {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                // Error code 0 is logged as already agreed and sends at once. Code
                                // 30001 is logged as not agreed: it sends only when
                                // always-agreement is set and shows the dialog otherwise. Any
                                // other code, unparsable JSON or a failed request falls back to
                                // checkAgreementStatus.
                                int responseErrorCode = jsonObj.optInt("errorCode", -1);
                                if (responseErrorCode == 0) {       // 동의함
                                    CrashLog.logDebug("The user has already agreed");
                                    sendDumps(false);
                                } else if (responseErrorCode == 30001) {        // 동의안함.
                                    CrashLog.logDebug("The user did not agree.");
                                    boolean isAlwaysAgreement = settings.isAlwaysAgreement();
                                    if (isAlwaysAgreement) {
                                        sendDumps(false);
                                    } else {
                                        agreementManager.showAgreementDialog();
                                    }
                                } else {
                                    String errorMessage = jsonObj.optString("errorMessage");
                                    CrashLog.logWarn("Server error(" + responseErrorCode + ") : " + errorMessage);
                                    checkAgreementStatus();
                                }
                            } catch (JSONException e) {
                                checkAgreementStatus();
                            }
                        } else {
                            checkAgreementStatus();
                        }
                    }
                };
                agreementManager.requestAgreement(callback);
                return false;
            }
        } else {
            // With no crash flagged, a set send-button flag skips the query and returns true, so
            // enable() sends right away.
            if (!settings.isSendButtonFlag()) {
                boolean isAgreementPopup = settings.isAgreementPopup();
                if (isAgreementPopup) {
                    HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                        @Override
                        public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                            CrashLog.logInfo("getAgreementStatus onReceive, header : " + headers + ", response : " + response);

                            if (result.isSuccess()) {
                                try {
                                    JSONObject jsonObj = new JSONObject(response);
                                    int responseErrorCode = jsonObj.optInt("errorCode", -1);
                                    if (responseErrorCode == 0) {       // 동의함
                                        CrashLog.logDebug("The user has already agreed");
                                        sendDumps(false);
                                    } else if (responseErrorCode == 30001) {        // 동의안함.
                                        CrashLog.logDebug("The user did not agree.");
                                        boolean isAlwaysAgreement = settings.isAlwaysAgreement();
                                        if (isAlwaysAgreement) {
                                            sendDumps(false);
                                        } else {
                                            agreementManager.showAgreementDialog();
                                        }
                                    } else {
                                        String errorMessage = jsonObj.optString("errorMessage");
                                        CrashLog.logWarn("Server error(" + responseErrorCode + ") : " + errorMessage);
                                        checkAgreementStatus();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    checkAgreementStatus();
                                }
                            } else {
                                checkAgreementStatus();
                            }
                        }
                    };
                    agreementManager.requestAgreement(callback);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only CUSTOM and PLATFORM are handled; any other type finds no URL and returns false. Each
     * type is gated by its own disabled flag and URL and is deduped by the hash of its reason in
     * the shared window. It is uploaded only when isAgreementApi is set and is never written to
     * disk. A CUSTOM call leaves a user-defined breadcrumb even when it is later rejected.
     */
    synchronized boolean handleCustomException(String reason, String detail, CrashType crashType,
                                               String symbols, String exceptionType, int signal) {

        if (!isEnabled()) {
            CrashLog.logError("ExceptionHandlerComponent is not available.");
            return false;
        }

        if (crashType.equals(CrashType.CUSTOM)) {
            if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                breadcrumbs.leaveBreadcrumb(reason, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
            }
        }

        if (crashType == CrashType.CUSTOM) {
            if (settings.isReportDisabled(ReportType.CUSTOM)) {
                return false;
            }
        } else if (crashType == CrashType.PLATFORM) {
            if (settings.isReportDisabled(ReportType.PLATFORM)) {
                return false;
            }
        }

        long timeInMillis = CrashUtils.getServerTimeMillis();
        String crashReportUrl = "";
        if (ReflectionUtils.isComponentEnabled(settings)) {
            if (crashType == CrashType.CUSTOM) {
                crashReportUrl = settings.getReportUrl(ReportType.CUSTOM);
            } else if (crashType == CrashType.PLATFORM) {
                crashReportUrl = settings.getReportUrl(ReportType.PLATFORM);
            }
        }

        if (TextUtils.isEmpty(crashReportUrl)) {
            CrashLog.logError("Invalid CrashReportURL. Do nothing.");
            return false;
        } else if (detail.length() > 65535) {
            detail = detail.substring(0, 65535);
        }

        CrashLog.logDebug("["+timeInMillis+"]" + " handleCustomException handling start");

        boolean useFlatbuffers = ndkSupport.isFlatbuffersEnabled();
        byte[] dataOfBytes;
        if (CrashType.PLATFORM.equals(crashType)) {
            // For PLATFORM, the SDK version string goes into the crash-reason argument of
            // buildCrashLog, together with symbols, exception type and signal. CUSTOM passes none
            // of these and uses -1 as the signal.
            String crashReason = CrashUtils.getSdkVersion();
            if (TextUtils.isEmpty(reason)) {
                return false;
            } else {

                // The reason is checked against recent hashes before being recorded. Repeating a
                // reason while it is still among the last ten distinct entries returns false.
                // Empty reasons are rejected before this check.
                Long time = recentHashes.get(reason.hashCode());
                if (null != time) {
                    return false;
                }
                recentHashes.put(reason.hashCode(), CrashUtils.getServerTimeMillis());
            }

            if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
                dataOfBytes = crashDataBuilder.buildCrashLog(false, context, crashType, timeInMillis,
                        new Throwable(reason), detail, ErrorType.DEFAULT_VALUE.getCode(),
                        null, crashReason, symbols, exceptionType, signal, null);
            } else {
                dataOfBytes = new byte[0];
            }

        } else if (CrashType.CUSTOM.equals(crashType)) {

            if (TextUtils.isEmpty(reason)) {
                return false;
            } else {

                Long time = recentHashes.get(reason.hashCode());
                if (null != time) {
                    return false;
                }
                recentHashes.put(reason.hashCode(), CrashUtils.getServerTimeMillis()); // 최신정보 저장
            }

            if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
                dataOfBytes = crashDataBuilder.buildCrashLog(false, context, crashType, timeInMillis,
                        new Throwable(reason), detail,
                        ErrorType.DEFAULT_VALUE.getCode(), null, null, null,
                        null, -1, null);
            } else {
                dataOfBytes = new byte[0];
            }
        } else {
            return false;
        }

        if (null != dataOfBytes && dataOfBytes.length < 1) { return false; }

        CrashLog.logError("write file start");

        if (ReflectionUtils.isComponentEnabled(settings) ? settings.isAgreementApi() : false) {
            ReportHeaders.Builder reportBuilder = (new ReportHeaders.Builder())
                    .setGameCode(settings.getAppId())
                    .setAppVersion(settings.getAppVersionName())
                    .setCrashTypeValue(crashType)
                    .setReportDatetimeMillis(timeInMillis)
                    .setSessionKey(settings.getSessionId2());
            if (useFlatbuffers) {
                reportBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
            } else {
                reportBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
            }

            ReportHeaders reportHeaders = reportBuilder.build();
            HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                @Override
                public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                    if (null == headers) {
                        return;
                    }
                    List<String> retryValues = headers.get("Retry-When");
                    if (null != retryValues) {
                        String value = retryValues.get(0);
                        if (!TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).equals("never")) {
                            // The type to disable follows the crash type, so a "never" answer for
                            // CUSTOM switches off only CUSTOM, and likewise for PLATFORM.
                            if (crashType == CrashType.CUSTOM) {
                                settings.setReportDisabled(ReportType.CUSTOM, true);
                            } else if (crashType == CrashType.PLATFORM) {
                                settings.setReportDisabled(ReportType.PLATFORM, true);
                            }
                        }
                    }
                }
            };
            CrashReportNetwork.reportCrash(crashReportUrl, useFlatbuffers, dataOfBytes,
                    reportHeaders.toHeaders(ReportHeaders.ReportKind.CrashLog), callback);
        }

        return true;
    }

    /**
     * Like a fatal Java crash, this writes "<SESSION_ID>.absent.stacktrace", lastCrash and a
     * CrashRecord with the NDK type code, so the next start converts and sends it. Unlike the Java
     * handlers, it is not synchronized, ignores inProgress and does not need an exception URL.
     */
    void handleNdkException(String minidumpPath, int crashType, String dumpString) {

        if (!isEnabled()) {
            CrashLog.logError("ExceptionHandlerComponent is not available.");
            return;
        }

        long timeInMillis = CrashUtils.getServerTimeMillis();

        CrashLog.logDebug("["+timeInMillis+"]" + " NDK Exception handling start");

        if (ReflectionUtils.isComponentEnabled(settings)) {
            settings.setDidCrashOnLastSession(true);
        }

        if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
            breadcrumbs.leaveBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
        }

        try {
            boolean useFlatbuffers = ndkSupport.isFlatbuffersEnabled();
            byte[] dataOfBytes;
            if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
                // The int crashType parameter goes into the error-code argument of buildCrashLog,
                // together with the minidump path and dump string. The CrashType passed is always
                // NDK.
                dataOfBytes = crashDataBuilder.buildCrashLog(true, context, CrashType.NDK, timeInMillis,
                        null, null, crashType, minidumpPath, null, null,
                        null, -1, dumpString);
            } else {
                dataOfBytes = new byte[0];
            }

            if (null != dataOfBytes && dataOfBytes.length < 1) {return;}

            String fileName;
            CrashLog.logDebug("write file start");
            fileName = useFlatbuffers ? SESSION_ID + ".fbs.v3." + "absent" + ".stacktrace" : SESSION_ID + "." + "absent" + ".stacktrace";

            CrashFiles.writeReport(context, dataOfBytes, "/dump_current", fileName);
            CrashFiles.writeReport(context, dataOfBytes, "/dump_last", "lastCrash.stacktrace");

            ReportPayloads.CrashRecord address = new ReportPayloads.CrashRecord(settings.getAppId(), settings.getAppVersionName(),
                    CrashType.toTypeCode(CrashType.NDK), timeInMillis, settings.getSessionId2(), useFlatbuffers);
            String value = new String(address.toJson());

            settings.putPrefString(SESSION_ID, value);

            if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
                crashDataBuilder.flushConsole();
            }

            // The order differs from uncaughtException: the context file is saved only when the
            // context listener is set, and only after that listener has run.
            if (null != contextCrashListener) {
                contextCrashListener.onCrash(crashContext);
                saveDumpContext();
            } else if (null != crashListener) {
                crashListener.onCrash();
            }

        } catch (IOException e) {
            CrashLog.logError("Failed to save CrashReport files");
        }
    }

    /**
     * Sends an ANR stack right away, whatever isAgreementApi says, and never writes it to disk. It
     * is gated by the ANR disabled flag and the ANR URL, and it returns false while an uncaught
     * Java exception is being handled.
     */
    synchronized boolean handleAnrException(String stack, CrashType crashType) {

        if (!isEnabled()) {
            CrashLog.logError("ExceptionHandlerComponent is not available.");
            return false;
        }

        if (settings.isReportDisabled(ReportType.ANR)) {
            return false;
        }

        long timeInMillis = CrashUtils.getServerTimeMillis();

        String crashReportUrl = "";
        if (ReflectionUtils.isComponentEnabled(settings)) {
            crashReportUrl = settings.getReportUrl(ReportType.ANR);
        }
        if (TextUtils.isEmpty(crashReportUrl)) {
            CrashLog.logError("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        CrashLog.logDebug("["+timeInMillis+"]" + " ANR Exception handling start");

        if (inProgress.get()) {
            return false;
        }

        if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
            breadcrumbs.leaveBreadcrumb("ANR_OCCURRED", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
        }

        boolean useFlatbuffers = ndkSupport.isFlatbuffersEnabled();
        byte[] dataOfBytes;
        if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
            dataOfBytes = crashDataBuilder.buildCrashLog(false, context, crashType, timeInMillis,
                    null, stack, ErrorType.DEFAULT_VALUE.getCode(), null, null, null,
                    null, -1, null);
        } else {
            dataOfBytes = new byte[0];
        }

        // An empty log, including the one produced when the log builder is disabled, returns false
        // without sending.
        if (dataOfBytes.length < 1) {return false;}

        ReportHeaders.Builder reportBuilder = (new ReportHeaders.Builder())
                .setGameCode(settings.getAppId())
                .setAppVersion(settings.getAppVersionName())
                .setCrashTypeValue(crashType)
                .setReportDatetimeMillis(timeInMillis)
                .setSessionKey(settings.getSessionId2());
        if (useFlatbuffers) {
            reportBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.FlatbuffersV3);
        } else {
            reportBuilder.setSerializationFormat(ReportHeaders.SerializationFormat.Json);
        }

        ReportHeaders reportHeaders = reportBuilder.build();
        HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                if (null == headers) {
                    return;
                }
                List<String> retryValues = headers.get("Retry-When");
                if (null != retryValues) {
                    String value = retryValues.get(0);
                    if (!TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).equals("never")) {
                        settings.setReportDisabled(ReportType.ANR, true);
                    }
                }
            }
        };
        CrashReportNetwork.reportCrash(crashReportUrl, useFlatbuffers, dataOfBytes,
                reportHeaders.toHeaders(ReportHeaders.ReportKind.CrashLog), callback);

        return true;
    }

    /**
     * Deletes each entry directly inside the NDK crash folder, and does nothing if the folder is
     * missing. Callers invoke it when "dump_current" holds no files.
     */
    private void clearNdkCrashes(Context context) {
        File file = new File(context.getFilesDir(), "/nmscrash/ndk_crashes");
        if (!file.exists()) {
            return;
        }

        File[] ndkFiles = file.listFiles();
        for (final File ndkFile : ndkFiles) {
            ndkFile.delete(); // empty our ndk crash dir
        }
    }

    /**
     * Uploads everything in "dump_current", and both crash URLs must be set even though each
     * branch uses only one of them. sendLog true selects the minimal branch: files are deleted
     * when minimal sending is off, and otherwise a reduced record goes to the minimal URL. sendLog
     * false uploads the full file to the crash URL.
     */
    private void sendDumps(boolean sendLog) {
        String dumpServerCrashUrl = settings.getReportUrl(ReportType.CRASH);
        String dumpServerCrashMinimalUrl = settings.getReportUrl(ReportType.CRASH_MINIMAL);
        if (TextUtils.isEmpty(dumpServerCrashUrl)
                || TextUtils.isEmpty(dumpServerCrashMinimalUrl)) {
            CrashLog.logError("Invalid CrashReportURL. Do nothing.");
            return;
        }

        // Crash Report 전송
        String[] stackTraces = CrashFiles.listStackTraceFiles(this.context, "/dump_current");

        if (null == stackTraces || 0 == stackTraces.length) {
            clearNdkCrashes(this.context);
            return;
        }

        // Trims like processCachedDumps: the names are sorted and only the last three are kept.
        // With five files, the first two are deleted and their records removed, without using the
        // ignored list.
        Arrays.sort(stackTraces);

        if (3 < stackTraces.length) {
            int oldCount = stackTraces.length - 3;
            for (int i = 0; i < oldCount; ++i) {
                String baseName = getBaseName(stackTraces[i]);
                CrashFiles.deleteReport(this.context, "/dump_current", stackTraces[i]);
                settings.removeKey(baseName);
            }
            stackTraces = Arrays.copyOfRange(stackTraces, oldCount, stackTraces.length);
        }

        for (final String stackTrace : stackTraces) {
            final String baseName = getBaseName(stackTrace);

            CrashLog.logInfo("Sending Crash Report file : " + stackTrace);

            // A name on the ignored list is one whose delete failed earlier. It is only deleted
            // again, and it leaves the list and settings once that delete works.
            if (settings.isIgnoredCrash(stackTrace)) {
                if (CrashFiles.deleteReport(this.context, "/dump_current", stackTrace)) {
                    settings.removeIgnoredCrash(stackTrace);
                    settings.removeKey(baseName);
                }
            } else {
                boolean isFlatbuffers = stackTrace.contains("fbs");
                byte[] dumpFile = CrashFiles.readReportBytes(this.context, "/dump_current", stackTrace);
                if (null == dumpFile || dumpFile.length < 1) {
                    if (!CrashFiles.deleteReport(this.context, "/dump_current", stackTrace)) {
                        settings.addIgnoredCrash(stackTrace);
                    }
                    settings.removeKey(baseName);
                    continue;
                }

                ReportHeaders.Builder reportBuilder = new ReportHeaders.Builder();
                // A JSON payload starts with '{'. Any other first byte in a non-flatbuffers file
                // means the file holds a stored field map, which buildDumpPayload turns into JSON
                // while also filling this builder's headers.
                if (!stackTrace.contains("fbs")) {
                    byte jsonFile = "{".getBytes()[0];
                    if (jsonFile != dumpFile[0]) {
                        // not JSON yet: rebuild the payload from the stored field map
                        dumpFile = buildDumpPayload(stackTrace, reportBuilder);
                        if (dumpFile == null) {
                            CrashFiles.deleteReport(this.context, "/dump_current", stackTrace);
                            continue;
                        }
                    }
                    isFlatbuffers = false;
                }

                if (sendLog) {
                    boolean isSend = settings.isMinimalInfoSendUse();
                    if (!isSend) {          // off시 dump_current에 있던 로그 삭제
                        CrashLog.logInfo("Dont Send Minimal Crash Report file : " + stackTrace);
                        if (!CrashFiles.deleteReport(this.context, "/dump_current", stackTrace)) {
                            settings.addIgnoredCrash(stackTrace);
                        }
                        settings.removeKey(baseName);
                    } else {                    // minimal 로그 전송
                        CrashLog.logInfo("Sending Minimal Crash Report file : " + stackTrace);
                        // The minimal flatbuffers path needs current flatbuffers support and a
                        // valid CrashRecord. The record itself, encoded as flatbuffers, is what is
                        // uploaded, not the dump file.
                        if (isFlatbuffers) {
                            if (ndkSupport.isFlatbuffersEnabled()) {
                                ReportPayloads.CrashRecord cachedCrash = loadCrashInfo(baseName);
                                if (null == cachedCrash || !cachedCrash.isValid()) {
                                    if (!CrashFiles.deleteReport(this.context, "/dump_current", stackTrace)) {
                                        settings.addIgnoredCrash(stackTrace);
                                    }
                                    settings.removeKey(baseName);
                                    continue;
                                }

                                reportBuilder.setGameCode(cachedCrash.getGameCode())
                                        .setAppVersion(cachedCrash.getVersion())
                                        .setCrashTypeCode(cachedCrash.getType())
                                        .setReportDatetimeMillis(cachedCrash.getCrashDatetime())
                                        .setSessionKey(cachedCrash.getSessionKey());

                                final String dumpName = stackTrace;
                                reportBuilder.setSerializationFormat(getReportType(dumpName));
                                ReportHeaders headers = reportBuilder.build();
                                Map<String, String> headersWithSerialization = headers.toHeaders(ReportHeaders.ReportKind.CrashLog);
                                final ReportPayloads.CrashRecord finalCachedCrash = cachedCrash;
                                HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                                    @Override
                                    public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                                        // On code 65537 or 65540 the record is written to
                                        // "dump_cached" as "<base>.minimal.fbs.v3.stacktrace", and
                                        // its settings key is kept because processCachedDumps
                                        // needs it for headers. Any other code removes the key.
                                        // Either way the current file is deleted, or put on the
                                        // ignored list if the delete fails.
                                        if (result.getCode() == 65537) {
                                            CrashLog.logInfo(dumpName + " Error Occurred!\n");
                                            String backupFileName = baseName + ".minimal" + ".fbs.v3" + ".stacktrace";
                                            try {
                                                CrashFiles.writeReport(context, finalCachedCrash.toFlatbuffers(), "/dump_cached", backupFileName);
                                            } catch (IOException e) { }
                                        } else if (result.getCode() == 65540) {
                                            CrashLog.logInfo(dumpName + " Error Occurred!\n");
                                            String backupFileName = baseName + ".minimal" + ".fbs.v3" + ".stacktrace";
                                            try {
                                                CrashFiles.writeReport(context, finalCachedCrash.toFlatbuffers(), "/dump_cached", backupFileName);
                                            } catch (IOException e) { }
                                        } else {
                                            settings.removeKey(baseName);
                                        }

                                        if (!CrashFiles.deleteReport(context, "/dump_current", dumpName)) {
                                            settings.addIgnoredCrash(dumpName);
                                        }
                                    }
                                };
                                CrashReportNetwork.reportCrash(dumpServerCrashMinimalUrl, stackTrace.contains("fbs"),
                                        cachedCrash.toFlatbuffers(), headersWithSerialization, callback);
                            } else { // no flatbuffers support
                                if (!CrashFiles.deleteReport(this.context, "/dump_current", stackTrace)) {
                                    settings.addIgnoredCrash(stackTrace);
                                }
                                settings.removeKey(baseName);
                            }
                        } else {

                            try {

                                String crashRecordStr = new String(dumpFile);
                                JSONObject jsonDumpFile = new JSONObject(crashRecordStr);

                                long crashDatetime;
                                String type;
                                String version;
                                String sessionKey;

                                // Missing fields get defaults that mark the file as unusable. A
                                // time of -1, or a type or version of "0", deletes the file
                                // without sending it.
                                crashDatetime = jsonDumpFile.optLong("crashDatetime", -1);
                                type = jsonDumpFile.optString("type", "0");
                                version = jsonDumpFile.optString("version", "0");
                                sessionKey = jsonDumpFile.optString("sessionKey", "");

                                if (crashDatetime == -1 || type.equals("0") || version.equals("0")) {
                                    CrashFiles.deleteReport(this.context, "/dump_current", stackTrace);
                                    continue;
                                }


                                byte[] dumpJsonLog;
                                if (ReflectionUtils.isComponentEnabled(crashDataBuilder)) {
                                    // buildLog builds the reduced upload from version, type, time
                                    // and session key only; the dump contents are not sent on this
                                    // path.
                                    dumpJsonLog = crashDataBuilder.buildLog(isFlatbuffers, version, type, crashDatetime, sessionKey);
                                } else {
                                    dumpJsonLog = new byte[0];
                                }


                                // reportBuilderJson is the same object as reportBuilder, so these
                                // setters overwrite any headers that buildDumpPayload set earlier.
                                ReportHeaders.Builder reportBuilderJson = reportBuilder
                                        .setGameCode(settings.getAppId())
                                        .setAppVersion(version)
                                        .setCrashType(type)
                                        .setReportDatetimeMillis(crashDatetime)
                                        .setSessionKey(sessionKey);

                                final String dumpName = stackTrace;
                                final byte[] uploadDataOfBytes = dumpJsonLog;


                                reportBuilderJson.setSerializationFormat(getReportType(dumpName));

                                ReportHeaders headers = reportBuilderJson.build();
                                Map<String, String> headersWithSerialization = headers.toHeaders(ReportHeaders.ReportKind.CrashLog);

                                HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                                    @Override
                                    public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                                        // Failure codes cache the reduced log as
                                        // "<base>.minimal.stacktrace". Since that name has no
                                        // "fbs", processCachedDumps later sends it to the minimal
                                        // URL with Json format.
                                        if (result.getCode() == 65537) {
                                            CrashLog.logInfo(dumpName + " Error Occurred!\n");
                                            String backupFileName = baseName + ".minimal" + ".stacktrace";
                                            try {
                                                CrashFiles.writeReport(context, uploadDataOfBytes, "/dump_cached", backupFileName);
                                            } catch (IOException e) { }
                                        } else if (result.getCode() == 65540) {
                                            CrashLog.logInfo(dumpName + " Error Occurred!\n");
                                            String backupFileName = baseName + ".minimal" + ".stacktrace";
                                            try {
                                                CrashFiles.writeReport(context, uploadDataOfBytes, "/dump_cached", backupFileName);
                                            } catch (IOException e) { }
                                        } else {
                                            settings.removeKey(baseName);
                                        }

                                        if (!CrashFiles.deleteReport(context, "/dump_current", dumpName)) {
                                            settings.addIgnoredCrash(dumpName);
                                        }
                                    }
                                };
                                CrashReportNetwork.reportCrash(dumpServerCrashMinimalUrl, stackTrace.contains("fbs"), uploadDataOfBytes, headersWithSerialization, callback);

                            } catch (JSONException e1) {
                                if (!CrashFiles.deleteReport(this.context, "/dump_current", stackTrace)) {
                                    settings.addIgnoredCrash(stackTrace);
                                }
                                settings.removeKey(baseName);
                            }
                        }
                    }
                } else {
                    // For the full upload, headers come from the valid CrashRecord when one
                    // exists.
                    ReportPayloads.CrashRecord cachedCrash = loadCrashInfo(baseName);
                    ReportHeaders.Builder reportBuilderFlat;
                    ReportHeaders reportHeaders;
                    Map<String, String> headersWithSerialization;
                    if (null != cachedCrash && cachedCrash.isValid()) {
                        reportBuilderFlat = reportBuilder
                                .setGameCode(cachedCrash.getGameCode())
                                .setAppVersion(cachedCrash.getVersion())
                                .setCrashTypeCode(cachedCrash.getType())
                                .setReportDatetimeMillis(cachedCrash.getCrashDatetime())
                                .setSessionKey(cachedCrash.getSessionKey());

                        final String dumpName = stackTrace;

                        reportBuilderFlat.setSerializationFormat(getReportType(dumpName));
                        reportHeaders = reportBuilderFlat.build();
                        headersWithSerialization = reportHeaders.toHeaders(ReportHeaders.ReportKind.CrashLog);
                    } else {
                        // Without a valid record, the builder keeps whatever buildDumpPayload put
                        // into it, or only the format if that method was not called.
                        reportBuilderFlat = reportBuilder;

                        reportBuilderFlat.setSerializationFormat(getReportType(stackTrace));
                        reportHeaders = reportBuilderFlat.build();
                        headersWithSerialization = reportHeaders.toHeaders(ReportHeaders.ReportKind.CrashLog);
                    }

                    HttpTask.ResponseCallback callback = new HttpTask.ResponseCallback() {
                        @Override
                        public void onResponse(OperationResult result, Map<String, List<String>> headers, String response) {
                            // Failure codes move the file unchanged from "dump_current" to
                            // "dump_cached" under the same name, keeping its record for the retry.
                            // Any other code deletes the file and removes the record. The
                            // send-button flag is cleared after any response.
                            if (result.getCode() == 65537) {
                                CrashLog.logInfo(stackTrace + " Error Occurred!\n");
                                File file = new File(context.getFilesDir(), "/nmscrash/" + "/" + "dump_current" + "/" + stackTrace);
                                File toDirFile = new File(context.getFilesDir(), "/nmscrash/" + "/" + "dump_cached" + "/" + stackTrace);
                                file.renameTo(toDirFile);
                            } else if (result.getCode() == 65540) {
                                CrashLog.logInfo(stackTrace + " Error Occurred!\n");
                                File file = new File(context.getFilesDir(), "/nmscrash/" + "/" + "dump_current" + "/" + stackTrace);
                                File toDirFile = new File(context.getFilesDir(), "/nmscrash/" + "/" + "dump_cached" + "/" + stackTrace);
                                file.renameTo(toDirFile);
                            } else {
                                CrashLog.logInfo(stackTrace + " file Send Completed!\n");
                                if (!CrashFiles.deleteReport(context, "/dump_current", stackTrace)) {
                                    settings.addIgnoredCrash(stackTrace);
                                }
                                settings.removeKey(baseName);
                            }

                            if (settings.isSendButtonFlag()) {
                                settings.setSendButtonFlag(false);
                            }
                        }
                    };
                    CrashReportNetwork.reportCrash(dumpServerCrashUrl,
                            stackTrace.contains("fbs"),
                            dumpFile,
                            headersWithSerialization,
                            callback);

                    // The toast is shown as soon as the request is handed to CrashReportNetwork,
                    // before any response arrives, and only for full uploads with the popup
                    // configured.
                    if (settings.isAgreementPopup() && !sendLog) {
                        ViewUtils.showToast(this.context, ResourceLookup.getStringId(this.context, "crash_popup_complete_message"));            // 크래시 로그 전송 완료 토스트
                    }
                }
            }

        }

        // Reached only when "dump_current" listed at least one file; the early return for an empty
        // folder skips it.
        breadcrumbs.createTimestamp();
    }

    /**
     * Leaves every dependency null; only the field initializers run.
     */
    private ExceptionHandlerComponent() {
    }

    /**
     * Maps a file name to a format. "a.fbs.v3.stacktrace" gives FlatbuffersV3,
     * "a.fbs.v2.stacktrace" gives V2 and "a.fbs.stacktrace" gives V1, because "v3" is tested
     * before "v2". An empty name or one without "fbs" gives Json.
     */
    private ReportHeaders.SerializationFormat getReportType(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return ReportHeaders.SerializationFormat.Json;
        } else if ((filename.contains("fbs"))) {
            return filename.contains("v3") ? ReportHeaders.SerializationFormat.FlatbuffersV3 :
                    filename.contains("v2") ? ReportHeaders.SerializationFormat.FlatbuffersV2 :
                            ReportHeaders.SerializationFormat.FlatbuffersV1;
        } else {
            return ReportHeaders.SerializationFormat.Json;
        }
    }

    /**
     * Reads the stored field map of the file. A null map returns null, which sendDumps answers by
     * deleting the file. Game code comes from settings, while version, type and time come from the
     * map. They go into the caller's builder so the headers match the body built from the same
     * map.
     */
    private byte[] buildDumpPayload(String stackTrace, ReportHeaders.Builder reportBuilder) {
        Map<String, Object> jsonFileMap = CrashFiles.readFileMap(context, "/dump_current", stackTrace);
        if (jsonFileMap == null) {
            return null;
        }
        reportBuilder.setGameCode(settings.getAppId());
        reportBuilder.setAppVersion((String) jsonFileMap.get(CrashField.APP_VERSION_NAME.name())); // version
        reportBuilder.setCrashType((String) jsonFileMap.get("type"));               // type
        reportBuilder.setReportDatetime((String) jsonFileMap.get(CrashField.CRASH_TIMESTAMP.name())); // datetime

        return buildJsonPayload(jsonFileMap);
    }

    /**
     * Maps stored fields to the JSON keys of the upload, filling device, memory, disk, locale and
     * similar values from the map and user, geo and package values from settings. Under org.json a
     * null value removes its key, so missing fields are left out. It returns null on a
     * JSONException or when an NDK crash has no readable minidump.
     */
    private byte[] buildJsonPayload(Map<String, Object> jsonFileMap) {
        JSONObject json = new JSONObject();
        byte[] data;

        try {
            String stackTrace = (String) jsonFileMap.get(CrashField.STACK_TRACE.name());
            String userKey = settings.getUserName();
            String appVersion = (String) jsonFileMap.get(CrashField.APP_VERSION_NAME.name());
            String type = (String) jsonFileMap.get("type");
            String cpuType = CrashUtils.getCpuAbi();
            // A missing type defaults to the JAVA_UNCHECKED type code. That value also decides
            // below whether exceptionName is extracted and whether an NDK dump is attached.
            if (null == type) {
                type = String.valueOf(CrashType.toTypeCode(CrashType.JAVA_UNCHECKED));
            }

            JSONObject userInfo = new JSONObject();

            String gameCode = settings.getAppId();
            if (!TextUtils.isEmpty(gameCode)) {
                json.put("gameCd", gameCode);
            }

            json.put("packageName", settings.getPackageName2());
            json.put("deviceOs", "android");
            json.put("userKey", userKey);
            json.put("version", appVersion);
            json.put("SDKVer", "v1.4.1");
            json.put("type", type);
            json.put("cpuType", cpuType);
            // exceptionName is taken from the stack trace by CrashUtils.extractCrashReason, except
            // for NDK crashes or an empty trace, which both get "N/A".
            json.put("exceptionName", (!TextUtils.isEmpty(stackTrace) && !type.equals(String.valueOf(CrashType.toTypeCode(CrashType.NDK))))
                    ? CrashUtils.extractCrashReason(stackTrace) : "N/A");
            json.put("exceptionDetail", stackTrace);

            userInfo.put("device", (String) jsonFileMap.get(CrashField.PHONE_MODEL.name()));
            userInfo.put("os", (String) jsonFileMap.get(CrashField.ANDROID_VERSION.name()));
            userInfo.put("geo", settings.getCountryCode());
            userInfo.put("city", settings.getIsoCity());
            json.put("userInfo", userInfo);

            json.put("product", (String) jsonFileMap.get(CrashField.PRODUCT.name()));

            String carrier = (String) jsonFileMap.get(CrashField.CARRIER.name());
            if (!TextUtils.isEmpty(carrier)) {
                json.put("carrier", carrier);
            }

            json.put("locale", (String) jsonFileMap.get(CrashField.LOCALE.name()));
            json.put("memfree", (String) jsonFileMap.get(CrashField.FREE_MEM_SIZE.name()));
            json.put("memtotal", (String) jsonFileMap.get(CrashField.TOTAL_MEM_SIZE.name()));
            json.put("memFreeVm", (String) jsonFileMap.get(CrashField.VM_FREE_MEM.name()));
            json.put("memMaxVm", (String) jsonFileMap.get(CrashField.VM_MAX_MEM.name()));
            json.put("disktotal", (String) jsonFileMap.get(CrashField.DISK_TOTAL.name()));
            json.put("diskfree", (String) jsonFileMap.get(CrashField.DISK_FREE.name()));
            json.put("sdtotal", (String) jsonFileMap.get(CrashField.SD_TOTAL.name()));
            json.put("sdfree", (String) jsonFileMap.get(CrashField.SD_FREE.name()));
            json.put("battery", (String) jsonFileMap.get(CrashField.BATTERY.name()));
            json.put("orientation", (String) jsonFileMap.get(CrashField.ORIENTATION.name()));

            String breadcrumb = (String) jsonFileMap.get(CrashField.BREADCRUMB.name());
            if (!TextUtils.isEmpty(breadcrumb)) {
                // Breadcrumbs are stored as JSON array text and embedded as a real array, as the
                // .so info is below. An empty value becomes [], and malformed text throws
                // JSONException, which makes the whole payload null.
                json.put("breadcrumbs", new JSONArray(breadcrumb));
            } else {
                json.put("breadcrumbs", new JSONArray());
            }
            json.put("pirated", (String) jsonFileMap.get(CrashField.PIRATED.name()));
            json.put("timeZone", (String) jsonFileMap.get(CrashField.TIME_ZONE.name()));
            json.put("crashDatetime", (String) jsonFileMap.get(CrashField.CRASH_TIMESTAMP.name()));

            String soData = (String) jsonFileMap.get(CrashField.SO_DATA.name());
            if (!TextUtils.isEmpty(soData)) {
                json.put("soFileInfo", new JSONArray(soData));
            } else {
                json.put("soFileInfo", new JSONArray());
            }

            String unityVersion = (String) jsonFileMap.get(CrashField.UNITY_VERSION.name());
            if (!TextUtils.isEmpty(unityVersion)) {
                json.put("unityVersion", unityVersion);
            } else {
                json.put("unityVersion", "");
            }

            // For NDK crashes, the minidump file named in the map is read and Base64-encoded into
            // "ndkDump". If that yields an empty string the payload is null and the caller deletes
            // the dump.
            if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(CrashType.toTypeCode(CrashType.NDK)))) {
                String minidumpPath = (String) jsonFileMap.get(CrashField.NDK_DUMPDATA.name());
                byte[] binData = CrashUtils.readDumpFile(minidumpPath);
                String minidump = CrashUtils.encodeBase64(binData);
                if (TextUtils.isEmpty(minidump)) {
                    return null;
                }
                json.put("ndkDump", minidump);
            }

            String tag = (String) jsonFileMap.get(CrashField.TAG.name());
            if (TextUtils.isEmpty(tag)) {
                // A missing or empty tag is sent as "-1".
                json.put("tag", "-1");
            } else {
                json.put("tag", tag);
            }

        } catch (JSONException e) {
            return null;
        }
        // The JSON text is encoded with the platform default charset.
        data = json.toString().getBytes();
        return data;
    }
}
