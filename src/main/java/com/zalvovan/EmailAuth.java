/*
 * Routes email-authentication calls to whichever implementation is registered under CHANNEL_NAME.
 * Each public method looks the channel up in ChannelManager and checks which of two implementation
 * classes it is. It then forwards the call to that class's singleton rather than to the looked-up
 * object. If nothing is registered, or the channel is neither type, the method logs an error and
 * returns a fallback value, so the channel must be registered before these calls.
 */
package com.zalvovan;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.emailauth.EmailAuthImpl;
import com.zalvovan.emailauth.EmailAuthToken;
import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.emailauth.Request;
import com.zalvovan.plugin.IChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmailAuth {

	private static final String TAG = EmailAuth.class.getName();
	/**
	 * Lookup key passed to ChannelManager; it must match the name the implementation was
	 * registered under, or every method below takes its fallback path.
	 */
	public final static String CHANNEL_NAME = "EmailAuth";
	
	public static final int SUCCESS = 0;
	public static final int CANCELED = 4;	

    public static final int MAIL_TYPE_REGISTRATION = 1;
    public static final int MAIL_TYPE_MODIFICATION = 2;

    public static final int AUTHENTICATE = 21;
    public static final int ACCOUNT_SETTING = 22;
    public static final int SET_RECOVERY_EMAIL = 23;
    
	@Deprecated
	public static final int GET_USER = 11;
	@Deprecated
	public static final int SIGN_IN = 12;
	@Deprecated
	public static final int SEND_PASSWORD_CHANGE_EMAIL = 13;
	@Deprecated
	public static final int GET_EMAIL_STATUS = 14;
	@Deprecated
	public static final int GET_PROFILE = 15;
	@Deprecated
	public static final int REFRESH_ACCESS_TOKEN = 16;
	@Deprecated
	public static final int SIGN_UP = 17;

	public static final String EXPIRED = "EXPIRED";
	public static final String NONE = "NONE";
	public static final String DONE = "DONE";
	public static final String WAIT = "WAIT";


	/**
	 * Returns whatever the chosen implementation's execute returns; -1 is returned both when no
	 * channel exists and when the channel is of an unrecognised type.
	 */
	public static int execute(Request request) {
		Log.APICalled("int EmailAuth.execute()", "");
		IChannel channel = ChannelManager.getInstance().getChannel(EmailAuth.CHANNEL_NAME);
		if (channel == null) {
			Log.e(TAG, "execute: EmailAuth is not initialized");
			return -1;
		}
		if (channel instanceof EmailAuthImpl) {
			return EmailAuthImpl.getInstance().execute(request);
		} else if (channel instanceof EmailAuthV2Impl) {
			return EmailAuthV2Impl.getInstance().execute(request);
		}
		Log.e(TAG, "execute: EmailAuth is not initialized");
		return -1;
	}

	/**
	 * Never returns null from its own fallbacks: a fresh EmailAuthToken is built when no usable
	 * channel is found.
	 */
	public static EmailAuthToken getToken() {
		Log.APICalled("EmailAuthToken EmailAuth.getToken()", "");
		IChannel channel = ChannelManager.getInstance().getChannel(EmailAuth.CHANNEL_NAME);
		if (channel == null) {
			Log.e(TAG, "execute: EmailAuth is not initialized");
			return new EmailAuthToken();
		}
		if (channel instanceof EmailAuthImpl) {
			return EmailAuthImpl.getInstance().getToken();
		} else if (channel instanceof EmailAuthV2Impl) {
			return EmailAuthV2Impl.getInstance().getToken();
		}
		Log.e(TAG, "execute: EmailAuth is not initialized");
		return new EmailAuthToken();
	}
	
	/**
	 * keySet is forwarded unchanged; without a usable channel the caller gets a new empty HashMap
	 * instead of null.
	 */
	public static Map<String, Object> getValues(Set<String> keySet) {
		Log.APICalled("Map<String, Object> EmailAuth.getValues()", "");
		IChannel channel = ChannelManager.getInstance().getChannel(EmailAuth.CHANNEL_NAME);
		if (channel == null) {
			Log.e(TAG, "getValues: EmailAuth is not initialized");
			return new HashMap<String, Object>();
		}
		if (channel instanceof EmailAuthImpl) {
			return EmailAuthImpl.getInstance().getValues(keySet);
		} else if (channel instanceof EmailAuthV2Impl) {
			return EmailAuthV2Impl.getInstance().getValues(keySet);
		}
		Log.e(TAG, "getValues: EmailAuth is not initialized");
		return new HashMap<String, Object>();
	}
}
