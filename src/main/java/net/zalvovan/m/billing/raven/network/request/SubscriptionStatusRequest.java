/*
 * Queries subscription status by GET for the current session's player. The query holds the player
 * ID and game token from the session singleton, the game code from the configuration singleton,
 * and an optional group ID. setParameters must run first so the query map exists. send turns the
 * HttpAsyncTask outcome into a code and a message and posts them, with the raw body, to an
 * OnSubscriptionStatusCallback on the calling thread's looper, or on the main looper if there is
 * none.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStatusRequest
{
	private static final String TAG = "SUBSCRIPTION_STATUS";
	
	private final String url;
	private final OnSubscriptionStatusCallback callback;
	private Map<String, String> content;
	
	
	public SubscriptionStatusRequest(String url, OnSubscriptionStatusCallback listener)
	{
		this.url = url;
		this.callback = listener;
	}
	
	public void setParameters(String groupId)
	{
		content = new HashMap<String, String>();
		
		try {
			content.put("playerId", SessionImpl.getInstance().getPlayerID());
			content.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
			content.put("gameToken", SessionImpl.getInstance().getGameToken());
			
			// A null or empty groupId is left out entirely rather than sent as a blank value.
			if (!TextUtils.isEmpty(groupId)) { content.put("groupId", groupId); }
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	protected int parseResult(String content)
	{
		Log.d(TAG, "server response : " + content);
		
		int errorCode = -999;
		
		if (TextUtils.isEmpty(content)){ return errorCode; }
		
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Unlike the registration request this reads "errorCode", falling back to -999 for an
			// empty body, bad JSON or a missing key.
			errorCode = jsonObject.optInt("errorCode", -999);
		} catch (JSONException je) { je.printStackTrace(); }
		
		return errorCode;
	}
	
	public void send()
	{
		Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
		
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(this.url, "GET");
		httpAsyncTask.execute(content, new HttpAsyncTask.HttpAsyncTaskListener()
		{
			@Override
			public void onReceive(Result result, String content)
			{
				int resCode = -999;
				String resMessage = "";
				
				// 1.1 서버에서 응답을 받았을 경우
				if (result.isSuccess())
				{
					resCode = parseResult(content);
					resMessage = result.getMessage();
				}
				// 1.2 서버에서 응답을 받지 못했을 경우 (HTTP Error, Time Out, Network Error, etc...)
				else
				{
					// An HTTP status takes precedence over the task's own code, so a 500 reply
					// yields resCode 500 with the Result message. Only when no status was recorded
					// do the two listed task codes get fixed messages, and any other code keeps
					// the Result message.
					if (result.getHttpStatusCode() != 0) { resCode = result.getHttpStatusCode(); resMessage = result.getMessage(); }
					else if (result.getCode() == 65540)       { resCode = result.getCode(); resMessage = "network timeout"; }
					else if (result.getCode() == 65539)    { resCode = result.getCode(); resMessage = "network unavailable"; }
					else { resCode = result.getCode(); resMessage = result.getMessage(); }
				}
				final int finalResCode = resCode;
				final String finalResMessage = resMessage;
				
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (callback != null) { callback.onSubscriptionStatus(finalResCode, finalResMessage, content); }
					}
				});
			}
		});
	}
	
}
