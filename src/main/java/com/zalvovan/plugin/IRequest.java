package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * Activity lifecycle 과 Session 상태를 받는 plugin (nmplugin.xml &lt;Request&gt;).
 */
public interface IRequest extends ApplicationCallback, SessionCallback {
}
