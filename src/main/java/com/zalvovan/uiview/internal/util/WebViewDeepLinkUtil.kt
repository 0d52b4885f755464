/*
 * Turns links raised by a web page into app actions, and builds the URIs the app hands out in
 * turn. Each start method reads the query parameters of one kind of link and then calls back into
 * the WebView through a javascript: URL, uses the clipboard, or passes a URI on. Show, purchase,
 * app-event and other-kit links all end in startDeepLink. That method sends URIs in the app's own
 * scheme to ActivityManager.onNewIntent and everything else to the system as an ACTION_VIEW
 * intent. Both schemes are rebuilt from the current configuration's game code on every read.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.util.Utils
import org.json.JSONObject
import java.net.URISyntaxException

object WebViewDeepLinkUtil {

    /**
     * Path and host names compared against incoming links; PATH_PURCHASE also serves as the host
     * of the purchase URI built below.
     */
    const val HOST_APP_EVENT = "app.event.manager"
    const val HOST_CURRENT_KIT = "nmwebview"
    const val SCHEME_INTENT = "intent"
    const val SCHEME_MARKET = "market"
    const val PATH_SHOW = "show"
    const val PATH_RUN = "run"
    const val PATH_PURCHASE = "purchase"
    const val PATH_REWARD = "reward"
    const val PATH_COPY = "copy"
    const val PATH_PASTE = "paste"
    private val TAG: String = WebViewDeepLinkUtil::class.java.name
    // a page's callback is the name of a function, called as javascript:name(...)
    private val CALLBACK_NAME = Regex("[\\w$.]+")
    /**
     * Rebuilt on every read. For example, game code "abc" gives "nmabc"; with no configuration it
     * is just "nm".
     */
    val SCHEME: String
        get() {
            return "nm" + (ConfigurationImpl.getInstance()?.gameCode ?: "")
        }
    val SCHEME_IAP: String
        get() {
            return "nmiap" + (ConfigurationImpl.getInstance()?.gameCode ?: "")
        }

    /**
     * Strips every slash from the first value before a case-insensitive compare, so
     * matches("/show", "SHOW") is true. The nullable-receiver equals makes two nulls equal and a
     * single null unequal.
     */
    fun matches(uriValue1: String?, uriValue2: String?): Boolean {
        return uriValue1?.replace("/", "").equals(uriValue2, ignoreCase = true)
    }

    /**
     * Carries resultCode=0 to the app-event host in the app's own scheme, so startDeepLink would
     * route it through ActivityManager rather than the system.
     */
    fun getRewardedUri(): Uri {
        return Uri.Builder().apply {
            scheme(SCHEME)
            authority(HOST_APP_EVENT)
            path(PATH_PURCHASE)
            appendQueryParameter("resultCode", "0")
        }.build().also {
            Log.i(TAG, it.toString())
        }
    }

    /**
     * Uses the IAP scheme with "purchase" as the host. Because that scheme differs from SCHEME,
     * startDeepLink hands this URI to the system.
     */
    private fun getPurchaseUri(trackingId: String?, productCode: String?): Uri {
        return Uri.Builder().apply {
            scheme(SCHEME_IAP)
            authority(PATH_PURCHASE)

            appendQueryParameter("storeType", ConfigurationImpl.getInstance().market)
            appendQueryParameter("gameCode", ConfigurationImpl.getInstance().gameCode)
            appendQueryParameter("productCode", productCode)
            appendQueryParameter("playerId", SessionImpl.getInstance().playerID)
            appendQueryParameter("trackingId", trackingId)
            appendQueryParameter("pMode", "WV")
            // Names the app-event host and purchase path that the receiver of this URI is told to
            // report back to.
            appendQueryParameter("callbackUri", "${HOST_APP_EVENT}/${PATH_PURCHASE}")

            // Every cached network extension entry is added as an extra query parameter under its
            // own key.
            NetworkExtensionCache.getInstance().keySet()?.forEach { key ->
                appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key))
            }

            // worldId is added only when the session has a non-empty world.
            SessionImpl.getInstance().world?.let { worldId ->
                if (worldId.isNotEmpty()) {
                    appendQueryParameter("worldId", worldId)
                }
            }
        }.build().also {
            Log.i(TAG, it.toString())
        }
    }

    fun getCallbackUri(kitName: String): Uri {
        return Uri.Builder()
            .scheme(SCHEME)
            .authority(kitName)
            .path("callback")
            .build().also {
                Log.i(TAG, it.toString())
            }
    }

    fun getCloseUri(kitName: String, closeId: String?): Uri {
        return Uri.Builder()
            .scheme(SCHEME)
            .authority(kitName)
            .path("close")
            .appendQueryParameter("closeId", closeId ?: "")
            .build().also {
                Log.i(TAG, it.toString())
            }
    }

    /**
     * A null url is parsed as an empty string, which has no scheme, so it is logged as invalid and
     * dropped.
     */
    fun startDeepLink(context: Context?, url: String?) {
        val uri = Uri.parse(url ?: "")
        startDeepLink(context, uri)
    }

    fun startDeepLink(context: Context?, uri: Uri) {
        if (context == null) {
            Log.w(TAG, "context is null")
            return
        }

        val scheme = uri.scheme
        if (scheme == null) {
            Log.e(TAG, "invalid uri : $uri")
            return
        }

        Log.v(TAG, "deeplink : $uri")

        val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
        // Starting an activity from a non-Activity context needs a new task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Exact, case-sensitive match: only links in the app's own scheme stay inside the app, and
        // every other scheme goes to the system.
        if (scheme == SCHEME) {
            ActivityManager.getInstance().onNewIntent(intent)
        } else {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true once a url parameter exists, even if startDeepLink then drops or fails to open
     * it.
     */
    fun startShowDeepLink(activity: Activity, uri: Uri): Boolean {
        val url = uri.getQueryParameter("url")
        Log.d(TAG, "/show url:loadUrl")
        if (url.isNullOrEmpty()) {
            Log.d(TAG, "/show url is null or empty")
            return false
        }

        startDeepLink(activity, url)

        return true
    }

    fun startRunDeepLink(activity: Activity, gameCode: String?, runnable: Runnable? = null): Boolean {
        Log.d(TAG, "/run gameCode:$gameCode")
        if (gameCode.isNullOrEmpty()) {
            Log.d(TAG, "/run gameCode is null or empty")
            return false
        }

        // The game-info URL comes from the session and is passed through to the dialog together
        // with the optional runnable.
        val gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl")
        DialogUtil.showRunOrInstallGame(activity, gameInfoUrl, gameCode, runnable)
        return true
    }

    fun startPurchaseDeepLink(activity: Activity, uri: Uri, trackingId: String): Boolean {
        val productCode = uri.getQueryParameter("productCode")
        if (productCode.isNullOrEmpty()) {
            Log.d(TAG, "/purchase productCode is null or empty")
            return false
        }

        val deepLinkUri = getPurchaseUri(trackingId, productCode)
        startDeepLink(activity, deepLinkUri)

        return true
    }

    fun startRewardDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
        // The rewarded broadcast is sent first, whether or not a usable callback follows.
        WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)

        val callbackMethod = uri.getQueryParameter("callback")
        // The callback must be a bare function name and is called with no arguments.
        if (!callbackMethod.isNullOrEmpty() && CALLBACK_NAME.matches(callbackMethod)) {
            webView?.loadUrl("javascript:${callbackMethod}()")
        }
    }

    fun startCopyDeepLink(context: Context?, uri: Uri) {
        val copyText = uri.getQueryParameter("text")
        Log.v("copyText", copyText)
        if (!copyText.isNullOrEmpty()) {
            // With a null context the cast yields null and nothing is copied, without any log.
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clipData = ClipData.newPlainText("simple text", copyText)
            clipboard?.setPrimaryClip(clipData)
        } else {
            Log.w(TAG, "copyText is null or empty")
        }
    }

    fun startPasteDeepLink(context: Context, webView: WebView?, pasteCallback: String?) {
        val clipData = Utils.getClipData(context)
        Log.v("clipData", clipData)
        // An invalid callback is checked first, so it wins over an empty clipboard.
        if (pasteCallback.isNullOrEmpty() || !CALLBACK_NAME.matches(pasteCallback)) {
            Log.d(TAG, "callback is null, empty or not a function name")
        } else if (!clipData.isNullOrEmpty()) {
            // clipboard text is passed as an escaped JavaScript string literal
            webView?.loadUrl("javascript:$pasteCallback(${JSONObject.quote(clipData)})")
        } else {
            Log.w(TAG, "clipData is null or empty")
        }
    }

    /**
     * The close request is sent with RESULT_OK right after the hand-off, since startDeepLink
     * reports no outcome.
     */
    fun startAppEventDeepLink(activity: Activity, uri: Uri, trackingId: String) {
        startDeepLink(activity, uri)

        WebViewBroadcast.requestClose(WebViewResult.RESULT_OK, trackingId)
    }

    fun startOtherKitDeepLink(activity: Activity, uri: Uri, closeKitName: String, callbackKitName: String, trackingId: String) {
        // For example, closeKitName "a", trackingId "t1" and callbackKitName "b" add
        // close=a&closeId=t1&callback=b to the existing query.
        val deepLinkUri = uri.buildUpon()
            .appendQueryParameter("close", closeKitName)
            .appendQueryParameter("closeId", trackingId)
            .appendQueryParameter("callback", callbackKitName)
            .build()
        startDeepLink(activity, deepLinkUri)
    }

    fun startIntentDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
        var intent: Intent? = null
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            // a page opens only what a browser may open
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector leaves the target to intent resolution instead
            // of a class named by the page.
            intent.component = null
            intent.selector = null
            activity.startActivity(intent)
        } catch (ex: URISyntaxException) {
            ex.printStackTrace()
        } catch (ex: ActivityNotFoundException) {
            //앱 미설치시 fall back url 호출
            val fallbackUrl: String? = intent?.getStringExtra("browser_fallback_url")
            if (!fallbackUrl.isNullOrEmpty()) {
                webView?.loadUrl(fallbackUrl)
            } else {
                //fallback url이 없는 경우 스키마에 설정된 패키지로 마켓이동
                val pack: String? = intent?.getPackage()
                if (!pack.isNullOrEmpty()) {
                    startDeepLink(activity, "${SCHEME_MARKET}://details?id=$pack")
                }
            }
        }
    }

}
