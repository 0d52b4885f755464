package net.zalvovan.m.billing.raven.network.callback;

// 결제 영수증 검증(verify)을 위한 콜백
public interface OnVerifyCallback
{
	void onVerify(int resCode, String content);
	
}
