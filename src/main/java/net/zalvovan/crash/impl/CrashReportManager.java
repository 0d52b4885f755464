/*
 * Holds the SDK's single shared instance and drives its startup and public API. initWithConfig
 * checks its arguments and claims the initializing flag, then requestConstants fetches a key/value
 * constants map from a server, falling back to a locally saved encrypted map when the request
 * fails. When that map's "API" entry is "1", initModules builds the components in dependency order
 * and marks the SDK initialized. The user id, the deprecated config fields, crash listeners, meta
 * info and a start request can all be set early; they are held in fields and handed over during
 * initModules. Most public reporting methods check isReady and the component they need, and
 * otherwise log an error and drop the call.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main entry point into the modular CrashReport SDK.
 *
 */
public class CrashReportManager {

    // Crash Report Context
    private Context context;

    // module
    private CoreComponent settings = null;
    /**
     * These component fields stay null until initModules builds them, and a failed step leaves its
     * field unset or partly started, so callers pass each one to
     * ReflectionUtils.isComponentEnabled before using it.
     */
    private CrashReportNDKSupport ndkSupport = null;
    private BreadcrumbComponent breadcrumbManager = null;
    private LogHandlerComponent networkLogger = null;
    private ExceptionHandlerComponent exceptionReporter = null;
    private AnrMonitor anrMonitor = null;
    private LifecycleMonitor lifecycleMonitor = null;
    private NetworkMonitoringComponent networkLogUploader = null;
    private SystemMonitor sessionTracker = null;

    private CrashMonitor extraInfoCollector = null;

    /**
     * Used only while settings is not enabled; initModules passes it into the CoreComponent
     * constructor, and after that setUserId writes to settings instead.
     */
    private String userId = "";
    @Deprecated
    private boolean ndkSupportEnabled = true;
    @Deprecated
    private String unityVersion = "";
    @Deprecated
    private String unityScriptingBackend = "mono";
    private String extraConfigValue = "";
    /**
     * Base address for the constants request; requestConstants appends "/v2/commonCs/getKey", so a
     * change through setGMCUrl only takes effect if it is made before initWithConfig.
     */
    private String gmcUrl = "https://mobileapi.crashsdk.example";

    /**
     * Filled by putMetaInfo until start is requested; buildMetaInfoJson later sends only the keys
     * listed in the "metainfo_key" config value.
     */
    private Map<String, String> metaInfo = new HashMap<String, String>();

    /**
     * startRequested lets start run at most once; pendingStart records a start that arrived before
     * the SDK was ready, and initModules consumes it.
     */
    private AtomicBoolean startRequested = new AtomicBoolean(false);
    private AtomicBoolean pendingStart = new AtomicBoolean(false);

    /**
     * initialized becomes true only after initModules succeeds in the request callback;
     * initializing blocks a second concurrent initWithConfig and is cleared at the end of that
     * callback.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicBoolean initializing = new AtomicBoolean(false);

    /**
     * Static holders for listeners registered before the exception reporter exists; initModules
     * applies the context listener if set, else the plain one.
     */
    private static CrashReporter.OnCrashListener pendingCrashListener;
    private static CrashReporter.OnCrashWithContextListener pendingCrashContextListener;

    /**
     * Builds the query for the constants GET; "checksum" is the value saved for this game code by
     * an earlier successful response, which lets the server answer with resCode 2 when nothing
     * changed.
     */
    private HashMap<String, String> buildRequestParams(String gameCode) {
        String value = CoreComponent.getEncryptedValue(context, gameCode);

        HashMap<String, String> params = new HashMap<>();
        params.put("serviceCode", "crashReport");
        params.put("localeCode", "ko_kr");
        params.put("version", "Android_v1.4.1");
        params.put("zone", "real");

        if (!TextUtils.isEmpty(gameCode)) {
            params.put("gameCode", gameCode);
        }

        params.put("checksum", value);
        CrashLog.logInfo("Crash Report SDK Version : " + getVersion());
        CrashLog.logInfo("Crash Report Service : " + "crashReport" + " / Service Version : " + "Android_v1.4.1");
        return params;
    }

