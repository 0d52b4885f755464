/*
 * Stores breadcrumbs, one small event record per file, in nmscrash/bc_current under the app files
 * directory. Each name is the session id, a dot and a sequence number zero-padded to three digits,
 * then .fbs.bc (flatbuffer, when NDK support is on) or .bc (JSON). initialize moves the earlier
 * session's files to bc_last, clears bc_last when the dump directory is empty, writes a
 * session-start record and only then enables the component; leaveBreadcrumb and both readers
 * refuse to work while disabled. leaveBreadcrumb truncates long non-user, non-network text, folds
 * consecutive repeats of one message into a single file with a count, keeps at most five
 * handled-exception and five network files, and stops accepting after a CRASH record.
 * getBreadcrumbs and getPreviousBreadcrumbs read files back in sequence order, capped at maxFiles,
 * and drop flatbuffer files that fail verification.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class BreadcrumbComponent extends CrashModule {

	/**
	 * Picks the directory getBreadcrumbs reads: bc_last for the previous session, after first
	 * moving the bc_current files into it, or bc_current otherwise.
	 */
	static enum BreadcrumbSource {
		PREVIOUS_SESSION_BREADCRUMB,
		CURRENT_SESSION_BREADCRUMB
	}

	public enum BreadcrumbType {
		BREADCRUMB_SESSION_START(1),
		BREADCRUMB_USER_DEFINED(1),
		BREADCRUMB_HANDLED_EXCEPTION(2),
		BREADCRUMB_NETWORK_EVENT(3),
		BREADCRUMB_SYSTEM_EVENT(4),
		BREADCRUMB_CRASH(5);

		/**
		 * Written into every serialized record; SESSION_START and USER_DEFINED both use 1, so the
		 * stored code alone does not tell those two apart.
		 */
		private int typeCode;
		private BreadcrumbType(int code) {
			this.typeCode = code;
		}
		public int getTypeCode() { return typeCode; }
	}

	/**
	 * Tracks the last non-user, non-network message and how many times in a row it has been left,
	 * so that repeats share one file.
	 */
	private class RepeatCounter {
		String lastMessage = "";
		int repeatCount = 0;

		/**
		 * Steps the sequence counter back by one and deletes the file with that number, which is
		 * the previous breadcrumb's file; the next write then reuses the number. Example: after
		 * 123.004.bc is written the counter is 5, so this deletes 123.004.bc and leaves 4 for the
		 * repeat.
		 */
		private void deleteLatestFile() {
			String FILENAME = BreadcrumbComponent.this.ndkSupport.isEnabled()
					? SESSION_ID + "." + String.format("%03d", sequenceCounter.decrementAndGet()) + ".fbs.bc"
					: SESSION_ID + "." + String.format("%03d", sequenceCounter.decrementAndGet()) + ".bc";
			CrashFiles.deleteFile(new File (context.getFilesDir(),"/nmscrash//bc_current/"+FILENAME));
		}

		private String countRepeat(String message) {
			String output = "";
			// Empty or null input returns "" and leaves the counter untouched.
			if (TextUtils.isEmpty(message)) return output;

			// Compared ignoring case, so "Timeout" followed by "TIMEOUT" counts as a repeat;
			// lastMessage keeps the first spelling, and the third in a row yields "TIMEOUT :
			// occurred 3 times".
			if (lastMessage.equalsIgnoreCase(message.toLowerCase())) {
				repeatCount++;
				output = String.format("%s : occurred %d times", message, repeatCount);
				deleteLatestFile();
			} else {
				lastMessage = message;
				repeatCount = 1;
				output = message;
			}
			return output;
		}

		void reset() {
			lastMessage = "";
			repeatCount = 0;
		}
	}

	private CrashReportNDKSupport ndkSupport;

	/**
	 * Returned by serializeBreadcrumb when JSON building fails; callers skip writing zero-length
	 * output.
	 */
	private final byte[] emptyBytes = new byte[0];
	private RepeatCounter repeatCounter;
	/**
	 * Next sequence number for file names in bc_current; starts at 0 for each instance and is also
	 * stepped back by the repeat counter.
	 */
	private AtomicInteger sequenceCounter;
	/**
	 * Names of network-event files, and on the next line handled-exception files, in write order
	 * with the oldest first, so evictOldestFile can delete from the front.
	 */
	private CopyOnWriteArrayList<String> networkEventFiles;
	private CopyOnWriteArrayList<String> exceptionFiles;
	private int maxFiles;
	/**
	 * Set once a non-network "CRASH" breadcrumb is accepted; from then on leaveBreadcrumb rejects
	 * everything.
	 */
	private AtomicBoolean crashRecorded;

	BreadcrumbComponent(Context context, CrashReportNDKSupport ndkSupport,int maxFiles) throws Exception  {
		this.repeatCounter = new RepeatCounter();
		this.sequenceCounter = new AtomicInteger();
		this.networkEventFiles = new CopyOnWriteArrayList<String>();
		this.exceptionFiles = new CopyOnWriteArrayList<String>();
		this.crashRecorded = new AtomicBoolean(false);

		if (context == null || ndkSupport == null) {
			throw new Exception("Invalid construct arguments.");
		}
		this.context = context;
		this.ndkSupport = ndkSupport;

		// maxFiles is clamped to the range 2 to 1000: 0 or 2 become 2, and 5000 becomes 1000.
		if (maxFiles <= 2) {
			this.maxFiles = 2;
		} else if(maxFiles > 1000){
			this.maxFiles = 1000;
		}else{
			this.maxFiles = maxFiles;
		}
	}

	public void disable() {
		this.enabled.set(false);
	}

	public void initialize(){
		try {
			// These steps run before enabled is set, so the session-start record is written
			// directly rather than through leaveBreadcrumb, which refuses calls while disabled.
			// Calling this on an already enabled component disables it.
			if(!isEnabled()) {
				rotateCurrentToLast();
				CrashLog.logDebug("initialize Breadcrumb, sessionId = "+SESSION_ID);
				recoverEmptyDumpDir();
				writeSessionStart();
				enabled.set(true);
				CrashLog.logInfo(BreadcrumbComponent.class.getSimpleName()+ " :::: Initializing Successfully Completed :::: ");
			}else{
				String message = "Exception occurred during BreadcrumbComponent initializing. " +
						"Exception Message : Already enabled component.";
				CrashLog.logError(message);
				disable();

			}
		}catch (Exception e){
			String message = "Exception occurred during BreadcrumbComponent initializing. " +
			       			 "Exception Message : " + e.getMessage();
			CrashLog.logError(message);
			disable();
		}
	}

	// Clears previous-session breadcrumbs when the dump directory exists but is empty.
	void recoverEmptyDumpDir(){
		File dumpCurrentDir = new File(context.getFilesDir(), "/nmscrash//dump_current");
		if(dumpCurrentDir.exists()) {
			File[] files = dumpCurrentDir.listFiles();
			if(files != null && files.length == 0){
				this.createTimestamp();
			}
		}
	}

	/**
	 * Consumes one sequence number and skips leaveBreadcrumb's truncation, repeat counting and
	 * crash check; a failed write is only logged.
	 */
	void writeSessionStart() {
		final long now = CrashUtils.getServerTimeMillis();
		final BreadcrumbType type = BreadcrumbType.BREADCRUMB_SESSION_START;
		File file;

		if (ndkSupport.isEnabled()) {
			file = new File(context.getFilesDir(),
					"/nmscrash//bc_current/" + SESSION_ID + "." + String.format("%03d", sequenceCounter.getAndIncrement()) + ".fbs.bc");
		} else {
			file = new File(context.getFilesDir(),
					"/nmscrash//bc_current/" + SESSION_ID + "." + String.format("%03d", sequenceCounter.getAndIncrement()) + ".bc");
		}
		byte[] output = serializeBreadcrumb(file, "SESSION_START", type, null, now);
		if (output != null && output.length > 0) {
			try {
				CrashFiles.writeBytesToFile(output, file);
				CrashLog.logDebug("leaveBreadcrumb = [content : " + "SESSION_START" + ", now : " + now + ", type : " + type.getTypeCode() + "]");
			} catch (IOException e) {
				CrashLog.logError("Error to save breadcrumb file.");
			}
		}
	}

	void rotateCurrentToLast() {
		File dir = new File(context.getFilesDir(), "/nmscrash//bc_current");

		String[] children = null;

		if (!dir.exists()) {
			CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
		}

		CrashLog.logDebug("Looking for files in " + dir.getAbsolutePath());

		// The filter also matches .fbs.bc names; if the directory is missing, list returns null
		// and nothing moves.
		children = dir.list(new FilenameFilter() {
									@Override
									public boolean accept(File dir, String name) {
										return name.endsWith(".bc");
									}
								}
		);
		if(children == null)
		{
			return;
		}

		for (String fileName : children) {
			File currentFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + fileName);
			File lastFile = new File(context.getFilesDir(), "/nmscrash//bc_last/" + fileName);
			// The result of renameTo is ignored, so a file that cannot be moved stays in
			// bc_current.
			currentFile.renameTo(lastFile);
		}
	}

	/**
	 * Deletes every bc_last file whose name begins with the given session id, whatever its
	 * extension.
	 */
	void deletePreviousWithPrefix(final String sessionId) {
		File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");

		String[] children = null;

		if (!dir.exists()) {
			CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
			return;
		}

		CrashLog.logDebug("Looking for files in " + dir.getAbsolutePath());

		children = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(sessionId);
			}
		});

		for (String fileName : children) {
			File file = new File(context.getFilesDir(), "/nmscrash//bc_last/" + fileName);
			file.delete();
		}
	}

	/**
	 * Deletes every .bc file, .fbs.bc included, in bc_last, and returns early if bc_last is
	 * missing.
	 */
	void createTimestamp() {

		File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");

		String[] children = null;

		if (!dir.exists()) {
			CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
			return;
		}

		CrashLog.logDebug("Looking for files in " + dir.getAbsolutePath());

		children = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bc");
			}
		});

		for (String fileName : children) {
			File file = new File(context.getFilesDir(), "/nmscrash//bc_last/" + fileName);
			file.delete();
		}
	}

	ArrayList<byte[]> getBreadcrumbs(BreadcrumbSource source) {
		ArrayList<byte[]> breadcrumbs = new ArrayList<byte[]>();

		if (!isEnabled()) {
			CrashLog.logError("BreadcrumbComponent is not available.");
			return breadcrumbs;
		}

		String dir = "";
		if (source == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB) {
			rotateCurrentToLast();
			dir = "/nmscrash//bc_last";
		} else {
			dir = "/nmscrash//bc_current";
		}

		File directory = new File(context.getFilesDir(), dir);
		String[] children;
		if (!directory.exists()) {
			CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
			return new ArrayList<byte[]>();
		}

		CrashLog.logDebug("Looking for files in " + directory.getAbsolutePath());

		children = directory.list(new FilenameFilter() {
									@Override
									public boolean accept(File dir, String name) {
										return name.endsWith(".bc");
									}
								}
		);

		// Sorts by the second dot-separated part, the sequence number, so 123.010.bc comes after
		// 123.002.bc; names whose part does not parse compare as equal.
		Arrays.sort(children, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				try {
					final int l = Integer.parseInt(lhs.split("\\.")[1]);
					final int r = Integer.parseInt(rhs.split("\\.")[1]);
					return l - r;
				} catch (Exception ignored) {
					return 0;
				}
			}
		});

		if (children.length > maxFiles) {
			children = keepLatestFiles(children);
		}

		for (String child : children) {
			// Only files whose name contains the current SESSION_ID are read, from either
			// directory; empty files are dropped, and flatbuffer files are kept only if they
			// verify.
			if (child.contains(SESSION_ID)) {
				byte[] bytes = CrashFiles.readFileBytes(new File(context.getFilesDir(), dir + "/" + child));
				if (bytes.length >= 1) {
					if (child.contains("fbs")) {
						if (FlatbuffersUtils.verify(FlatbuffersUtils.BufferType.BREADCRUMB, bytes)) {
							breadcrumbs.add(bytes);
						}
					} else {
						breadcrumbs.add(bytes);
					}
				}
			}
		}
		return breadcrumbs;
	}

	/**
	 * Same read path as getBreadcrumbs, but it takes only bc_last files starting with the given
	 * session id and does no rotation first.
	 */
	ArrayList<byte[]> getPreviousBreadcrumbs(final String sessionId){
		ArrayList<byte[]> breadcrumbs = new ArrayList<byte[]>();

		if (!isEnabled()) {
			CrashLog.logError("BreadcrumbComponent is not available.");
			return breadcrumbs;
		}

		File directory = new File(context.getFilesDir(), "/nmscrash//bc_last");
		String[] children;

		if (!directory.exists()) {
			CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
			return new ArrayList<byte[]>();
		}

		CrashLog.logDebug("Looking for files in " + directory.getAbsolutePath());

		children = directory.list(new FilenameFilter() {
									@Override
									public boolean accept(File dir, String name) {
										return name.startsWith(sessionId);
									}
								}
		);
		Arrays.sort(children, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				try {
					final int l = Integer.parseInt(lhs.split("\\.")[1]);
					final int r = Integer.parseInt(rhs.split("\\.")[1]);
					return l - r;
				} catch (Exception ignored) {
					return 0;
				}
			}
		});

		if (children.length > maxFiles) {
			children = keepLatestFiles(children);
		}

		for (String child : children) {
			if(child.contains(sessionId)) {
				byte[] bytes = CrashFiles.readFileBytes(new File(context.getFilesDir(), "/nmscrash//bc_last/" + child));
				if (bytes.length >= 1) {
					if (child.contains("fbs")) {
						if (FlatbuffersUtils.verify(FlatbuffersUtils.BufferType.BREADCRUMB, bytes)) {
							breadcrumbs.add(bytes);
						}
					} else {
						breadcrumbs.add(bytes);
					}
				}
			}
		}
		return breadcrumbs;
	}

	/**
	 * Synchronized so that sequence numbers, repeat state and the per-type file lists change
	 * together. Returns true only when a record was written; a disabled component, a recorded
	 * crash, a null type or empty serialized output give false.
	 */
	synchronized boolean leaveBreadcrumb(final String content, final BreadcrumbType
			type, ReportPayloads.NetworkBreadcrumb networkBreadcrumb) {
		if (!isEnabled()) {
			CrashLog.logError("BreadcrumbComponent is not available.");
			return false;
		}
		if (crashRecorded.get()) return false;
		if(type == null) return false;
		if (!type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
			// crashRecorded is set before writing, so the CRASH record itself is still stored and
			// only later calls are refused.
			if (content.equals("CRASH")) {
				crashRecorded.set(true);
			}
		}
		String currentContent = content;

		// Other types of 500 characters or more are cut to the first 490; 499 characters pass
		// whole.
		if (!BreadcrumbType.BREADCRUMB_USER_DEFINED.equals(type)
				&& !BreadcrumbType.BREADCRUMB_NETWORK_EVENT.equals(type)
				&& content.length() >= 500) {
			currentContent = content.substring(0, 490);
		}

		// User-defined and network breadcrumbs break a run of repeats, so the next identical
		// message starts counting at 1 again.
		if (type == BreadcrumbType.BREADCRUMB_USER_DEFINED || type == BreadcrumbType.BREADCRUMB_NETWORK_EVENT) {
			repeatCounter.reset();
		} else {
			currentContent = repeatCounter.countRepeat(currentContent);
		}

		final long now = CrashUtils.getServerTimeMillis();
		final long timestamp;
		// Session-start records take their timestamp from the session id, which must therefore
		// parse as a long.
		if (BreadcrumbType.BREADCRUMB_SESSION_START.equals(type)) {
			timestamp = Long.parseLong(CrashModule.getSessionId());
		} else {
			timestamp = now;
		}

		File file;

		if (ndkSupport.isEnabled()) {
			file = new File(context.getFilesDir(),
					"/nmscrash//bc_current/" + SESSION_ID + "." + String.format("%03d", sequenceCounter.getAndIncrement()) + ".fbs.bc");
		} else {
			file = new File(context.getFilesDir(),
					"/nmscrash//bc_current/" + SESSION_ID + "." + String.format("%03d", sequenceCounter.getAndIncrement()) + ".bc");
		}
		// Tracked before serializing, so the name counts toward the per-type limit even if the
		// write then fails.
		trackFile(file, type);
		byte[] output = serializeBreadcrumb(file, currentContent, type, networkBreadcrumb, timestamp);
		if (output != null && output.length > 0) {
			try {
				CrashFiles.writeBytesToFile(output, file);
				CrashLog.logDebug("leaveBreadcrumb = [content : " + currentContent + ", now : " + timestamp + ", type : " + type.getTypeCode() + "]");
				return true;
			} catch (IOException e) {
				CrashLog.logError("Error to save breadcrumb file.");
			}
		}

		return false;
	}

	private byte[] serializeBreadcrumb(File file, String content, BreadcrumbType type, ReportPayloads.NetworkBreadcrumb networkBreadcrum, long now) {
		// Flatbuffer output is produced only when the name has fbs and NDK support is still
		// enabled; otherwise JSON is produced.
		if(file.getName().contains("fbs") && ndkSupport.isEnabled()){
			if (networkBreadcrum != null || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
				return networkBreadcrum.toNativeBytes(now, type.getTypeCode());
			} else {
				return FlatbuffersUtils.createBreadcrumb(content, now, type.getTypeCode());
			}
		}else {
			// JSON shape is {"content": text or the network array, "now": timestamp, "type":
			// code}, encoded with the platform default charset.
			JSONObject breadcrumb = new JSONObject();

			try {
				if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
					breadcrumb.put("content", networkBreadcrum.toJsonArray());
				} else {
					breadcrumb.put("content", content);
				}
				breadcrumb.put("now", now);
				breadcrumb.put("type", type.getTypeCode());

				return breadcrumb.toString().getBytes();
			} catch (JSONException e) {
				CrashLog.logError("Error to make json object. exception message : "+e.getMessage());
			}

			return emptyBytes;
		}
	}

	private void trackFile(File file, BreadcrumbType type) {
		// Only handled-exception and network breadcrumbs are tracked; other types are never
		// evicted here.
		if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)
							|| type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
			if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
				exceptionFiles.add(file.getName());
			} else {
				networkEventFiles.add(file.getName());
			}
			evictOldestFile(type);
		}
	}

	/**
	 * Keeps the first, lowest-numbered name plus the newest maxFiles-1 by dropping index 1 when
	 * full. With maxFiles 3 and names 0 to 4, the list goes [0,1,2], then [0,2,3], then [0,3,4].
	 */
	private String[] keepLatestFiles(String[] input) {
		CopyOnWriteArrayList<String> output = new CopyOnWriteArrayList<String>();
		for (String item : input){
			if (output.size() >= maxFiles) {
				output.remove(1);
			}
			output.add(item);
		}

		return output.toArray(new String[output.size()]);
	}

	// Deletes the oldest tracked file of the given type once six or more are tracked.
	private void evictOldestFile(BreadcrumbType type){
		File oldestFile = null;
		if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
			// Checked after trackFile has added the new name, so adding the sixth deletes the
			// first and at most five of each type remain in bc_current.
			if (exceptionFiles.size() >= 6) {
				oldestFile = new File(context.getFilesDir(), "/nmscrash//bc_current/"+exceptionFiles.get(0));
				exceptionFiles.remove(0);
			}
		} else if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)){
			if (networkEventFiles.size() >= 6) {
				oldestFile = new File(context.getFilesDir(), "/nmscrash//bc_current/"+networkEventFiles.get(0));
				networkEventFiles.remove(0);
			}
		} else {
			return;
		}
		if(oldestFile != null && oldestFile.exists()) oldestFile.delete();
		return;
	}
}
