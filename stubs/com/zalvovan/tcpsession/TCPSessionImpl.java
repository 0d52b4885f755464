// Stand-in for the TCP session kit (the <TCPSession className> plugin of nmplugin.xml; the kit and its
// protobuf-nano packets are not in the code). It looks the session server up with core/TCPSessionNetwork.sessionGroup,
// then holds a plain socket to it. Frames are the backend stand-in's (backend/TcpSessionApi): a 4-byte big-endian
// length and that many bytes of UTF-8 JSON with an "op". A dropped connection is reconnected up to 3 times.
package com.zalvovan.tcpsession;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionNetwork;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.plugin.ITCPSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class TCPSessionImpl implements ITCPSession {
    static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, RECONNECTING = 3;
    /** onReconnect cause: the server closed the connection or it broke */
    static final int CAUSE_CONNECTION_LOST = 1;
    static final int MAX_RECONNECT = 3;

    private static final TCPSessionImpl instance = new TCPSessionImpl();

    private volatile int state = DISCONNECTED;
    private volatile TCPSession.TCPSessionListener listener;
    private volatile TCPSession.TCPSessionExecuteListener executeListener;
    private Socket socket;
    private DataOutputStream out;
    private String host;
    private int port;
    private JSONObject userData;
    private String sessionID;

    /** core.ClassLoader creates plugins through getInstance() */
    public static TCPSessionImpl getInstance() {
        return instance;
    }

    @Override
    public void setTCPSessionListener(TCPSession.TCPSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTCPSessionExecuteListener(TCPSession.TCPSessionExecuteListener listener) {
        this.executeListener = listener;
    }

    @Override
    public synchronized int connect(Map<String, Object> userData) {
        if (state != DISCONNECTED) {
            return 196614;
        }
        state = CONNECTING;
        this.userData = userData == null ? new JSONObject() : new JSONObject(userData);
        this.sessionID = null;
        SessionImpl session = SessionImpl.getInstance();
        new TCPSessionNetwork().sessionGroup(PlatformDetails.INSTANCE.getGateWayUrl(), false, session.getPlayerID(),
                session.getGameToken(), com.zalvovan.Configuration.getGameCode(), (result, response) -> {
                    JSONObject data = response == null ? null : response.optJSONObject("resultData");
                    if (!result.isSuccess() || data == null || response.optInt("errorCode", -1) != 0) {
                        closed();
                        return Unit.INSTANCE;
                    }
                    if (state != CONNECTING) {
                        return Unit.INSTANCE;
                    }
                    host = data.optString("host");
                    port = data.optInt("port");
                    new Thread(this::run, "TCPSession").start();
                    return Unit.INSTANCE;
                });
        return 0;
    }

    /** Opens the socket, reads frames until it closes, and reconnects while not disconnected on purpose. */
    private void run() {
        int attempts = 0;
        while (state == CONNECTING || state == RECONNECTING) {
            try {
                read(open());
            } catch (IOException e) {
                // connect failed or the connection broke
            }
            boolean lost = false;
            synchronized (this) {
                if (state == DISCONNECTED) {
                    return;
                }
                if (state == CONNECTED) {
                    state = RECONNECTING;
                    attempts = 0;
                    lost = true;
                }
            }
            if (lost) {
                notifyReconnect();
            } else if (state == CONNECTING || ++attempts > MAX_RECONNECT) {
                closed();
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Socket open() throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 3000);
        synchronized (this) {
            if (state == DISCONNECTED) {
                s.close();
                throw new IOException("disconnected");
            }
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }
        SessionImpl session = SessionImpl.getInstance();
        Map<String, Object> hello = new HashMap<>();
        hello.put("op", "connect");
        hello.put("playerID", session.getPlayerID());
        hello.put("gameToken", session.getGameToken());
        hello.put("sessionID", sessionID);
        hello.put("userData", userData);
        write(new JSONObject(hello));
        return s;
    }

    private void read(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            JSONObject json;
            try {
                json = new JSONObject(new String(frame, StandardCharsets.UTF_8));
            } catch (Exception e) {
                continue;
            }
            switch (json.optString("op")) {
                case "connected":
                    sessionID = json.optString("sessionID");
                    state = CONNECTED;
                    TCPSession.TCPSessionListener l = listener;
                    if (l != null) {
                        l.onConnected(sessionID);
                    }
                    break;
                case "error":
                    s.close();
                    synchronized (this) {
                        if (state != DISCONNECTED) {
                            state = CONNECTING;
                        }
                    }
                    return;
                case "response":
                    TCPSession.TCPSessionExecuteListener el = executeListener;
                    if (el != null) {
                        el.onReceived(json.optInt("responseType"), toResponseDic(json));
                    }
                    break;
            }
        }
    }

    private static Map<String, Object> toResponseDic(JSONObject json) {
        Map<String, Object> dic = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("op") || key.equals("responseType")) {
                continue;
            }
            if (key.equals("result")) {
                JSONObject r = json.optJSONObject(key);
                dic.put(key, new Result(r.optInt("code"), r.optInt("detailCode"), r.optString("message")));
            } else if (key.equals("propertyList")) {
                List<TCPSession.Property> list = new ArrayList<>();
                JSONArray array = json.optJSONArray(key);
                for (int i = 0; array != null && i < array.length(); i++) {
                    try {
                        list.add(new TCPSession.Property(array.getJSONObject(i)));
                    } catch (Exception e) {
                        // a broken property is left out
                    }
                }
                dic.put(key, list);
            } else {
                dic.put(key, json.opt(key));
            }
        }
        return dic;
    }

    private void notifyReconnect() {
        TCPSession.TCPSessionListener l = listener;
        if (l != null) {
            l.onReconnect(CAUSE_CONNECTION_LOST);
        }
    }

    /** The connection is over: DISCONNECTED, and the listener hears onDisconnected once. */
    private void closed() {
        synchronized (this) {
            if (state == DISCONNECTED) {
                return;
            }
            state = DISCONNECTED;
            closeSocket();
        }
        TCPSession.TCPSessionListener l = listener;
        if (l != null) {
            l.onDisconnected();
        }
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            out = null;
        }
    }

    private synchronized void write(JSONObject json) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    @Override
    public boolean disconnect() {
        if (state == DISCONNECTED) {
            return false;
        }
        closed();
        return true;
    }

    @Override
    public boolean isConnected() {
        return state == CONNECTED;
    }

    @Override
    public int getSessionState() {
        return state;
    }

    @Override
    public int execute(int command, Map<String, Object> param) {
        JSONObject params = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : (param == null ? new HashMap<String, Object>() : param).entrySet()) {
                Object value = e.getValue();
                if (value instanceof List) {
                    JSONArray array = new JSONArray();
                    for (Object o : (List<?>) value) {
                        array.put(o instanceof TCPSession.Property ? ((TCPSession.Property) o).toJSONObject() : JSONObject.wrap(o));
                    }
                    value = array;
                }
                params.put(e.getKey(), value == null ? JSONObject.NULL : JSONObject.wrap(value));
            }
            JSONObject frame = new JSONObject();
            frame.put("op", "execute");
            frame.put("command", command);
            frame.put("param", params);
            write(frame);
            return 0;
        } catch (Exception e) {
            return Result.ERROR_CUSTOM_NETWORK;
        }
    }

    @Override
    public boolean send(BasePacket packet) {
        if (state != CONNECTED || packet == null) {
            return false;
        }
        try {
            JSONObject frame = new JSONObject();
            frame.put("op", "packet");
            frame.put("type", packet.getClass().getName());
            write(frame);
            return true;
        } catch (Exception e) {
            return false;
        }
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
