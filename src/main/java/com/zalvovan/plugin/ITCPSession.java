package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;
import com.zalvovan.core.nano.BasePacket;

/**
 * TCP session kit plugin (nmplugin.xml &lt;TCPSession&gt;).
 */
public interface ITCPSession extends ApplicationCallback, SessionCallback {
    boolean send(BasePacket packet);

    int getSessionState();
}
