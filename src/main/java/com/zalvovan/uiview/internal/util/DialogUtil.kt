/*
 * Shows a game launch-or-install flow and generic confirm, alert and error dialogs on an Activity.
 * showRunOrInstallGame either checks the package directly or first fetches game info over HTTP and
 * picks a package name and store URL for the configured market. It then either asks, through
 * showStartGameDialog and showAskDialog, whether to launch the installed app, or opens a store
 * page with an ACTION_VIEW intent. The shared volatile flag isShowPopup makes the entry points
 * that check it ignore new requests while a flow is active; it is cleared when a dialog is
 * dismissed or when a path ends without showing one. isPositive records which button closed a
 * custom dialog so its dismiss listener can call the matching callback.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.app.AlertDialog.Builder
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface.OnClickListener
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.Window
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.text.TextUtils

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so both flags are process-wide and shared by every activity and thread that calls
 * in.
 */
internal object DialogUtil {

    private val TAG = DialogUtil::class.java.name
    private const val GOOGLE_MARKET_BASE_URL = "market://details?id="

    /**
     * Set to true only by the right-hand button just before cancel(). Closing with back or an
     * outside touch leaves it false, so the negative callback runs.
     */
    @Volatile
    var isPositive = false

    /**
     * True from the moment an entry point accepts a request until its dialog is dismissed or its
     * path ends without a dialog; while true, showRunOrInstallGame and showAlertDialog return
     * early.
     */
    @Volatile
    var isShowPopup = false

