/*
 * Static helpers for string values in Android SharedPreferences. create picks a named private file
 * or the app's default preferences. Each of read, clear and update takes either an existing
 * SharedPreferences or a Context plus file name, which it resolves through create first. A null
 * Context or SharedPreferences makes read return null and makes clear or update return false.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class PreferencesManager
{
	/**
	 * A null or empty name selects the default preferences file, so passing null and passing ""
	 * act the same.
	 */
	public static SharedPreferences create(Context context, String preference)
	{
		if (context == null)   { return null; }
		
		if (!TextUtils.isEmpty(preference))
		{
			return context.getSharedPreferences(preference, Context.MODE_PRIVATE);
		}
		else
		{
			return PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
	
	public static String read(SharedPreferences pref, String key)
	{
		if (pref != null)
		{
			// A key that was never written reads as "", which differs from the null returned when
			// there is no preferences object.
			return pref.getString(key, "");
		}
		
		return null;
	}
	
	public static String read(Context context, String preference, String key)
	{
		SharedPreferences pref = create(context, preference);
		if (pref != null)
		{
			return pref.getString(key, "");
		}
		
		return null;
	}
	
	public static boolean clear(SharedPreferences pref, String key)
	{
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			// Clearing stores "" instead of removing the key, so a later read matches a
			// never-written key; commit writes synchronously before true is returned.
			edit.putString(key, "");
			edit.commit();
			
			return true;
		}
		
		return false;
	}
	
	public static boolean clear(Context context, String preference, String key)
	{
		SharedPreferences pref = create(context, preference);
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(key, "");
			edit.commit();
			
			return true;
		}
		
		return false;
	}
	
	public static boolean update(SharedPreferences pref, String key, String value)
	{
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(key, value);
			edit.commit();
			
			return true;
		}
		
		return false;
	}
	
	public static boolean update(Context context, String preference, String key, String value)
	{
		SharedPreferences pref = create(context, preference);
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(key, value);
			edit.commit();
			
			return true;
		}
		
		return false;
	}
	
}
