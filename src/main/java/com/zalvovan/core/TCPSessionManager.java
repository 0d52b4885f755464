package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;

import java.util.Map;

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

    public boolean setTCPSessionListener(TCPSession.TCPSessionListener listener) {
        if (tcpSession == null) {
            Log.e(TAG, "TCPSession kit is not registered in nmplugin.xml");
            return false;
        }
        tcpSession.setTCPSessionListener(listener);
        return true;
    }

    public boolean setTCPSessionExecuteListener(TCPSession.TCPSessionExecuteListener listener) {
        if (tcpSession == null) {
            Log.e(TAG, "TCPSession kit is not registered in nmplugin.xml");
            return false;
        }
        tcpSession.setTCPSessionExecuteListener(listener);
        return true;
    }

    /** 로그인 (gameToken) 이후에만 연결 */
    public int connect(Map<String, Object> userData) {
        if (tcpSession == null) {
            Log.e(TAG, "TCPSession kit is not registered in nmplugin.xml");
            return 196611;
        }
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Log.e(TAG, "Not signed in. call signIn");
            return 196609;
        }
        return tcpSession.connect(userData);
    }

    public boolean disconnect() {
        return tcpSession != null && tcpSession.disconnect();
    }

    public boolean isConnected() {
        return tcpSession != null && tcpSession.isConnected();
    }

    public int execute(int command, Map<String, Object> param) {
        if (tcpSession == null) {
            Log.e(TAG, "TCPSession kit is not registered in nmplugin.xml");
            return 196611;
        }
        if (!tcpSession.isConnected()) {
            Log.e(TAG, "TCPSession is not connected. call connectWithUserData");
            return Result.ERROR_CUSTOM_NETWORK;
        }
        return tcpSession.execute(command, param);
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
