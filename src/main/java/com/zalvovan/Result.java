package com.zalvovan;

/**
 * 모든 API 의 결과. code 0 이 성공이며, 그 외에는 code/detailCode/message 로 원인을 전달.
 */
public class Result {
    public static final String DOMAIN = "NETMARBLES_DOMAIN";

    public static final int SUCCESS = 0;
    /** 서버 응답 오류 */
    public static final int SERVICE = 65538;
    /** 네트워크 오류 (연결 없음) */
    public static final int ERROR_CUSTOM_NETWORK = 65539;

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    public Result(int code, String message) {
        this(code, code, message, 0);
    }

    public Result(int code, int detailCode, String message) {
        this(code, detailCode, message, 0);
    }

    public Result(int code, String message, int httpStatusCode) {
        this(code, code, message, httpStatusCode);
    }

    /** 외부 SDK (GOOGLE_DOMAIN, FACEBOOK_DOMAIN ...) 의 결과 */
    public Result(String domain, int code, String message) {
        this(domain, code, code, message, 0);
    }

    public Result(String domain, int code, int detailCode, String message) {
        this(domain, code, detailCode, message, 0);
    }

    private Result(int code, int detailCode, String message, int httpStatusCode) {
        this(DOMAIN, code, detailCode, message, httpStatusCode);
    }

    private Result(String domain, int code, int detailCode, String message, int httpStatusCode) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "Result{Code=" + code + ", DetailCode=" + detailCode + ", Message=" + message + "}";
    }
}
