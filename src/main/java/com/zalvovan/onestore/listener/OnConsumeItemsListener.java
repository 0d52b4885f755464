package com.zalvovan.onestore.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Callback that receives the result of an in-app item consume request.
 */
public interface OnConsumeItemsListener {
    // 인앱 아이템 소비 요청 결과를 알리기 위한 콜백 함수
    void onConsumeItems(IAPResult result);
}
