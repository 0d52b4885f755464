/*
 * Volley image request that sends caller-given headers and runs at HIGH priority.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

public class ZalvovanImageRequest extends ImageRequest {
    private static final String TAG = ZalvovanImageRequest.class.getName();

    private Map<String, String> headers;

    public ZalvovanImageRequest(String url, Map<String, String> headers, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        // Max width and height of 0 leave the image unscaled by size. It is decoded as ARGB_8888.
        super(url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers are returned exactly as passed to the constructor.
        return headers;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
