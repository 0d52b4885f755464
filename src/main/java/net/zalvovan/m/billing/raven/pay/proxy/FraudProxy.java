/*
 * Launches a payment view in fraud mode for a transaction and passes its outcome to an
 * OnFraudListener. Transaction data that lacks a game code, platform id, platform code or store
 * type is rejected with PARAMETER_INVALIDATE, and nothing is launched. Valid data is marked with
 * the fraud mode flag and handed to PayView.startSelfPay. That call uses the session's fraud front
 * URL and the refund transaction-id prefix.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy {
	private static final String TAG = "FraudProxy";

	public void launchFraudView(Activity act, TransactionData tData, final OnFraudListener listener) {
		if (!checkTransactionData(tData)) {
			if (listener != null) {
				listener.onFraud(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
			}
			return;
		}

		// This changes the caller's TransactionData object, not a copy.
		tData.setModeFlag(ProxyConstants.MODE_FLAG__FRAUD);

		PayEnvironment payEnv = getEnvironmentConfig(act);

		PayView.startSelfPay(act, payEnv, tData, ProxyConstants.PAY_TID_PREFIX__REFUND, new OnPayCallback() {
			@Override
			public void onPay(IAPResult result, int tid, String orderId) {
				// Only the result reaches the listener; tid and orderId are dropped. A null
				// listener is allowed on both paths.
				if (listener != null) {
					listener.onFraud(result);
				}
			}
		});
	}

	private boolean checkTransactionData(TransactionData tData) {
		if (tData != null
				&& !TextUtils.isEmpty(tData.getGameCode())
				&& !TextUtils.isEmpty(tData.getPlatformId())
				&& !TextUtils.isEmpty(tData.getPlatformCode())
				&& !TextUtils.isEmpty(tData.getStoreType())) {
			return true;
		}
		return false;
	}

	private PayEnvironment getEnvironmentConfig(Context ctx) {
		// The front URL is read from the session under the key "fraudFrontUrl".
		String fraudFrontHome = SessionImpl.getInstance().getUrl("fraudFrontUrl");
		PayEnvironment payEnv = new PayEnvironment.Builder()
				.setFrontUrl(fraudFrontHome)
				.build(ctx);

		return payEnv;
	}

	public static FraudProxy newInstance() {
		return new FraudProxy();
	}

}
