package com.zalvovan.onestore.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import com.zalvovan.onestore.data.Purchase;

/**
 * Callback receiving an in-app purchase result together with its Purchase.
 */
public interface OnPurchaseListener {
      // 인앱 결제 요청 결과 콜백 함수
    public void onPurchase(IAPResult result, Purchase purchase);
}
