package com.zalvovan.onestore.listener;

import com.zalvovan.onestore.IAPResult;

public interface OnLaunchLoginListsener {
    // IAP launchLogin 요청 결과 콜백 함수
    void onLaunchLogin(IAPResult result);
}
