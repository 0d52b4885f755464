/*
 * Builds deep-link URIs whose scheme is "nm" followed by the configured game code, and sends them
 * as ACTION_VIEW intents. A link carrying that scheme goes to ActivityManager.onNewIntent. Any
 * other link is started from the application context. The string-based startDeepLink turns an
 * ampersand-separated query string into parameters, drops excluded keys, and passes the built URI
 * to the Uri overload. The purchase-result and reward builders only log and return their URI; they
 * do not send it.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.Uri.Builder;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public class IAPDeepLinkManager {
	private static final String TAG = IAPDeepLinkManager.class.getName();

	/**
	 * implicit intent 로 전달
	 * @param uri
	 */
	public static void startDeepLink(Uri uri) {
		if (uri == null)
			return;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);

		// With game code "abc" the scheme is "nmabc". A URI with that scheme goes to
		// ActivityManager; any other scheme goes to the system.
		if (uri.getScheme().equals(getScheme())) {
			ActivityManager.getInstance().onNewIntent(intent);
		} else {
			Context context = ActivityManager.getInstance().getApplicationContext();

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No activity handles the link, so it is logged and dropped without telling the
				// caller.
				e.printStackTrace();
			}
		}
	}

	/**
	 * implicit intent(deeplink) 생성
	 * @param uriAuthority
	 * @param uriPath
	 * @param uriQstr
	 * @param exceptionUriKeys
	 */
	public static void startDeepLink(String uriAuthority, String uriPath, String uriQstr, Set<String> exceptionUriKeys) {
		final String uriScheme = getScheme();

		// A HashMap does not keep the order of uriQstr, and a repeated key keeps only its last
		// value.
		Map<String, String> paramMap = new HashMap<String, String>();
		Builder builder = new Builder();
		builder.scheme(uriScheme);
		builder.authority(uriAuthority);
		builder.path(uriPath);

		// Keys in exceptionUriKeys are left out of the URI; a null or empty set keeps every pair.
		if (exceptionUriKeys != null && exceptionUriKeys.size() > 0) {
			for (String query : uriQstr.split("&")) {
				// A limit of 2 keeps any later '=' in the value, so "k=a=b" gives key "k" and
				// value "a=b". Each pair needs an '=' because split[1] is read.
				String[] split = query.split("=", 2);
				if (!exceptionUriKeys.contains(split[0])) {
					paramMap.put(split[0], split[1]);
				}
			}
		} else {
			for (String query : uriQstr.split("&")) {
				String[] split = query.split("=", 2);
				paramMap.put(split[0], split[1]);
			}
		}

		if (paramMap.size() > 0) {
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());

		startDeepLink(uri);
	}

	public static String getScheme() {
		return "nm" + ConfigurationImpl.getInstance().getGameCode();
	}

	/**
	 * build uri
	 * @param uriAuthority
	 * @param result
	 * @param productCode
	 */
	public static Uri getPurchaseResultUri(String uriAuthority, IAPResult result, String productCode) {
		Builder builder = new Builder();
		builder.scheme(getScheme());
		builder.authority(uriAuthority);
		builder.path("purchaseResult");
		builder.appendQueryParameter("resultCode", String.valueOf(result.getResponse()));
		builder.appendQueryParameter("resultMessage", result.getMessage());
		builder.appendQueryParameter("productCode", productCode);

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());

		return uri;
	}

	public static Uri getRewardUri() {
		Builder builder = new Builder();
		builder.scheme(getScheme());
		builder.authority("app.event.manager");
		builder.path("reward");

		Uri uri = builder.build();
		Log.i(TAG, uri.toString());

		return uri;
	}
}
