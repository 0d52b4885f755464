/*
 * Forwards host lifecycle, session, permission, activity-result and deep-link callbacks to the
 * WebView contents layer and rebroadcasts them through WebViewBroadcast. Session events go first
 * to Contents and then out as broadcasts, with event data such as action, request and result
 * codes, permissions or orientation packed into a Bundle. The application context and activity are
 * looked up from ActivityManager on every call rather than kept. When a session is created, the
 * stored kit version is compared with the plug-in version, and a new-version log is sent once for
 * each change.
 */
package com.zalvovan.uiview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.zalvovan.UIView
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewLog
import com.zalvovan.uiview.internal.util.WebViewPreference

import kotlin.DeprecationLevel
import kotlin.jvm.JvmStatic

class WebViewPlugin : IUIView, IDeepLink {

    companion object {

        private val TAG = WebViewPlugin::class.java.name

        /**
         * Created on first access and then shared; building it runs init, so the version line is
         * logged once per process.
         */
        @JvmStatic
        val instance by lazy { WebViewPlugin() }

        var onDeepLinkListener: OnWebViewEventListener? = null
    }

    init {
        Log.i(TAG, "[Plug-in Version] WebView : 4.8.0.1.3")
    }

    /**
     * Looked up on every call instead of cached, so each callback uses whatever activity
     * ActivityManager holds at that moment; the result can be null.
     */
    private fun getActivity(): Activity? {
        return ActivityManager.getInstance().activity
    }

    /**
     * Null when there is no current activity; that null is passed as is to the WebViewPreference
     * and WebViewBroadcast calls below.
     */
    private fun getAppContext(): Context? {
        return getActivity()?.applicationContext
    }

    override fun onCreatedSession() {
        com.zalvovan.Log.d(TAG, "onCreatedSession")

        // The version check runs before Contents hears of the session, so the new-version log goes
        // out ahead of any content work.
        if (isNewVersion(getAppContext())) {
            val gameCode = ConfigurationImpl.getInstance().gameCode
            WebViewLog.sendNewVersion("WebView", "4.8.0.1.3", gameCode)
        }

        Contents.onCreatedSession()
    }

    /**
     * Returns true once per change of version: on first run or after an upgrade the stored value
     * differs, is overwritten with the current one, and later calls return false. A null context
     * returns false and stores nothing, so the check is tried again at the next session.
     */
    private fun isNewVersion(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        if (WebViewPreference.getKitVersion(context) != "4.8.0.1.3") {
            WebViewPreference.saveKitVersion(context, "4.8.0.1.3")
            return true
        }
        return false
    }

    override fun onInitializedSession() {
        com.zalvovan.Log.d(TAG, "onInitializedSession")
        Contents.onInitializedSession()

        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onUpdatedSession(actionCode: Int) {
        com.zalvovan.Log.d(TAG, "onUpdatedSession : $actionCode")
        // The action code goes to Contents and also into the broadcast under EXTRA_ACTION_CODE.
        Contents.onUpdatedSession(actionCode)

        val extras = Bundle()
        extras.putInt(WebViewBroadcast.EXTRA_ACTION_CODE, actionCode)

        WebViewBroadcast.sendWithMethodName(getAppContext(), extras)
    }

    override fun onSignedSession() {
        com.zalvovan.Log.d(TAG, "onSignedSession")
        Contents.onSignedSession()

        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onResume() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onPause() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val extras = Bundle()
        extras.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        extras.putInt(WebViewBroadcast.EXTRA_RESULT_CODE, resultCode)
        // A null intent still produces a broadcast, with an empty string for EXTRA_DATA and a null
        // bundle for EXTRA_EXTRAS.
        extras.putString(WebViewBroadcast.EXTRA_DATA, data?.data?.toString() ?: "")
        extras.putBundle(WebViewBroadcast.EXTRA_EXTRAS, data?.extras)

        WebViewBroadcast.sendWithMethodName(getAppContext(), extras)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        val extras = Bundle()
        extras.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        extras.putStringArray(WebViewBroadcast.EXTRA_PERMISSIONS, permissions)
        extras.putIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS, grantResults)

        WebViewBroadcast.sendWithMethodName(getAppContext(), extras)
    }

    override fun onStop() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onDestroy() {
        WebViewBroadcast.sendWithMethodName(getAppContext())
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        val extras = Bundle()
        // A null configuration is sent as orientation 0, the value of
        // Configuration.ORIENTATION_UNDEFINED.
        extras.putInt(WebViewBroadcast.EXTRA_ORIENTATION, newConfig?.orientation ?: 0)

        WebViewBroadcast.sendWithMethodName(getAppContext(), extras)
    }

    override fun onDeepLink(uri: Uri?) {
        com.zalvovan.Log.d(TAG, "onDeepLink: $uri")
        // Deep links go only to Contents, together with the current activity, and are not
        // broadcast.
        Contents.onDeepLink(getActivity(), uri)
    }

    override fun close() {
        // no-op
    }

    /**
     * Hidden from Kotlin callers. It loads nothing because it has no URL, logs which API to use
     * instead and reports failure to the listener straight away.
     */
    @Deprecated(message = "This method not working", level = DeprecationLevel.HIDDEN)
    override fun show(location: Int, listener: UIView.UIViewListener?) {
        com.zalvovan.Log.w(TAG, "Cannot know url to load")
        com.zalvovan.Log.w(TAG, "Use this API: WebView.contents().show()")
        listener?.onFailed()
    }

    override fun setLocation(lower: Int, upper: Int) {

    }
}
