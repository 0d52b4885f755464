package com.zalvovan.onestore.data;

/**
 * 상품 목록 요청 데이터 (product_list_select), Google Play용 SkuData와 같은 형식
 */
public class SkuData extends net.zalvovan.m.billing.raven.refer.SkuData {

    public SkuData(String storeType) {
        super(storeType);
    }
}
