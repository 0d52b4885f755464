/*
 * Builds custom-scheme URIs for purchase requests and game callbacks, and launches them. Schemes
 * are a prefix ("nm" or "nmiap") plus the configured game code, so every builder depends on
 * ConfigurationImpl. startDeepLink routes URIs with the game scheme to ActivityManager.onNewIntent
 * in-process and sends any other scheme to startActivity as an ACTION_VIEW intent. Several
 * builders copy caller parameters into the query but skip empty keys and keys that would clash
 * with their own.
 */
package com.zalvovan.uiview.tos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;

import java.util.Map;
import java.util.Set;

public class TosDeepLinkManager {

	private static final String TAG = TosDeepLinkManager.class.getName();

	public static Uri getPurchaseUri(String trackingId, String productCode) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getIAPScheme());
		builder.authority("purchase");

		builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
		builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
		builder.appendQueryParameter("productCode", productCode);
		builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
		builder.appendQueryParameter("trackingId", trackingId);
		builder.appendQueryParameter("pMode", "WV");

		builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

		// Each cached extension entry is appended after the fixed parameters. appendQueryParameter
		// adds rather than replaces, so a matching name would appear twice.
		Set<String> hs = NetworkExtensionCache.getInstance().keySet();
		if (hs != null) {
			for (String key : hs) {
				builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
			}
		}
		// worldId is added only when the session has a non-empty one.
		String worldId = SessionImpl.getInstance().getWorld();
		if(!TextUtils.isEmpty(worldId)) {
			builder.appendQueryParameter("worldId", worldId);
		}

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	public static Uri getRewardedUri() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme());
		builder.authority("app.event.manager");
		builder.path("purchase");

		builder.appendQueryParameter("resultCode", "0");

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	public static Uri getParentCanceledUri() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme());
		builder.authority("app.event.manager");
		builder.path("coppa/resetsession");

		return builder.build();
	}

	/**
	 * Produces "<scheme>://<authority>/callback" with no query.
	 */
	public static Uri getCallbackUri(String authority) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme());
		builder.authority(authority);
		builder.path("callback");

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	public static Uri getCloseUri(String authority) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme());
		builder.authority(authority);
		builder.path("close");

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	/**
	 * Keeps the existing path and query and appends close=termsofservice; an existing "close"
	 * parameter is not replaced.
	 */
	public static Uri appendClose(String uriStr) {
		Uri.Builder builder = Uri.parse(uriStr).buildUpon();
		builder.appendQueryParameter("close", "termsofservice");
		Uri uri = builder.build();

		Log.i(TAG, uri.toString());
		return uri;
	}

	public static Uri appendCallback(String uriStr, String callbackUri) {
		Uri.Builder builder = Uri.parse(uriStr).buildUpon();
		builder.appendQueryParameter("callback", callbackUri);
		Uri uri = builder.build();

		Log.i(TAG, uri.toString());
		return uri;
	}

	public static Uri getLimitLevelUri(String authority, int level, Map<String, String> params) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme())
				.authority(authority)
				.path("buylimit")
				.appendPath("level")
				.appendQueryParameter("result", String.valueOf(level));

		if (params != null && params.size() > 0) {
			Set<String> keys = params.keySet();
			for (String key : keys) {
				if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host"))
					builder.appendQueryParameter(key, params.get(key));
			}
		}

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	/**
	 * location is always TermsOfService.BUY_LIMIT and level is omitted when null. Caller keys
	 * "location" and "showResult" (any case) are skipped so they cannot add second values.
	 */
	public static Uri getShowResultCallbackUri(String authority, String viewState, String level, Map<String, String> params) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme())
				.authority(authority)
				.path("showResult")
				.appendQueryParameter("location", String.valueOf(TermsOfService.BUY_LIMIT))
				.appendQueryParameter("viewState", viewState);
		if (level != null) {
			builder.appendQueryParameter("level", level);
		}

		if (params != null && params.size() > 0) {
			Set<String> keys = params.keySet();
			for (String key : keys) {
				if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("location") && !key.equalsIgnoreCase("showResult"))
					builder.appendQueryParameter(key, params.get(key));
			}
		}

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	/**
	 * The result is the string "true" or "false".
	 */
	public static Uri getIsShowUri(String authority, boolean visible, Map<String, String> params) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getScheme())
				.authority(authority)
				.path("buylimit")
				.appendPath("isshow")
				.appendQueryParameter("result", String.valueOf(visible));

		if (params != null && params.size() > 0) {
			Set<String> keys = params.keySet();
			for (String key : keys) {
				if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host"))
					builder.appendQueryParameter(key, params.get(key));
			}
		}

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());
		return uri;
	}

	public static void startDeepLink(Uri uri) {
		Intent webIntent = new Intent();
		webIntent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the non-game branch starts the activity from the application
		// context.
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		webIntent.setData(uri);

		// Case-sensitive match. A URI without a scheme makes getScheme() return null and this line
		// throw.
		if (uri.getScheme().equals(getScheme())) {
			ActivityManager.getInstance().onNewIntent(webIntent);
		} else {
			Context context = ActivityManager.getInstance().getApplicationContext();
			// If no app handles the URI, the exception is printed and nothing is launched.
			try {
				context.startActivity(webIntent);
			} catch(ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getScheme() {
		return "nm" + ConfigurationImpl.getInstance().getGameCode();
	}

	public static String getIAPScheme() {
		return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
	}
}
