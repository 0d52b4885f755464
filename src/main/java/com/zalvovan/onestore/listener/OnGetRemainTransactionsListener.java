package com.zalvovan.onestore.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import com.zalvovan.onestore.data.Purchase;

import java.util.List;

/**
 * Callback receiving purchases that were neither consumed nor finished yet.
 */
public interface OnGetRemainTransactionsListener {
    // consume 또는 finish가 되지 않은 구매 내역 조회 요청 결과 콜백함수
    public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases);
}
