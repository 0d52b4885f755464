/*
 * Shows several terms items in a list; the agree button is enabled only while the adapter reports
 * every required item checked, and an item's detail action opens its URL in a web view. On agree,
 * each item's checked state is logged, optionally toasted, collected by terms code into
 * agreementMap and passed to TermsOfServiceManager.agree before the dialog closes. The window
 * copies the host activity's system bar visibility and reapplies it whenever focus returns.
 * onForeground and onBackground are called from outside to hide the dialog and show it again after
 * a delay.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvovan.Log
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.uiview.tos.TosUtil

internal class MultipleTermsDialog(private val activity: Activity, private val termsDataList: List<TermsData>) :
    Dialog(activity) {
    /**
     * Null until agree() runs; then maps each item's terms code to whether it was checked.
     */
    var agreementMap: Map<String, Boolean>? = null

    private val adapter by lazy {
        MultipleTermsAdapter(
            onDetailClick = { _, termsData, _ ->
                WebView.contents(termsData.url)
                    .config(WebViewConfig().useDim(true).useTitleBar(false))
                    .show()
            },
            onAllRequiredChecked = { canAgree ->
                findViewById<Button>(R.id.nm_tos_agree_button)!!.isEnabled = canAgree
            }
        ) { _, _, _, _ -> }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read on first use, which happens in init before the dialog is shown.
     */
    private val activitySystemBarsVisibility by lazy {
        TosUtil.getSystemBarsVisibility(activity.window)
    }

    init {
        window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#7F000000")))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        // Matches the activity's bars so the dialog does not change them when it appears.
        TosUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.attributes?.layoutInDisplayCutoutMode = activity.window?.attributes?.layoutInDisplayCutoutMode!!
        }

        // Only the agree button closes the dialog; outside touches are ignored.
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        setContentView(R.layout.nm_tos_multiple)
        findViewById<RecyclerView>(R.id.nm_tos_list)!!.layoutManager = LinearLayoutManager(activity)
        findViewById<RecyclerView>(R.id.nm_tos_list)!!.adapter = adapter
        // A new list copy is handed to the adapter instead of the constructor's list.
        adapter.submitList(termsDataList.toMutableList())

        findViewById<Button>(R.id.nm_tos_agree_button)!!.setOnClickListener {
            agree()
        }
    }

    private fun agree() {
        val context = activity.applicationContext
        val agreementMap = hashMapOf<String, Boolean>()
        // Example: item A checked and B unchecked give {A=true, B=false}; A is logged with 1 and B
        // with 2.
        adapter.getItems().forEach {
            agreementMap[it.termsCode] = it.checked
            TosLog.sendPlatformLog("TERMS_OF_SERVICE", "AGREE_MULTI", if (it.checked) 1 else 2, it.termsCode)
            // A toast appears only if the item enables alerts and the message for its state is
            // non-empty.
            if (it.useAlert && it.checked && it.agreedMessage.isNotEmpty()) {
                Toast.makeText(context, it.agreedMessage, Toast.LENGTH_LONG).show()
            }
            if (it.useAlert && !it.checked && it.disagreedMessage.isNotEmpty()) {
                Toast.makeText(context, it.disagreedMessage, Toast.LENGTH_LONG).show()
            }
        }

        this@MultipleTermsDialog.agreementMap = agreementMap

        TermsOfServiceManager.agree(context, agreementMap)
        dismiss()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val layout = findViewById<LinearLayout>(R.id.nm_tos_background)!!
        // Reloads the width dimension so a value qualified by the new configuration takes effect.
        layout.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.nm_tos_background_width)

        // Rebinds all rows so they use resources for the new configuration.
        adapter.notifyDataSetChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplied each time focus returns so the bars again match the activity.
            TosUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)
        }
    }

    override fun show() {
        // The window is not focusable while super.show() runs and becomes focusable right after
        // it.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    fun onForeground() {
        Log.d(TAG, "onForeground")
        // Drops any pending show, so repeated calls give a single show 300 ms after the last one.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            show()
        }, 300)
    }

    fun onBackground() {
        Log.d(TAG, "onBackground")
        // hide keeps the dialog and its checked items for the later show.
        hide()
        super.onStop()
    }

    override fun dismiss() {
        // Any exception thrown by the platform dismiss is swallowed, so agree() and outside
        // callers never see it.
        try {
            super.dismiss()
        } catch (e: Exception) {
            // errors while dismissing are ignored
        }
    }

    companion object {
        private val TAG = MultipleTermsDialog::class.java.name
    }
}
