package net.zalvovan.crash.impl;

/**
 * Flatbuffers form of the reports, built by the SDK's native library.
 *
 * <p>No native library ships with this build: {@link CrashReportNDKSupport} reports flatbuffers
 * unavailable, so the callers take their JSON branch and no buffer verifies.
 */
final class FlatbuffersUtils {

    enum BufferType {
        BREADCRUMB
    }

    enum DataType {
        NETWORK_LOG_DATA,
        PING_LOG_DATA,
        HTTPSTAT_LOG_DATA,
        BINARY_FILE
    }

    private FlatbuffersUtils() {
    }

    static boolean verify(BufferType type, byte[] buffer) {
        return false;
    }

    static boolean verify(DataType type, byte[] buffer) {
        return false;
    }

    static native byte[] createBreadcrumb(String content, long now, int type);

    static native byte[] serializeSession(String gameCode, String deviceOs, String context, long reportDatetime, String sessionKey);

    static native byte[] serializeHttpStat(Object[] fields);

    static native byte[] serializePing(Object[] fields);

    static native byte[] serializeDataRecord(String label, int v1, int v2, int v3, int v4, int v5, String extra, long timestamp);

    static native byte[] serializeFloatRecord(float value, String label, long timestamp);

    static native byte[] serializeCrashRequest(Object[] fields);

    static native byte[] serializeCrashReport(Object[] fields);

    static native byte[] serializeCrashRecord(String os, String gameCode, String version, String sdkVersion, int type,
                                              long crashDatetime, String sessionKey);

    static native byte[] serializeBinaryFile(String hash, String name);

    static native byte[] serializeAppInfo(String deviceModel, String osName, String osVersion, String sdkVersion,
                                          String appVersion, String packageName, String userKey, String deviceId,
                                          String gameCode, String geoLocation, String city, long reportDatetime,
                                          String extra, String carrier, String sessionKey, boolean emulator,
                                          String networkKind, String playerId, String deviceKey);

    static native byte[] serializeNetworkBreadcrumbNative(long deviceTime, int type, String pageName, String requestUrl,
                                                          String referrer, String title, int statusCode, String errorText,
                                                          int retryCount, long startTime, long endTime, String contentType,
                                                          long byteCount, String origin, String detail);

    static native byte[] serializeNetworkLogDataNative(String pageName, String requestUrl, String referrer, String title,
                                                       int statusCode, String errorText, int retryCount, long startTime,
                                                       long endTime, String contentType, long byteCount, String origin,
                                                       String detail);
}
