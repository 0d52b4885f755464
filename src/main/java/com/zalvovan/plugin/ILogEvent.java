package com.zalvovan.plugin;

import java.util.Map;

/**
 * 전송되는 log 를 함께 받는 plugin (nmplugin.xml &lt;LogEvent&gt;).
 */
public interface ILogEvent {
    void onSendLog(int logId, int logDetailId, Map<String, Object> logDes);
}
