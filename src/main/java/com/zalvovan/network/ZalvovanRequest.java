/*
 * Volley string request with caller-set headers, priority, body and content type.
 * parseNetworkResponse turns the reply bytes into text, inflating raw deflate bodies first and
 * decoding with the charset from the headers, or UTF-8 when none is given. deliverResponse then
 * hands the text to the listener, if one was given.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZalvovanRequest extends Request<String> {
    private static final String TAG = ZalvovanRequest.class.getName();

    private Map<String, String> headers;
    private Response.Listener<String> listener;
    private Priority priority;

    private String contentType;
    private String charSet;
    private byte[] body;

    public ZalvovanRequest(int method, String url, Priority priority, Map<String, String> headers,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // A missing response or header map is a parse error, while an empty body counts as success
        // with an empty string.
        if (response == null || response.headers == null) {
            return Response.error(new ParseError(response));
        } else if (response.data == null || response.data.length <= 0) {
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response));
        }

        String contentEncoding = response.headers.get("Content-Encoding");
        // Only the exact, case-sensitive value "deflate" is inflated. Any other encoding is
        // decoded as it arrived.
        if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.equals("deflate")) {
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // Passing true selects raw deflate data, with no zlib header or trailing checksum.
                Inflater decompresser = new Inflater(true);
                decompresser.setInput(response.data);
                byte[] buf = new byte[1024];
                while (!decompresser.finished()) {
                    int count = decompresser.inflate(buf);
                    // No output while the inflater still wants input means the stream ended early.
                    // Throwing here stops the loop from spinning and leads to a ParseError.
                    if (count == 0 && decompresser.needsInput()) {
                        throw new DataFormatException("Incomplete deflate data");
                    }
                    result.write(buf, 0, count);
                }
                return Response.success(result.toString(HttpHeaderParser.parseCharset(response.headers, "UTF-8")),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (DataFormatException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Reached only after a caught decoding or charset exception.
        return Response.error(new ParseError(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public Priority getPriority() {
        // Falls back to Volley's default priority when none was given.
        return (priority == null) ? super.getPriority() : priority;
    }

    @Override
    public String getBodyContentType() {
        // Both parts must be set. For example, "application/json" with "UTF-8" gives
        // "application/json; charset=UTF-8". Otherwise Volley's default applies.
        if (!TextUtils.isEmpty(contentType) && !TextUtils.isEmpty(charSet)) {
            return contentType + "; charset=" + charSet;
        }

        return super.getBodyContentType();
    }

    public void setBodyContentType(String contentType, String charset) {
        this.contentType = contentType;
        charSet = charset;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Returns null unless setBody was called.
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
