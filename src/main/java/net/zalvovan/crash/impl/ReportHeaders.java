/*
 * Holds the HTTP header values for a report upload and turns them into a header map. A Builder
 * collects the values, with the device OS defaulting to "android" and the format to JSON, and
 * build() copies them into a new instance. toHeaders leaves out null or empty values and adds the
 * crash type and report time only for crash-log reports. It always sets a gzip Content-Encoding
 * and a Content-Type taken from the serialization format.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Crash report headers.
 */
class ReportHeaders
{
    private String gameCode;
    private String appVersion;
    private String reportDatetime;
    private String crashType;
    private String sessionKey;
    private String deviceOs;

    /**
     * Must be non-null when toHeaders runs, because its MIME type is read unconditionally.
     */
    private SerializationFormat serializationFormat;

    ReportHeaders(Builder builder)
    {
        gameCode = builder.gameCode;
        appVersion = builder.appVersion;
        reportDatetime = builder.reportDatetime;
        crashType = builder.crashType;
        sessionKey = builder.sessionKey;
        deviceOs = builder.deviceOs;

        serializationFormat = builder.serializationFormat;
    }

    /**
     * Builds a new map on each call. For example, a CommonLog report with only a game code set
     * yields Game-Code, Device-OS, Content-Encoding and Content-Type.
     */
    Map<String, String> toHeaders(ReportKind reportKind)
    {
        Map<String, String> headers = new HashMap<String, String>();
        if (!TextUtils.isEmpty(gameCode)) {
            headers.put("Game-Code", gameCode);
        }
        if (!TextUtils.isEmpty(appVersion)) {
            headers.put("App-Version", appVersion);
        }
        if (!TextUtils.isEmpty(sessionKey)) {
            headers.put("Session-Key", sessionKey);
        }
        if (!TextUtils.isEmpty(deviceOs)) {
            headers.put("Device-OS", deviceOs);
        }

        if (reportKind == ReportKind.CrashLog) {
            if (!TextUtils.isEmpty(crashType)) {
                headers.put("Crash-Type", crashType);
            }
            if (!TextUtils.isEmpty(reportDatetime)) {
                headers.put("Report-Datetime", reportDatetime);
            }
        }

        headers.put("Content-Encoding", "gzip");
        headers.put("Content-Type", serializationFormat.getMimeType());

        return headers;
    }

    /**
     * Builder class for creating {@link ReportHeaders} instance.
     * 
     */
    static class Builder
    {
        // headers
        private String gameCode;
        private String appVersion;
        private String reportDatetime;
        private String crashType;
        private String sessionKey;
        private String deviceOs = "android";

        private SerializationFormat serializationFormat = SerializationFormat.Json;

        Builder setAppVersion(String appVersion)
        {
            this.appVersion = appVersion;
            return this;
        }

        Builder setCrashType(String crashType)
        {
            this.crashType = crashType;
            return this;
        }

        Builder setGameCode(String gameCode)
        {
            this.gameCode = gameCode;
            return this;
        }

        Builder setReportDatetime(String reportDatetime)
        {
            this.reportDatetime = reportDatetime;
            return this;
        }

        Builder setSessionKey(String sessionKey)
        {
            this.sessionKey = sessionKey;
            return this;
        }

        /**
         * Stores the milliseconds as a decimal string in the same field as setReportDatetime, so
         * whichever setter is called last wins.
         */
        Builder setReportDatetimeMillis(long reportDatetime)
        {
            this.reportDatetime = String.valueOf(reportDatetime);
            return this;
        }

        Builder setCrashTypeCode(int crashTypeCode)
        {
            this.crashType = String.valueOf(crashTypeCode);
            return this;
        }

        /**
         * Stores the type's code string, e.g. NDK becomes "3", replacing any value from
         * setCrashType or setCrashTypeCode.
         */
        Builder setCrashTypeValue(CrashType crashType)
        {
            this.crashType = CrashType.toTypeCodeString(crashType);
            return this;
        }

        Builder setSerializationFormat(SerializationFormat serializationFormat)
        {
            this.serializationFormat = serializationFormat;
            return this;
        }

        @SuppressWarnings("all")
        ReportHeaders build()
        {
            return new ReportHeaders(this);
        }
    }

    enum SerializationFormat
    {
        FlatbuffersV1,
        FlatbuffersV2,
        FlatbuffersV3,
        Json;

        /**
         * FlatbuffersV3 carries no charset parameter; Json falls to the default branch.
         */
        String getMimeType()
        {
            switch (this) {
            case FlatbuffersV1: return "application/flatbuffers-v1; charset=utf-8";
            case FlatbuffersV2: return "application/flatbuffers-v2; charset=utf-8";
            case FlatbuffersV3: return "application/flatbuffers-v3";
            default           : return "application/json; charset=utf-8";
            }
        }
    }

    /**
     * Decides in toHeaders whether the crash-only headers are included.
     */
    enum ReportKind
    {
        CrashLog,
        CommonLog;
    }
}
