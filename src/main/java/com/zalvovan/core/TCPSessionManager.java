package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;

/**
 * nmplugin.xml 의 TCP session kit 으로 요청을 전달.
 */
public class TCPSessionManager implements IRequest {
    private static final String TAG = "TCPSessionManager";
    private static final TCPSessionManager instance = new TCPSessionManager();

    private ITCPSession tcpSession;

    public static TCPSessionManager getInstance() {
        return instance;
    }

    public void addTCPSession(ITCPSession tcpSession) {
        this.tcpSession = tcpSession;
    }

    public ITCPSession getTCPSession() {
        return tcpSession;
    }

    public boolean send(BasePacket packet) {
        if (tcpSession == null) {
            Log.e(TAG, "TCPSession kit is not registered in nmplugin.xml");
            return false;
        }
        return tcpSession.send(packet);
    }

    public int getSessionState() {
        return tcpSession == null ? 0 : tcpSession.getSessionState();
    }

    @Override public void onCreatedSession() {}
    @Override public void onInitializedSession() {}
    @Override public void onSignedSession() {}
    @Override public void onUpdatedSession(int action) {}
    @Override public void onResume() {}
    @Override public void onStop() {}
    @Override public void onDestroy() {}
    @Override public void onConfigurationChanged(Configuration newConfig) {}
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
