package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnReplaceSubscriptionsListener {
    // 구독 상품 업그레이드/다운그레이드 요청 결과 콜백 함수
    void onReplaceSubscriptions(IAPResult result, Purchase purchase);
}
