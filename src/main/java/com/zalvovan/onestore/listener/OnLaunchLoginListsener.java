package com.zalvovan.onestore.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Callback that receives the result of an IAP launchLogin request.
 */
public interface OnLaunchLoginListsener {
    // IAP launchLogin 요청 결과 콜백 함수
    void onLaunchLogin(IAPResult result);
}
