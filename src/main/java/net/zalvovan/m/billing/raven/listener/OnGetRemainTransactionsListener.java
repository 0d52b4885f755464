package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.Purchase;

import java.util.List;

public interface OnGetRemainTransactionsListener {
    // consume 또는 finish가 되지 않은 구매 내역 조회 요청 결과 콜백함수
    public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases);
}
