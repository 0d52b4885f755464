/*
 * Writes and removes WebView cookies through CookieManager for a fixed domain list, plus any
 * domains in a string array resource whose ID is read from metadata. Each write or clear first
 * makes sure syncing has started through startSync, which creates a CookieSyncManager only below
 * API 21. Each then ends by pushing changes to storage: CookieSyncManager.sync below 21,
 * CookieManager.flush from 21 on. The static isStart flag is shared by all methods, so a write
 * after stop restarts syncing. Written cookies are session-only at path / with values URL-encoded
 * as UTF-8.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CookieHelper {

    private static final String TAG = "CookieHelper";
    private static boolean isStartSync = false;
    private static boolean isStart = false;

    /**
     * Starts a CookieSyncManager on any API level, once per process. It uses its own flag
     * isStartSync, which startSync and stop never read or reset.
     */
    public static void start(Context ctx) {
        if (isStartSync)
            return;
        CookieSyncManager.createInstance(ctx).startSync();
        isStartSync = true;
    }

    public static void startSync(Context ctx) {
        if( isStart )
            return;
        if( Build.VERSION.SDK_INT < 21 ) {
            CookieSyncManager cookieManager = CookieSyncManager.createInstance(ctx);
            cookieManager.startSync();
        }
        isStart = true;
    }

    /**
     * CookieSyncManager.getInstance needs the instance startSync created, and the isStart check
     * ensures startSync ran below API 21.
     */
    public static void stop() {
        if( !isStart )
            return;
        if( Build.VERSION.SDK_INT < 21 ) {
            CookieSyncManager.getInstance().stopSync();
        }
        isStart = false;
    }

    /**
     * For example, name lang with value "ko KR" becomes lang=ko+KR; path=/; domain=d;
     * sessionOnly=TRUE; because URLEncoder turns a space into a plus. A null value makes encode
     * throw, the generic catch swallows it, and nothing is set.
     */
    public static void setCookie(Context context, String domain, String name, String value) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        if( !isStart )
            startSync(context);

        try {
            String item = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", name, URLEncoder.encode(value, "UTF-8"), domain);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(domain, item);

            if( Build.VERSION.SDK_INT < 21 ) {
                CookieSyncManager.getInstance().sync();
            }
            else {
                CookieManager.getInstance().flush();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same map to each fixed domain both with and without a leading dot, then to every
     * domain in the metadata-named string array. A resource ID of 0 means there are no custom
     * domains. A non-null map passed in also gains an NS_Lang entry from setCookies.
     */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        setCookies(context, "game-portal.example", cookies);
        setCookies(context, ".game-portal.example", cookies);
        setCookies(context, "game-service.example", cookies);
        setCookies(context, ".game-service.example", cookies);
        setCookies(context, "game-service-cn.example", cookies);
        setCookies(context, ".game-service-cn.example", cookies);
        int customDomainResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
        if (customDomainResId != 0) {
            String[] customDomains = context.getResources().getStringArray(customDomainResId);
            for (String domain : customDomains) {
                setCookies(context, domain, cookies);
            }
        }
    }

    public static void clearZalvovanCookies(Context context) {
        clearCookiesForDomain(context, "game-portal.example");
        clearCookiesForDomain(context, ".game-portal.example");
        clearCookiesForDomain(context, "game-service.example");
        clearCookiesForDomain(context, ".game-service.example");
        clearCookiesForDomain(context, "game-service-cn.example");
        clearCookiesForDomain(context, ".game-service-cn.example");
        int customDomainResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
        if (customDomainResId != 0) {
            String[] customDomains = context.getResources().getStringArray(customDomainResId);
            for (String domain : customDomains) {
                clearCookiesForDomain(context, domain);
            }
        }
    }

    /**
     * Expires one named cookie across the same domain list that setZalvovanCookies writes.
     */
    public static void clearZalvovanCookie(Context context, String name) {
        clearCookieForDomain(context, "game-portal.example", name);
        clearCookieForDomain(context, ".game-portal.example", name);
        clearCookieForDomain(context, "game-service.example", name);
        clearCookieForDomain(context, ".game-service.example", name);
        clearCookieForDomain(context, "game-service-cn.example", name);
        clearCookieForDomain(context, ".game-service-cn.example", name);
        int customDomainResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
        if (customDomainResId != 0) {
            String[] customDomains = context.getResources().getStringArray(customDomainResId);
            for (String domain : customDomains) {
                clearCookieForDomain(context, domain, name);
            }
        }
    }

    public static void setCookies(Context context, String domain, Map<String, String> cookies) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if( !isStart ) {
            startSync(context);
        }

        // A null map is replaced so that NS_Lang, the default locale such as en_US, is still sent.
        // The put also adds that entry to a caller's non-null map.
        if (cookies == null) {
            cookies = new HashMap<>();
        }
        cookies.put("NS_Lang", Locale.getDefault().toString());

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        for (String key : cookies.keySet()) {
            String name = key;
            String value = cookies.get(key);
            // Null or empty values become an empty value, giving name=; path=/..., so the encoder
            // never receives null.
            if (TextUtils.isEmpty(value)) value = new String();
            try {
                String encodedValue = URLEncoder.encode(value, "UTF-8");
                String item = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", name, encodedValue, domain);

                cm.setCookie(domain, item);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if( Build.VERSION.SDK_INT < 21 ) {
            CookieSyncManager.getInstance().sync();
        }
        else {
            CookieManager.getInstance().flush();
        }
    }

    public static void clearCookiesForDomain(Context context, String domain) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if( !isStart ) {
            startSync(context);
        }

        CookieManager manager = CookieManager.getInstance();
        // getCookie returns only name=value pairs joined by semicolons, such as a=1; b=2. Each
        // name is re-set with an empty value and an expiry in the past, which makes the WebView
        // drop it.
        String cookieStr = manager.getCookie(domain);
        if (cookieStr == null) {
            return;
        }
        String[] cookies = cookieStr.split(";");
        for (String cookie : cookies) {
            // split[0] holds the name even when the value is empty or contains =. A piece that is
            // only = splits into an empty array, which the length check skips.
            String[] split = cookie.split("=");
            if (split.length > 0) {
                String c = split[0].trim() + "=; path=/; domain=" + domain + ";expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                manager.setCookie(domain, c);
            }
        }

        // Below API 21, expired entries are purged explicitly before the sync.
        if( Build.VERSION.SDK_INT < 21 ) {
            manager.removeExpiredCookie();
        }

        if( Build.VERSION.SDK_INT < 21 ) {
            CookieSyncManager.getInstance().sync();
        }
        else {
            CookieManager.getInstance().flush();
        }
    }

    public static void clearCookieForDomain(Context context, String domain, String key) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if( !isStart ) {
            startSync(context);
        }

        CookieManager manager = CookieManager.getInstance();
        String cookieStr = manager.getCookie(domain);
        if (cookieStr == null) {
            return;
        }
        String[] cookies = cookieStr.split(";");
        for (String cookie : cookies) {
            String[] split = cookie.split("=");
            if (split.length > 0) {
                // Names are trimmed because every piece after the first keeps the space that
                // followed the semicolon. Only the first match is expired, and then the loop
                // stops.
                if (split[0].trim().equals(key)) {
                    String c = split[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    manager.setCookie(domain, c);
                    break;
                }
            }
        }

        if( Build.VERSION.SDK_INT < 21 ) {
            manager.removeExpiredCookie();
        }

        if( Build.VERSION.SDK_INT < 21 ) {
            CookieSyncManager.getInstance().sync();
        }
        else {
            CookieManager.getInstance().flush();
        }
    }
}
