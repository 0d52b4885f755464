package net.zalvovan.crash.impl;

import android.content.Context;

/**
 * Native (NDK) crash support: native crash capture, flatbuffers and httpstat all come from the
 * SDK's native library. No native library ships with this build, so the support reports itself
 * disabled and the Java side uses its JSON forms.
 */
class CrashReportNDKSupport {
    private final CoreComponent config;

    CrashReportNDKSupport(Context context, CoreComponent config) throws Exception {
        if (context == null || !ReflectionUtils.isComponentEnabled(config)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.config = config;
    }

    void initialize() {
        if (config.isNdkSupported()) {
            CrashLog.logInfo("NDK support requested, but no native crash library ships: native crashes are not recorded.");
        }
    }

    boolean isEnabled() {
        return false;
    }

    boolean isFlatbuffersAvailable() {
        return false;
    }

    boolean isFlatbuffersEnabled() {
        return false;
    }

    boolean isHttpstatAvailable() {
        return false;
    }

    void setExceptionHandler(ExceptionHandlerComponent exceptionHandler) {
        // native crashes would be handed to exceptionHandler.handleNdkException; none are caught without the library
    }
}