    internal fun showErrorToast(activity: Activity) {
        // Posted to the UI thread so it can be called from the HTTP callback; the string is looked
        // up by name at runtime through Utils.getResourceId.
        activity.runOnUiThread(Runnable {
            var stringId = Utils.getResourceId(activity.applicationContext,
                "string",
                "nm_uiview_network_error")
            val errorText = activity.applicationContext.resources.getString(stringId)

            Toast.makeText(activity, errorText, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Does not check or set isShowPopup itself and relies on the caller having set it, yet clears
     * it on dismiss. The dialog is created on the calling thread, which showStartGameDialog makes
     * the UI thread.
     */
    internal fun showAskDialog(
        activity: Activity,
        content: String,
        positive: String,
        negative: String,
        positiveListener: OnClickListener,
        negativeListener: OnClickListener
    ) {
        val dialog = Dialog(activity).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(
                Utils.getLayoutId(
                    activity.applicationContext,
                    "nm_confirm_dialog_no_titlebar"
                )
            )
            // alpha is 0, so the window background is fully transparent
            window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))

            val contentText = this.findViewById<View>(
                Utils.getViewId(
                    activity.applicationContext,
                    "dialog_message_text"
                )
            ) as TextView
            contentText.text = content

            val positiveButton = this.findViewById<View>(
                Utils.getViewId(
                    activity,
                    "dialog_right_button"
                )
            ) as Button
            positiveButton.text = positive
            // cancel() also dismisses the dialog, so the dismiss listener below is the single exit
            // point for both buttons.
            positiveButton.setOnClickListener {
                DialogUtil.isPositive = true
                this.cancel()
            }

            val negativeButton = this.findViewById<View>(
                Utils.getViewId(
                    activity,
                    "dialog_left_button"
                )
            ) as Button
            negativeButton.text = negative
            negativeButton.setOnClickListener {
                DialogUtil.isPositive = false
                this.cancel()
            }

            // Runs once for each dialog on any close path and calls exactly one of the two
            // callbacks with which set to 0.
            setOnDismissListener {
                if (DialogUtil.isPositive) {
                    positiveListener.onClick(this, 0)
                } else {
                    negativeListener.onClick(this, 0)
                }
                // Both flags are reset so the next dialog starts with negative as the default and
                // a new popup can be accepted.
                DialogUtil.isPositive = false
                DialogUtil.isShowPopup = false
            }
        }

        dialog.show()
    }

    internal fun showStartGameDialog(
        activity: Activity,
        packageName: String,
        runnable: Runnable?
    ) {
        // launches the installed game
        val positiveListener = OnClickListener { _, _ ->
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
            // getLaunchIntentForPackage returns null when the package has no launcher activity; in
            // that case pressing OK does nothing.
            if (launchIntent != null) {
                activity.startActivity(launchIntent)
            }
        }
        // In the package-name overload the runnable is null, so cancelling only closes the dialog.
        val negativeListener = OnClickListener { _, _ ->
            runnable?.run()
        }

        val runOnUiThreadRunnable = Runnable {
            // No dialog will be shown, so its dismiss listener will never clear the flag; it is
            // cleared here instead.
            if (activity.isFinishing) {
                isShowPopup = false
                return@Runnable
            }
            val context = activity.applicationContext
            showAskDialog(
                activity,
                context.getString(Utils.getResourceId(context, "string", "nm_uiview_start_game")),
                activity.getString(android.R.string.ok),
                activity.getString(android.R.string.cancel),
                positiveListener,
                negativeListener
            )
        }

        activity.runOnUiThread(runOnUiThreadRunnable)
    }

    /**
     * Offline variant: decides only from the local package manager and opens the store details URI
     * when the app is missing.
     */
    fun showRunOrInstallGame(activity: Activity, packageName: String) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true

        if (isInstalledPackage(activity.applicationContext, packageName)) {
            showStartGameDialog(activity, packageName, null)
        } else {
            try {
                // startActivity throws when no app handles the market URI; the exception is caught
                // so the flag is still cleared below.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_MARKET_BASE_URL + packageName)))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The store path shows no dialog, so nothing else would reset the flag.
            isShowPopup = false
        }
    }

    fun showRunOrInstallGame(
        activity: Activity,
        url: String,
        gameCode: String,
        runnable: Runnable?
    ) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        // Set before the asynchronous request so repeated calls during the network round trip are
        // ignored.
        isShowPopup = true
        requestGameInfo(url, gameCode, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                if (!result.isSuccess) {
                    showErrorToast(activity)
                    isShowPopup = false
                } else {
                    try {
                        // Expects a "games" array whose first element holds a "packageName" object
                        // and an "appStores" array; an empty array or a missing key throws
                        // JSONException, which is handled at the bottom.
                        val data = JSONObject(response).getJSONArray("games").getJSONObject(0)
                        val packageNames = data.getJSONObject("packageName")
                        var market = Configuration.getMarket()
                        var packageName: String? = null
                        // The market name is used as a key prefix, e.g. market "tStore" looks up
                        // "tStorePackage".
                        val mobileMarket = market + "Package"
                        if (packageNames.has(mobileMarket)) {
                            packageName = packageNames.getString(mobileMarket)
                        }

                        // Falls back to "googlePackage" when the market-specific key is absent or
                        // empty.
                        if (TextUtils.isEmpty(packageName)) {
                            packageName = packageNames.getString("googlePackage")
                        }
                        val isInstalled =
                            isInstalledPackage(activity.applicationContext, packageName!!)

                        //tstore setting
                        if (!TextUtils.isEmpty(market) && market == "tStore") {
                            // Lower-cased only after the package key lookup, so keys use "tStore"
                            // while store types are matched against "tstore", e.g. a type
                            // "tstoreMobile".
                            market = "tstore"
                        }

                        var appStoreUrl: String? = null
                        val appStoreArray = data.getJSONArray("appStores")
                        // The first entry whose type contains both the market and "Mobile" wins;
                        // later matches are ignored.
                        for (i in 0 until appStoreArray.length()) {
                            val appStoreData = appStoreArray.getJSONObject(i)
                            val appStoreType = appStoreData.getString("appStoreType")
                            val url = appStoreData.getString("appStoreUrl")
                            if (appStoreType.contains(market) && appStoreType.contains("Mobile")) {
                                appStoreUrl = url
                                break
                            }
                        }

                        if (TextUtils.isEmpty(packageName)) {
                            showErrorToast(activity)
                            isShowPopup = false
                            return
                        }

                        if (isInstalled) {
                            showStartGameDialog(activity, packageName, runnable)
                        } else {
                            // The market details URI is used when the server gave no store URL for
                            // this market.
                            val requestUrl = if (appStoreUrl.isNullOrEmpty()) {
                                GOOGLE_MARKET_BASE_URL + packageName
                            } else {
                                appStoreUrl
                            }
                            try {
                                activity.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(requestUrl)
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            isShowPopup = false
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showErrorToast(activity)
                        isShowPopup = false
                    }
                }
            }
        })
    }

