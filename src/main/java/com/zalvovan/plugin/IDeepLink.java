package com.zalvovan.plugin;

import android.net.Uri;

/**
 * host 별 deep link 처리 plugin (nmplugin.xml &lt;DeepLink&gt;).
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
