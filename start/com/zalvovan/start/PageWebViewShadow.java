// Robolectric's WebView shadow plus postUrl: a page opened by POST (SelfCertification) is recorded
// as the web view's last loaded URL, as loadUrl records it. Registered in src/test/resources/robolectric.properties.
package com.zalvovan.start;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        loadUrl(url);
    }
}
