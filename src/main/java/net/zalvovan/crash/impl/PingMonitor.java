/*
 * Measures round-trip time to a host by running the system ping binary pingCount times on a
 * background thread, turning each value into a serialized FloatRecord with the network type and
 * server time. The records are stored on the supplied PingPayload, and the listener is called on
 * that worker thread once the loop ends.
 */
package net.zalvovan.crash.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PingMonitor {

	/**
	 * timePattern lazily takes the text from "time=" to the first "ms", and numberPattern pulls
	 * the first decimal number from it; for "time=12.3 ms" the value is 12.3.
	 */
	private static final Pattern timePattern = Pattern.compile("time=(.*?ms)", Pattern.CASE_INSENSITIVE);
	private static final Pattern numberPattern = Pattern.compile("[+-]?([0-9]*[.])?[0-9]+");

	PingMonitor(CoreComponent networkState, boolean logFileEnabled, ReportPayloads.PingPayload result, String serverUrl, int pingCount) {
		this.networkState = networkState;
		this.logEnabled = logFileEnabled;
		this.result = result;
		this.host = serverUrl;
		this.pingCount = pingCount;
	}

	/**
	 * Nothing starts, and the listener is never called, when /system/bin/ping is missing or not
	 * executable.
	 */
	void startPing(PingListener listener) {
		final File path = new File("/system/bin/ping");
		if (path.exists() && path.canExecute()){
			new PingWorker(listener).start();
		}
	}

	private class PingWorker extends Thread {

		private PingListener listener;

		PingWorker(PingListener listener){
			this.listener = listener;
		}

		@Override
		public void run() {
			List<byte[]> results = new ArrayList<>();

			try {
				// The network type is checked afresh each round, so one run can mix skipped and
				// measured rounds.
				for (int i = 0; i < pingCount; i++) {
					if (networkState.getNetworkType().equals("disconnected")) {
						// -2 marks a ping skipped while the network is disconnected
						byte[] serialized = new ReportPayloads.FloatRecord(
								-2.0F,
								networkState.getNetworkType(),
								CrashUtils.getServerTimeMillis(),
								logEnabled
						).toBytes();

						if (logEnabled && FlatbuffersUtils.verify(FlatbuffersUtils.DataType.PING_LOG_DATA, serialized)){
							results.add(serialized);
						} else {
							results.add(serialized);
						}
					} else {
						// Each round sends a single echo request; error output is merged into the
						// read stream, so it is scanned for times too.
						ProcessBuilder builder = new ProcessBuilder("/system/bin/ping", "-c", "1", host).redirectErrorStream(true);
						Process process = builder.start();
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
						String line;
						boolean foundTime = false;
						while ((line = reader.readLine())!= null) {
							Matcher matcher = timePattern.matcher(line);
							// Every matching output line adds a record, so one round can yield
							// more than one value.
							if (matcher.find()) {
								String timeString = matcher.group();
								Matcher m2 = numberPattern.matcher(timeString);
								if (m2.find()) {
									String timeNumber = m2.group();
									try {
										float pingTime = Float.parseFloat(timeNumber);
										byte[] serialized = new ReportPayloads.FloatRecord(
												pingTime,
												networkState.getNetworkType(),
												CrashUtils.getServerTimeMillis(),
												logEnabled
										).toBytes();

										if (logEnabled && FlatbuffersUtils.verify(FlatbuffersUtils.DataType.PING_LOG_DATA, serialized)){
											results.add(serialized);
										} else {
											results.add(serialized);
										}
									} catch (NumberFormatException nfe) {
									}
									// Set even when the number fails to parse, so such a round
									// adds no record at all.
									foundTime = true;
								}
							}
						}
						if (!foundTime) {
							// -1 marks a ping whose output held no time value
							byte[] serialized = new ReportPayloads.FloatRecord(
									-1.0F,
									networkState.getNetworkType(),
									CrashUtils.getServerTimeMillis(),
									logEnabled
							).toBytes();

							if (logEnabled && FlatbuffersUtils.verify(FlatbuffersUtils.DataType.PING_LOG_DATA, serialized)){
								results.add(serialized);
							} else {
								results.add(serialized);
							}
						}
					}
				}
			} catch (IOException e) {
				// An IOException ends the loop early; records collected so far are still delivered
				// below.
				CrashLog.logError("IO exception occurred. Exception message : " + e.getMessage());
			}

			// The payload given to the constructor is filled in and handed back, so holders of
			// that object see the data.
			result.setData(results);
			listener.onPingFinished(result);
		}
	}

	interface PingListener {
		void onPingFinished(ReportPayloads.PingPayload result);
	}

	private CoreComponent networkState;
	private boolean logEnabled;
	private ReportPayloads.PingPayload result;
	private String host;
	private int pingCount;
}
