/*
 * Lets a page in a WebView pick one image through the system document picker and upload it as a
 * multipart POST, reporting the outcome to a named JavaScript function. The page calls
 * openFileChooser, which stores the target URL, form fields, allowed extensions, size limit, alert
 * flag and callback name in fields, then opens the picker with the request code given at
 * construction. executeUpload takes the chosen Uri, reads its name, size and MIME type, checks
 * them against the stored limits and runs uploadImage off the UI thread. The callback and alert
 * paths call resetMetaData, so each upload needs a fresh openFileChooser call.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.zalvovan.Log;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {

    private final static String TAG = "JavascriptInterface";

    private Activity activity;
    private android.webkit.WebView webView;
    /**
     * Request code handed to startActivityForResult so the activity can match the picker's result
     * to this uploader.
     */
    private int code;

    /**
     * Each multipart part starts with "--" plus this boundary, and the body ends with "--" plus
     * boundary plus "--".
     */
    private String boundary = "---BoundarygeZyfYwdYGqLKZ--";

    /**
     * Request settings filled by openFileChooser and cleared by resetMetaData.
     */
    private String url;
    private Map<String, Object> parameters;
    private List<Object> extensions;
    private int maxSize;
    private int maxCount;
    private String restrictionsAlertYn;
    private String callback;

    /**
     * Picked file's metadata, filled by setMetaData and read by checkRestrictions and
     * getFileString.
     */
    private String displayName;
    private int size;
    private String mimeType;

    public FileUploader(final Activity activity, final android.webkit.WebView webView, final int code) {
        this.activity = activity;
        this.webView = webView;
        this.code = code;
    }

    // # openFileChooser For For Android 4.4+
    @JavascriptInterface
    @SuppressWarnings("unchecked")
    public void openFileChooser(String url, String parameters, String extensions, String callback) {
        // optInt and optString give 0 and "" for missing keys, but a missing "extensions" array or
        // bad JSON throws, leaving later fields with their previous values while the picker still
        // opens.
        Log.v(TAG, "openFileChooser For For Android 4.4+");
        this.url = url;
        try {
            this.parameters = Utils.toMap(new JSONObject(parameters));

            JSONObject jsonObject = new JSONObject(extensions);
            this.extensions = Utils.toList(jsonObject.getJSONArray("extensions"));
            this.maxSize = jsonObject.optInt("maxSize");
            this.maxCount = jsonObject.optInt("maxCount");
            this.restrictionsAlertYn = jsonObject.optString("restrictionsAlertYn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stored even when parsing failed, so the page can still be called back.
        this.callback = callback;

        openSelectImage();
    }

    public void openSelectImage() {
        if (activity == null) {
            Log.e(TAG, "activity is null");
            return;
        }

        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Metadata must be read first because checkRestrictions uses mimeType and size; the network
     * work then runs on a worker thread.
     */
    public void executeUpload(final Uri uri) {
        setMetaData(uri);

        if (checkRestrictions()) {

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    uploadImage(uri);
                }
            };

            // Falls back to a new plain thread when the shared pool is not available.
            ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getThreadPool();
            if (threadPool == null) {
                new Thread(task).start();
            } else {
                threadPool.execute(task);
            }
        }
    }

    /**
     * Writes the form fields, the file part header, the raw bytes, a CRLF and the closing
     * boundary; a 2xx reply sends the body to the callback, any other status sends the status
     * message, and I/O or URL errors send -1 with the exception message.
     */
    public void uploadImage(Uri uri) {
        try {
            URL connectUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) connectUrl.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));

            // # 1. object -> string
            outputStream.writeBytes(getParamString());

            // Read-only descriptor from the content resolver, relying on the read permission the
            // picker granted.
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            outputStream.writeBytes(getFileString(uri));

            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            int bytesAvailable = fileInputStream.available();
            int maxBufferSize = 1024;
            int bufferSize = maxBufferSize;
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = maxBufferSize;

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            // CRLF ends the file part before the closing boundary line.
            outputStream.writeBytes("\r\n");
            fileInputStream.close();

            outputStream.writeBytes("--");
            outputStream.writeBytes(boundary);
            outputStream.writeBytes("--");
            outputStream.writeBytes("\r\n");
            outputStream.flush();
            outputStream.close();

            // Reading the response code sends the request and waits for the reply.
            int responseCode = connection.getResponseCode();

            // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so only 2xx counts as success.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder data = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body reaches the callback joined
                // into one line.
                while ((line = in.readLine()) != null)
                    data.append(line);
                in.close();

                connection.getResponseMessage();

                callJSCallback(String.valueOf(responseCode), data.toString());
            } else {
                callJSCallback(String.valueOf(responseCode), connection.getResponseMessage());
            }

            connection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // -1 marks failures where no HTTP status is available.
            callJSCallback(String.valueOf(-1), e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            callJSCallback(String.valueOf(-1), e.getMessage());
        }
    }

    /**
     * Builds one text part per form field; for {"id":7} the result is "--" + boundary + CRLF, the
     * Content-Disposition line with name="id", a blank line, then "7" and CRLF.
     */
    private String getParamString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            stringBuilder.append("--").append(boundary).append("\r\n");
            stringBuilder.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append("\r\n\r\n");
            stringBuilder.append(entry.getValue()).append("\r\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Runs on the WebView's thread via post and loads a javascript: URL that calls callback(code,
     * data); for code "200" and data it's the call is callback('200', 'it\'s'), and a null value
     * arrives as the string 'null'.
     */
    public void callJSCallback(final String code, final String data) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // escape so the values stay inside the single-quoted JS string literals
                String safeCode = code == null ? null : code.replace("\\", "\\\\").replace("'", "\\'");
                String safeData = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'");
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                builder.append(callback);
                builder.append("('" + safeCode + "', '" + safeData + "')");
                webView.loadUrl(builder.toString());

                // State is cleared only after the callback name has been read into the URL above.
                resetMetaData();
            }
        });
    }

    /**
     * Queries the Uri for one row; if the cursor is null or empty, the metadata fields keep
     * whatever values they held before.
     */
    private void setMetaData(Uri uri) {
        String[] projection = new String[] {
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE
        };

        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null, null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                size = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));
                mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

                Log.v(TAG, displayName + ":" + mimeType + ":" + size);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Header of the file part under field name "files"; the blank line separates these headers
     * from the file bytes written next.
     */
    private String getFileString(Uri uri) {
        StringBuilder builder = new StringBuilder();
        builder.append("--" + boundary + "\r\n");
        builder.append("Content-Disposition: form-data; name=\"files\"; filename=\"" + displayName + "\"" + "\r\n");
        builder.append("Content-Type:" + mimeType + "\r\n");
        builder.append("\r\n");

        return builder.toString();
    }

    /**
     * The extension comes from the MIME type, for example "image/png" gives "png", and is matched
     * case-insensitively against the allowed list; an empty or missing list counts as an extension
     * error. With restrictionsAlertYn "N" the page gets callback code 310 or 210, otherwise a
     * localized JavaScript alert is shown and state is reset.
     */
    private boolean checkRestrictions() {

        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        boolean isSupportExtensionError = true;

        if (extensions != null && extensions.size() > 0) {

            for (Object supportExtension : extensions) {

                if (extension.equalsIgnoreCase(String.valueOf(supportExtension))) {

                    isSupportExtensionError = false;
                    break;
                }
            }
        }

        if (isSupportExtensionError) {

            if (!TextUtils.isEmpty(restrictionsAlertYn) && restrictionsAlertYn.equalsIgnoreCase("N")) {
                callJSCallback(String.valueOf(310), "file extension error");
                return false;
            }

            String message = activity.getResources().getString(Utils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_extension_error"));

            webView.loadUrl("javascript:alert('" + message + "')");
            resetMetaData();
            return false;
        }

        // A positive maxSize is required; with maxSize 5000000, a 6000000-byte file fails here and
        // a 4000000-byte file passes.
        boolean isMaxSizeError = maxSize <= 0 || size <= 0 || maxSize < size;

        if (isMaxSizeError) {

            if (!TextUtils.isEmpty(restrictionsAlertYn) && restrictionsAlertYn.equalsIgnoreCase("N")) {
                callJSCallback(String.valueOf(210), "file size error");
                return false;
            }

            String message = activity.getResources().getString(Utils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_size_error"));

            webView.loadUrl("javascript:alert('" + message + "')");
            resetMetaData();
            return false;
        }

        return true;
    }

    /**
     * maxSize becomes -1, so a later check fails on size until openFileChooser sets a new limit.
     */
    private void resetMetaData() {
        this.url = null;
        this.parameters = null;
        this.extensions = null;
        this.maxSize = -1;
        this.maxCount = -1;
        this.callback = null;

        this.displayName = null;
        this.size = 0;
        this.mimeType = null;
    }

}