    private static class InstanceHolder {
        /**
         * The holder idiom creates the single instance on the first getInstance call, since the
         * JVM initializes the nested class only then and does so once.
         */
        static final CrashReportManager INSTANCE = new CrashReportManager();
    }

    public static CrashReportManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the current config, or a default config if it is unavailable
     *
     * @return config object
     */
    public CrashReportConfig getConfig() {
        CrashReportConfig config = null;
        // Before initialization settings is null, so the call throws and a new default config is
        // returned; any other exception from getConfigCopy is handled the same way.
        try {
            config = settings.getConfigCopy();
        } catch (Exception e) {
            config = new CrashReportConfig();
        }
        return config;
    }

    /**
     * Sets the identifier the user will be associated with.
     * The id length is limited to 45 characters.
     * Null or empty values are ignored.
     *
     * @param userId user identifier.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // Longer ids are cut to their first 45 characters, so a 50-character id keeps characters 0
        // to 44.
        if (userId.length() > 45) {
            userId = userId.substring(0, 45);
        }

        // Once settings is enabled the id goes straight to settings, and the network logger takes
        // settings' stored user name as its session id; before that it waits in the field for
        // initModules.
        if (ReflectionUtils.isComponentEnabled(settings)) {
            this.settings.setUserName(userId);
            if (ReflectionUtils.isComponentEnabled(networkLogger)) {
                networkLogger.setSessionId(settings.getUserName());
            }
        } else {
            this.userId = userId;
        }
    }

    /**
     * Dereferences settings, ndkSupport and networkLogger, so it is called only from start after
     * isReady holds or from initModules once the network logger is initialized.
     */
    void sendMetaInfo() {
        String buildInfoJsonString = buildMetaInfoJson();

        // buildMetaInfoJson returns "" when no listed key has a value, and then nothing is sent.
        if (!TextUtils.isEmpty(buildInfoJsonString)) {
            ReportPayloads.SessionPayload metaInfoTask = new ReportPayloads.SessionPayload(this.settings, buildInfoJsonString,
                    CrashUtils.getServerTimeMillis(),ndkSupport.isFlatbuffersAvailable());
            this.networkLogger.sendMetaInfo(metaInfoTask);
        }
    }

    boolean isReady() {
        // Ready means settings is enabled, its API level is "1" and the request callback set
        // initialized.
        return (ReflectionUtils.isComponentEnabled(settings) && "1".equals(settings.getApiLevel()) && this.initialized.get());
    }

    /**
     * Marks the SDK as started and sends the collected meta info
     */
    public void start() {
        // The plain read is a quick exit; the compareAndSet below still ensures only one caller
        // goes on when several call start at once.
        if (this.startRequested.get()) {
            return;
        }

        if (this.startRequested.compareAndSet(false, true)) {
            if (isReady()) {
                sendMetaInfo();
            } else {
                // Deferred until initModules, which sends the meta info right after the network
                // logger is initialized.
                this.pendingStart.compareAndSet(false, true);
            }
        }
    }


    private CrashReportManager() {
    }

