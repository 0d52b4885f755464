package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.Purchase;

public interface OnPurchaseListener {
      // 인앱 결제 요청 결과 콜백 함수
    public void onPurchase(IAPResult result, Purchase purchase);
}
