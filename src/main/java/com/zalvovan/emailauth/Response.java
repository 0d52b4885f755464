package com.zalvovan.emailauth;

import java.util.Map;

/**
 * EmailAuth 요청의 결과. resultCode 0 이 성공.
 */
public class Response {
    public int resultCode;
    public String resultMessage;
    public Map<String, Object> resultData;
}
