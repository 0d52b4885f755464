/*
 * Builds a form of transaction fields, posts it to the given URL, and reports a result code and
 * the raw response body to an OnRegistCallback. setParameters must run before send, because send
 * posts whatever map is in content at that moment. HttpAsyncTask does the HTTP work. The callback
 * runs on the looper of the thread that called send, or on the main looper if that thread has
 * none.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistRequest
{
	private static final String TAG = "REGIST";
	
	private final String url;
	private final OnRegistCallback callback;
	private Map<String, String> content;
	
	
	public RegistRequest(String url, OnRegistCallback listener)
	{
		this.url = url;
		this.callback = listener;
	}
	
	public void setParameters(TransactionData data)
	{
		// The map is rebuilt on each call, so nothing carries over between calls; with null data
		// an empty map is sent.
		content = new HashMap<String, String>();
		
		if (data != null)
		{
			try {
				content.put("storeType", data.getStoreType());
				content.put("gameCode", data.getGameCode());
				content.put("userType", data.getPlatformCode());
				content.put("userKey", data.getPlatformId());
				content.put("itemId", data.getItemId());
				content.put("worldId", data.getWorldId());
				content.put("modeFlag", data.getModeFlag());
				
				Map<String, String> params = data.getParams();
				if (params != null)
				{
					// Extra params are copied last, so a key such as "gameCode" in them replaces
					// the value from the dedicated getter.
					for (Map.Entry<String, String> entry : params.entrySet())
					{
						content.put(entry.getKey(), entry.getValue());
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	protected int parseResult(String content)
	{
		Log.d(TAG, "server response : " + content);
		
		// -999 comes back for an empty body, unparseable JSON or a body without "resCode"; for
		// example {"resCode":0} yields 0.
		int errorCode = -999;
		
		if (TextUtils.isEmpty(content)){ return errorCode; }
		
		try {
			JSONObject jsonObject = new JSONObject(content);
			errorCode = jsonObject.optInt("resCode", -999);
		} catch (JSONException je) { je.printStackTrace(); }
		
		return errorCode;
	}
	
	public void send()
	{
		Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
		
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(this.url, "POST");
		httpAsyncTask.execute(content, new HttpAsyncTask.HttpAsyncTaskListener()
		{
			@Override
			public void onReceive(Result result, String content)
			{
				int resCode = -999;
				
				// 1.1 서버에서 응답을 받았을 경우
				if (result.isSuccess())
				{
					resCode = parseResult(content);
				}
				// 1.2 서버에서 응답을 받지 못했을 경우 (HTTP Error, Time Out, Network Error, etc...)
				else
				{
					// Without a server response the Result's own code is passed on instead of a
					// parsed one, and the callback still receives the raw content.
					resCode = result.getCode();
				}
				final int finalResCode = resCode;
				
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (callback != null) { callback.onRegist(finalResCode, content); }
					}
				});
			}
		});
	}
	
}
