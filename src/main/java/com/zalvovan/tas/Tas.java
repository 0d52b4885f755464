package com.zalvovan.tas;

import android.content.Context;

import com.zalvovan.tas.loader.TasManager;

/**
 * @class   Tas
 * @brief   T.A.S 서비스를 이용하기 위해 필요한 메소드를 제공하는 Tas 클래스
 */
@SuppressWarnings("unused")
public class Tas {

    /**
     * @brief   T.A.S Module을 초기화하는 메소드
     * @param   context Context
     * @param   listener    메시지 통신을 위한 OnMessageListener 인터페이스 객체
     * @return  boolean Tas 모듈 초기화 성공 여부
     */
    public static boolean initialize(Context context, OnMessageListener listener) {
        // Delegates to the single TasManager instance. Returns false while another initialization
        // is running or after one has already succeeded, so check the result.
        return TasManager.getInstance().initialize(context, listener);
    }

    /**
     * @brief   T.A.S Module에 비동기 메시지 송신
     * @param   msg     T.A.S Module에 송신하려는 비동기 메시지
     */
    public static void sendAsyncMessage(String msg) {
        // Before a successful initialize, the message is dropped and only a log line is written.
        TasManager.getInstance().sendAsyncMessage(msg);
    }

    /**
     * @brief   T.A.S Module에 동기 메시지 송신
     * @param   msgId   T.A.S Module에 송신하려는 동기 메시지의 식별 아이디
     * @param   msg     T.A.S Module에 송신하려는 동기 메시지
     */
    public static void sendMessage(int msgId, String msg) {
        TasManager.getInstance().sendMessage(msgId, msg);
    }

    /**
     * @brief  SDK 버전 정보 조회
     * @return  SDK 버전 정보
     */
    public static String getVersion() {
        return TasManager.getInstance().getVersion();
    }
}
