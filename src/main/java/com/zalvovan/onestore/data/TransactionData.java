package com.zalvovan.onestore.data;

/**
 * 결제 트랜잭션 등록 데이터 (billing proxy regist/verify), Google Play용 TransactionData와 같은 형식
 */
public class TransactionData extends net.zalvovan.m.billing.raven.refer.TransactionData {

    public TransactionData(String storeType) {
        super(storeType);
    }
}
