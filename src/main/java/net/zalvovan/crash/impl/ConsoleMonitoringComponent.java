package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * This class is designed and meant to be used internally. it uses it to record console output....
 */
class ConsoleMonitoringComponent extends CrashModule implements Application.ActivityLifecycleCallbacks {
	private ConsoleTracker monitorThread;
	ConsoleTracker.LogMode logMode;
	String sessionId;
	private CoreComponent config;

	ConsoleMonitoringComponent(Context context, CoreComponent config, ConsoleTracker.LogMode mode, String host) {
		this.context = context;
		this.config = config;
		this.logMode = mode;
		this.sessionId = host;
	}

	/**
	 * disables console module
	 */
	public void createTimestamp() {

		if( this.monitorThread != null && this.monitorThread.isAlive() ) {
			monitorThread.interrupt();
		}

		this.monitorThread = null;
		this.enabled.set(false);
	}

	/**
	 * enables console module
	 */
	public void start() {

		try {

			monitorThread = new ConsoleTracker(this.context, config, CrashModule.getSessionId(), logMode, sessionId);
			monitorThread.start();

			this.enabled.set(true);
			CrashLog.logInfo(ConsoleMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
		} catch (Exception e) {
			createTimestamp();
			CrashLog.logError("Exception occurred during ConsoleMonitoringComponent initializing. Exception Message : " + e.getMessage());
		}
	}

	void flushLogs() {

		if (!isEnabled()) {
			return;
		}

		if( this.monitorThread != null ) {
			this.monitorThread.closeWriter();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (!isEnabled()) {
			return;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (!isEnabled()) {
			return;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (!isEnabled()) {
			return;
		}

		// the writer stays open for the lines logged after the pause
		if( this.monitorThread != null ) {
			this.monitorThread.flushWriter();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!isEnabled()) {
			return;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		if (!isEnabled()) {
			return;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (!isEnabled()) {
			return;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (!isEnabled()) {
			return;
		}
	}
}
