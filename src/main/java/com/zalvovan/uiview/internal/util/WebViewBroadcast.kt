/*
 * Delivers action bundles to registered listeners directly, on the caller's thread, instead of
 * through Android's system broadcasts. Receivers are kept in one shared list guarded by its own
 * lock. Every send overload ends in the Bundle-based send, which hands each receiver a fresh
 * Intent carrying the extras. Events are tagged under the "action" key, either with an explicit
 * action, with the calling method's name, or by requestClose, which packs close and result fields.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.WebViewResult
import java.util.ArrayList
import kotlin.jvm.JvmStatic

object WebViewBroadcast {

    private val TAG = WebViewBroadcast::class.java.name
    /**
     * Shared by every method here; each read or write happens while holding this list's lock.
     */
    private val mListeners = ArrayList<WebViewBroadcastReceiver>()

    @JvmStatic
    val EXTRA_ACTION = "action"
    @JvmStatic
    val EXTRA_CLOSE_ID = "closeId"
    @JvmStatic
    val EXTRA_ACTION_CODE = "actionCode"
    @JvmStatic
    val EXTRA_REQUEST_CODE = "requestCode"
    @JvmStatic
    val EXTRA_PERMISSIONS = "permissions"
    @JvmStatic
    val EXTRA_GRANT_RESULTS = "grantResults"
    @JvmStatic
    val EXTRA_RESULT_CODE = "resultCode"
    @JvmStatic
    val EXTRA_DATA = "data"
    @JvmStatic
    val EXTRA_EXTRAS = "extras"
    @JvmStatic
    val EXTRA_ORIENTATION = "orientation"
    @JvmStatic
    val EXTRA_MESSAGE = "message"

    // WebView onClosed, onRewarded
    @JvmStatic
    val ACTION_CALL_ON_CLOSED = "callOnClosed"
    @JvmStatic
    val ACTION_CALL_ON_REWARDED = "callOnRewarded"

    @JvmStatic
    val ACTION_CLOSE = "close"

    // Activity LifeCycle
    @JvmStatic
    val ACTION_ON_RESUME = "onResume"
    @JvmStatic
    val ACTION_ON_PAUSE = "onPause"
    @JvmStatic
    val ACTION_ON_STOP = "onStop"
    @JvmStatic
    val ACTION_ON_DESTROY = "onDestroy"
    @JvmStatic
    val ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChanged"
    @JvmStatic
    val ACTION_ON_ACTIVITY_RESULT = "onActivityResult"
    @JvmStatic
    val ACTION_ON_REQUEST_PERMISSIONS_RESULT = "onRequestPermissionsResult"

    @JvmStatic
    val ACTION_ON_INITIALIZED_SESSION = "onInitializedSession"
    @JvmStatic
    val ACTION_ON_SIGNED_SESSION = "onSignedSession"
    @JvmStatic
    val ACTION_ON_UPDATED_SESSION = "onUpdatedSession"


    @JvmStatic
    fun registerReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(mListeners, {
            // A duplicate registration is ignored, so each receiver gets an event once.
            if (!mListeners.contains(receiver)) {
                mListeners.add(receiver)
            }
        })
    }


    @JvmStatic
    fun unregisterReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(mListeners, {
            if (mListeners.contains(receiver)) {
                mListeners.remove(receiver)
            }
        })
    }


    @JvmStatic
    fun send(applicationContext: Context?, extras: Bundle) {
        synchronized(mListeners, {
            if (mListeners.size > 0) {
                // Iterating over a copy keeps a receiver that registers or unregisters inside
                // onReceive from causing a ConcurrentModificationException.
                for (receiver in ArrayList(mListeners)) {
                    // Each receiver gets its own Intent, so extras one receiver changes do not
                    // show up for the next.
                    val intent = Intent()
                    intent.putExtras(extras)
                    receiver.onReceive(applicationContext, intent)
                }
            }
        })
    }


    @JvmStatic
    fun send(applicationContext: Context?, action: String, extras: Bundle?) {
        val bundle = Bundle()
        // The action goes in first, so an "action" key inside extras replaces it after putAll.
        bundle.putString(EXTRA_ACTION, action)
        if (extras != null) {
            bundle.putAll(extras)
        }
        send(applicationContext, bundle)
    }


    @JvmStatic
    fun send(applicationContext: Context?, action: String) {
        send(applicationContext, action, null)
    }


    @JvmStatic
    fun sendWithMethodName(applicationContext: Context?) {
        // Depth 1 skips this method's own frame. The trace is getMethodName at 0,
        // sendWithMethodName at 1, and its caller at 2. A call from onResume therefore sends the
        // action "onResume", matching ACTION_ON_RESUME.
        send(applicationContext, getMethodName(1), null)
    }


    @JvmStatic
    fun sendWithMethodName(applicationContext: Context?, addExtras: Bundle?) {
        send(applicationContext, getMethodName(1), addExtras)
    }


    private fun getMethodName(methodDepth: Int): String {
        val arr = Throwable().fillInStackTrace().stackTrace
        // Falls back to "unknown" when the trace is too short to reach the requested frame.
        return if (arr.size <= methodDepth + 1) "unknown" else arr[methodDepth + 1].methodName
    }

    @JvmStatic
    fun requestClose(result: WebViewResult?, closeId: String?) {
        val bundle = Bundle()
        if (closeId != null) {
            bundle.putString(EXTRA_CLOSE_ID, closeId)
        }

        // A null result sends only the close id. Data is sent as its toString text and left out
        // when null.
        if (result != null) {
            bundle.putInt(EXTRA_RESULT_CODE, result.resultCode)
            bundle.putString(EXTRA_MESSAGE, result.message)
            if (result.data != null) {
                bundle.putString(EXTRA_DATA, result.data.toString())
            }
        }

        send(ActivityManager.getInstance().applicationContext, ACTION_CLOSE, bundle)
    }

    @JvmStatic
    fun requestClose(result: WebViewResult?) {
        requestClose(result, null)
    }

    @JvmStatic
    fun requestClose() {
        // With no result given, the close reports RESULT_OK.
        requestClose(WebViewResult.RESULT_OK)
    }

    interface WebViewBroadcastReceiver {
        fun onReceive(context: Context?, intent: Intent?)
    }
}
