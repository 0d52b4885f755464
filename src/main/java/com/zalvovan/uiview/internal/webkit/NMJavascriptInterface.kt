/*
 * Bridge that page JavaScript calls with a JSON string holding method, param and callback.
 * postMessage parses the string on the calling thread, then does all handling on the main thread
 * through one shared handler. A subclass can claim a method through onPostMessage first; otherwise
 * one of four built-in methods is tried. The result is added to the original message under
 * "result" and sent back by calling the named JavaScript function through loadUrl.
 */
package com.zalvovan.uiview.internal.webkit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal open class NMJavascriptInterface(
    protected val webView: WebView,
    protected val controller: WebViewController
) {
    companion object {
        private val TAG = NMJavascriptInterface::class.java.name

        private const val KEY_METHOD = "method"
        private const val KEY_PARAM = "param"
        private const val KEY_CALLBACK = "callback"
        private const val KEY_RESULT = "result"
    }

    /**
     * JavaScript calls arrive off the main thread, so WebView, controller and log work is posted
     * here.
     */
    protected val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String?) {
        // Null, empty or malformed JSON becomes null here and is reported only after the post.
        val jsonObj = try {
            if (json.isNullOrEmpty()) {
                null
            } else {
                JSONObject(json)
            }
        } catch (e: JSONException) {
            null
        }

        handler.post {
            log(json.toString())

            if (jsonObj == null) {
                logW("Json parsing failed")
                return@post
            }

            val method = jsonObj.optString(KEY_METHOD)
            // When the pair's first value is true, its second value is used as the result, even if
            // null, and the built-in methods are skipped.
            val pair = onPostMessage(method, jsonObj)
            val returnValue: String? = if (pair.first) {
                pair.second
            } else {
                when (method) {
                    "getSDKValue" -> getSDKValue(jsonObj)
                    "getClientValue" -> getClientValue(jsonObj)
                    "close" -> {
                        close()
                        null
                    }
                    "share" -> {
                        share(jsonObj)
                        null
                    }
                    else -> {
                        logW("Not defined method")
                        return@post
                    }
                }
            }

            // close and share reach here with a null result, so the page is still called back,
            // without a result key.
            callback(jsonObj, returnValue)
        }
    }

    protected open fun onPostMessage(method: String, jsonObj: JSONObject): Pair<Boolean, String?> {
        return Pair(false, null)
    }

    private fun callback(jsonObj: JSONObject, returnValue: String?) {
        val callback = jsonObj.optString(KEY_CALLBACK)

        if (callback.isNullOrEmpty()) {
            return
        }

        // A result that parses as a JSON object is nested as an object; any other text is stored
        // as a plain string.
        if (!returnValue.isNullOrEmpty()) {
            val value = try {
                JSONObject(returnValue)
            } catch (e: JSONException) {
                returnValue
            }

            jsonObj.put(KEY_RESULT, value)
        }

        handler.post {
            // The whole message is passed as one quoted JSON string. For example, callback "cb"
            // produces javascript:cb("{...}"), and the JavaScript side must parse that string.
            webView.loadUrl("javascript:$callback(${JSONObject.quote(jsonObj.toString())})")
        }
    }

    private fun getSDKValue(jsonObj: JSONObject): String? {
        // The first non-empty value wins, in this order: auth data, platform details, game
        // details, common cookies.
        return getValue(jsonObj) {
            getAuthData(it).orNull()
                ?: PlatformDetails.get(it).orNull()
                ?: GameDetails.get(webView.context, it).orNull()
                ?: SessionImpl.getInstance().getCommonCookies()[it]?.orNull()
        }
    }

    private fun getClientValue(jsonObj: JSONObject): String? {
        return getValue(jsonObj) {
            controller.userData[it]?.orNull()
        }
    }

    /**
     * A string param becomes a one-key request; each array element is converted with toString.
     * Only keys that have a non-empty value appear in the result. For example, ["a","b"] with only
     * "a" found gives {"a":"..."}.
     */
    private fun getValue(jsonObj: JSONObject, getData: (key: String) -> String?): String? {
        val paramStrings = arrayListOf<String>()
        val param = jsonObj.opt(KEY_PARAM)

        when (param) {
            is JSONArray -> {
                for (i in 0 until param.length()) {
                    paramStrings.add(param[i].toString())
                }
            }
            is String -> {
                paramStrings.add(param)
            }
            else -> {
                logW("Invalid param. String or StringArray required")

                return null
            }
        }

        // A request without a callback key gets null, which is checked only after param is
        // validated.
        if (jsonObj.opt(KEY_CALLBACK) == null) {
            logW("callback is null")

            return null
        }

        val resultJsonObj = JSONObject()
        paramStrings.forEach { key ->
            getData(key)?.let { value ->
                resultJsonObj.put(key, value)
            }
        }

        return resultJsonObj.toString()
    }

    /**
     * Empty strings become null so that the ?: chains fall through to the next source.
     */
    private fun String?.orNull() = takeIf { it.isNullOrEmpty().not() }

    /**
     * Reflectively calls AuthDataManager's declared get(Context, String) on its INSTANCE field.
     * Any exception, or a result that is not a String, yields null.
     */
    private fun getAuthData(param: String): String? {
        return try {
            val getMethod =
                AuthDataManager::class.java.getDeclaredMethod(
                    "get",
                    Context::class.java,
                    String::class.java
                )
            getMethod.isAccessible = true

            val instanceField = AuthDataManager::class.java.getDeclaredField("INSTANCE")
            getMethod.invoke(instanceField.get(null), webView.context, param) as? String
        } catch (e: Exception) {
            e.printStackTrace()

            null
        }
    }

    private fun share(jsonObj: JSONObject) {
        val param = jsonObj.optString(KEY_PARAM)
        // The share is posted again, so it runs after the current message has finished.
        handler.post {
            WebViewUtil.share(webView.context, param)
        }
    }

    protected open fun close() {
        // Closing is deferred by one more post and expects the controller to be a
        // BaseWebViewController.
        handler.post {
            (controller as BaseWebViewController).close()
        }
    }

    private fun logW(message: String) {
        log(message, "w")
    }

    /**
     * The message is also echoed to the page console. The level is matched case-insensitively, and
     * an unrecognised level only reaches the console.
     */
    protected fun log(message: String, level: String = "d") {
        handler.post {
            webView.loadUrl("javascript:console.log('$message')")

            when (level.lowercase(Locale.ENGLISH)) {
                "e" -> Log.e(TAG, message)
                "i" -> Log.i(TAG, message)
                "d" -> Log.d(TAG, message)
                "v" -> Log.v(TAG, message)
                "w" -> Log.w(TAG, message)
            }
        }
    }
}
