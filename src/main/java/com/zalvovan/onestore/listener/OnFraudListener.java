package com.zalvovan.onestore.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Callback that receives the result of a Fraud API call.
 */
public interface OnFraudListener {
    // Fraud API 함수 호출에 대한 결과를 알리기 위한 콜백 함수
    void onFraud(IAPResult result);
}