    /**
     * Sends a GET to "<url>/extend?gameCode=<gameCode>" with no extra headers; the listener
     * receives the Result and the response body.
     */
    private fun requestGameInfo(
        url: String,
        gameCode: String,
        listener: HttpAsyncTask.HttpAsyncTaskListener
    ) {
        val requestURL = StringBuffer().append(url)
            .append("/extend?")
            .append("gameCode").append("=").append(gameCode)
        val headerMap = HashMap<String, String>()
        val task = HttpAsyncTask(requestURL.toString(), "GET")
        Log.d(TAG, "requestGameInfo")
        task.execute(headerMap, listener)
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false.
     */
    internal fun isInstalledPackage(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        var isExist = false
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            isExist = true
        } catch (e: PackageManager.NameNotFoundException) {
            isExist = false
        }

        return isExist
    }

    /**
     * Uses the same layout and button wiring as showAskDialog, but guards and sets isShowPopup
     * itself. It creates and shows the dialog on the calling thread, unlike the game flow, which
     * posts through runOnUiThread.
     */
    fun showAlertDialog(
        activity: Activity,
        content: String,
        positive: String,
        negative: String,
        positiveListener: OnClickListener,
        negativeListener: OnClickListener
    ) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true
        val dialog = Dialog(activity).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(
                Utils.getLayoutId(
                    activity.applicationContext,
                    "nm_confirm_dialog_no_titlebar"
                )
            )
            // alpha is 0, so the window background is fully transparent
            window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))

            val contentText = this.findViewById<View>(
                Utils.getViewId(
                    activity.applicationContext,
                    "dialog_message_text"
                )
            ) as TextView
            contentText.text = content

            val positiveButton = this.findViewById<View>(
                Utils.getViewId(
                    activity,
                    "dialog_right_button"
                )
            ) as Button
            positiveButton.text = positive
            positiveButton.setOnClickListener {
                DialogUtil.isPositive = true
                this.cancel()
            }

            val negativeButton = this.findViewById<View>(
                Utils.getViewId(
                    activity,
                    "dialog_left_button"
                )
            ) as Button
            negativeButton.text = negative
            negativeButton.setOnClickListener {
                DialogUtil.isPositive = false
                this.cancel()
            }

            setOnDismissListener {
                if (DialogUtil.isPositive) {
                    positiveListener.onClick(this, 0)
                } else {
                    negativeListener.onClick(this, 0)
                }
                DialogUtil.isPositive = false
                DialogUtil.isShowPopup = false
            }
        }

        dialog.show()
    }

    /**
     * Builds a message such as "<text> [404]" for detailCode 404. A null activity leaves both
     * strings empty, and showDialog then logs and shows nothing. isShowPopup is not touched here.
     */
    fun showErrorDialog(activity: Activity?, detailCode: Int) {
        var message: String = ""
        var button: String = ""
        try {
            message = activity?.getString(R.string.nm_webview_unexpected_error) ?: ""
            message = "$message [$detailCode]"
            button = activity?.getString(R.string.nm_webview_confirm) ?: ""
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // The button only closes the dialog and has no other effect.
        val dismissClickListener = OnClickListener { dialog, _ ->
            dialog?.dismiss()
        }
        showDialog(activity) {
            it.setMessage(message)
                .setPositiveButton(button, dismissClickListener)
        }
    }

    /**
     * makeBuilder receives a builder themed with WebViewDialog.THEME and returns the builder that
     * will be shown.
     */
    fun showDialog(activity: Activity?, makeBuilder: (AlertDialog.Builder) -> Builder) {
        runOnUiThread(activity) {
            val builder =
                makeBuilder(Builder(ContextThemeWrapper(it, WebViewDialog.THEME)))
            // Checked again inside the posted block because the activity may begin finishing
            // between posting and running.
            if (activity != null && !activity.isFinishing) {
                builder.create().show()
            }
        }
    }

    /**
     * Runs the block on the UI thread only for a live activity; otherwise the block is dropped
     * with a warning.
     */
    private fun runOnUiThread(activity: Activity?, runnable: (Activity) -> Unit) {
        if (activity != null && !activity.isFinishing) {
            activity.runOnUiThread {
                runnable(activity)
            }
        } else {
            Log.w(TAG, "activity is null or finishing")
        }
    }
}
