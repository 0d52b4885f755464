/*
 * Posts a request for the store's product list to a gateway URL taken from the current session. It
 * uses the store-specific gateway when one is set and falls back to the general one otherwise.
 */
package com.zalvovan.onestore;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class IAPNetwork {

    public static final String TAG = IAPNetwork.class.getSimpleName();

    public static final String SELECT_PRODUCT = "/iap/product/v1/product_list_select";

    public static void requestSkuList(String requestURL, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = getGatewayUrl();
        // When both gateway lookups are empty, that empty value is used as the URL and the path is
        // not appended.
        String requestUrl = !TextUtils.isEmpty(url) ? url + SELECT_PRODUCT : url;
        Map<String, String> hash = new HashMap<String, String>();
        // The caller's requestURL is not the target; it travels as the "param" field of the POST
        // body.
        hash.put("param", requestURL);
        new HttpAsyncTask(requestUrl, "POST").execute(hash, listener);
    }

    private static String getGatewayUrl() {
        String url = SessionImpl.getInstance().getUrl("gatewayUrl_onestore");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return SessionImpl.getInstance().getUrl("gatewayUrl");
    }
}
