package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.os.Bundle;

// 결제 요청 Activity (화면 없음): GooglePlayIAPImpl 이 시작하고, 결제 결과 후 resetPurchase 에서 종료된다.
public class GooglePlayIAP extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		GooglePlayIAPImpl.getInstance().purchase(this, getIntent().getStringExtra("requestType"), getIntent().getStringExtra("itemInfo"));
	}
}
