// Stand-in for the ONE store IAP SDK's IapResult (com.onestore.iap.api, v17 API), which no registry serves.
// The results the program and the stand-in PurchaseClient use, with the SDK's codes.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_USER_CANCELED(1, "User pressed back or canceled a dialog"),
    RESULT_ITEM_NOT_OWNED(8, "Failure to consume since item is not owned");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "IapResult: " + code + " " + description;
    }
}
