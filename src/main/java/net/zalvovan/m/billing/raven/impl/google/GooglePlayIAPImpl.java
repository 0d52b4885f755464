/*
 * Runs Google Play billing for the app: it lazily creates one BillingManager, checks cached and
 * server-verified subscription ownership before purchases and subscription replacements, and
 * reports each outcome to caller listeners as IAPResult values. Purchases and replacements are
 * serialized: runOrPutOperation lets only one run at a time, each launching the GooglePlayIAP
 * activity with an intent carrying the requestType and itemInfo pair that the public
 * purchase(Activity, String, String) accepts, and resetPurchase ends each one and starts the next
 * queued operation. Restore paths query the store's subscriptions, send their tokens to a verify
 * endpoint through Network, and filter each returned record with checkSubscriptionStatus.
 * getSubscriptionStatus refreshes the per-player status cache that purchase and
 * replaceSubscriptions read.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; every field below is shared by all callers.
 */
public class GooglePlayIAPImpl
{
	public static final String TAG = "GooglePlayIAPImpl";

	/**
	 * Set only by createtBillingManager; entry points such as purchase, replaceSubscriptions and
	 * restoreSubscriptions report INITIALIZE_FAIL while it is null.
	 */
	private BillingManager mBillingManager = null;
	/**
	 * Per-transaction result codes for which a consumed subscription is recorded as excluded;
	 * filled once, on the first qualifying consumeItems call, and never cleared afterwards.
	 */
	private Set<Integer> excludeSubscriptionResult = new HashSet<>();

	/**
	 * Operations waiting while another purchase or replacement is in progress; the queue is
	 * unbounded, so put does not wait for space.
	 */
	private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
	/**
	 * True from the moment runOrPutOperation starts an operation until takeOrStopOperation finds
	 * the queue empty.
	 */
	private AtomicBoolean isOnProceess = new AtomicBoolean();

	/**
	 * Listener of the purchase that is running now; it is set only when its queued runnable runs
	 * and is cleared in resetPurchase.
	 */
	private OnPurchaseListener purchaseListener = null;
	/**
	 * Listener of the replacement that is running now, with the same lifecycle as
	 * purchaseListener.
	 */
	private OnReplaceSubscriptionsListener replaceSubscriptionsListener = null;

	/**
	 * Initialization-on-demand holder: the JVM builds instance when this class is first touched,
	 * giving a lazy singleton without explicit locking.
	 */
	private static class GooglePlayIAPImplHolder
	{
		static final GooglePlayIAPImpl instance = new GooglePlayIAPImpl();
	}

	private GooglePlayIAPImpl()
	{
	}

	static public GooglePlayIAPImpl getInstance()
	{
		return GooglePlayIAPImplHolder.instance;
	}

	/**
	 * Creates the manager on the first call that finds an application context; while the context
	 * is null the field stays null and a later call can try again, so the return value may be
	 * null.
	 */
	private BillingManager createtBillingManager()
	{
		if (mBillingManager == null) {
			final Context context = ActivityManager.getInstance().getApplicationContext();
			if (context != null) {
				Log.d(TAG, "BillingManager is created");
				mBillingManager = new BillingManager(context);
			}
		}

		return mBillingManager;
	}

	/**
	 * Must run before the other entry points, or those that check the manager report
	 * INITIALIZE_FAIL.
	 */
	public void createIAP()
	{
		createtBillingManager();
	}

