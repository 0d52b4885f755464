/*
 * Static facade that forwards packet sends and session-state queries to the TCPSessionManager
 * singleton, so callers need no reference to the manager.
 */
package com.zalvovan.plugin;

import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;

public class TCPSession {

    public static boolean send(BasePacket _basePacket)
    {
        return TCPSessionManager.getInstance().send(_basePacket);
    }

    /**
     * TCP 세션의 상태를 확인합니다.
     * 
     * @return TCP 소켓 상태
     */
    public static int getSessionState() {
        return TCPSessionManager.getInstance().getSessionState();
    }

}
