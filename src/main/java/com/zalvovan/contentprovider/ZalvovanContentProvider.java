/*
 * Serves diagnostic commands through insert(): the Uri path picks a command, matched without
 * regard to case, and the reply comes back as the returned Uri rather than as a row. Reports (SDK
 * version, merged configuration, trace log) are Base64 text wrapped in a Uri, while set and reset
 * commands return plain Success or Fail text. Configuration reads and writes go through
 * ConfigurationDataManager, and trace log reads and writes go through LogImpl, both using the
 * provider's Context. Query, update, delete and getType do no work.
 */
package com.zalvovan.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.storage.ConfigurationDataManager;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

public class ZalvovanContentProvider extends ContentProvider {

	private String TAG = "ZalvovanContentProvider";

	/**
	 * These are compared with Uri.getPath(), which excludes the authority and the query string.
	 */
	private final String CONFIGURATION_RESET 	= "/configuration/reset";
	private final String CONFIGURATION_SET 	= "/configuration/set";
	private final String CONFIGURATION_GET 	= "/configuration/get";
	private final String SDKVERSION_GET 	= "/sdkVersion/get";
	private final String TRACELOG_GET 	= "/traceLog/get";
	private final String TRACELOG_RESET 	= "/traceLog/reset";

	public ZalvovanContentProvider() {
	}

	/**
	 * Always -1, since nothing is deleted here; update does the same.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return -1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if(uri == null) {
			Log.w(TAG, "uri is null");
			return null;
		}

		String path = uri.getPath();
		Log.d(TAG, "path " + path);
		if(TextUtils.isEmpty(path)) {
			Log.w(TAG, "path is null or emphy");
			return null;
		}

		if(path.equalsIgnoreCase(SDKVERSION_GET)) {
			Log.v(TAG, "Request get sdkVersion");
			return makeSDKVersionUri();
		} else if(path.equalsIgnoreCase(CONFIGURATION_GET)) {
			Log.v(TAG, "Request get congifuration");
			return makeConfigurationUri();
		} else if(path.equalsIgnoreCase(TRACELOG_GET)) {
			Log.v(TAG, "Request get traceLog");
			return getTraceLog();
		} else if(path.equalsIgnoreCase(CONFIGURATION_RESET)) {
			Log.v(TAG, "Request congifuration reset");
			return resetConfiguration();
		} else if(path.equalsIgnoreCase(TRACELOG_RESET)) {
			Log.v(TAG, "Request traceLog reset");
			return resetTraceLog();
		} else if(path.equalsIgnoreCase(CONFIGURATION_SET)) {
			Log.v(TAG, "Request set congifuration");
			// The set command takes its payload from the raw query string, e.g.
			// /configuration/set?zone=a&useLog=true&useTraceLog=false.
			return setConfiguration(uri.getQuery());
		}

		// Any path not listed above yields null.
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return -1;
	}

	private Uri makeSDKVersionUri() {

		Context context = getContext();

		StringBuilder sb = new StringBuilder();
		// Lines are key:value pairs separated by newlines; package details are added only if the
		// package lookup succeeds.
		sb.append("netmarbles:").append(Configuration.getSDKVersion());
		sb.append("\ngameCode:").append(Configuration.getGameCode());
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("\npackageName:").append(packageInfo.packageName);
			sb.append("\nversionCode:").append(String.valueOf(packageInfo.versionCode));
			sb.append("\nversionName:").append(String.valueOf(packageInfo.versionName));
		} catch (Exception e) {
			System.out.println("versionName Fail - " + e.getMessage());
		}

		try {
			// The IAP line is added only if this class and its static getVersion can be found and
			// invoked; any failure is silently skipped.
			Method getVersionMethod = Class.forName(
					"net.zalvovan.m.billing.raven.refer.IAP").getDeclaredMethod("getVersion");
			sb.append("\nIAP:").append((String) getVersionMethod.invoke(null));
		} catch (Exception e) {

		}
		Log.v(TAG, "sdk version : " + sb);
		// Base64.DEFAULT wraps the output every 76 characters, and getBytes() uses the platform
		// default charset.
		return Uri.parse(Base64.encodeToString(sb.toString().getBytes(), Base64.DEFAULT));
	}

	private String loadXml(XmlPullParser parser) {
		StringBuilder sb = new StringBuilder();
		try {

			// Each start tag except properties begins a key= entry, and the following text is its
			// value, so <properties><zone>a</zone><useLog>true</useLog></properties> gives zone=a
			// and useLog=true on separate lines.
			for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if(eventType == XmlPullParser.START_TAG) {
					String key = parser.getName();
					if(key.equalsIgnoreCase("properties")) {
						continue;
					}

					// Adds a newline only between entries, so the result has no leading blank
					// line.
					if(sb.length() != 0) {
						sb.append("\n");
					}
					sb.append(key).append("=");
				} else if(eventType == XmlPullParser.TEXT) {
					String text = parser.getText();
					sb.append(text);
				}
			}
		} catch (Exception e) {
			// On a parse error, the entries gathered so far are still returned.
			Log.w(TAG, "nmconfiguration.xml file parsing fail.");
			e.printStackTrace();
		}
		return sb.toString();
	}

	private Uri makeConfigurationUri() {
		// nmconfiguration.xml + custom configuration 내용이 들어가게 됩니다.
		Context context = getContext();

		StringBuilder nmconfSB = new StringBuilder();
		nmconfSB.append("at res/xml/nmconfiguration.xml\n\n");
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no such resource exists; the header text is still sent,
		// without entries.
		int id = res.getIdentifier("nmconfiguration", "xml", packageName);
		if(id == 0) {
			Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
		} else {
			XmlResourceParser parser = res.getXml(id);
			nmconfSB.append(loadXml(parser));
		}

		String configurationStoredValue = ConfigurationDataManager.getCustomConfiguration(context);
		if(!TextUtils.isEmpty(configurationStoredValue)) {
			nmconfSB.append("\n\n");
			nmconfSB.append("at custom configuration\n\n");
			// Stored custom values are &-joined pairs, shown here one per line.
			nmconfSB.append(configurationStoredValue.replaceAll("&", "\n"));
		}
		return Uri.parse(Base64.encodeToString(nmconfSB.toString().getBytes(), Base64.DEFAULT));
	}

	private Uri getTraceLog() {
		try {
			return Uri.parse(Base64.encodeToString(LogImpl.getInstance().readTraceLog(getContext()).getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return Uri.parse(Base64.encodeToString(e.getMessage().getBytes(), Base64.DEFAULT));
		}
	}

	private Uri resetTraceLog() {
		// Writes null as the trace log content.
		LogImpl.getInstance().writeTraceLog(getContext(), null);
		return Uri.parse("Success");
	}
	
	private Uri setConfiguration(String data) {
		Log.v(TAG, "data : " + data);
		if(TextUtils.isEmpty(data)) {
			Log.w(TAG, "data is null or empty");
			return Uri.parse("Fail. cause of data is null or empty");
		} else if(!data.contains("zone") || !data.contains("useLog") || !data.contains("useTraceLog")){
			Log.w(TAG, "data is wrong : " + data);
			return Uri.parse("Fail. cause of data is wrong : " + data);
		}
		ConfigurationDataManager.setCustomConfiguration(getContext(), data);
		return Uri.parse("Success");
	}
	
	private Uri resetConfiguration() {
		// Stores null in the same custom configuration that setConfiguration writes.
		ConfigurationDataManager.setCustomConfiguration(getContext(), null);
		return Uri.parse("Success");
	}
}
