package net.zalvovan.crash;

import net.zalvovan.crash.impl.ExtraData;

/**
 * Handed to {@link CrashReporter.OnCrashWithContextListener} when a crash occurs;
 * the values put here are saved with the crash and sent in its report.
 */
public class CrashContext {

    private CrashContext() {
    }

    public void put(String key, String value) {
        ExtraData.getInstance().put(key, value);
    }
}
