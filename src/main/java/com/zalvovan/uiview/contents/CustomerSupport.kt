/*
 * Builds the web address for the customer support page at one of five locations, which are fixed
 * by the nested subclasses through the private constructor. onLoadUrl reads the session's
 * consultUrl and returns early with result code 2 when it is missing. It then returns any message
 * from the sign-in check or, for launches not from a deep link, from the do-not-show-today check.
 * Otherwise it returns the address built by getCustomerSupportUrl, which appends player, device,
 * locale and channel details plus every NetworkExtensionCache entry as query parameters. onOpened
 * sends a platform log carrying the game code.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.util.Utils
import org.json.JSONObject
import java.util.Locale

/**
 * 1:1 문의
 */
open class CustomerSupport private constructor(location: Int) : LocationContents(location) {
    /**
     * Holds the log tag and the platform log ID that sendOpenedLog uses.
     */
    companion object {
        private val TAG = CustomerSupport::class.java.name

        private const val LOG_ID = 102
    }

    /**
     * The constructor is private, so instances come only from these nested classes, and each one
     * fixes a location code from CustomerSupportGlobal.
     */
    class Home : CustomerSupport(CustomerSupportGlobal.LOCATION_HOME)

    class Faq : CustomerSupport(CustomerSupportGlobal.LOCATION_FAQ)

    class Inquiry : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY)

    class Guide : CustomerSupport(CustomerSupportGlobal.LOCATION_GUIDE)

    class InquiryHistory : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY_HISTORY)

    override val global: Global
        get() = CustomerSupportGlobal

    /**
     * The floating back button starts on, and the callback replaces that with whatever enabled
     * flag it is handed, logging that the default is ignored.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useFloatingBackButton(true)
        .byGMC2Boolean("customerSupportFloatingBackButton") { config, enabled ->
            Log.i(
                TAG,
                "Since a useFloatingBackButton was set from gmc2, this value is ignored"
            )
            config.useFloatingBackButton(enabled)
        }

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

    /**
     * The checks run in a fixed order: the base URL first, then sign-in, then do-not-show-today,
     * and the first failure is returned.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val session = SessionImpl.getInstance()

        val baseUrl = session?.getUrl("consultUrl")
        Log.d(TAG, "consultUrl: $baseUrl")

        // A null session also lands here, because getUrl is reached through a safe call.
        if (baseUrl.isNullOrEmpty()) {
            return resultFactory.create(2).toUrlResult()
        }

        val errorMessage = checkSignIn()
        if (errorMessage != null) {
            return errorMessage
        }

        val url = getCustomerSupportUrl(context, baseUrl)
        Log.d(TAG, "url: $url")

        // Pages opened from a deep link skip the do-not-show-today check on the built address.
        if (!fromDeepLink) {
            val message = checkDoNotShowToday(context, url)
            if (message != null) {
                return message
            }
        }

        return URLResult(url, null)
    }

    private fun sendOpenedLog() {
        val parameters = hashMapOf<String, Any?>(
            "GameCode" to Configuration.getGameCode()
        )

        LogImpl.getInstance().sendPlatformLog(LOG_ID, 24, parameters)
    }

    private fun getCustomerSupportUrl(context: Context, url: String): String {
        val session = SessionImpl.getInstance()
        val countryCode = session.countryCode

        val config = ConfigurationImpl.getInstance()
        val use = config.language
        // A configured language wins, and a null or empty one falls back to the device locale's
        // toString form, such as "ko_KR".
        val locale = if (!use.isNullOrEmpty()) use else Locale.getDefault().toString()
        val gsdk_ver = Configuration.getSDKVersion()
        val gameVersion = Utils.getAppVersion(context)
        val channelUserIDs = getChannelUserIDs()
        val device = Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        // The player ID is sent under four parameter names: consultUserPinId, pinId, nickName and
        // userId.
        val accountKey = session.playerID
        val gamecode = Configuration.getGameCode()

        // urlparam carries the location's name, so Inquiry (12003) sends "consult". Uri.Builder
        // encodes each value as it is appended.
        val uriBuilder: Uri.Builder = Uri.parse(url)
            .buildUpon()
            .appendQueryParameter(
                "urlparam",
                CustomerSupportGlobal.LOCATION_NAMES.get(location)
            )
            .appendQueryParameter("gameCode", gamecode)
            .appendQueryParameter("consultType", "SDTY0003")
            .appendQueryParameter("consultUserPinId", accountKey)
            .appendQueryParameter("pinId", accountKey)
            .appendQueryParameter("nickName", accountKey)
            .appendQueryParameter("userId", accountKey)
            .appendQueryParameter("partnerCode", "zalvovan")
            .appendQueryParameter("osType", "DVTY0001")
            .appendQueryParameter("osVersion", osVersion)
            .appendQueryParameter("gameVersion", gameVersion)
            .appendQueryParameter("lcCountry", countryCode)
            .appendQueryParameter("lcLocale", locale)
            .appendQueryParameter("device", device)
            .appendQueryParameter("channelUserId", channelUserIDs)
            .appendQueryParameter("nickNameOpenFlag", "1")
            .appendQueryParameter("store", Configuration.getMarket())
            .appendQueryParameter("sdkVer", gsdk_ver)
            .appendQueryParameter(
                "nmlocalizedlevel",
                Configuration.getLocalizedLevel()
            )

        // Extension entries come after the fixed parameters. appendQueryParameter adds rather than
        // replaces, so a key that reuses a fixed name appears twice. A null key set adds nothing.
        val extensionQueryParameters = NetworkExtensionCache.getInstance().keySet()
        extensionQueryParameters?.forEach {
            uriBuilder.appendQueryParameter(
                it,
                NetworkExtensionCache.getInstance().get(it)
            )
        }

        return uriBuilder.build().toString()
    }

    /**
     * Returns a JSON object text mapping each channel key to its non-empty ID, such as
     * {"k":"123"}, or "{}" when there are no channels or no IDs.
     */
    private fun getChannelUserIDs(): String {
        val result = JSONObject()
        ChannelManager.getInstance().channelKeys
            ?.forEach { key: String ->
                // channels without an ID are left out
                ChannelManager.getInstance().getChannelID(key)?.takeIf { it.isNotEmpty() }?.let { value: String ->
                    result.put(key, value)
                }
            }
        return result.toString()
    }
}
