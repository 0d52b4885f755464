package net.zalvovan.crash.impl;

/**
 * Installs the network hooks beyond the socket and SSL factories.
 * The Java hooks are the factories that {@link NetworkMonitoringComponent} sets itself;
 * this build has no further (native) hook to install.
 */
final class HookInstaller {

    private HookInstaller() {
    }

    static void install() {
        CrashLog.logDebug("Network hooks: socket and SSL socket factories installed.");
    }
}
