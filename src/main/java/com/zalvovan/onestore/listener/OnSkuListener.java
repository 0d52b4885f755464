package com.zalvovan.onestore.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import com.zalvovan.onestore.data.IAPSku;

import java.util.List;

/**
 * Callback receiving the result of a product list lookup request.
 */
public interface OnSkuListener {
    /*
     *   판매 상품 목록 조회 요청 결과 콜백 함수
     */
    void onSkuList(IAPResult result, List<IAPSku> skuList);
}
