/*
 * Opens the coupon events page. It reads the coupon base URL from the session, requires sign-in,
 * and applies the do-not-show-today check outside deep links. It then writes session and device
 * cookies for the page and appends the coupon/events path. Opening the page sends a platform log
 * with the game code.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.util.Utils
import java.util.Locale

class Coupon : Contents() {
    companion object {
        private const val LOG_ID  = 102
        internal val TAG = Coupon::class.java.name
    }

    override val global: Global get() = CouponGlobal
    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()
                .useFloatingBackButton(true)
                .byGMC2Boolean("couponFloatingBackButton",
                        { config, useFloatingBackButton ->
                    Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
                    config.useFloatingBackButton(useFloatingBackButton)
                })

    override fun onLoadUrl(context: Context): URLResult {
        val couponUrl = SessionImpl.getInstance()?.getUrl("couponUrl")

        // Without a couponUrl, the load fails with result 2 before sign-in is checked.
        if (couponUrl.isNullOrEmpty()) {
            return resultFactory.create(2).run { toUrlResult() }
        }

        // check isSignIn
        checkSignIn()?.run { return this }

        // Deep links skip the do-not-show-today check, so a link opens the page even on a day it
        // was hidden.
        if (fromDeepLink.not()) {
            // check DoNotShowToday
            checkDoNotShowToday(context, couponUrl)?.run { return this }
        }

        // set Cookie
        setCouponCookie(context, couponUrl)

        val url = Uri.parse(couponUrl).buildUpon()
                .appendPath("coupon")
                .appendPath("events")
                .build()

        return URLResult(url.toString(), null)
    }

    override fun onOpened(activity: Activity) {
        // send log
        sendOpenedLog()
    }

    // Sends platform log 102 with the game code.
    private fun sendOpenedLog() {
        hashMapOf<String, Any>().apply {
            this["GameCode"] = Configuration.getGameCode()
        }.run {
            LogImpl.getInstance().sendPlatformLog(LOG_ID, 6, this)
        }
    }

    /**
     * Collects ten name/value pairs and writes them in a single CookieUtil call. The page URL is
     * stored as reference, the SDK version as couponVersion, and the default locale as NS_Lang.
     */
    private fun setCouponCookie(context: Context, url: String) {
        val sessionImpl = SessionImpl.getInstance()

        val marketType = Configuration.getMarket()
        val gameCode = Configuration.getGameCode()
        val gameToken = sessionImpl.gameToken
        val channelingCode = "100"
        val userId = sessionImpl.playerID
        val reference = url
        val couponVersion = Configuration.getSDKVersion()
        val timezone = Utils.getTimeZone()
        val lang = Locale.getDefault().toString() // 현재 선택된 언어(locale)
        val region = sessionImpl.region

        val cookies = hashMapOf(
            Pair("marketType", marketType),
            Pair("gameCode", gameCode),
            Pair("gameToken", gameToken),
            Pair("channelingCode", channelingCode),
            Pair("userId", userId),
            Pair("reference", reference),
            Pair("couponVersion", couponVersion),
            Pair("timeZone", timezone),
            Pair("NS_Lang", lang),
            Pair("NS_Region", region)
        )
        CookieUtil.setZalvovanCookies( context, cookies)
    }
}
