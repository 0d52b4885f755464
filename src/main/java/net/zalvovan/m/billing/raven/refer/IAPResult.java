package net.zalvovan.m.billing.raven.refer;

public class IAPResult {

    public enum IAPResponse {
        // @formatter:off
        RESPONSE_OK(                  0, "Success"),
        INITIALIZE_FAIL(              1, "Initialize fail. Check your parameter if they are null."),
        PARAMETER_INVALIDATE(         2, "Invalid intent data on API request activity. Check your parameter."),
        MARKET_ERROR(                 3, "Market error occurred."),
        NO_SUPPORTED_API(             4, "This API is not supported in this market."),
        PURCHASE_CANCELD(             5, "Purchase is canceled."),
        EXCEPTION_OCCURE(             6, "Exception occurred."),
        ITEM_INVALIDATE(              7, "The item is invalid."),
        NO_SUPPORTED_GOOGLEPLAY(      8, "GooglePlay is not supported in app billing. Check your GooglePlay or Android OS version."),
        RESPONSE_CONTINUE(            9, "Payment in progress"),
        RESPONSE_PENDING(            10, "Payment is pending."),
        PAYMENT_CONTINUE(            16, "Payment continue"),
        BILL_SERVER_ERROR(           17, "Billing server error occurred."),
        BILL_REGIST_ERROR(           18, "Billing server regist api error."),
        BILL_VERIFY_ERROR(           19, "Billing server verify api error."),
        NO_DATA(                     20, "Have no data."),
        GAME_CALLBACK(               21, "Callback to a game."),
        ITEM_ALREADY_OWNED(          22, "Failure to purchase since item is already owned."),
        NO_SUPPORTED(                23, "Need apps for purchase"),
        MARKET_EXCEPTION(            32, "Market Exception occurred."),
        ;
        // @formatter:on

        private int response;
        private String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }

        public static String getMessage(int code) {
            for (int idx = 0; idx < IAPResponse.values().length; idx++) {
                if (IAPResponse.values()[idx].getResponse() == code) {
                    return IAPResponse.values()[idx].getMessage();
                }
            }
            return "UnKnown Error";
        }
    }

    int response;
    int detailCode = -1;
    String message;

    public IAPResult(int response) {
        this.response = response;
        this.message = IAPResponse.getMessage(response);
    }

    public IAPResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public IAPResult(IAPResponse response) {
        this.response = response.getResponse();
        this.message = response.getMessage();
    }

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public boolean isSuccess() {
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    @Override
    public String toString() {
        if (detailCode != -1) {
            return "(" + getResponse() + " - " + getDetailCode() + ", " + getMessage() + ")";
        } else {
            return "(" + getResponse() + ", " + getMessage() + ")";
        }
    }

}
