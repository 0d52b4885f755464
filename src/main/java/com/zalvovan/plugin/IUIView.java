package com.zalvovan.plugin;

import com.zalvovan.UIView;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * location 으로 여는 화면 plugin (nmplugin.xml &lt;UIView&gt;).
 */
public interface IUIView extends ApplicationCallback, SessionCallback {
    void setLocation(int lower, int upper);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