	/**
	 * Asks the store for remaining transactions, but the list handed to the listener is the
	 * locally saved one from DataManager.loadTransactions. The flag comes from a session string
	 * through Boolean.parseBoolean, so only "true" in any letter case enables clearing; null or
	 * any other text yields false.
	 */
	public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener)
	{
		if (mBillingManager != null) {
			final boolean withClearPendingTransactions = Boolean.parseBoolean(SessionImpl.getInstance().getUrl("iapRemainPendingResult"));
			mBillingManager.getRemainTransactions(withClearPendingTransactions, new BillingManager.QueryPurchasesFinishedListener() {
				@Override
				public void onQueryPurchasesFinished(IAPResult result, List<Purchase> list) {
					List<Purchase> transactionList = DataManager.loadTransactions(context);
					// A store MARKET_ERROR is reported only when nothing is saved locally; with
					// two saved transactions and a market error, the listener still gets
					// RESPONSE_OK and those two transactions.
					if ((transactionList == null || transactionList.size() <= 0) && result.getResponse() == IAPResult.IAPResponse.MARKET_ERROR.getResponse()) {
						listener.onGetRemainTransactions(result, null);
					}
					else {
						IAPResult onGetRemainTransactionsResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
						listener.onGetRemainTransactions(onGetRemainTransactionsResult, transactionList);
					}
				}
			});
		}
		else {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
			listener.onGetRemainTransactions(result, null);
		}
	}

	/**
	 * Order of checks: missing manager gives INITIALIZE_FAIL; for kind type "P" the cached status
	 * is checked, then the store's own subscriptions are verified, and only then is the purchase
	 * queued; any other kind type is queued at once. The PurchaseImpl carries requestId and
	 * productId so every failure callback names the request.
	 */
	public void purchase(final Activity activity, final PurchaseData purchaseData, final long requestId, final OnPurchaseListener listener)
	{
		Log.d(TAG, "GooglePlayIAP.purchase is called");

		final PurchaseImpl purchase = new PurchaseImpl(requestId, purchaseData.getProductId());
		if (mBillingManager == null) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
			listener.onPurchase(result, purchase);
			return;
		}

		if (purchaseData.getKindType().equals("P")) {
			// Cache written by getSubscriptionStatus, which also stores null when its fetch fails;
			// null here means the status must be fetched again first.
			final List<JSONObject> statusList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());
			if (statusList == null) {
				IAPResult result = new IAPResult(-8610120, "subscriptionStatusList is null. Please call getSubscriptionStatus.");
				listener.onPurchase(result, purchase);
				return;
			}

			for (JSONObject jsonObject : statusList) {
				// Entries with a state other than "lapse" or "active" are skipped; entries with no
				// subscriptionState count as owned and go on to the checks below.
				if (jsonObject.has("subscriptionState") && (!jsonObject.optString("subscriptionState").equals("lapse") && !jsonObject.optString("subscriptionState").equals("active"))) {
					continue;
				}

				try {
					// The item match is checked before the group match, so an owned item gets an
					// item code rather than a group code; storeType "googleplay" chooses between
					// the two codes. A missing itemId throws, is caught below, and the group check
					// still runs.
					if (jsonObject.getString("itemId").equals(purchaseData.getItemId())) {
						if (jsonObject.optString("storeType").equals("googleplay")) {
							IAPResult result = new IAPResult(-8610101, "This product is owned.");
							listener.onPurchase(result, purchase);
						}
						else {
							IAPResult result = new IAPResult(-8610103, "This product is owned. (Another store)");
							listener.onPurchase(result, purchase);
						}
						return;
					}
				}
				catch (JSONException e) {
					Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have itemId)");
				}

				try {
					if (jsonObject.getString("groupId").equals(purchaseData.getSubscriptionGroupId())) {
						if (jsonObject.optString("storeType").equals("googleplay")) {
							IAPResult result = new IAPResult(-8610105, "One of the group's products is already owned.");
							listener.onPurchase(result, purchase);
						}
						else {
							IAPResult result = new IAPResult(-8610107, "One of the group's products is already owned. (Another store)");
							listener.onPurchase(result, purchase);
						}
						return;
					}
				}
				catch (JSONException e) {
					Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have groupId)");
				}
			} // end of for

			// The cache shows nothing owned, so the store account's subscriptions are verified on
			// the server with apiNumber 10 to catch ones the cached status does not list.
			restoreSubscriptions(10, new OnRestoreSubscriptionsListener() {
				@Override
				public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> list) {
					if (!result.isSuccess()) {
						// Keeps the failure's response and detail code and tags the message with
						// its source step.
						IAPResult onPurchaseResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
						listener.onPurchase(onPurchaseResult, purchase);
						return;
					}

					if (list != null && list.size() > 0) {
						for (Map<String, Object> mapInfo : list) {
							String subscriptionState = (String) mapInfo.get("subscriptionState");
							// Unlike the cached-status loop, here an empty or missing state counts
							// as owned and the state comparison ignores letter case; matching uses
							// productId instead of itemId.
							if (TextUtils.isEmpty(subscriptionState) || subscriptionState.equalsIgnoreCase("lapse") || subscriptionState.equalsIgnoreCase("active")) {
								if (mapInfo.containsKey("productId") && mapInfo.get("productId").equals(purchaseData.getProductId())) {
									IAPResult onPurchaseResult = new IAPResult(-8610102, "This product is owned. (Another PID)");
									listener.onPurchase(onPurchaseResult, purchase);
									return;
								}

								if (mapInfo.containsKey("groupId") && mapInfo.get("groupId").equals(purchaseData.getSubscriptionGroupId())) {
									IAPResult onPurchaseResult = new IAPResult(-8610106, "One of the group's products is already owned. (Another PID)");
									listener.onPurchase(onPurchaseResult, purchase);
									return;
								}
							}
						}
					}

					// Reached only when neither the cache nor the verified store records show the
					// product or its group as owned.
					purchase(activity, purchaseData, listener);
				}
			});
		}
		else {
			purchase(activity, purchaseData, listener);
		}
	}

	/**
	 * The listener is stored inside the runnable, so a purchase waiting in the queue does not
	 * overwrite the listener of the one in progress.
	 */
	private void purchase(final Activity activity, final PurchaseData purchaseData, final OnPurchaseListener listener)
	{
		runOrPutOperation(new Runnable() {
			@Override
			public void run() {
				purchaseListener = listener;

				// requestType "purchase" selects the billing purchase branch of purchase(Activity,
				// String, String); replaceSubscriptions sends "replaceSubscriptions" instead.
				Intent intent = new Intent(activity, GooglePlayIAP.class);
				intent.putExtra("itemInfo", purchaseData.toJSONString());
				intent.putExtra("requestType", "purchase");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Receives the values carried by the launch intent; any requestType other than "purchase" is
	 * handled as a replacement. Every path ends in resetPurchase, called after the listener so the
	 * listener is still set when the result is delivered.
	 */
	public void purchase(final Activity activity, String requestType, String itemInfo)
	{
		// Invalid parameters are reported to the purchase listener if one is set, otherwise to the
		// replacement listener.
		if (TextUtils.isEmpty(requestType) || TextUtils.isEmpty(itemInfo)) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			if (purchaseListener != null) {
				purchaseListener.onPurchase(result, null);
			} else {
				replaceSubscriptionsListener.onReplaceSubscriptions(result, null);
			}

			resetPurchase(activity);
			return;
		}

		if (requestType.equals("purchase")) {
			mBillingManager.purchase(activity, itemInfo, new BillingManager.PurchaseListener() {
				@Override
				public void onPurchase(IAPResult result, Purchase purchase) {
					if (purchaseListener != null) {
						purchaseListener.onPurchase(result, purchase);
					}

					resetPurchase(activity);
				}
			});
		}
		else {
			mBillingManager.replaceSubscriptions(activity, itemInfo, new BillingManager.ReplaceSubscriptionsListener() {
				@Override
				public void onReplaceSubscriptions(IAPResult result, Purchase purchase) {
					if (replaceSubscriptionsListener != null) {
						replaceSubscriptionsListener.onReplaceSubscriptions(result, purchase);
					}

					resetPurchase(activity);
				}
			});
		}
	}

	/**
	 * Ends the current operation: finishes the activity, resets the billing manager's purchase
	 * state, clears both listeners and releases the queue. Each purchase or replacement flow must
	 * reach this, or isOnProceess stays true and every later operation stays queued.
	 */
	private void resetPurchase(Activity activity)
	{
		if (!activity.isFinishing() || !activity.isDestroyed()) {
			activity.finish();
		}
		mBillingManager.resetPurchase();

		purchaseListener = null;
		replaceSubscriptionsListener = null;

		// Runs after the listeners are cleared because the next runnable sets its own listener on
		// this thread; clearing afterwards would wipe the new one.
		takeOrStopOperation();
	}

	/**
	 * Receives the transactions that were removed from local storage.
	 */
	public interface OnConsumeItemsListener {
		void onConsumeItems(IAPResult result, List<Purchase> purchaseList);
	}

	/**
	 * Removes the consumed transactions from local storage; when some were removed and the overall
	 * result is 0, subscription purchases whose per-transaction result is in the exclude set are
	 * saved per player, keyed by purchase token. The listener always gets RESPONSE_OK with the
	 * removed list, whatever happened above.
	 */
	public void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener)
	{
		List<Purchase> removedTransactions = DataManager.removeTransactions(context, consumeData.getConsumeData());
		if (removedTransactions != null && removedTransactions.size() > 0 && consumeData.getResult() == 0) {
			Map<String, Purchase> excludeSubscriptionsMap = new HashMap<>();
			List<ConsumeData.Result> results = consumeData.getResults();

			// Filled only while empty, so a session value that changes after the first fill is not
			// picked up.
			if (excludeSubscriptionResult.size() == 0) {
				if (TextUtils.isEmpty(SessionImpl.getInstance().getUrl("excludeSubscriptionResult"))) {
					// default result codes when the session gives none
					excludeSubscriptionResult.add(0);
					excludeSubscriptionResult.add(4);
					excludeSubscriptionResult.add(8);
					excludeSubscriptionResult.add(10);
					excludeSubscriptionResult.add(102);
				}
				else {
					// Splits on commas only: "0,4,x" adds 0 and 4 and skips "x"; a token with
					// inner spaces such as " 4" also fails to parse and is skipped, since only the
					// whole string is trimmed.
					String excludeString = SessionImpl.getInstance().getUrl("excludeSubscriptionResult").trim();
					StringTokenizer strTokenizer = new StringTokenizer(excludeString, ",");
					while (strTokenizer.hasMoreTokens()) {
						try {
							excludeSubscriptionResult.add(Integer.parseInt(strTokenizer.nextToken()));
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Maps transactionId to its result code; with duplicate ids the later entry wins. A
			// purchase with no entry yields null, which the set never contains, so it is not
			// excluded.
			Map<Long, Integer> mapConsumResult = new HashMap<>();
			for (ConsumeData.Result result : results) {
				mapConsumResult.put(result.transactionId, result.result);
			}

			for (Purchase purchase : removedTransactions) {
				// Product type comes from the store's cached product details when they exist,
				// otherwise from the purchase's own item type; purchases with an empty token are
				// skipped because the token is the map key.
				ProductDetails skuDetails = mBillingManager.getSkuDetails(purchase.getProductId());
				if (skuDetails != null) {
					if (skuDetails.getProductType().equals("subs")
							&& excludeSubscriptionResult.contains(mapConsumResult.get(purchase.getTransactionId()))
							&& !TextUtils.isEmpty(purchase.getToken())) {
						excludeSubscriptionsMap.put(purchase.getToken(), purchase);

						Log.v(TAG, "exclude - skulist : " + purchase.toJSONString());
					}
				}
				else {
					if (purchase.getItemType().equals("subs")
							&& excludeSubscriptionResult.contains(mapConsumResult.get(purchase.getTransactionId()))
							&& !TextUtils.isEmpty(purchase.getToken())) {
						excludeSubscriptionsMap.put(purchase.getToken(), purchase);

						Log.v(TAG, "exclude - setting : " + purchase.toJSONString());
					}
				}
			}

			// Saved even when no purchase qualified.
			DataManager.saveExcludeSubscriptions(context, SessionImpl.getInstance().getPlayerID(), excludeSubscriptionsMap);
		}
		IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		listener.onConsumeItems(result, removedTransactions);
	}

	public interface SkuListener {
		void onSku(IAPResult result, Map<String, ProductDetails> mapSkuDetails);
	}

	/**
	 * Passes the query to the billing manager and relays its result and product map unchanged.
	 */
	public void skuList(List<String> skuList, String productType, final SkuListener listener)
	{
		mBillingManager.skuList(skuList, productType, new BillingManager.SkuListener() {
			@Override
			public void onSku(IAPResult result, Map<String, ProductDetails> mapSkuDetails) {
				listener.onSku(result, mapSkuDetails);
			}
		});
	}

	/**
	 * Public restore: sends the store's response array as-is to the verify endpoint, while the
	 * private overloads send token-only records. An empty store result gives RESPONSE_OK with an
	 * empty list and no network call; records are validated with apiNumber 22.
	 */
	public void restoreSubscriptions(final OnRestoreSubscriptionsListener listener)
	{
		if (mBillingManager == null) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
			listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
			return;
		}

		mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
			@Override
			public void onQuerySubscriptionsFinished(IAPResult result, JSONArray responseArray) {
				if (!result.isSuccess()) {
					listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
					return;
				}

				if (responseArray == null || responseArray.length() <= 0) {
					IAPResult tempResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					listener.onRestoreSubscriptions(tempResult, new ArrayList<Map<String, Object>>());
					return;
				}

				Network network = new Network();
				network.sendSubscriptionVerify(responseArray, new OnSubscriptionVerifyCallback() {
					@Override
					public void onSubscriptionVerify(int resultCode, String resultMessage, String content) {
						List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();
						if (resultCode == 0) {
							try {
								JSONObject resultObj = new JSONObject(content);
								JSONArray jsonSubscriptionInfoList = resultObj.getJSONObject("resultData").getJSONArray("subscriptions");
								if (jsonSubscriptionInfoList == null) {
									IAPResult tempResult = new IAPResult(resultCode, resultMessage);
									listener.onRestoreSubscriptions(tempResult, subscriptionStatusList);
									return;
								}

								int listLen = jsonSubscriptionInfoList.length();
								for (int i = 0; i < listLen; i++) {
									JSONObject jsonSubscription = jsonSubscriptionInfoList.getJSONObject(i);
									// Records failing validation are dropped without error, so the
									// result is still RESPONSE_OK even if every record was
									// dropped.
									Map<String, Object> mapInfo = checkSubscriptionStatus(22, false, true, jsonSubscription);
									if (mapInfo != null) {
										subscriptionStatusList.add(mapInfo);
									}
								}

								IAPResult tempResult1 = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
								listener.onRestoreSubscriptions(tempResult1, subscriptionStatusList);
							}
							catch (JSONException e) {
								e.printStackTrace();
								IAPResult tempResult1 = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
								listener.onRestoreSubscriptions(tempResult1, new ArrayList<Map<String, Object>>());
							}
						}
						else {
							IAPResult tempResult = new IAPResult(resultCode, resultMessage);
							// The Network code -999 is replaced by a fixed code for this API;
							// other failure codes pass through.
							if (resultCode == -999) {
								tempResult = new IAPResult(-8622004, "Json parsing fail");
							}

							listener.onRestoreSubscriptions(tempResult, new ArrayList<Map<String, Object>>());
						}
					}
				});
			}
		});
	}

	/**
	 * Builds a verify array holding only each store record's purchaseToken; records without one
	 * are logged and skipped. No tokens gives RESPONSE_OK with an empty list; apiNumber is passed
	 * on to shape error and log codes.
	 */
	private void restoreSubscriptions(final int apiNumber, final OnRestoreSubscriptionsListener listener)
	{
		if (mBillingManager == null) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
			listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
			return;
		}

		mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
			@Override
			public void onQuerySubscriptionsFinished(IAPResult result, JSONArray responseArray) {
				if (!result.isSuccess()) {
					listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
					return;
				}

				JSONArray verifyArray = new JSONArray();
				for (int i = 0; i < responseArray.length(); i++) {
					try {
						JSONObject inApp = responseArray.getJSONObject(i);
						verifyArray.put(new JSONObject().put("purchaseToken", inApp.getString("purchaseToken")));
					}
					catch (JSONException e) {
						Log.w(TAG, e.getMessage());
					}
				}

				if (verifyArray.length() <= 0) {
					IAPResult tempResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					listener.onRestoreSubscriptions(tempResult, new ArrayList<Map<String, Object>>());
				}
				else {
					subscriptionVerify(apiNumber, verifyArray, listener);
				}
			}
		});
	}

	/**
	 * Same as the token-only restore but keeps only records whose productId is in groupProductIds;
	 * with [new, old] and three store subscriptions, only the tokens of those two products are
	 * sent.
	 */
	private void restoreSubscriptions(final int apiNumber, final List<String> groupProductIds, final OnRestoreSubscriptionsListener listener)
	{
		if (mBillingManager == null) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
			listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
			return;
		}

		mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
			@Override
			public void onQuerySubscriptionsFinished(IAPResult result, JSONArray responseArray) {
				if (!result.isSuccess()) {
					listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
					return;
				}

				JSONArray verifyArray = new JSONArray();
				for (int i = 0; i < responseArray.length(); i++) {
					try {
						JSONObject inApp = responseArray.getJSONObject(i);
						if (groupProductIds.contains(inApp.getString("productId"))) {
							verifyArray.put(new JSONObject().put("purchaseToken", inApp.getString("purchaseToken")));
						}
					}
					catch (JSONException e) {
						Log.w(TAG, e.getMessage());
					}
				}

				if (verifyArray.length() <= 0) {
					IAPResult tempResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					listener.onRestoreSubscriptions(tempResult, new ArrayList<Map<String, Object>>());
				} else {
					subscriptionVerify(apiNumber, verifyArray, listener);
				}
			}
		});
	}

	/**
	 * Verifies the tokens and turns the response into validated status maps for the listener,
	 * using apiNumber for both checkSubscriptionStatus and the parsing-error code.
	 */
	private void subscriptionVerify(final int apiNumber, JSONArray verifyArray, final OnRestoreSubscriptionsListener listener)
	{
		Network network = new Network();
		network.sendSubscriptionVerify(verifyArray, new OnSubscriptionVerifyCallback() {
			@Override
			public void onSubscriptionVerify(int resultCode, String resultMessage, String content) {
				List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();
				if (resultCode == 0) {
					try {
						JSONObject resultObj = new JSONObject(content);
						JSONArray jsonSubscriptionInfoList = resultObj.getJSONObject("resultData").getJSONArray("subscriptions");
						if (jsonSubscriptionInfoList == null) {
							IAPResult tempResult = new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), resultCode, resultMessage);
							listener.onRestoreSubscriptions(tempResult, subscriptionStatusList);
							return;
						}

						int listLen = jsonSubscriptionInfoList.length();
						for (int i = 0; i < listLen; i++) {
							JSONObject jsonSubscription = jsonSubscriptionInfoList.getJSONObject(i);
							Map<String, Object> mapInfo = checkSubscriptionStatus(apiNumber, false, true, jsonSubscription);
							if (mapInfo != null) {
								subscriptionStatusList.add(mapInfo);
							}
						}

						IAPResult tempResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
						listener.onRestoreSubscriptions(tempResult, subscriptionStatusList);
					}
					catch (JSONException e) {
						// Parsing-error code derived from the API number: apiNumber 23 gives
						// -8600000 - 23000 - 4 = -8623004, and apiNumber 10 gives -8610004.
						int code = -8600000 - (apiNumber * 1000) - 4;
						IAPResult tempResult = new IAPResult(code, e.getMessage() + " (/googleplay/verify)");
						listener.onRestoreSubscriptions(tempResult, new ArrayList<Map<String, Object>>());
					}
				} else {
					IAPResult tempResult = new IAPResult(resultCode, resultMessage);
					if (resultCode == -999) {
						int code = -8600000 - (apiNumber * 1000) - 4;
						tempResult = new IAPResult(code, "JSON parsing exception (/googleplay/verify)");
					}

					listener.onRestoreSubscriptions(tempResult, new ArrayList<Map<String, Object>>());
				}
			}
		});
	}

	/**
	 * Validates one server record and returns a copy of all its keys, or null at the first missing
	 * field. Status-API records need groupId, groupLevel, itemId, storeType, productId,
	 * originalPurchaseToken, gameCode and playerId; hasOldApiField requires nonzero startDate and
	 * expiresDate; every record needs a non-empty subscriptionState and a boolean autoRenew. Log
	 * codes join "-86", apiNumber and a suffix, so apiNumber 21 with no groupId logs "-8621101".
	 */
	private Map<String, Object> checkSubscriptionStatus(final int apiNumber, boolean isSubscriptionStatusApi, boolean hasOldApiField, JSONObject subscription)
	{
		if (isSubscriptionStatusApi) {
			if (TextUtils.isEmpty(subscription.optString("groupId", ""))) {
				Log.e(TAG, "-86" + apiNumber + "101 : groupId is invalid.");
				return null;
			}

			// Only presence is checked; replaceSubscriptions later reads this value with getInt.
			if (!subscription.has("groupLevel")) {
				Log.e(TAG, "groupLevel is invalid.");
				return null;
			}

			if (TextUtils.isEmpty(subscription.optString("itemId", ""))) {
				Log.e(TAG, "-86" + apiNumber + "118 : itemId is invalid.");
				return null;
			}

			if (TextUtils.isEmpty(subscription.optString("storeType", ""))) {
				Log.e(TAG, "-86" + apiNumber + "103 : storeType is invalid.");
				return null;
			}

			if (TextUtils.isEmpty(subscription.optString("productId", ""))) {
				Log.e(TAG, "-86" + apiNumber + "102 : productId is invalid.");
				return null;
			}

			if (TextUtils.isEmpty(subscription.optString("originalPurchaseToken", ""))) {
				Log.e(TAG, "-86" + apiNumber + "104 : originalPurchaseToken is invalid.");
				return null;
			}

			if (TextUtils.isEmpty(subscription.optString("gameCode", ""))) {
				Log.e(TAG, "-86" + apiNumber + "120 : gameCode is invalid.");
				return null;
			}

			if (TextUtils.isEmpty(subscription.optString("playerId", ""))) {
				Log.e(TAG, "-86" + apiNumber + "108 : playerId is invalid.");
				return null;
			}
		}

		if (hasOldApiField) {
			// optLong returns the fallback 0 when the key is missing or not a number, so a
			// missing, zero or non-numeric date is rejected alike.
			if (subscription.optLong("startDate", 0L) == 0L) {
				Log.e(TAG, "-86" + apiNumber + "112 : startDate is invalid.");
				return null;
			}

			if (subscription.optLong("expiresDate", 0L) == 0L) {
				Log.e(TAG, "-86" + apiNumber + "113 : expiresDate is invalid.");
				return null;
			}
		}

		if (TextUtils.isEmpty(subscription.optString("subscriptionState", ""))) {
			Log.e(TAG, "-86" + apiNumber + "111 : subscriptionState is invalid.");
			return null;
		}

		try {
			// The value is only checked here; a value that is not a boolean throws and rejects the
			// record.
			subscription.getBoolean("autoRenew");
		}
		catch (JSONException e) {
			Log.e(TAG, "-86" + apiNumber + "115 : autoRenew is invalid.");
			return null;
		}

		Map<String, Object> map = new HashMap<>();

		// Values keep their JSON types, which is why callers cast fields such as playerId and
		// productId to String.
		Iterator<String> iterator = subscription.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				map.put(key, subscription.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return map;
	}

	/**
	 * Queues the replacement launch; as with purchase, the listener is stored only when the
	 * runnable runs.
	 */
	private void replaceSubscriptions(final Activity activity, final JSONObject purchaseData, final OnReplaceSubscriptionsListener listener)
	{
		runOrPutOperation(new Runnable() {
			@Override
			public void run() {
				replaceSubscriptionsListener = listener;

				Intent intent = new Intent(activity, GooglePlayIAP.class);
				intent.putExtra("itemInfo", purchaseData.toString());
				intent.putExtra("requestType", "replaceSubscriptions");

				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Steps: cached-status checks, find the owned googleplay subscription in the same group, log
	 * the request, verify the new and old product ids on the server with apiNumber 23, confirm the
	 * old subscription belongs to the current player with the same originalPurchaseToken, then
	 * queue a purchase carrying oldSku, oldPurchaseToken and prorationMode.
	 */
	public void replaceSubscriptions(final Activity activity, final PurchaseData purchaseData, final long requestId, final OnReplaceSubscriptionsListener listener)
	{
		final PurchaseImpl purchase = new PurchaseImpl(requestId, purchaseData.getProductId());
		if (mBillingManager == null) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
			listener.onReplaceSubscriptions(result, purchase);
			return;
		}

		final List<JSONObject> statusList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());
		if (statusList == null) {
			IAPResult result = new IAPResult(-8623120, "subscriptionStatusList is null. Please call getSubscriptionStatus.");
			listener.onReplaceSubscriptions(result, purchase);
			return;
		}

		// An empty cache means no group product is owned, unlike null, which means the status was
		// not fetched.
		if (statusList.size() == 0) {
			Log.d(TAG, "subscriptionStatusJsonList.size() == 0");
			IAPResult result = new IAPResult(-8623126, "Any product of the group is not owned.");
			listener.onReplaceSubscriptions(result, purchase);
			return;
		}

		JSONObject oldSubscription = null;
		for (JSONObject subscription : statusList) {
			// A missing itemId reads as "" here, so nothing throws; an item match with another
			// state moves on to the next entry and is never checked as a group match.
			if (subscription.optString("itemId", "").equals(purchaseData.getItemId())) {
				if (!subscription.has("subscriptionState") || (subscription.optString("subscriptionState").equals("active") || subscription.optString("subscriptionState").equals("lapse"))) {
					if (subscription.optString("storeType", "").equals("googleplay")) {
						IAPResult result = new IAPResult(-8623128, "This product is owned.");
						listener.onReplaceSubscriptions(result, purchase);
					}
					else {
						IAPResult result = new IAPResult(-8623130, "This product is owned. (Another store)");
						listener.onReplaceSubscriptions(result, purchase);
					}
					return;
				}
			}
			else {
				// The first group match decides the outcome: another store ends with a market
				// code, a googleplay entry not active or lapse ends as not owned, otherwise it
				// becomes the old subscription and the loop stops, so entries after it are not
				// examined.
				if (subscription.optString("groupId", "").equals(purchaseData.getSubscriptionGroupId())) {
					if (subscription.optString("storeType", "").equals("googleplay")) {
						if (subscription.has("subscriptionState") && (subscription.optString("subscriptionState").equals("active") || subscription.optString("subscriptionState").equals("lapse"))) {
							oldSubscription = subscription;
						}
						else {
							Log.d(TAG, "oldSku is expired");
							IAPResult result = new IAPResult(-8623126, "Any product of the group is not owned.");
							listener.onReplaceSubscriptions(result, purchase);
							return;
						}
					}
					else {
						IAPResult result = new IAPResult(-8623131, "Can't upgrade/downgrade in this market.");
						listener.onReplaceSubscriptions(result, purchase);
						return;
					}
					break;
				}
			}
		}

		// No entry of the requested group was found in the cache.
		if (oldSubscription == null) {
			Log.d(TAG, "oldSubscription is null");
			IAPResult result = new IAPResult(-8623126, "Any product of the group is not owned.");
			listener.onReplaceSubscriptions(result, purchase);
			return;
		}

		final JSONObject oldSubscriptionJson = oldSubscription;
		// send Log
		LogManager.sendReplaceSubscriptionsRequestLog(ActivityManager.getInstance().getApplicationContext(), Long.toString(requestId), oldSubscriptionJson.optString("productId"), purchaseData.getProductId());
		List<String> groupProductIds = new ArrayList<String>();
		groupProductIds.add(purchaseData.getProductId());
		groupProductIds.add(oldSubscriptionJson.optString("productId"));

		// Verification is limited to the new and old product ids, with apiNumber 23 shaping its
		// error codes.
		restoreSubscriptions(23, groupProductIds, new OnRestoreSubscriptionsListener() {
			@Override
			public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> list) {
				if (!result.isSuccess()) {
					IAPResult tempResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
					listener.onReplaceSubscriptions(tempResult, null);
					return;
				}

				// The store account has nothing verifiable for either product.
				if (list == null || list.size() == 0) {
					Log.d(TAG, "Subscription verify result is empty.");
					IAPResult tempResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
					listener.onReplaceSubscriptions(tempResult, purchase);
					return;
				}

				String oldOriginalPurchaseToken = oldSubscriptionJson.optString("originalPurchaseToken");
				boolean canReplace = false;
				String playerId = SessionImpl.getInstance().getPlayerID();
				// Entries without playerId or state are ignored. For the current player, the first
				// entry with the old productId decides: active or lapse with the same
				// originalPurchaseToken allows the replacement, anything else fails. Another
				// player's active or lapse entry in the same group fails at once, so a failing
				// entry placed before the matching one ends the flow.
				for (Map<String, Object> map : list) {
					String verifyPlayerId = null;
					String verifySubscriptionState = null;

					if (map.containsKey("playerId")) {
						verifyPlayerId = (String)map.get("playerId");
					}

					if (map.containsKey("subscriptionState")) {
						verifySubscriptionState = (String)map.get("subscriptionState");
					}

					if (!TextUtils.isEmpty(verifyPlayerId) && !TextUtils.isEmpty(verifySubscriptionState)) {
						String verifyProductId = null;
						String verifyOriginalPurchaseToken = null;
						String verifyGroupId  = null;

						if (map.containsKey("productId")) {
							verifyProductId = (String)map.get("productId");
						}

						if (map.containsKey("originalPurchaseToken")) {
							verifyOriginalPurchaseToken = (String)map.get("originalPurchaseToken");
						}

						if (map.containsKey("groupId")) {
							verifyGroupId = (String)map.get("groupId");
						}

						if (verifyPlayerId.equals(playerId)) {
							if (!TextUtils.isEmpty(verifyProductId) && verifyProductId.equals(oldSubscriptionJson.optString("productId"))) {
								if (verifySubscriptionState.equals("active") || verifySubscriptionState.equals("lapse")) {
									if (!TextUtils.isEmpty(verifyOriginalPurchaseToken) && verifyOriginalPurchaseToken.equals(oldOriginalPurchaseToken)) {
										canReplace = true;
										break;
									}
									else {
										Log.d(TAG, "The owner of oldSubscription isn't now playerId.");
										IAPResult tempResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
										listener.onReplaceSubscriptions(tempResult, purchase);
										return;
									}
								}
								else {
									Log.d(TAG, "oldSubscription");
									IAPResult tempResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
									listener.onReplaceSubscriptions(tempResult, purchase);
									return;
								}
							}
						}
						else if (!TextUtils.isEmpty(verifyGroupId) && verifyGroupId.equals(purchaseData.getSubscriptionGroupId())) {
							if (verifySubscriptionState.equals("active") || verifySubscriptionState.equals("lapse")) {
								IAPResult tempResult = new IAPResult(-8623127, "One of the group\u2019s products is already owned. (Another PID)");
								listener.onReplaceSubscriptions(tempResult, purchase);
								return;
							}
						}
					}
				} // end of for

				// No verified entry showed the old product owned by the current player.
				if (!canReplace) {
					Log.d(TAG, "canReplace is false.");
					IAPResult tempResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
					listener.onReplaceSubscriptions(tempResult, purchase);
					return;
				}

				JSONObject jsonPurchaseData = new JSONObject();
				try {
					jsonPurchaseData = new JSONObject(purchaseData.toJSONString());
					jsonPurchaseData.put("oldSku", oldSubscriptionJson.getString("productId"));
					jsonPurchaseData.put("oldPurchaseToken", oldSubscriptionJson.optString("purchaseToken"));

					// upgrade to a higher group level
					if (oldSubscriptionJson.getInt("groupLevel") < purchaseData.getSubscriptionGroupLevel()) {
						// Old groupLevel 1 and new level 2 gives 4; equal levels such as 2 and 2
						// give 2, the same value as a lower new level.
						jsonPurchaseData.put("prorationMode", 4);
					}
					else {
						jsonPurchaseData.put("prorationMode", 2);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				replaceSubscriptions(activity, jsonPurchaseData, listener);
			}
		});
	}

	/**
	 * Fetches the status list, validates each record with the status-API rules under apiNumber 21,
	 * and caches the kept records for the current player. Every failure path caches null, so
	 * purchase and replaceSubscriptions report the missing-status code until a fetch succeeds.
	 */
	public void getSubscriptionStatus(final OnGetSubscriptionStatusListener listener)
	{
		Network network = new Network();
		network.sendSubscriptionStatus("", new OnSubscriptionStatusCallback() {
			@Override
			public void onSubscriptionStatus(int resultCode, String resultMessage, String content) {
				try {
					if (resultCode == 0) {
						JSONObject resultObj = new JSONObject(content);
						JSONArray jsonSubscriptionInfoList = resultObj.getJSONObject("resultData").getJSONArray("subscriptions");
						List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();

						int listLen = jsonSubscriptionInfoList.length();
						for (int i = 0; i < listLen; i++) {
							JSONObject jsonSubscription = jsonSubscriptionInfoList.getJSONObject(i);
							Map<String, Object> mapInfo = checkSubscriptionStatus(21, true, false, jsonSubscription);
							if (mapInfo != null) {
								subscriptionStatusList.add(mapInfo);
							}
						}

						DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), subscriptionStatusList);

						IAPResult tempResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
						listener.onGetSubscriptionStatus(tempResult, subscriptionStatusList);
					}
					else {
						IAPResult result = new IAPResult(resultCode, resultMessage);
						if (resultCode == -999) {
							result = new IAPResult(-8621004, "Json parsing fail");
						}
						DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), null);
						listener.onGetSubscriptionStatus(result, new ArrayList<Map<String, Object>>());
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID(), null);
					IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
					listener.onGetSubscriptionStatus(result, new ArrayList<Map<String, Object>>());
				}
			}
		});
	}

	/**
	 * Queues the runnable if an operation is in progress; otherwise marks one in progress and runs
	 * it on the calling thread.
	 */
	private void runOrPutOperation(Runnable runnable)
	{
		if (isOnProceess.get()) {
			try {
				blockingQueue.put(runnable);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else {
			isOnProceess.set(true);
			runnable.run();
		}
	}

	/**
	 * Runs the next queued runnable on this thread and leaves the flag set, clearing it only when
	 * the queue is empty. With A running and B and C queued, resetting after A runs B, after B
	 * runs C, and after C clears the flag.
	 */
	private void takeOrStopOperation()
	{
		if (blockingQueue.size() > 0) {
			try {
				blockingQueue.take().run();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else {
			isOnProceess.set(false);
		}
	}

	/**
	 * Returns a fixed label for this billing implementation.
	 */
	public String getIapSdkVersion()
	{
		return "PlayBilling";
	}
}
