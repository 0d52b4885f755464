package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.List;
import java.util.Map;

public interface OnRestoreSubscriptionsListener {
    // 구독 복원(마켓 구독 내역 검증) 요청 결과 콜백 함수
    void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> subscriptionStatusList);
}
