package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.TCPSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * TCP session API. nmplugin.xml 의 &lt;TCPSession&gt; kit 으로 게임 서버와 TCP 연결을 유지하고 command 를 실행.
 * connectWithUserData / execute 는 요청 결과 code 를 돌려줌 (0 성공, 그 외 Result code). 응답은 listener 로 전달.
 */
public class TCPSession {
    private static final String TAG = TCPSession.class.getName();

    public interface TCPSessionListener {
        void onConnected(String sessionID);

        void onDisconnected();

        /** 연결이 끊겨 재연결을 시도함. cause : 끊긴 원인 */
        void onReconnect(int cause);
    }

    public interface TCPSessionExecuteListener {
        /** responseDic : "result" → Result, "propertyList" → List&lt;Property&gt;, 그 외 응답 값 */
        void onReceived(int responseType, Map<String, Object> responseDic);
    }

    /** command 의 property (key / value) */
    public static class Property {
        private final String key;
        private final Object value;

        public Property(JSONObject jsonObject) throws JSONException {
            key = jsonObject.getString("key");
            value = jsonObject.get("value");
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("key", key);
                jsonObject.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    public static boolean setTCPSessionListener(final TCPSessionListener listener) {
        Log.APICalled("boolean TCPSession.setTCPSessionListener()", "Parameters\nlistener : " + listener);
        if (listener == null) {
            return false;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return TCPSessionManager.getInstance().setTCPSessionListener(new TCPSessionListener() {
            @Override
            public void onConnected(final String sessionID) {
                Log.APICallback("void TCPSession.setTCPSessionListener()", "onConnected : " + sessionID);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnected(sessionID);
                    }
                });
            }

            @Override
            public void onDisconnected() {
                Log.APICallback("void TCPSession.setTCPSessionListener()", "onDisconnected");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisconnected();
                    }
                });
            }

            @Override
            public void onReconnect(final int cause) {
                Log.APICallback("void TCPSession.setTCPSessionListener()", "onReconnect : " + cause);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReconnect(cause);
                    }
                });
            }
        });
    }

    /** listener 는 하나만 등록되므로 등록된 listener 를 해제 */
    public static boolean removeTCPSessionListener(TCPSessionListener listener) {
        Log.APICalled("boolean TCPSession.removeTCPSessionListener()", "Parameters\nlistener : " + listener);
        return TCPSessionManager.getInstance().setTCPSessionListener(null);
    }

    public static int connectWithUserData(Map<String, Object> userData) {
        Log.APICalled("int TCPSession.connectWithUserData()", "Parameters\nuserData : " + userData);
        int result = TCPSessionManager.getInstance().connect(userData);
        Log.APIReturn("int TCPSession.connectWithUserData()", String.valueOf(result));
        return result;
    }

    public static boolean disconnect() {
        Log.APICalled("boolean TCPSession.disconnect()", null);
        return TCPSessionManager.getInstance().disconnect();
    }

    public static boolean isConnected() {
        boolean result = TCPSessionManager.getInstance().isConnected();
        Log.APIReturn("boolean TCPSession.isConnected()", String.valueOf(result));
        return result;
    }

    public static boolean setTCPSessionExecuteListener(final TCPSessionExecuteListener listener) {
        Log.APICalled("boolean TCPSession.setTCPSessionExecuteListener()", "Parameters\nlistener : " + listener);
        if (listener == null) {
            return false;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return TCPSessionManager.getInstance().setTCPSessionExecuteListener(new TCPSessionExecuteListener() {
            @Override
            public void onReceived(final int responseType, final Map<String, Object> responseDic) {
                Log.APICallback("void TCPSession.setTCPSessionExecuteListener()", "responseType : " + responseType + ", " + responseDic);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(responseType, responseDic);
                    }
                });
            }
        });
    }

    public static boolean removeTCPSessionExecuteListener() {
        Log.APICalled("boolean TCPSession.removeTCPSessionExecuteListener()", null);
        return TCPSessionManager.getInstance().setTCPSessionExecuteListener(null);
    }

    public static int execute(int command, Map<String, Object> param) {
        Log.APICalled("int TCPSession.execute()", "Parameters\ncommand : " + command + "\nparam : " + param);
        int result = TCPSessionManager.getInstance().execute(command, param);
        Log.APIReturn("int TCPSession.execute()", String.valueOf(result));
        return result;
    }
}