    /**
     * Sets the address of the constants server. Null or empty values are ignored.
     *
     * @param url constants server address
     */
    public void setGMCUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.gmcUrl = url;
        }
    }

    /**
     * Runs asynchronously; everything after the request, including module setup and clearing
     * initializing, happens in the callback.
     */
    private void requestConstants(final Context ctx, final String gameCode, final CrashReportConfig config) {
        CrashLog.logDebug("Request Kestrel constants");

        String requersetUrl = gmcUrl + "/v2/commonCs/getKey";

        CrashReportNetwork.requestGet(requersetUrl, buildRequestParams(gameCode), new HttpTask.StringCallback() {
            @Override
            public void onResult(OperationResult result, String data) {
                CrashLog.logInfo("SessionNetwork.GetGMC2Listener.onGetGMC2() Called : " + result.toString());
                HashMap<String, String> constantsMap;
                // On a failed request the callback data is null, so the map is taken from the
                // locally saved encrypted copy for this game code.
                if (result.isSuccess()) {
                    constantsMap = parseConstantsResponse(ctx, gameCode, data);
                    CrashLog.logWithPriority(Log.INFO, "Success to receive response from GMC2" + result.toString());
                } else {
                    constantsMap = CoreComponent.getEncryptedMap(ctx, gameCode);
                    CrashLog.logWithPriority(Log.INFO, "Failed to receive response from GMC2" + result.toString());
                }

                // An empty map means neither the server nor the saved data gave usable constants,
                // so the SDK stays uninitialized.
                if (constantsMap != null && constantsMap.size() > 0) {
                    // Modules are only initialized when the API flag is "1".
                    if ("1".equals(constantsMap.get("API"))) {
                        // The saved checksum becomes the "checksum" parameter of the next request
                        // via buildRequestParams.
                        if (!TextUtils.isEmpty(constantsMap.get("checksum"))) {
                            CoreComponent.putEncryptedValue(ctx, gameCode, constantsMap.get("checksum"));
                        }

                        boolean success = initModules(ctx, gameCode, constantsMap, config);
                        if (success) {
                            CrashLog.logWithPriority(Log.INFO, "CrashReport SDK Initialize Success!");
                            initialized.set(true);
                        }
                    } else {
                        CrashLog.logWithPriority(Log.INFO, "CrashReport SDK initialize dissmissed");
                    }
                } else {
                    initialized.set(false);
                    CrashLog.logWithPriority(Log.ERROR, "Failed to initialize CrashReportSDK. Failed to request to GMC2 and load saved GMC variables.");
                }

                // Cleared on every path so that a later initWithConfig can try again after a
                // failure.
                initializing.set(false);
            }
        });
    }

    public void init(Context ctx, String gameCode) {
        // Same checks as initWithConfig, which then sees a null config and builds one from the
        // deprecated fields.
        if (TextUtils.isEmpty(gameCode) || ctx == null) {
            CrashLog.logWithPriority(Log.ERROR, "CrashReport SDK initialize Failed, Required parameters are invalid");
            return;
        }

        initWithConfig(ctx, gameCode, null);
    }

    /**
     * Set Unity Version
     *
     * @param unityVersion Unity Version
     */
    @Deprecated
    public void setUnityVersion(String unityVersion) {
        // Ignored after init has begun, because initModules reads this field only when building
        // the default config.
        if (initialized.get() || initializing.get()) {
            CrashLog.logError("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
            return;
        }

        this.unityVersion = unityVersion;
    }

    /**
     * Configures NDK Support
     *
     * NDK support is used for recording crashes that occur in the native code.
     *
     * @param enabled enables or disables ndk Support
     */

    @Deprecated
    public void setNdkSupport(boolean enabled) {
        if (initialized.get() || initializing.get()) {
            CrashLog.logError("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
            return;
        }

        ndkSupportEnabled = enabled;
    }

    /**
     * Initializes & starts the SDK.
     *
     * @param context CrashReport Client Context
     * @param gameCode CrashReport Game Code
     * @param config CrashReport Config
     */
    public void initWithConfig(Context context, String gameCode, CrashReportConfig config) {
        if (TextUtils.isEmpty(gameCode) || context == null) {
            CrashLog.logWithPriority(Log.ERROR, "CrashReport SDK initialize Failed, Required parameters are invalid");
            return;
        }

        // Longer game codes are cut to 20 characters before use in the request and in the
        // saved-value keys, so a 25-character code keeps its first 20.
        if (gameCode.length() > 20) {
            gameCode = gameCode.substring(0, 20);
        }

        // Atomically claims the initializing flag; a second caller arriving while a request is in
        // flight returns here.
        if (!this.initializing.compareAndSet(false, true)) {
            CrashLog.logDebug("CrashReport SDK is initializing! Try it later.");
            return;
        }

        if (this.initialized.get()) {
            CrashLog.logDebug("CrashReport SDK is already initialized!");
            return;
        }

        if (config != null) {
            CrashLog.logWithPriority(Log.INFO, "CrashReport init gameCode : " + gameCode + " / config : " + config.toString());
        } else {
            CrashLog.logWithPriority(Log.INFO, "CrashReport init gameCode : " + gameCode + " / config is null");
        }


        // Stored before the request because parseConstantsResponse reads this.context when loading
        // the saved map for resCode 2.
        this.context = context;
        requestConstants(context, gameCode, config);
    }

    /**
     * Set Unity Scripting Backend
     *
     * @param unityScriptingBackend Unity Scripting Backend
     */
    @Deprecated
    public void setUnityScriptingBackend(String unityScriptingBackend) {
        if (initialized.get() || initializing.get()) {
            CrashLog.logError("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
            return;
        }

        this.unityScriptingBackend = unityScriptingBackend;
    }

    /**
     * Get Unity Scripting Backend
     *
     * @return UnityScriptingBackend
     */
    @Deprecated
    public String getUnityScriptingBackend2() {
        // After initialization the value comes from the config held by settings, not from this
        // field.
        if (ReflectionUtils.isComponentEnabled(settings)) {
            CrashReportConfig sdkConfig = settings.getConfig();
            return sdkConfig.getUnityScriptingBackend();
        } else {
            return unityScriptingBackend;
        }
    }

    /**
     * Get ndk Support
     *
     * @return user set ndk support key
     */
    @Deprecated
    public boolean getNdkSupport2() {
        if (ReflectionUtils.isComponentEnabled(settings)) {
            CrashReportConfig sdkConfig = settings.getConfig();
            return sdkConfig.getNdkSupport();
        }
        return ndkSupportEnabled;
    }

    /**
     * Put Runtime Meta-Info
     *
     * @param key Meta-Info Key
     * @param value Meta-Info value
     *
     */
    public void putMetaInfo(String key, String value) {
        // Values added after start would never be sent, since meta info goes out at most once.
        if (this.startRequested.get()) {
            return;
        }

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.metaInfo.put(key, value);
        }
    }

    /**
     * Sends only keys named in the comma-separated "metainfo_key" config value; for example
     * "os,tier" with metaInfo holding only os="13" yields {"os":"13"}, and an empty config value
     * splits to one empty key that never matches.
     */
    String buildMetaInfoJson() {
        String metaInfoKey = settings.getConfigValue("metainfo_key", "");

        String[] buildKeys = metaInfoKey.split(",");

        JSONObject buildInfoObject = new JSONObject();

        for (String buildKey : buildKeys) {
            String buildValue = metaInfo.get(buildKey);

            if (!TextUtils.isEmpty(buildValue)) {
                try {
                    buildInfoObject.put(buildKey, buildValue);
                } catch (JSONException e) {
                    // A key whose put fails is skipped and the remaining keys are still tried.
                    continue;
                }
            }
        }

        if (buildInfoObject.length() > 0) {
            return buildInfoObject.toString();
        }

        return "";
    }

    /**
     * An empty, unparsable or resCode 1 response gives an empty map, which the caller treats as
     * failure without falling back to saved data; a missing resCode also counts as 1.
     */
    private HashMap<String, String> parseConstantsResponse(Context ctx, String gameCode, String data) {
        if (TextUtils.isEmpty(data)) {
            return new HashMap<>();
        }

        JSONObject jsonResults = null;
        try {
            jsonResults = new JSONObject(data);
        } catch (JSONException je) {
            return new HashMap<>();
        }

        int resCode = jsonResults.optInt("resCode", 1); // unchanged: 2, failure: 1
        HashMap<String, String> result = new HashMap<>();

        if (2 == resCode) {
            // resCode 2 reuses the saved map for this game code.
            result = CoreComponent.getEncryptedMap(context, gameCode);
            CrashLog.logDebug("Kestrel constants is equals. return saved data.");
        } else if (1 == resCode) {
            CrashLog.logDebug("Kestrel constants server error. return saved data.");
            return new HashMap<>();
        } else {
            JSONArray resultsArr = jsonResults.optJSONArray("result");

            if (resultsArr == null || resultsArr.length() == 0) {
                return new HashMap<>();
            }

            // Saves the raw text from just past the 9-character "result": token up to the last
            // character of the response; for {"resCode":0,"result":[...]} that is [...].
            result.put("checksum", data.substring(data.indexOf("\"result\":") + 9,data.length()-1));

            // Entries without a key are skipped, a missing value becomes "", and a later duplicate
            // key overwrites an earlier one.
            for (int i = 0; i < resultsArr.length(); i++) {
                JSONObject jTemp = resultsArr.optJSONObject(i);
                if (jTemp != null) {
                    String key = jTemp.optString("key", "");
                    if (key.length() != 0) {
                        String val = jTemp.optString("value", "");
                        result.put(key, val);
                    }
                }
            }
        }

        // Defaults to the device locale's country, so the map usually gains an entry even when the
        // saved data is empty; the caller's API check then decides.
        String geoLocation = jsonResults.optString("geoLocation", Locale.getDefault().getCountry());
        if (!TextUtils.isEmpty(geoLocation)) {
            result.put("geoLocation", geoLocation);
        }
        String clientIp = jsonResults.optString("clientIp", null);
        if (!TextUtils.isEmpty(clientIp)) {
            result.put("clientIp", clientIp);
        }
        String isoCity = getIsoCity(ctx, jsonResults);
        if (!TextUtils.isEmpty(isoCity)) {
            result.put("isoCity", isoCity);
        }
        return result;
    }

    /**
     * Uses only the first element of "geoIPs" and returns "" when the context or JSON is null, the
     * array is missing or empty, or its first element is not an object.
     */
    private static String getIsoCity(Context ctx, JSONObject jsonData) {
        if (ctx == null || jsonData == null)
            return "";

        JSONArray jsonArray = jsonData.optJSONArray("geoIPs");
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                JSONObject jsonRow = jsonArray.getJSONObject(0);
                String isoCity = jsonRow.optString("isoCity");
                if (!TextUtils.isEmpty(isoCity)) {
                    return isoCity;
                }
            } catch (JSONException je) {
                CrashLog.logError("Error to parse json");
            }
        }

        return "";
    }

    /**
     * Returns false only when the settings component cannot be created or enabled; each later
     * component is best effort, logging and continuing on failure, so later constructors may
     * receive a null earlier component.
     */
    private boolean initModules(Context ctx, String gameCode, HashMap<String, String> constantsMap, CrashReportConfig config) {
        try
        {
            if (config == null) {
                // With no config supplied, the default is built from the deprecated fields set
                // before init.
                this.settings = new CoreComponent(ctx, gameCode, constantsMap, new CrashReportConfig(this.ndkSupportEnabled, this.unityVersion, this.unityScriptingBackend, false, this.extraConfigValue), this.userId);
            } else {
                this.settings = new CoreComponent(ctx, gameCode, constantsMap, config, this.userId);
            }
            this.settings.enable();
        }
        catch (Exception e)
        {
            CrashLog.logError(e.getMessage());
            return false;
        }

        try
        {
            this.ndkSupport = new CrashReportNDKSupport(ctx, this.settings);
            this.ndkSupport.initialize();
        }
        catch (Exception e)
        {
            CrashLog.logError(e.getMessage());
        }

        // Attempt to apply activity lifecycle callbacks
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            try
            {
                this.lifecycleMonitor = new LifecycleMonitor(ctx, this.settings);
                this.lifecycleMonitor.register();
            }
            catch (Exception e)
            {
                CrashLog.logError(e.getMessage());
            }
        }

        // Start the breadcrumb manager
        int breadcrumbLimit = settings.getBreadcrumbLimit();
        try {
            breadcrumbManager = new BreadcrumbComponent(ctx, this.ndkSupport, breadcrumbLimit);
            breadcrumbManager.initialize();
        } catch (Exception e) {
            CrashLog.logError(e.getMessage());
        }

        try
        {
            this.networkLogger = new LogHandlerComponent (ctx, this.settings, this.ndkSupport, this.breadcrumbManager);
            this.networkLogger.initialize();

            // Sends a start that was requested before the SDK was ready, and only after initialize
            // returns, because sendMetaInfo needs the network logger; if initialize throws, the
            // pending flag stays set.
            if (this.pendingStart.compareAndSet(true, false)) {
                sendMetaInfo();
            }
        }
        catch (Exception e)
        {
            CrashLog.logError(e.getMessage());
        }

        //network log monitoring
        try
        {
            this.networkLogUploader = new NetworkMonitoringComponent(ctx, this.settings, this.networkLogger);
            // The uploader is always constructed, but it is started only when "networklog_count"
            // is present and not "-1".
            if (!"-1".equals(settings.getConfigValue("networklog_count", "-1"))) {
                this.networkLogUploader.start();
            }
        }
        catch (Exception e)
        {
            CrashLog.logError(e.getMessage());
        }

        // Requires api level >= 14
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            try
            {
                this.sessionTracker = new SystemMonitor(ctx, this.settings, this.breadcrumbManager, this.networkLogger);
                this.sessionTracker.enable();
            }
            catch (Exception e)
            {
                CrashLog.logError(e.getMessage());
            }
        }

        //extra info collection
        try
        {
            this.extraInfoCollector = new CrashMonitor (ctx, this.settings);

            this.extraInfoCollector.start();
        }
        catch (Exception e)
        {
            CrashLog.logError(e.getMessage());
        }

        // exception
        try
        {
            this.exceptionReporter = new ExceptionHandlerComponent(ctx, this.settings, this.ndkSupport, this.breadcrumbManager, this.networkLogger, this.extraInfoCollector);

            // Only one listener is applied, and the context listener takes precedence when both
            // were set before init.
            if (pendingCrashContextListener != null) {
                this.exceptionReporter.setOnCrashWithContextListener(pendingCrashContextListener);
            } else if (pendingCrashListener != null) {
                this.exceptionReporter.setOnCrashListener(pendingCrashListener);
            }
            this.exceptionReporter.enable();
        }
        catch (Exception e)
        {
            CrashLog.logError(e.getMessage());
        }

        // ANR
        try
        {
            // ANR monitoring runs only when "use_anr" is "y"; a non-numeric "use_anr_limit" throws
            // NumberFormatException, which the catch below logs, so no monitor is created.
            if ("y".equals(this.settings.getConfigValue("use_anr", ""))) {
                int maxAnrCount = Integer.parseInt(this.settings.getConfigValue("use_anr_limit", "1"));
                anrMonitor = new AnrMonitor(ctx, this.settings, this.breadcrumbManager, this.exceptionReporter, maxAnrCount);
                anrMonitor.start();
            }
        }
        catch (Exception e)
        {
            CrashLog.logError(e.getMessage());
        }

        return true;
    }

    /**
     * Returns whether the user's app crashed the last time it was run
     */
    public boolean didCrashOnLastLoad() {
        // isReady already requires an enabled settings, so the second check only repeats it.
        if (!isReady() || !ReflectionUtils.isComponentEnabled(settings)) {
            CrashLog.logWithPriority(Log.ERROR, "didCrashOnLastLoad has failed. CrashReport SDK is not initialized.");
            return false;
        }

        return settings.isDidCrashOnLastSession();
    }

    /**
     * Registers a listener that is notified of crashes.
     *
     * @param listener a function to add, see {@link CrashReporter.OnCrashListener}
     */
    public void setOnCrashListener(CrashReporter.OnCrashListener listener) {
        // Null listeners are ignored; before the SDK is ready the listener is kept statically and
        // applied by initModules.
        if (listener != null) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                this.exceptionReporter.setOnCrashListener(listener);
            } else {
                pendingCrashListener = listener;
            }
        }
    }

    /**
     * Registers a listener that is notified of crashes together with a context.
     *
     * @param listener a function to add, see {@link CrashReporter.OnCrashWithContextListener}
     */
    public void setOnCrashWithContextListener(CrashReporter.OnCrashWithContextListener listener) {
        if (listener != null) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                this.exceptionReporter.setOnCrashWithContextListener(listener);
            } else {
                pendingCrashContextListener = listener;
            }
        }
    }



    /**
     * Logs an exception for data collecting purposes
     *
     * @param exception the exception to log
     */

    public synchronized void logHandledException(Throwable exception) {
        // Synchronized, so concurrent handled-exception reports reach the exception reporter one
        // at a time.
        if (exception != null) {
            if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                this.exceptionReporter.handleJavaException(exception, CrashType.JAVA_CHECKED);
            } else {
                CrashLog.logWithPriority(Log.ERROR, "logHandledException has failed. CrashReport SDK is not initialized");
            }
        }
    }

    /**
     * Logs an exception for data collecting purposes
     *
     * @param exception the exception to log
     * @param crashType the crash error type
     */
    public synchronized void logExceptionWithType(Throwable exception, CrashType crashType) {
        // Goes ahead when either argument is non-null, so a null exception with a crash type is
        // still passed on; calls made before the SDK is ready are dropped without a log.
        if ((exception != null || crashType != null) && isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
                this.exceptionReporter.handleJavaException(exception, crashType);
        }
    }

    /**
     * Leaves a breadcrumb to trace the steps to an error.
     *
     */
    public void leaveBreadcrumb(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (isReady() && ReflectionUtils.isComponentEnabled(breadcrumbManager)) {
                breadcrumbManager.leaveBreadcrumb(message, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
            } else {
                CrashLog.logWithPriority(Log.ERROR, "leaveBreadcrumb has failed. CrashReport SDK is not initialized");
            }
        }
    }

    public void logNetworkRequest(String stamp, URL url, int status, long start, long end, int size, Exception exception) {
        // Only stamp and url are required; status, timing, size and exception are passed through
        // unchecked.
        if (TextUtils.isEmpty(stamp) || url == null) {
            return;
        }

        if (isReady() && ReflectionUtils.isComponentEnabled(networkLogger)) {
            networkLogger.logNetworkEvent(stamp, url, status, start, end, size, exception);
        } else {
            CrashLog.logWithPriority(Log.ERROR, "logNetworkRequest has failed. CrashReport SDK is not initialized");
        }
    }

    public void reportCustomLog(String errorName, String errorChunks) {
        if (TextUtils.isEmpty(errorName)) {
            return;
        }

        if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
            // A null or empty chunk string becomes "", and -1 fills the error-code slot that
            // custom logs do not use.
            String chunks = TextUtils.isEmpty(errorChunks) ? "" : errorChunks;
            this.exceptionReporter.handleCustomException(errorName, chunks, CrashType.CUSTOM, null, null, -1);
        } else {
            CrashLog.logWithPriority(Log.ERROR, "reportCustomLog has failed. CrashReport SDK is not initialized");
        }
    }

    public void reportPlatformLog(String platform, String error, int errorCode, String errorChunks) {
        if (TextUtils.isEmpty(platform)) {
            return;
        }

        if (isReady() && ReflectionUtils.isComponentEnabled(exceptionReporter)) {
            String chunks = TextUtils.isEmpty(errorChunks) ? "" : errorChunks;
            String itemError = TextUtils.isEmpty(error) ? "" : error;
            // For example platform "store", a null error and code 42 give the message "store /  /
            // 42".
            String message = platform + " / " + itemError + " / " + errorCode;
            this.exceptionReporter.handleCustomException(message, chunks, CrashType.PLATFORM, itemError, platform, errorCode);
        } else {
            CrashLog.logWithPriority(Log.ERROR, "reportPlatformLog has failed. CrashReport SDK is not initialized");
        }
    }

    public void setOnGetListener(CrashReporter.OnGetListener onGetListener) {
        // Calls made before the SDK is ready are dropped without a log.
        if (isReady() && ReflectionUtils.isComponentEnabled(extraInfoCollector))
            this.extraInfoCollector.checkAgreement(onGetListener);
    }

    public void setExtraCollectionEnabled(boolean isEnabled) {
        if (isReady() && ReflectionUtils.isComponentEnabled(extraInfoCollector))
            this.extraInfoCollector.updateAgreementStatus(isEnabled);
    }

    public String getVersion() {
        return "v1.4.1";
    }
}
