package net.zalvovan.m.billing.raven.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.request.RegistRequest;
import net.zalvovan.m.billing.raven.network.request.SubscriptionStatusRequest;
import net.zalvovan.m.billing.raven.network.request.SubscriptionVerifyRequest;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network
{
	private static final String TAG = "VERIFY";

	// 구독 서버 (gatewayUrl)
	private static final String SUBSCRIPTION_STATUS = "/iap/subscription/v1/status";
	private static final String SUBSCRIPTION_VERIFY = "/iap/subscription/v1/googleplay/verify";

	private PayEnvironment getEnvironment()
	{
		Context context = ActivityManager.getInstance().getApplicationContext();
		return new PayEnvironment.Builder().build(context);
	}

	// 결제 트랜잭션 등록 (billing proxy /v1/regist)
	public void sendRegist(TransactionData data, OnRegistCallback callback)
	{
		RegistRequest request = new RegistRequest(getEnvironment().getProxyRegistUrl(), callback);
		request.setParameters(data);
		request.send();
	}

	// 마켓 구매 내역 검증 (billing proxy /v1/verify)
	public void sendVerify(String applicationId, TransactionData data, String purchases, final OnVerifyCallback callback)
	{
		Map<String, String> content = new HashMap<String, String>();
		content.put("applicationId", applicationId);
		content.put("storeType", data.getStoreType());
		content.put("gameCode", data.getGameCode());
		content.put("userType", data.getPlatformCode());
		content.put("userKey", data.getPlatformId());
		content.put("itemId", data.getItemId());
		content.put("worldId", data.getWorldId());
		content.put("modeFlag", data.getModeFlag());
		content.putAll(data.getParams());
		content.put("purchases", purchases);

		final Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());

		new HttpAsyncTask(getEnvironment().getProxyVerifyUrl(), "POST").execute(content, new HttpAsyncTask.HttpAsyncTaskListener()
		{
			@Override
			public void onReceive(Result result, final String content)
			{
				Log.d(TAG, "server response : " + content);

				int resCode = -999;
				if (result.isSuccess() && !TextUtils.isEmpty(content))
				{
					try {
						resCode = new JSONObject(content).optInt("resCode", -999);
					} catch (JSONException je) { je.printStackTrace(); }
				}
				final int finalResCode = resCode;

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (callback != null) { callback.onVerify(finalResCode, content); }
					}
				});
			}
		});
	}

	// 구독 상품 검증 (마켓 purchaseToken 목록)
	public void sendSubscriptionVerify(JSONArray purchaseTokens, OnSubscriptionVerifyCallback callback)
	{
		SubscriptionVerifyRequest request = new SubscriptionVerifyRequest(SessionImpl.getInstance().getUrl("gatewayUrl") + SUBSCRIPTION_VERIFY, callback);
		request.setParameters(purchaseTokens);
		request.send();
	}

	// 이미 가입한 구독 상품 상태 조회
	public void sendSubscriptionStatus(String groupId, OnSubscriptionStatusCallback callback)
	{
		SubscriptionStatusRequest request = new SubscriptionStatusRequest(SessionImpl.getInstance().getUrl("gatewayUrl") + SUBSCRIPTION_STATUS, callback);
		request.setParameters(groupId);
		request.send();
	}
}
