package net.zalvovan.crash;

/**
 * CrashReport SDK configuration: NDK support, engine versions and logcat reporting.
 */
public class CrashReportConfig implements Cloneable {
    private boolean ndkSupport = true;
    private String unityVersion = "";
    private String unityScriptingBackend = "mono";
    private boolean logcatLogReporting = false;
    private String unrealVersion = "";

    public CrashReportConfig() {
    }

    public CrashReportConfig(boolean ndkSupport, String unityVersion, String unityScriptingBackend,
                             boolean logcatLogReporting, String unrealVersion) {
        this.ndkSupport = ndkSupport;
        this.unityVersion = unityVersion;
        this.unityScriptingBackend = unityScriptingBackend;
        this.logcatLogReporting = logcatLogReporting;
        this.unrealVersion = unrealVersion;
    }

    public boolean getNdkSupport() {
        return ndkSupport;
    }

    public String getUnityVersion() {
        return unityVersion;
    }

    public String getUnityScriptingBackend() {
        return unityScriptingBackend;
    }

    public boolean getLogcatLogReporting() {
        return logcatLogReporting;
    }

    public String getUnrealVersion() {
        return unrealVersion;
    }

    @Override
    public CrashReportConfig clone() {
        return new CrashReportConfig(ndkSupport, unityVersion, unityScriptingBackend, logcatLogReporting, unrealVersion);
    }

    @Override
    public String toString() {
        return "CrashReportConfig{ndkSupport=" + ndkSupport + ", unityVersion=" + unityVersion
                + ", unityScriptingBackend=" + unityScriptingBackend + ", logcatLogReporting=" + logcatLogReporting
                + ", unrealVersion=" + unrealVersion + '}';
    }
}
