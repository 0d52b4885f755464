package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging helper of the crash reporter.
 * Debug output, tagged with the calling location, can be switched on or off.
 */
class CrashLog {
	private static String logTag = "CrashReporter";
	private static boolean debugEnabled = false;

	static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	static void logDebug(String msg) {
		if( !debugEnabled ) {
			return;
		}

		if (TextUtils.isEmpty(msg)) {
			return;
		}
		String message = formatMessage(msg);
		Log.d(logTag, message);
	}

	static void logError(String msg) {
		if( !debugEnabled ) {
			return;
		}

		if (TextUtils.isEmpty(msg)) {
			return;
		}
		String message = formatMessage(msg);
		Log.e(logTag, message);
	}

	static void logInfo(String msg) {
		if( !debugEnabled ) {
			return;
		}

		if (TextUtils.isEmpty(msg)) {
			return;
		}

		String message = formatMessage(msg);
		Log.i(logTag, message);
	}

	static void logWarn(String msg) {
		if( !debugEnabled ) {
			return;
		}

		if (TextUtils.isEmpty(msg)) {
			return;
		}

		String message = formatMessage(msg);
		Log.w(logTag, message);
	}

	static void logWithPriority(int priority, String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}

		switch (priority) {
		case Log.DEBUG:
			Log.d(logTag, msg);
			break;
		case Log.ERROR:
			Log.e(logTag, msg);
			break;
		case Log.INFO:
			Log.i(logTag, msg);
			break;
		case Log.WARN:
			Log.w(logTag, msg);
			break;
		case Log.VERBOSE:
			Log.v(logTag, msg);
			break;
		default:
			Log.i(logTag, msg);
			break;
		}
	}

	private static String formatMessage(String msg) {
		StackTraceElement trace = Thread.currentThread().getStackTrace()[4];
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(trace.getFileName());
		builder.append(" > ");
		builder.append(trace.getMethodName());
		builder.append(" > #");
		builder.append(trace.getLineNumber());
		builder.append("] ");
		builder.append(msg);
		return builder.toString();
	}
}
