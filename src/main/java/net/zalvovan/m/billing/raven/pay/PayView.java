/*
 * Hosts a payment web page in its own activity and reports the outcome to a callback supplied by
 * the caller. startSelfPay checks the transaction data, stores the callback in a static map under
 * a generated identifier, and starts the activity with the transaction, environment, identifier
 * and the caller's system-bar and cutout state as extras. onCreate reads those extras, builds the
 * web helper with a JavaScript bridge, runs the remain flow, and then loads the front URL. The
 * page calls the bridge to purchase, close the view or close the app. finishedActivity delivers
 * the result through the stored callback and then removes it.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PayView extends Activity {
	private static final String TAG = "PayView";
	
	/**
	 * Keyed by the identifier sent as the "id" extra. It is static so the new activity instance
	 * can find the caller's callback; finishedActivity removes the entry after calling it.
	 */
	private static Map<Long, OnPayCallback> vPayCallbacks = new HashMap<>();
	/**
	 * Holds the activity from the most recent startSelfPay call; finishedApp also finishes it.
	 */
	private static Activity mActivity = null;
	
	private PayEnvironment mEnvironment;
	private TransactionData mTransactionData;
	private char mRemainPrefix = '0';
	private long mIdentifer = 0;
	private PayTransaction mPayTransaction;
	private HelperListener mHelperListener;
	private WvHelper mHelper;
	private PaymentBridge mBridge;
	/**
	 * Becomes true on the first onPaymentFinish, so the helper view is added to the content only
	 * once.
	 */
	private boolean isLaunched = false;
	/**
	 * Set only by finishedActivity. onDestroy checks it to tell a reported close apart from any
	 * other teardown.
	 */
	private boolean isNormalClose = false;
	/**
	 * These copy the caller's bar state. Below API 30 only the legacy flags are used; from API 30
	 * only the two booleans are used. prepareActivty applies them, and onWindowFocusChanged
	 * applies them again.
	 */
	private int systemUiVisibility = 0;
	private boolean statusBarVisibility = false;
	private boolean navigationBarVisibility = false;

	public static void startSelfPay(Activity activity, PayEnvironment env, TransactionData tData, char remain, OnPayCallback callback) {
		long identifier = Utility.generateTransactionId(9);
		// The callback is registered before validation, so the entry exists by the time the new
		// activity looks up its "id" extra.
		vPayCallbacks.put(identifier, callback);
		mActivity = activity;
		try {
			// All four fields must be non-empty. If any one is empty, PARAMETER_INVALIDATE is
			// reported synchronously and no activity starts.
			if (TextUtils.isEmpty(tData.getStoreType()) || TextUtils.isEmpty(tData.getGameCode())
					|| TextUtils.isEmpty(tData.getPlatformId()) || TextUtils.isEmpty(tData.getPlatformCode())) {

				if (callback != null) {
					callback.onPay(
							new IAPResult(IAPResponse.PARAMETER_INVALIDATE),
							IAPResponse.PARAMETER_INVALIDATE.getResponse(),
							null);
					Log.d(TAG, "transactionData parameter error.");
				}
			} else {
				Intent i = new Intent(activity, PayView.class);
				i.putExtra("tdata", tData.toJSONString());
				i.putExtra("env", env);
				i.putExtra("id", identifier);
				i.putExtra("remain", remain);

				// Any exception thrown while reading the caller's window or starting the intent
				// falls to the catch, which reports INITIALIZE_FAIL.
				Window window = activity.getWindow();
				if (window != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
						i.putExtra("systemUiVisibility", window.getDecorView().getSystemUiVisibility());
					} else {
						i.putExtra("statusBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
						i.putExtra("navigationBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars()));
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						i.putExtra("cutout", window.getAttributes().layoutInDisplayCutoutMode);
					}
				}

				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(i);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			if (callback != null) {
				callback.onPay(
						new IAPResult(IAPResponse.INITIALIZE_FAIL),
						IAPResponse.INITIALIZE_FAIL.getResponse(),
						null);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "PayView onCreate");
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			// Extras that fail to parse fall through to PARAMETER_INVALIDATE. Bar extras that are
			// absent read as 0 or false.
			if (checkingIntentData(extras)) {
				systemUiVisibility = extras.getInt("systemUiVisibility");
				statusBarVisibility = extras.getBoolean("statusBar");
				navigationBarVisibility = extras.getBoolean("navigationBar");

				// prepareActivty must run first, because launchPayFlow uses the mPayTransaction
				// and mHelper that it creates.
				prepareActivty(extras.getInt("cutout"));
				launchPayFlow();
				return;
			}
		}

		// If the extras never parsed, mIdentifer is still 0, so the callback lookup uses key 0.
		finishedActivity(IAPResponse.PARAMETER_INVALIDATE.getResponse());
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Applies the captured bar state again each time focus returns, the same way
		// prepareActivty first applied it.
		if (hasFocus) {
			Window window = getWindow();
			if (window != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					window.getDecorView().setSystemUiVisibility(systemUiVisibility);
				} else {
					window.setDecorFitsSystemWindows(false);
					WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
					if (controller != null) {
						if (statusBarVisibility) {
							controller.show(WindowInsets.Type.statusBars());
						} else {
							controller.hide(WindowInsets.Type.statusBars());
						}
						if (navigationBarVisibility) {
							controller.show(WindowInsets.Type.navigationBars());
						} else {
							controller.hide(WindowInsets.Type.navigationBars());
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mHelper.dismissDialog();
		mPayTransaction.finalize();
		mPayTransaction = null;
		
		// When the environment is not closable and the activity ends without finishedActivity (for
		// example through finishedApp), the whole process exits.
		if (!mEnvironment.isClosable() && (!isNormalClose)) {
			System.exit(0);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored in a non-closable environment. Otherwise it reports PURCHASE_CANCELD.
		if (!mEnvironment.isClosable()) {
			return;
		}
		
		finishedActivity(IAPResponse.PURCHASE_CANCELD.getResponse());
	}
	
	
	/**
	 * Returns false if "tdata" is missing or empty, if "env" is null, or if parsing throws
	 * anything. On success it fills the transaction, environment, remain prefix and identifier
	 * fields.
	 */
	private boolean checkingIntentData(Bundle extras) {
		try {
			String tDataString = extras.getString("tdata");
			if (tDataString == null || tDataString.length() <= 0) {
				return false;
			}
			
			this.mTransactionData = TransactionData.getObject(tDataString);
			this.mEnvironment = (PayEnvironment)extras.getSerializable("env");
			if (this.mEnvironment == null) {
				return false;
			}
			
			this.mRemainPrefix = extras.getChar("remain", '0');
			// A missing "id" yields 0.
			this.mIdentifer = extras.getLong("id");
		} catch (Exception ex) {
			return false;
		}
		
		return true;
	}
	
	private void prepareActivty(int cutout) {
		try {
			// The helper, bridge and listener are created here. The bridge is exposed to page
			// script under the name "IAP".
			mPayTransaction = PayTransaction.newInstance();
			
			mHelper = new WvHelper(this);
			this.mBridge = new PaymentBridge(this);
			this.mHelperListener = new HelperListener();
			
			mHelper.init(this, this.mHelperListener, false, true);
			mHelper.enableJavascriptInterface(this.mBridge, "IAP");

			Window window = getWindow();
			if (window != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					window.getDecorView().setSystemUiVisibility(systemUiVisibility);
				} else {
					window.setDecorFitsSystemWindows(false);
					WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
					if (controller != null) {
						if (statusBarVisibility) {
							controller.show(WindowInsets.Type.statusBars());
						} else {
							controller.hide(WindowInsets.Type.statusBars());
						}
						if (navigationBarVisibility) {
							controller.show(WindowInsets.Type.navigationBars());
						} else {
							controller.hide(WindowInsets.Type.navigationBars());
						}
					}
				}
				// Copies the caller's cutout mode. If the "cutout" extra is absent, it reads as 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.layoutInDisplayCutoutMode = cutout;
					window.setAttributes(lp);
				}
			}

			// The content starts as an empty full-size layout; onPaymentFinish adds the web helper
			// over it later.
			LinearLayout layout = new LinearLayout(this);
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(params);
			
			this.setContentView(layout);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any setup failure reports EXCEPTION_OCCURE and finishes.
			finishedActivity(IAPResponse.EXCEPTION_OCCURE.getResponse());
		}
	}
	
	private void finishedActivity(int iResp) {
		// Because the entry is removed after use, each identifier's callback fires at most once,
		// with a message looked up from the response code.
		if (vPayCallbacks.get(this.mIdentifer) != null) {
			IAPResult res = new IAPResult(iResp, IAPResponse.getMessage(iResp));
			vPayCallbacks.get(this.mIdentifer).onPay(res, res.getResponse(), null);
			vPayCallbacks.remove(this.mIdentifer);	
		}
		
		// Set before finish so that onDestroy skips the process exit.
		this.isNormalClose = true;
		this.finish();
	}

	/**
	 * No callback is invoked and isNormalClose stays false on this path.
	 */
	private void finishedApp() {
		this.finish();
		if (mActivity != null) {
			Log.d(TAG, "Finish App... " + mActivity);
			mActivity.finish();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// The kill runs on a separate thread after a 300 ms sleep, so this method returns before
		// the process dies.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).start();
	}
	
	private void launchPayFlow() {
		// The remain flow's result is only logged; launchPayView runs whether it succeeded or not.
		mPayTransaction.startRemainFlow(this, mTransactionData, mRemainPrefix, new OnPayCallback() {
			
			@Override
			public void onPay(IAPResult result, int webResponseCode, String openStoreWithItemId) {
				Log.d(TAG, "remain : " + result.getMessage());
				launchPayView();
			}
		});
	}
	
	private void launchPayView() {
		HashMap<String, String> tmpDatas = new HashMap<>();
		tmpDatas.put("gameCd", mTransactionData.getGameCode());
		tmpDatas.put("userAccount", mTransactionData.getPlatformId());
		tmpDatas.put("storeType", mTransactionData.getStoreType());
		// The language code is Locale.toString, for example "en_US".
		tmpDatas.put("osCd", "AOS");
		tmpDatas.put("languageCd", Locale.getDefault().toString());

		// Get Orientation
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			tmpDatas.put("orientaion", "L");
		} else {
			tmpDatas.put("orientaion", "P");
		}
		
        this.mHelper.purchaseWithGetData(mEnvironment.getFrontUrl(), tmpDatas);
	}
	
	private void purchase(String iid, String pl) {
		// The page's pl value is stored as "fraudTid", and responsePay echoes it back to the page.
		mTransactionData.addParam("fraudTid", pl);
		mTransactionData.setItemId(iid);
		
		mPayTransaction.startPayFlow(this, mTransactionData, mRemainPrefix, new OnPayCallback() {
			
			@Override
			public void onPay(IAPResult result, int webResponseCode, String openStoreWithItemId) {
				Log.d(TAG, "pay : " + result.getMessage());
				// Maps the result to a page status: success gives SDK.PS, pending gives SDK.PP, a
				// bill verify error gives SDK.PF_01, and anything else gives SDK.PF.
				if (result.isSuccess()) {
					responsePay("SDK.PS");
				} else if (result.getResponse() == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse()) {
					responsePay("SDK.PP");
				} else if (result.getResponse() == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
					responsePay("SDK.PF_01");
				} else {
					responsePay("SDK.PF");
				}
			}
		});
	}
	
	private void responsePay(String respStat) {
		try {
			String ck = this.mTransactionData.getParam("fraudTid");
			// A missing fraudTid is sent as an empty string.
			if (ck == null) {
				ck = "";
			}
			mHelper.execJavaScript("responsePay", respStat, ck);
		} catch (Exception ex) {
			// An exception here is only printed, and the page receives no status.
			ex.printStackTrace();
		}
	}

	/**
	 * Page script calls these methods on a thread other than the UI thread; each one posts its
	 * work to the handler so it runs on the looper thread.
	 */
	public class PaymentBridge {
		private Context mContext;
    	final private Handler handler;
    	
    	PaymentBridge(Context c) {
    		// The bridge is built in prepareActivty on the main thread, so myLooper is normally
    		// the main looper; the main looper is the fallback if no looper exists.
    		handler = new Handler(Looper.myLooper()==null ? Looper.getMainLooper() : Looper.myLooper());
    	    mContext = c;
    	}
    	
    	@SuppressWarnings("unused")
    	@android.webkit.JavascriptInterface
        public void requestPay(final String iid, final String pl) {
    		handler.post( new Runnable() {
    			public void run() {
    				purchase(iid, pl);
    			}
    		});
      	}

    	@SuppressWarnings("unused")
		@android.webkit.JavascriptInterface
		public void closeView() {
			handler.post( new Runnable() {
				public void run() {
					Log.d(TAG, "closeView form javascript");
					finishedActivity(IAPResponse.RESPONSE_OK.getResponse());
				}
			});
		}

		@SuppressWarnings("unused")
		@android.webkit.JavascriptInterface
		public void closeApp() {
			handler.post( new Runnable() {
				public void run() {
					Log.d(TAG, "closeApp form javascript");
					finishedApp();
				}
			});
		}
    }

	private class HelperListener implements WvHelperListener {

		public HelperListener() {
			
		}
		
		@Override
		public void onInitialize(WvHelperResponse resp, String payload) {
			Log.d(TAG, "Payment init " + resp.getResponse() + "|" + resp.getMessage());
		}

		@Override
		public void onPaymentError(WvHelperResponse resp, String payload) {
			Log.d(TAG, "Payment Error " + resp.getResponse() + "|" + resp.getMessage());
			// Any helper error ends the activity with EXCEPTION_OCCURE.
			finishedActivity(IAPResponse.EXCEPTION_OCCURE.getResponse());
		}
		
		@Override
		public void onPaymentFinish(WvHelperResponse resp, String payload) {
			Log.d(TAG, "Payment finish : " + payload);
			// The first finish puts the web helper on screen; later finishes only log.
			if (!isLaunched) {
				addContentView(mHelper, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				isLaunched = true;
			}
		}

		@Override
		public void onPaymentComplete(WvHelperResponse resp, String payload) {
			
		}
		
	}
}
