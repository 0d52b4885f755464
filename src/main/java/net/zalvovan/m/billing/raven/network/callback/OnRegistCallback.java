package net.zalvovan.m.billing.raven.network.callback;

// 결제 트랜잭션 등록(regist)을 위한 콜백
public interface OnRegistCallback
{
	void onRegist(int resCode, String content);
	
}
