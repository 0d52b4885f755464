package net.zalvovan.m.billing.raven.listener;

public interface OnIabBroadcastListener {
    // 구글 프로모션 구매 알림 콜백 함수
    void receivedBroadcast();
}
