package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is responsible for tracking console logs and transmitting them to the server or
 * saving them to a file.
 */
class ConsoleTracker extends Thread {
	private static final int bufferSize = CrashUtils.getStorageBlockSize();
	private File logFile;
	private FileWriter fileWriter;
	private BufferedWriter bufferedWriter;

	enum LogMode {
		REALTIME, FILE, DISABLE;
	}

	private LogMode mode;
	private String sessionId;
	private Context context;
	private CoreComponent config;

	private String host;
	private int port;

	ConsoleTracker(Context context, CoreComponent config, String docID, LogMode mode, String host) {

		this.context = context;
		this.sessionId = docID;
		this.config = config;

		do {
			if( LogMode.REALTIME == mode ) {
				try {

					if (TextUtils.isEmpty(host)) return;

					parseHostPort(host);
					this.mode = mode;
				} catch (IOException e) {
					this.mode = LogMode.DISABLE;
				}
			} else if( LogMode.FILE == mode ) {
				try {
					openLogFile();
					this.mode = mode;
				} catch (IOException e) {
					this.mode = LogMode.DISABLE;
				}
			} else {
				this.mode = LogMode.DISABLE;
			}
		} while( false );

		if( this.mode != LogMode.DISABLE ) {
			this.enableZalvovanLog();
		}
	}

	private void parseHostPort(String hostPort) throws IOException {

		String[] hostport = null;

		String hostDivider = ":";
		if (hostPort != null) {
			hostport = hostPort.split(hostDivider);
		} else {
			hostport = new String[0];
		}

		if (2 != hostport.length) {
			throw new IOException();
		}

		this.host = hostport[0];
		this.port = Integer.parseInt(hostport[1]);
	}

	private void writeLine(String data) {

		if( TextUtils.isEmpty(data) ) {
			return;
		}

		if( bufferedWriter != null ) {
			try {
				bufferedWriter.write(data);
				bufferedWriter.newLine();
			} catch (IOException e) {
				CrashLog.logError("IOException occurred during saveDataToFile of ConsoleWatchDog. Error Message : " + e.getMessage());
			}
		}
	}

	private String buildLogPath() {
		StringBuilder builder = new StringBuilder();

		builder.append("/").append("nmscrash").append("/").append("console_current").append("/");

		builder.append(this.sessionId);

		builder.append(".console");
		return builder.toString();
	}

	private void openLogFile() throws IOException {
		String filepath = buildLogPath();

		logFile = new File(this.context.getFilesDir(), filepath);
		fileWriter = new FileWriter(logFile, true);

		bufferedWriter = new BufferedWriter(fileWriter, bufferSize);
	}

	@Override
	public void run() {

		setName("|Console-Tracker|");

		if(this.mode == LogMode.DISABLE ) return;

		try {

			ProcessBuilder prBuilder = new ProcessBuilder("logcat", "-v", "time");
			Process proc = prBuilder.redirectErrorStream(true).start();
			BufferedReader reader =
					new BufferedReader( new InputStreamReader(proc.getInputStream()) , bufferSize);

			String line = null;

			while( (line = reader.readLine()) != null) {

				if( LogMode.REALTIME == mode ) {
					CrashReportNetwork.sendUdpDatagram2(this.host, this.port, line, config.getAppId(), config.getUserName());
				} else if( LogMode.FILE == mode ) {
					writeLine(line);
				} else {
					break;
				}
			}
		} catch (IOException e) {
			CrashLog.logError(
					"IO Exception during logcat log reading. Error message : " + e.getMessage());
		}
	}


	public void flushWriter() {
		if (bufferedWriter != null) {
			try {
				bufferedWriter.flush();
			} catch (IOException e) {
				CrashLog.logError("IOException occurred during flushWritterBuffer of ConsoleWatchDog. Error Message : " + e.getMessage());
			}
		}
	}

	public void closeWriter() {
		// Check that there is an active writer.
		if (bufferedWriter != null) {
			try {
				// Make sure the buffered logs are saved
				bufferedWriter.flush();
				bufferedWriter.close();
			} catch (IOException e) {
				CrashLog.logError("IOException occurred during flushWritterBuffer of ConsoleWatchDog. Error Message : " + e.getMessage());
			}
		}
	}

	/**
	 * turn on zalvovan log
	 */
	private void enableZalvovanLog() {

		do {

			CrashLog.setDebugEnabled(true);

			try {
				Class configClass;

				try {
					configClass = Class.forName("net.zalvovan.Configuration");
				} catch(ClassNotFoundException e1) {

					try {
						configClass = Class.forName("com.zalvovan.Configuration");
					} catch(ClassNotFoundException e2) {
						throw e2;
					}
				}

				Method setUseLogMethod = configClass.getDeclaredMethod("setUseLog", boolean.class);

				if( setUseLogMethod != null ) {
					setUseLogMethod.setAccessible(true);
					setUseLogMethod.invoke(configClass, true);
				}

				break; // success Zalvovan log enable

			} catch(ClassNotFoundException e) {

			} catch(NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			}

			CrashLog.logError("ZalvovanS Log Enable Failed");

		} while( false );
	}
}
