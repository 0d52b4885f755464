package net.zalvovan.m.billing.raven.helper;

/**
 * @addtogroup fraud
 * @{
 */

/**
 * 결제하는 WvHelper 결과 값에 관한 Listener 정의 클래스
 */
public interface WvHelperListener {

    /**
     * WvHelper 결과 값 정의
     */
    enum WvHelperResponse {
        NORMAL_OK(100, "Normal"), RESPONSE_OK(200, "Success"), PARAMETER_INVALIDATE(204,
                "Invailid data on purchase request. Check your parameter."),
        INITIALIZE_FAIL(300, "Initialize fail."), EXCEPTION_OCCURE(400,
                "Exception description here."), PROTOCOL_ERROR(500,
                "An occurred protocol error."), PAYMENT_FAIL(600, "Process to payment failed."),
        PAYMENT_CANCEL(700, "Process to payment canceled.");

        private int response = 0;
        private String message = "";

        /**
         * 응답 코드와 메시지로 생성
         *
         * @param responseCode 응답코드
         * @param msg          메시지
         */
        private WvHelperResponse(int responseCode, String msg) {
            response = responseCode;
            message = msg;
        }

        /**
         * 결과 응답 가져오기
         *
         * @return 응답 코드
         */
        public int getResponse() {
            return response;
        }

        /**
         * 구매 서비스에 대한 메시지 가져오기
         *
         * @return 메시지
         */
        public String getMessage() {
            return message;
        }

        /**
         * 응답 코드에 대한 메시지를 가져오기
         *
         * @param response 응답 코드
         * @return 응답 코드에 대한 메시지
         */
        public static String getMessage(int response) {
            WvHelperResponse[] ress = WvHelperResponse.values();
            for (int i = 0; i < ress.length; i++) {
                if (ress[i].getResponse() == response) {
                    return ress[i].getMessage();
                }
            }
            return "UnKnown Error";
        }
    }

    /**
     * 아이템 구매 결과
     *
     * @param res 아이템 구매 결과
     * @param url 아이템 구매 URL
     */
    void onPaymentFinish(WvHelperResponse res, String url);

    /**
     * 아이템 구매 완료
     *
     * @param res 아이템 구매 완료 결과
     * @param url 아이템 구매 URL
     */
    void onPaymentComplete(WvHelperResponse res, String url);

    /**
     * 아이템 구매 초기화
     *
     * @param res 초기화 결과
     * @param url 초기화 URL
     */
    void onInitialize(WvHelperResponse res, String url);

    /**
     * 아이템 구매 실패
     *
     * @param res 아이템 실패 결과
     * @param url 아이템 구매 URL
     */
    void onPaymentError(WvHelperResponse res, String url);
}
/**
 * @}
 */
