/*
 * An activity that answers an incoming deep link by sending a result link back to the caller and
 * then closing. onCreate reads the query parameters of the launching intent and always replies
 * with a NO_SUPPORTED_API result. The reply's scheme is "nm" plus the gameCode parameter. Its
 * authority and path come from the callbackUri parameter, and resultCode and resultMsg are
 * appended. The activity finishes in every case.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.refer.IAPResult;

@Deprecated
public class DeepLinkProxy extends Activity {
	private static final String TAG = "DeepLinkProxy";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "DeepLinkProxy onCreate");

		super.onCreate(savedInstanceState);

		Map<String, String> params = new HashMap<String, String>();
		// Nothing in onCreate changes this result, so every reply reports NO_SUPPORTED_API.
		IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);

		Intent intent = getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				params = getQueryParameters(uri);
			}
		}

		// With no intent or no data, params stays empty, so sendDeepLink logs invalid params and
		// finishes.
		sendDeepLink(params, result, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "DeepLinkProxy onDestroy");
	}

	public Map<String, String> getQueryParameters(Uri uri) {
		Map<String, String> params = new HashMap<String, String>();
		// getQueryParameterNames throws for a non-hierarchical URI; the catch then returns
		// whatever was collected, possibly nothing. For a repeated key, getQueryParameter gives
		// its first value.
		try {
			Set<String> keys = uri.getQueryParameterNames();
			for (String key : keys) {
				params.put(key, uri.getQueryParameter(key));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	private void sendDeepLink(Uri uri, IAPResult result) {

	}

	private void sendDeepLink(Map<String, String> params, IAPResult result, Map<String, String> extraParams) {
		try {
			final String gameCode = params.get(ProxyConstants.DEEPLINK_QSTR__GAME_CD);
			final String cbUri = params.get(ProxyConstants.DEEPLINK_QSTR__CB_URI);

			// Both gameCode and callbackUri are required; if either is missing, nothing is sent.
			if (!TextUtils.isEmpty(gameCode) && !TextUtils.isEmpty(cbUri)) {
				Uri.Builder builder = new Uri.Builder();
				// gameCode "abc" gives the scheme "nmabc".
				String newUri = ProxyConstants.DEEPLINK_PREFIX__NM_SCHEME + gameCode;
				builder.scheme(newUri);

				builder = setCallbackUri(builder, cbUri);
				builder.appendQueryParameter(ProxyConstants.DEEPLINK_QSTR__RESULT, Integer.toString(result.getResponse()));
				builder.appendQueryParameter(ProxyConstants.DEEPLINK_QSTR__RESULT_MSG, result.getMessage());

				if (extraParams != null && extraParams.size() > 0) {
					Set<String> keys = extraParams.keySet();
					for (String key : keys) {
						builder.appendQueryParameter(key, extraParams.get(key));
					}
				}

				Uri uri = builder.build();
				Log.d(TAG, "sendDeepLink : " + uri.toString());

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(uri);
				startActivity(intent);
			} else {
				Log.d(TAG, "sendDeepLink fail : invalid params");
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the activity whether sending succeeded, was skipped or
			// threw.
			Log.d(TAG, "finish DeepLinkProxy Activity : " + isFinishing());

			finish();
		}
	}

	/**
	 * The string is split at its first '/'. "host/a/b" gives authority "host" and path "a/b". "/a"
	 * sets only the path, and "host/" sets only the authority. A string with no slash becomes the
	 * whole authority.
	 */
	private Uri.Builder setCallbackUri(Uri.Builder builder, String uri) {
		String authority = uri;
		String path = "";

		if(uri.contains("/")){
			authority = uri.substring(0, uri.indexOf('/'));
			path = uri.substring(uri.indexOf('/') + 1, uri.length());

			if(!TextUtils.isEmpty(authority)){
				builder.authority(authority);
			}

			if(!TextUtils.isEmpty(path)){
				builder.path(path);
			}
		}else{
			builder.authority(authority);
		}

		return builder;
	}
}
