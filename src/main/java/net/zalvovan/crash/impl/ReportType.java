/*
 * Lists report kinds as plain enum constants with no attached data.
 */
package net.zalvovan.crash.impl;

/**
 * Report types
 */
enum ReportType
{
    LOAD,
    NETWORK,
    PING,
    HTTPSTAT,
    CRASH,
    CRASH_MINIMAL,
    EXCEPTION,
    ANR,
    PLATFORM,
    CUSTOM,
    METAINFO,
}
