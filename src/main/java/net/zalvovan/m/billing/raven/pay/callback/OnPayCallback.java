package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

// 결제 흐름(regist -> purchase -> verify -> consume) 결과 콜백
public interface OnPayCallback
{
	void onPay(IAPResult result, int payCode, String jsonStr);
	
}
