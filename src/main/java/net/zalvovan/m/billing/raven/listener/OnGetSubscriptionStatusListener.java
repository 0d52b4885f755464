package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.List;
import java.util.Map;

public interface OnGetSubscriptionStatusListener {
    // 구독 상태 조회 요청 결과 콜백 함수
    void onGetSubscriptionStatus(IAPResult result, List<Map<String, Object>> subscriptionStatusList);
}
