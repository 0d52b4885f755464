package net.zalvovan.m.billing.raven.network.callback;

// 정기 결제 상품 검증을 위한 콜백
public interface OnSubscriptionVerifyCallback
{
	/**
	 * resCode is the server errorCode, an HTTP status or a transport code. content is the raw
	 * body.
	 */
	void onSubscriptionVerify(int resCode, String resMessage, String content);
	
}
