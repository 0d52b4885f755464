/*
 * Wraps a response stream and passes every call through to the delegate while filling the
 * NetworkBreadcrumb that RecordRegistry holds for the constructing thread. Array reads check the
 * first bytes for an "HTTP/" status line, and the first such read's text is parsed as the header
 * block for the status code, Content-Length and chunked encoding. Each read then records timing
 * and byte volume, and checkBodyEnd decides when the response is over and calls logException with
 * null. I/O exceptions are logged to the breadcrumb and rethrown unchanged.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class HttpTrackingInputStream extends InputStream {

    final private InputStream delegate;
    /**
     * Captured at construction; the record is looked up once, so reads on another thread still
     * update the same record.
     */
    final private long threadId;
    private NetworkBreadcrumb breadcrumb;
    /**
     * -1 means unknown; contentLength takes the first Content-Length header, and position holds
     * the header length once parsed.
     */
    private long contentLength;
    private long position;
    /**
     * Blank line ending the header block; checkBodyEnd adds its 4 bytes to the response volume.
     */
    private final static byte[] CRLF_END = "\r\n\r\n".getBytes();
    /**
     * Pattern searched for in each chunked read to find the last-chunk marker.
     */
    private final static byte[] CHUNK_END = "\r\n0\r\n".getBytes();
    /**
     * Prefixes are lowercased so header names match case-insensitively against lowercased lines.
     */
    private final static String TRANSFER_ENCODING_HEADER = "Transfer-Encoding:".toLowerCase();
    private final static String CONTENT_LENGTH_HEADER = "Content-Length:".toLowerCase();

    public HttpTrackingInputStream(InputStream delegate) {
        threadId = Thread.currentThread().getId();
        breadcrumb = RecordRegistry.getInstance().getRecord(threadId);
        this.contentLength = -1;
        this.position = -1;
        this.delegate = delegate;

        if (breadcrumb != null) {
            breadcrumb.setProtocol("http");
        }
    }

    /**
     * A false isSecure leaves the record's protocol unchanged.
     */
    public HttpTrackingInputStream(InputStream delegate, boolean isSecure) {
        threadId = Thread.currentThread().getId();
        breadcrumb = RecordRegistry.getInstance().getRecord(threadId);
        this.contentLength = -1;
        this.position = -1;
        this.delegate = delegate;

        if (isSecure && breadcrumb != null) {
            breadcrumb.setProtocol("https");
        }
    }

    /**
     * Receives at most 8 bytes, so "HTTP/1.1" passes while "<html>" drops the record and detaches
     * this stream from it; an empty string keeps the record.
     */
    private void checkStatusLine(String str) {
        if (!TextUtils.isEmpty(str) && !str.startsWith("HTTP/")) {
            // Not an HTTP status line; the record is dropped as invalid
            breadcrumb = null;
            RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());
        }
    }

    /**
     * Sets the body-limit flag even if the first chunk held no blank line, so read skips header
     * parsing afterwards. position becomes the length of the accumulated text, which checkBodyEnd
     * uses as the header size.
     */
    private void finishHeaders(String response) {
        breadcrumb.appendBody(response);
        position = breadcrumb.getBody().length();
        parseHeaderBlock(breadcrumb.getBody());
        breadcrumb.setBodyLimitReached(true);
        breadcrumb.clearBody();
    }

    /**
     * Example: "Content-Length: 512" splits on whitespace to give 512, while "Content-Length:512"
     * yields one field and is skipped; only the first valid value counts. A chunked
     * Transfer-Encoding marks the record stopped and ends the scan early.
     */
    private void parseHeaderBlock(String header) {
        String[] lines = header.split("\\r\\n");
        int length = lines.length;
        int i;

        for(i = 0; i < length; ++i) {
            String line = lines[i];
            String lowerLine = line.toLowerCase();

            if (lowerLine.startsWith(TRANSFER_ENCODING_HEADER)) {
                String[] fields = line.split("\\s+");

                if (fields.length >= 2 && fields[1].equalsIgnoreCase("chunked")) {
                    breadcrumb.setStopped(true);
                }
            } else if (lowerLine.startsWith(CONTENT_LENGTH_HEADER)) {
                if (contentLength == -1L) {
                    String[] fields = line.split("\\s+");
                    if (fields.length >= 2) {
                        try {
                            contentLength = Long.valueOf(fields[1]);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            if (breadcrumb.isStopped()) {
                break;
            }
        }

        // For a status line "HTTP/1.1 200 OK" the second field gives 200 and marks the record
        // completed; a non-numeric code removes the record.
        if (!breadcrumb.isSent()) {
            String[] statusLine = lines[0].split("\\s+");
            i = 0;

            for (int count = statusLine.length; i < count; ++i) {
                if (1 == i) {
                    try {
                        breadcrumb.setResponseCode(Integer.parseInt(statusLine[i]));
                        breadcrumb.setCompleted(true);
                    } catch (NumberFormatException e) {
                        RecordRegistry.getInstance().removeRecord(threadId);
                        break;
                    }
                }
            }
        }

    }

    @Override
    public final int available() throws IOException {
        try {
            return delegate.available();
        } catch (IOException exc) {
            if (null != breadcrumb) {
                breadcrumb.logException(exc);
            }

            throw exc;
        }
    }

    @Override
    public final void close() throws IOException {
        try {
            delegate.close();
        } catch (IOException exc) {
            if (null != breadcrumb) {
                breadcrumb.logException(exc);
            }

            throw exc;
        }
    }

    /**
     * mark, markSupported, reset and skip are forwarded untouched; bytes skipped are not added to
     * the response volume.
     */
    @Override
    public final void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        try {
            int ret = delegate.read(buffer);
            // Copies only the bytes read; at end of stream (-1) the copy is empty.
            byte[] chunk = Arrays.copyOfRange(buffer, 0, Math.max(ret, 0));

            // Volume is still 0 only before any data has arrived, so the status-line check applies
            // to the first read that carries data.
            if (null != breadcrumb && breadcrumb.getResponseVolume() == 0L) {
                int copyLength = chunk.length >= 8 ? 8 : chunk.length;
                checkStatusLine(new String(chunk, 0, copyLength));
            }

            if (null != breadcrumb) {
                breadcrumb.recordTiming(CrashUtils.getServerTimeMillis());

                if (ret >= 0) {
                    breadcrumb.addResponseVolume(ret);
                }

                if (!breadcrumb.isBodyLimitReached()) {
                    String str;
                    // Header text stops before the first blank line; without one, the whole chunk
                    // is taken.
                    int i = CrashUtils.indexOfBytes(chunk, CRLF_END);
                    if (i != -1) {
                        str = new String(chunk, 0, i);
                    } else {
                        str = new String(chunk);
                    }

                    finishHeaders(str);
                    // With a known length, the end is set at once. Example: 100 header characters
                    // plus Content-Length 512 plus 4 gives a volume of 616.
                    checkBodyEnd(chunk);
                }

                // Chunked responses end when a read contains the last-chunk marker.
                if (breadcrumb.isStopped()) {
                    checkBodyEnd(chunk);
                }
            }

            return ret;
        } catch (IOException exc) {
            if (null != breadcrumb) {
                breadcrumb.logException(exc);
            }

            throw exc;
        }
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            int ret = delegate.read(buffer, byteOffset, byteCount);
            // Only the range byteOffset to byteOffset + ret is copied, so earlier buffer contents
            // are not parsed.
            byte[] chunk = Arrays.copyOfRange(buffer, byteOffset, byteOffset + Math.max(ret, 0));

            if (null != breadcrumb && breadcrumb.getResponseVolume() == 0L) {
                int copyLength = chunk.length >= 8 ? 8 : chunk.length;
                checkStatusLine(new String(chunk, 0, copyLength));
            }

            if (null != breadcrumb) {
                breadcrumb.recordTiming(CrashUtils.getServerTimeMillis());

                if (ret >= 0) {
                    breadcrumb.addResponseVolume(ret);
                }

                if (!breadcrumb.isBodyLimitReached()) {
                    String str;
                    int i = CrashUtils.indexOfBytes(chunk, CRLF_END);
                    if (i != -1) {
                        str = new String(chunk, 0, i);
                    } else {
                        str = new String(chunk);
                    }

                    finishHeaders(str);
                    checkBodyEnd(chunk);
                }

                if (breadcrumb.isStopped()) {
                    checkBodyEnd(chunk);
                }
            }

            return ret;
        } catch (IOException exc) {
            if (null != breadcrumb) {
                breadcrumb.logException(exc);
            }

            throw exc;
        }
    }

    /**
     * Single-byte reads never parse headers; on the first one, position is taken from the current
     * volume, and checkBodyEnd gets an empty buffer.
     */
    @Override
    public int read() throws IOException {
        try {
            int ret = delegate.read();

            if (null != breadcrumb) {
                breadcrumb.recordTiming(CrashUtils.getServerTimeMillis());

                if (ret >= 0 && !breadcrumb.isStopped()) {
                    breadcrumb.addResponseVolume(1);
                }

                if (!breadcrumb.isBodyLimitReached()) {
                    if (position == -1L) {
                        position = breadcrumb.getResponseVolume();
                    }
                    checkBodyEnd(new byte[0]);
                }

                if (breadcrumb.isStopped()) {
                    if (ret >= 0) {
                        breadcrumb.addResponseVolume(1);
                    }

                    checkBodyEnd(new byte[0]);
                }
            }

            return ret;
        } catch (IOException exc) {
            if (null != breadcrumb) {
                breadcrumb.logException(exc);
            }

            throw exc;
        }
    }

    /**
     * Chunked: reports only when the buffer contains the marker. Known length: sets the final
     * volume once, then resets position and contentLength to -1 so it is not applied again.
     * Unknown length: reports when the delegate has no bytes available. An IOException from
     * available() has already been logged there and is ignored here.
     */
    private void checkBodyEnd(byte[] buffer) {
        if (breadcrumb.isStopped()) {
            //check if crlf end for chunk end
            if (CrashUtils.indexOfBytes(buffer, CHUNK_END) == -1) {
                return;
            }

            breadcrumb.logException((Exception) null);
        } else {
            try {
                if (contentLength != -1) {
                    breadcrumb.setResponseVolume(position + contentLength + CRLF_END.length);
                    breadcrumb.logException((Exception) null);

                    position = -1;
                    contentLength = -1;
                }
                else if (this.available() < 1) {
                    breadcrumb.logException((Exception) null);
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public final synchronized void reset() throws IOException {
        try {
            delegate.reset();
        } catch (IOException exc) {
            if (null != breadcrumb) {
                breadcrumb.logException(exc);
            }

            throw exc;
        }
    }

    @Override
    public final long skip(long n) throws IOException {
        try {
            return delegate.skip(n);
        } catch (IOException exc) {
            if (null != breadcrumb) {
                breadcrumb.logException(exc);
            }

            throw exc;
        }
    }
}
