/*
 * Reads, writes, lists and deletes crash report files kept under a "nmscrash" folder in the app's
 * files directory, below a sub-path given by appDataPath. Pending reports are found by their
 * ".stacktrace" suffix, read as raw bytes or as a key/value map, and deleted once handled. Most
 * failures turn into empty or null results instead of exceptions, so callers must check what comes
 * back.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Unsafe raw file accesses.
 * Handles basic io operations.
 */
class CrashFiles {

	/**
	 * Gives bare names, not paths, and never null: a missing folder or a failed File.list yields
	 * an empty array.
	 */
	static String[] listStackTraceFiles(Context context, String appDataPath) {
		final File path = new File(context.getFilesDir(), "/nmscrash" + appDataPath);
		String[] result = null;

		if (!path.exists()) {
			CrashLog.logWarn("Application files directory does not exist! " +
					"The application may not be installed correctly. Please try reinstalling.");
			result = new String[0];
		} else {
			CrashLog.logDebug("Looking for files in " + path.getAbsolutePath());

			result = path.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".stacktrace");
				}
			});
			if (result == null) {
				result = new String[0];
			}
		}

		return result;
	}

	static boolean deleteFile(File file) {
		boolean result = false;
		if (file != null && file.exists() && file.canRead()) {
			result = file.delete();
		}

		return result;
	}

	/**
	 * Returns null when the file cannot be opened or read; an IllegalArgumentException from a
	 * malformed backslash-u escape is not caught and reaches the caller.
	 */
	static Map<String, Object> readFileMap(Context context, String appDataPath, String fileName) {
		final StringBuilder finalPath = new StringBuilder(context.getFilesDir().toString())
				.append("/nmscrash").append(appDataPath).append("/").append(fileName);

		Map<String, Object> map = null;
		InputStream input = null;
		try {
			input = new FileInputStream(new File(finalPath.toString()));
			final BufferedInputStream bufferedInput = new BufferedInputStream(input, 8192);
			// The mark lets reset rewind to the first byte however far hasBinaryHeader read, so
			// the parser sees the whole file.
			bufferedInput.mark(Integer.MAX_VALUE);
			final boolean binaryfile = hasBinaryHeader(bufferedInput);
			bufferedInput.reset();

			// Text files are decoded as UTF-8, files with the binary header in the platform
			// default charset.
			if (!binaryfile) {
				map = parseProperties(new InputStreamReader(bufferedInput, "UTF-8"));
			} else {
				map = parseProperties(new InputStreamReader(bufferedInput));
			}
		} catch (IOException e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		return map;
	}

	static byte[] readReportBytes(Context context, String appDataPath, String fileName){
		final StringBuilder finalPath = new StringBuilder(context.getFilesDir().toString())
				.append("/nmscrash").append("/").append(appDataPath).append("/").append(fileName);
		return readFileBytes(new File(finalPath.toString()));
	}

	static boolean deleteReport(Context context, String appDataPath, String fileName) {
		final StringBuilder filePath = new StringBuilder("/nmscrash")
				.append("/").append(appDataPath).append("/").append(fileName);
		final File target = new File(context.getFilesDir(), filePath.toString());

		boolean result = false;
		try {
			result = target.delete();
			if (!result) {
				CrashLog.logWarn("Could not delete error report : " + fileName);
			}
		} catch (SecurityException e) {
		}

		return result;
	}

	/**
	 * Overwrites any file of that name; open or write failures are thrown to the caller.
	 */
	static void writeReport(Context context, byte[] serialized, String appDataPath, String fileName) throws IOException {
		CrashLog.logDebug("Writting crash report file " + fileName + ".");
		final StringBuilder filePath = new StringBuilder("/nmscrash")
				.append("/").append(appDataPath).append("/").append(fileName);
		final File target = new File(context.getFilesDir(), filePath.toString());
		FileOutputStream out = new FileOutputStream(target);
		out.write(serialized);
		out.close();
	}

	static void writeBytesToFile(final byte[] bytes, File target) throws IOException {
		// The log line comes first, so a null target is still logged before the method returns
		// without writing.
		CrashLog.logDebug("Writting file " + target + ".");
		if (target == null) return;
		FileOutputStream out = new FileOutputStream(target);
		out.write(bytes);
		out.close();
	}

	/**
	 * Sizes the array from File.length and fills it with one read; a missing or unreadable file,
	 * or any exception, gives an empty array rather than null.
	 */
	static byte[] readFileBytes(final File dest) {
		byte[] result = new byte[0];
		if (dest.exists() && dest.canRead()) {
			result = new byte[(int) dest.length()];
			try {
				InputStream in = new FileInputStream(dest);
				in.read(result);
				in.close();
			} catch (Exception e) {
				result = new byte[0];
			}
		}

		return result;
	}

	/*
	 * Parses a properties-format stream into a map of key and value strings.
	 */
	private static synchronized Map<String, Object> parseProperties(Reader reader)
			throws IOException {
		// nextState drives a state machine: 0 NONE, 1 SLASH after a backslash, 2 SLASH_U inside a
		// backslash-u escape, 3 CONTINUE after backslash-CR, 4 KEY_DONE after whitespace ends a
		// key, 5 IGNORE while skipping a continued line's indentation. buf holds the current line
		// and keyLength where its key ends, -1 until known. For "a = b", the space sets KEY_DONE,
		// '=' sets keyLength to 1, the next space is dropped as length equals keyLength, and 'b'
		// is stored: key "a", value "b".
		char[] buf = new char[40];
		int length = 0;
		int keyLength = -1;
		int nextState = 0; /* NONE */
		int unicode = 0;
		int digitCount = 0;
		boolean firstChar = true;
		Map<String, Object> result = new HashMap<String, Object>();

		BufferedReader r = new BufferedReader(reader, 8192);

		int curChar;
		while ((curChar = r.read()) != -1) {
			char nextChar = (char) curChar;
			if (length == buf.length) {
				char[] newBuf = new char[buf.length * 2];
				System.arraycopy(buf, 0, newBuf, 0, length);
				buf = newBuf;
			}
			// Each hex digit adds four bits; for the digits 0041 the value goes 0, 0, 4, 0x41 and
			// the fourth digit stores 'A' in its place. Any non-hex char inside the escape throws.
			if (nextState == 2 /* SLASH_U */) {
				int digit = Character.digit(nextChar, 16);
				if (digit >= 0) {
					unicode = (unicode << 4) + digit;
					if (++digitCount < 4) {
						continue;
					}
				} else if (digitCount <= 4) {
					throw new IllegalArgumentException("luni.09");
				}
				nextState = 0;
				buf[length++] = (char) unicode;
				if (nextChar != '\n' && nextChar != '\u0085') {
					continue;
				}
			}
			// After a backslash, b, f, n, r and t become control chars, u starts an escape, a line
			// break continues the line, and any other char is kept as is, so a backslash before
			// '=' stores a literal '='.
			if (nextState == 1 /* SLASH */) {
				nextState = 0;
				switch (nextChar) {
					case '\r':
						nextState = 3; /* CONTINUE */
						continue;
					case '\n':
					case '\u0085':
						nextState = 5; /* IGNORE */
						continue;
					case 'b':
						nextChar = '\b';
						break;
					case 'f':
						nextChar = '\f';
						break;
					case 'n':
						nextChar = '\n';
						break;
					case 'r':
						nextChar = '\r';
						break;
					case 't':
						nextChar = '\t';
						break;
					case 'u':
						nextState = 2; /* SLASH_U */
						digitCount = 0;
						unicode = 0;
						continue;
				}
			} else {
				switch (nextChar) {
					case '#':
					case '!':
						// Comments start only at a line's first non-blank char; elsewhere '#' and
						// '!' are plain text.
						if (firstChar) {
							// skip the rest of a comment line
							while (true) {
								int readChar = r.read();
								if (readChar == -1) {
									break;
								}
								char skipped = (char) readChar;
								if (skipped == '\r' || skipped == '\n' || skipped == '\u0085') {
									break;
								}
							}
							continue;
						}
						break;
					case '\n':
						if (nextState == 3 /* CONTINUE */) {
							nextState = 5; /* IGNORE */
							continue;
						}
						// falls through
					case '\r':
					case '\u0085':
						// Blank lines are skipped; a line with no separator becomes a key with an
						// empty value.
						if (length > 0 || (length == 0 && keyLength == 0)) {
							if (keyLength == -1) {
								keyLength = length;
							}
							String temp = new String(buf, 0, length);
							result.put(temp.substring(0, keyLength), temp.substring(keyLength));
						}
						length = 0;
						nextState = 0;
						keyLength = -1;
						firstChar = true;
						continue;
					case '\\':
						if (nextState == 4 /* KEY_DONE */) {
							keyLength = length;
						}
						nextState = 1; /* SLASH */
						continue;
					case ':':
					case '=':
						// Only the first ':' or '=' splits; later ones stay in the value.
						if (keyLength == -1) {
							keyLength = length;
							nextState = 0;
							continue;
						}
						break;
				}
				if (Character.isWhitespace(nextChar)) {
					if (nextState == 3 /* CONTINUE */) {
						nextState = 5; /* IGNORE */
					}
					// Whitespace is dropped at line start, right after the separator and in
					// continuation indentation; after key text it ends the key, inside a value it
					// is kept.
					if (length == 0 || length == keyLength || nextState == 5) {
						continue;
					}
					if (keyLength == -1) {
						nextState = 4; /* KEY_DONE */
						continue;
					}
				}
				if (nextState == 5 || nextState == 3) {
					nextState = 0;
				}
			}
			firstChar = false;
			if (nextState == 4 /* KEY_DONE */) {
				keyLength = length;
				nextState = 0;
			}
			buf[length++] = nextChar;
		}
		if (nextState == 2 /* SLASH_U */ && digitCount <= 4) {
			throw new IllegalArgumentException("luni.08"); //$NON-NLS-1$
		}

		if (keyLength == -1 && length > 0) {
			keyLength = length;
		}
		if (keyLength >= 0) {
			String temp = new String(buf, 0, length);
			String key = temp.substring(0, keyLength);
			String value = temp.substring(keyLength);
			// a backslash at the very end is kept as a NUL character
			result.put(key, nextState == 1 ? value + "\0" : value);
		}

		return result;
	}

	/**
	 * Consumes bytes until end of stream, '#', LF or '=' (text) or a byte equal to 21 (binary), so
	 * the caller must mark the stream first.
	 */
	private static boolean hasBinaryHeader(BufferedInputStream in) throws IOException {
		byte b = -1;
		do {
			b = (byte) in.read();
			if (b == -1 || b == '#' || b == '\n' || b == '=') {
				return false;
			}
		} while (b != 21);

		return true;
	}
}
