package com.zalvovan.tas;

/**
 * @class   OnMessageListener
 * @brief   T.A.S Module 과 메시지 통신을 위한 listener. TasManager 가 T.A.S expansion 의 initialize 에 그대로 전달
 */
public interface OnMessageListener {
}
