package com.zalvovan.plugin;

import com.zalvovan.TCPSession;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;
import com.zalvovan.core.nano.BasePacket;

import java.util.Map;

/**
 * TCP session kit plugin (nmplugin.xml &lt;TCPSession&gt;).
 */
public interface ITCPSession extends ApplicationCallback, SessionCallback {
    boolean send(BasePacket packet);

    /** 0 끊김, 1 연결 중, 2 연결됨, 3 재연결 중 */
    int getSessionState();

    void setTCPSessionListener(TCPSession.TCPSessionListener listener);

    void setTCPSessionExecuteListener(TCPSession.TCPSessionExecuteListener listener);

    /** 연결을 시작. 0 성공, 그 외 Result code. 결과는 TCPSessionListener 로 전달 */
    int connect(Map<String, Object> userData);

    boolean disconnect();

    boolean isConnected();

    /** command 를 전송. 0 성공, 그 외 Result code. 응답은 TCPSessionExecuteListener 로 전달 */
    int execute(int command, Map<String, Object> param);
}
