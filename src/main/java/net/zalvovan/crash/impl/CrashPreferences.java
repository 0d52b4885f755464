/*
 * Lazily created singleton wrapping a private SharedPreferences file; init opens it once and
 * removes three stored keys, and getUserName reads the saved user name, giving an empty string
 * until init has run.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Internal preference stored for crash handler.
 */
@Deprecated
public class CrashPreferences {
	
	private static class InstanceHolder {
		private static CrashPreferences instance = null;
	}
	
	public static CrashPreferences getInstance() {
		if (null == InstanceHolder.instance) {
			InstanceHolder.instance = new CrashPreferences();
		}
		
		return InstanceHolder.instance;
	}
	
	private SharedPreferences preferences;
	
	@Deprecated
	public void init(Context context) {
		if (context == null)
			return;
		
		// Later init calls do nothing, so the key removal happens once per process.
		if (preferences == null) {
			preferences = context.getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("CrashReport.LastCrashPopup");
			editor.remove("CrashReport.Logging");
			editor.remove("CrashReport.Immediately");
			editor.commit();
		}
	}
	
	@Deprecated
	public String getUserName() {
		String result = "";
		
		if (null != preferences) {
			result = preferences.getString("CrashReport.UserName", "");
		}
		
		return result;
	}
}
