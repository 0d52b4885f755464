package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a wrapper class for capturing outgoing HTTP requests.
 * Every write is passed on to the delegate stream.
 */
class HttpTrafficOutputStream extends OutputStream {

	private final OutputStream delegate; // Wrapped stream that receives the actual writes
	private static Pattern urlPattern = Patterns.WEB_URL;
	private static final byte[] headerEnd = "\r\n\r\n".getBytes();
	private NetworkBreadcrumb record;
	private static Set<String> httpMethods = new HashSet<String>();

	static {
		httpMethods.add("GET");
		httpMethods.add("POST");
		httpMethods.add("HEAD");
		httpMethods.add("PUT");
		httpMethods.add("DELETE");
		httpMethods.add("TRACE");
		httpMethods.add("OPTIONS");
		httpMethods.add("CONNECT");
		httpMethods.add("PATCH");
	}

	/**
	 * Builds a new HTTP traffic parser instance.
	 *
	 * @param actualOutputStream Original output stream
	 */
	public HttpTrafficOutputStream(OutputStream actualOutputStream) {
		delegate = actualOutputStream; // write to actual stream
		record = RecordRegistry.getInstance().getRecord(Thread.currentThread().getId());
	}
	private void handleFirstChunk(String hexNumber) {
		if (TextUtils.isEmpty(hexNumber)) return;

		// find first split
		String[] parts = hexNumber.split("\\s+");
		if (parts == null || parts.length <= 0) {
			record = null;
			RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());
			return;
		}

		String firstSplit = parts[0];
		if (!httpMethods.contains(firstSplit)) {
			record = null;
			RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());
		}
	}

	private void parseRequestHead(String head) {
		String[] parts = head.split("\\r\\n");

		String firstLine = parts[0];
		String[] tokens = firstLine.split("\\s+");
		for (int i = 0; i < tokens.length; i++) {
			if (httpMethods.contains(tokens[i])) {
				record.setMethod(tokens[i]);
				if (record.getMethod().equals("CONNECT")) {
					record.setProtocol("http");
				}
			}
			if (i == 1 && !record.isUrlParsed()) {
				if (tokens[i].toLowerCase().startsWith("http")) {
					record.parseUrl(tokens[i]);
				} else {
					String[] pathTokens = tokens[i].split("\\?");
					if (pathTokens != null && pathTokens.length > 0) {
						record.setPath(pathTokens[0]);
						if (pathTokens.length > 1) {
							record.setQuery(pathTokens[1]);
						}
					}
				}
			}
		}

		if (!record.isUrlParsed()) {
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].toLowerCase().startsWith("host:")) {
					Matcher m = urlPattern.matcher(parts[i]);
					if (m.find()) {
						record.setHost(m.group());
						break;
					}
				}
			}
		}

		if (TextUtils.isEmpty(record.getMethod())) {
			record = null;
			RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());
		}
	}

	@Override public final void close() throws IOException {
		try {
			delegate.close();
		} catch (IOException e) {
			if (record != null) {
				record.logException(e);
			}
			throw e;
		}
	}

	@Override public final void flush() throws IOException {
		try {
			delegate.flush();
		} catch (IOException e) {
			if (record != null) {
				record.logException(e);
			}
			throw e;
		}
	}

	@Override public final void write(byte[] data) throws IOException {
		try {
			delegate.write(data);
			if (record != null && record.getRequestVolume() == 0L) { // first chunk of a request: check that it starts with an HTTP method
				int bytesToWrite = data.length < 8 ? data.length : 8;
				String mightContainMethod = new String(data, 0, bytesToWrite);
				handleFirstChunk(mightContainMethod);
			}
			if (record != null) {
				this.initRecord(record); // init record for reuse.
				record.addRequestVolume(data.length);
				if (!record.isMethodSet()) { // method not parsed yet: parse the HTTP request head
					int headIndex = CrashUtils.indexOfBytes(data, headerEnd);
					if (headIndex != -1) {
						parseRequestHead(new String(data, 0, headIndex));
					} else {
						parseRequestHead(new String(data));
					}
				}
			} // if record
		} catch (IOException e) {
			if (record != null) {
				record.logException(e);
			}
			throw e;
		}
	}

	// init record for reuse.
	private void initRecord(NetworkBreadcrumb record) {
		if( record.isLogged() ) {
			record.setUrlParsed(false);
			record.setMethodSet(false);
			record.setCompleted(false);
			record.setBodyLimitReached(false);
			record.clearBody();
			record.setRequestVolume(0L);
			record.setResponseVolume(0L);
			record.setLogged(false);
			record.reset();
			record.setResponseCode(HttpURLConnection.HTTP_OK);

			record.setStartTime(CrashUtils.getServerTimeMillis());
		}
	}


		@Override public final void write(final byte[] data, int offset, int byteCount) throws IOException {
			try {
				delegate.write(data, offset, byteCount);
				if (record != null && record.getRequestVolume() == 0L) {
					int bytesToWrite = byteCount < 8 ? byteCount : 8;
					String mightContainMethod = new String(data, offset, bytesToWrite);
					handleFirstChunk(mightContainMethod);
				}
				if (record != null) {
					this.initRecord(record); // init record for reuse
					record.addRequestVolume(byteCount);
					if (!record.isMethodSet()) {
						byte[] chunk = Arrays.copyOfRange(data, offset, offset + byteCount);
						int headIndex = CrashUtils.indexOfBytes(chunk, headerEnd);
						if (headIndex != -1) {
							parseRequestHead(new String(chunk, 0, headIndex));
						} else {
							parseRequestHead(new String(chunk));
						}
					}
				}
			} catch (IOException e) {
				if (record != null) {
					record.logException(e);
				}
				throw e;
			}
		}

		@Override public void write(int oneByte) throws IOException {
			try {
				delegate.write(oneByte);
			} catch (IOException e) {
				if (record != null) {
					record.logException(e);
				}
				throw e;
			}
		}

}
