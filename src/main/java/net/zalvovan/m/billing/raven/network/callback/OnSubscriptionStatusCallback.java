package net.zalvovan.m.billing.raven.network.callback;

// 이미 가입한 구독 상품 상태 조회를 위한 콜백
public interface OnSubscriptionStatusCallback
{
	/**
	 * resCode is the server errorCode, an HTTP status or a transport code. content is the raw
	 * body.
	 */
	void onSubscriptionStatus(int resCode, String resMessage, String content);
	
}
