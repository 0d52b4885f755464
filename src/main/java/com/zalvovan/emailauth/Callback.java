package com.zalvovan.emailauth;

/**
 * EmailAuth 요청의 결과를 받는다.
 */
public interface Callback {
    void onReceived(Response response);
}
