/*
 * Collects system breadcrumbs for crash reports: activity pause, resume and stop events,
 * connectivity changes and, when configured, periodic memory figures. enable registers lifecycle
 * callbacks and a connectivity receiver on the context and may start a memory timer;
 * createTimestamp undoes all of it and marks the module disabled. While enabled, each resume
 * registers the receiver on the activity and restarts the timer, and each pause unregisters and
 * cancels them.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class SystemMonitor extends CrashModule implements Application.ActivityLifecycleCallbacks {

	private static final BreadcrumbComponent.BreadcrumbType breadcrumbType = BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT;
	/**
	 * Shared by every instance; matches the platform connectivity change broadcast.
	 */
	private static IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

	private Timer memoryTimer;
	private boolean memoryLoggingEnabled = false;
	/**
	 * Timer period in milliseconds, derived from the seconds in the memory_logging config.
	 */
	private int memoryIntervalMs = 0;

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String currentState = networkState.getNetworkType();

			if (ReflectionUtils.isComponentEnabled(reporter)) {
				reporter.leaveBreadcrumb("Network State Changed : " + currentState, breadcrumbType, null);
			}


			// States compare case-insensitively; any state other than disconnected or unknown asks
			// the uploader to send stored files.
			if ( !currentState.equalsIgnoreCase("disconnected")
					&& !currentState.equalsIgnoreCase("unknown") ){
				eventUploader.sendLoadFile();
			}
		}
	};

	/**
	 * Throws unless context is non-null and all three components exist and are enabled, so the
	 * fields below are set to non-null values.
	 */
	SystemMonitor(Context context, CoreComponent networkState, BreadcrumbComponent reporter, LogHandlerComponent uploader) throws Exception {
		if (context == null || !ReflectionUtils.isComponentEnabled(networkState)
				|| !ReflectionUtils.isComponentEnabled(reporter)
				|| !ReflectionUtils.isComponentEnabled(uploader))
			throw new Exception("Invalid construct arguments.");

		this.context = context;
		this.networkState = networkState;
		this.reporter = reporter;
		this.eventUploader = uploader;
	}

	private CoreComponent networkState;
	private BreadcrumbComponent reporter;
	private LogHandlerComponent eventUploader;

	/**
	 * Returns a JSON string of memory figures, each suffixed with "KB". From API 23 it copies
	 * every getMemoryStats entry, turning a key "summary.x" into "x"; older releases get fixed
	 * totals, with the clean and swappable ones only from API 19.
	 */
	private String buildMemoryStats() {
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);

		JSONObject jsonObject = new JSONObject();

		try {
			if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
				Map<String, String> memoryStats = memInfo.getMemoryStats();
				final Object[] keys = memoryStats.keySet().toArray();

				for (int i = 0; i < keys.length; ++i) {
					if (keys[i] instanceof String) {
						String key = (String) keys[i];
						if (key.contains("summary.")) {
							key = key.replace("summary.", "");
						}
						jsonObject.put(key, memoryStats.get(keys[i]) + "KB");
					}
				}
			} else {
				jsonObject.put("total.pss", memInfo.getTotalPss() + "KB");
				jsonObject.put("total.private.dirty", memInfo.getTotalPrivateDirty() + "KB");
				if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
					jsonObject.put("total.private.clean", memInfo.getTotalPrivateClean() + "KB");
				}
				jsonObject.put("total.shared.dirty", memInfo.getTotalSharedDirty() + "KB");
				if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
					jsonObject.put("total.shared.clean", memInfo.getTotalSharedClean() + "KB");
					jsonObject.put("total.swappable.pss", memInfo.getTotalSwappablePss() + "KB");
				}
			}
		} catch (JSONException e) {
		}

		return jsonObject.toString();
	}

	/**
	 * Each run takes a fresh snapshot and leaves it as a system-event breadcrumb, skipped while
	 * the reporter is disabled.
	 */
	private TimerTask createMemoryTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (ReflectionUtils.isComponentEnabled(reporter)) {
					String memoryLog = buildMemoryStats();
					reporter.leaveBreadcrumb(memoryLog, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
				}
			}
		};
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (ReflectionUtils.isComponentEnabled(reporter)) {
			reporter.leaveBreadcrumb(activity.getClass().getName() + " > onPause State", breadcrumbType, null);
		}

		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged.
			activity.unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException iae) {
			CrashLog.logError(iae.getMessage());
		}

		if (memoryLoggingEnabled) {
			memoryTimer.cancel();
			memoryTimer = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (ReflectionUtils.isComponentEnabled(reporter)) {
			reporter.leaveBreadcrumb(activity.getClass().getName() + " > onResume State", breadcrumbType, null);
		}

		activity.registerReceiver(connectivityReceiver, connectivityFilter);

		// Any running timer is cancelled first so one memory task runs at a time; the first
		// snapshot is taken at once, with delay 0.
		if (memoryLoggingEnabled) {
			if (memoryTimer != null) {
				memoryTimer.cancel();
			}
			memoryTimer = new Timer();
			memoryTimer.scheduleAtFixedRate(createMemoryTask(), 0, memoryIntervalMs);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (ReflectionUtils.isComponentEnabled(reporter)) {
			reporter.leaveBreadcrumb(activity.getClass().getName() + " > onStop State", breadcrumbType, null);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	/**
	 * Tears the module down: unregisters the context receiver and lifecycle callbacks, stops
	 * memory logging and clears the enabled flag. It runs from any state, so it serves both for
	 * shutdown and after a failed or repeated enable.
	 */
	public void createTimestamp() {
		if (context != null) {
			try {
				context.unregisterReceiver(connectivityReceiver);
			} catch (IllegalArgumentException iae) {
				CrashLog.logError(iae.getMessage());
			}

			// Lifecycle callbacks exist only from API 14, so they are removed only there, through
			// the Application owning the context.
			if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
				Application application = null;
				if (context instanceof Activity) {
					application = ((Activity) context).getApplication();
				} else if (context instanceof Application) {
					application = (Application) context;
				}
				if (application != null) {
					application.unregisterActivityLifecycleCallbacks(this);
				}
			}
		}

		if (memoryTimer != null) {
			memoryTimer.cancel();
			memoryTimer = null;
		}
		memoryLoggingEnabled = false;

		enabled.set(false);
	}

	public void enable() {
		try {
			// A second enable is logged as an error; the module is torn down and stays disabled.
			if (isEnabled()) {
				CrashLog.logError("Exception occurred during " +
						"SystemMonitoringComponent initializing. " +
						"Exception Message : Already enabled component.");
				createTimestamp();
				return;
			}

			if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					Application application = activity.getApplication();
					application.registerActivityLifecycleCallbacks(this);
				} else if (context instanceof Application) {
					Application application = (Application) context;
					application.registerActivityLifecycleCallbacks(this);
				} else {
					CrashLog.logDebug("context is not instance of Activity(Application). System Monitoring is not supported.");
				}
			} else {
				CrashLog.logDebug("API Level is less than 14. System Monitoring is not supported.");
			}

			// Registered on the context itself, apart from the per-activity registrations made on
			// resume.
			context.registerReceiver(connectivityReceiver, connectivityFilter);

			// Read as "flag,seconds"; for "y,30" the timer fires every 30000 ms. The default "n",
			// a wrong part count, a flag other than "y", or seconds that are 0 or not a number
			// leave memory logging off.
			String milliseconds = networkState.getConfigValue("memory_logging", "n");
			if (!TextUtils.isEmpty(milliseconds) && !milliseconds.equals("n")) {
				String[] split = milliseconds.split(",");
				if (split.length == 2) {
					String enabled = split[0];
					int millis = 0;
					try {
						millis = Integer.parseInt(split[1]);
					} catch (NumberFormatException e) {
					}

					if (enabled.equals("y") && millis != 0) {
						memoryLoggingEnabled = true;
						memoryIntervalMs = millis * 1000;
						memoryTimer = new Timer();
						memoryTimer.scheduleAtFixedRate(createMemoryTask(), 0, memoryIntervalMs);
					}
				}
			}

			// The flag is set only after every step above succeeded; any exception is logged and
			// undone through createTimestamp.
			enabled.set(true);
			CrashLog.logInfo(SystemMonitor.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
		} catch (Exception e) {
			CrashLog.logError("Exception occurred during SystemMonitoringComponent initializing. Exception Message : " + e.getMessage());
			createTimestamp();
		}
	}

}
