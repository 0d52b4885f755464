/*
 * Writes name/value cookies into the WebView CookieManager for six fixed domains and for any extra
 * domains listed in a string-array resource named by manifest metadata. For each domain, every
 * entry is written, then the current locale is added as NS_Lang, then the cookies are persisted. A
 * null value is written as an already-expired cookie, which removes it. Any other value is
 * URL-encoded and marked session-only.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.res.Resources
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.zalvovan.Log
import com.zalvovan.util.Utils
import java.net.URLEncoder
import java.util.Locale

object CookieUtil {

    private val TAG = CookieUtil::class.java.name

    fun setZalvovanCookies(context: Context, values: Map<String, String>) {
        setCookie("zalvovan.net", values)
        setCookie(".zalvovan.net", values)
        setCookie("zalvovan.com", values)
        setCookie(".zalvovan.com", values)
        setCookie("zalvovan.com.cn", values)
        setCookie(".zalvovan.com.cn", values)

        // zalvovan.custom.domain Resource Array 존재 시, CustomDomain 에도 쿠키 설정
        var customDomains = emptyArray<String>()
        // If no string array exists for this id, getStringArray throws NotFoundException, which
        // leaves customDomains empty so only the fixed domains get cookies.
        var resourceId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain")
        try {
            customDomains = context.resources.getStringArray(resourceId)
        } catch (ignored: Resources.NotFoundException) {}

        for (customDomain in customDomains) {
            setCookie(customDomain, values)
        }
    }


    fun setCookie(domain: String, values: Map<String, String>) {
        values.forEach { (key, value) ->
            setCookie(domain,  key, value)
        }

        // Written after the caller's entries, so it overrides any NS_Lang in values; for example,
        // a default locale of en_US sends NS_Lang=en_US.
        setCookie(domain, "NS_Lang", Locale.getDefault().toString())

        sync()
    }

    /**
     * If the same key appears in more than one pair, the last value wins, because hashMapOf
     * inserts the pairs in order.
     */
    fun setCookie(domain: String, vararg values: Pair<String, String>) = setCookie(domain, hashMapOf(*values))

    private fun setCookie(domain: String, key: String, value: String?) {
        var cookieString: String? = null
        var domain = domain.substringAfter("://")

        try {
            cookieString = if (value == null) {
                Log.d(TAG, "$key | value is null : remove cookie")
                String.format(
                    "%s=; path=/; domain=%s; expires=Sat, 1 Jan 2000 00:00:01 UTC",
                    key, domain
                )
            } else {
                String.format(
                    "%s=%s; path=/; domain=%s; sessionOnly=TRUE;",
                    key, URLEncoder.encode(value, "UTF-8"), domain
                )
            }
        }
        catch (e: Exception) {
            // When formatting or encoding throws, cookieString stays null and nothing is written
            // for this key.
            Log.w(TAG, "${e.message}" + "\nkey : ${key}, domain: $domain")
        }
        if ( cookieString != null )
            CookieManager.getInstance().setCookie(domain, cookieString)
    }

    fun sync() {
        try {
            if (android.os.Build.VERSION.SDK_INT < 21) {
                CookieManager.getInstance().removeExpiredCookie()
            }

            // Before API 21, expired cookies are removed and CookieSyncManager persists them; from
            // API 21, flush does this. Failures are only printed.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync()
            } else {
                CookieManager.getInstance().flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
