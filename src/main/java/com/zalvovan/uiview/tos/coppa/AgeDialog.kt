/*
 * Shows a full-screen birth-date prompt over an activity and reports the chosen date and the
 * computed age to a Listener. The companion's show posts creation to the main thread and keeps the
 * newest dialog in a soft reference. The companion's dismiss, setProgress, isShowing,
 * onConfigurationChanged and setVisible act on that dialog, and do nothing once it is dismissed or
 * collected. Tapping the date text opens a nested DatePickerDialog; its pick is clamped to now,
 * stored in birthDate and drawn into the views, and the confirm button then passes the formatted
 * date and age to onClosed.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.tos.TosUtil
import java.lang.ref.SoftReference
import java.text.DateFormat
import java.util.Calendar

/**
 * Built only through the companion's show, so every instance gets the show, cancel and dismiss
 * listeners wired there.
 */
internal class AgeDialog private constructor(
    private val activity: Activity,
    private val defaultDate: String?,
    theme: Int,
    private val listener: Listener?,
) : Dialog(activity, theme) {

    interface Listener {
        fun onOpened()
        /**
         * Returning false makes the dialog dismiss itself; returning true leaves it open.
         */
        fun onClosed(birthDate: String, age: Int): Boolean
        fun onFailed()
    }

    companion object {
        private val TAG = AgeDialog::class.java.simpleName
        private val COLOR_DISABLED = Color.parseColor("#d7d6d6")
        private val COLOR_ENABLED = Color.parseColor("#fd5338")
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Holds only the most recently shown dialog and is cleared on dismiss; being soft, it may
         * also read null after the dialog is collected.
         */
        private var dialogRef: SoftReference<AgeDialog>? = null

        fun show(activity: Activity, listener: Listener?) {
            show(activity, null, listener)
        }

        fun show(activity: Activity, defaultDate: String?, listener: Listener?) {

            val themeId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) android.R.style.Theme_Material_NoActionBar
                else android.R.style.Theme_Translucent_NoTitleBar

            // This check runs on the calling thread at call time, before the post, so a finishing
            // activity reports onFailed immediately and no dialog is built.
            if (activity.isFinishing) {
                Log.w(TAG, "activity is finishing")
                listener?.onFailed()
                return
            }

            // Posting lets callers on any thread show the dialog, because construction and show
            // run on the main looper.
            handler.post {

                val dialog = AgeDialog(activity, defaultDate, themeId, listener)

                dialog.setOnShowListener {
                    listener?.onOpened()
                }
                // Only a cancel (for example back or an outside touch) reports onFailed; the
                // dismiss that follows onClosed does not.
                dialog.setOnCancelListener {
                    listener?.onFailed()
                }
                dialog.setOnDismissListener {
                    dialogRef?.clear()
                    dialogRef = null
                }
                // Assigned before show, replacing any earlier reference without dismissing the
                // earlier dialog.
                dialogRef = SoftReference<AgeDialog>(dialog)

                // The window is added while not focusable, then the flag is cleared so it can take
                // input focus once it is on screen.
                dialog.window?.setFlags(FLAG_NOT_FOCUSABLE, FLAG_NOT_FOCUSABLE)
                dialog.show()
                // keyboard focus
                dialog.window?.clearFlags(FLAG_NOT_FOCUSABLE)
            }
        }

        fun dismiss() {
            dialogRef?.get()?.dismiss()
        }

        fun setProgress(isEnabled: Boolean) {
            dialogRef?.get()?.setProgress(isEnabled)
        }

        fun isShowing(): Boolean {
            return dialogRef?.get()?.isShowing ?: false
        }

        fun onConfigurationChanged(newConfig: Configuration) {
            dialogRef?.get()?.onConfigurationChanged(newConfig)
        }

        fun setVisible(isVisible: Boolean) {
            dialogRef?.get()?.setVisible(isVisible)
        }
    }

    /**
     * A per-instance handler, so setVisible can drop its own pending reshow with
     * removeCallbacksAndMessages(null) without touching the companion's handler.
     */
    private val dialogHandler = Handler(Looper.getMainLooper())

    /**
     * Null until the user picks a date or a default date parses; while null, the confirm button
     * only logs.
     */
    private var birthDate: Calendar? = null

    private var datePickerDialog: DatePickerDialog? = null

    /**
     * Captured from the activity in onCreate; showDatePickerDialog relies on it being set, since
     * that method is reached only from views created after the capture.
     */
    private var activitySystemBarsVisibility: Pair<Boolean, Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before setContentView in initViews, because
        // requestFeature must come before content is set.
        window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#cc000000")))
            setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)

            setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED)
        }

        activitySystemBarsVisibility = TosUtil.getSystemBarsVisibility(activity.window)
        TosUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility!!)

        // From API 28, copies the activity's display-cutout mode so this window lays out around a
        // cutout the same way the activity does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.apply {
                attributes = attributes?.also {
                    it.layoutInDisplayCutoutMode =
                        activity.window.attributes.layoutInDisplayCutoutMode
                }
            }
        }

        super.onCreate(savedInstanceState)

        initViews()

        initDefaultDate()
    }

    private fun initViews() {

        setContentView(R.layout.nm_tos_age)

        // The line and button start grey until a date is applied.
        findViewById<View>(R.id.nm_tos_age_line)!!.setBackgroundColor(COLOR_DISABLED)

        findViewById<Button>(R.id.nm_tos_age_button)!!.setBackgroundColor(COLOR_DISABLED)
        findViewById<Button>(R.id.nm_tos_age_button)!!.setOnClickListener {
            if (birthDate != null) {
                // If parseDateString yields null, the click is ignored and nothing is reported.
                val birthDateString = birthDate!!.let {
                    TosUtil.parseDateString(it)
                } ?: return@setOnClickListener

                val age = TosUtil.parseAge(birthDate!!)

                Log.v(
                    TAG,
                    "birthDate : $birthDateString, age : $age"
                )

                // With no listener, closed is true, so the dialog stays open.
                val closed = listener?.onClosed(birthDateString, age) ?: true
                if (!closed) {
                    dismiss()
                }

            } else {
                Log.w(TAG, "birthDate == null")
            }
        }

        findViewById<TextView>(R.id.nm_tos_age_text)!!.setOnClickListener {
            showDatePickerDialog()
        }

        val progressBar = findViewById<ProgressBar>(R.id.nm_tos_age_progress)!!
        // The drawable is mutated before tinting so the colour filter applies only to this
        // ProgressBar's copy; API 29 and later use BlendModeColorFilter, and older levels use the
        // deprecated PorterDuff form.
        val progressDrawable = progressBar.indeterminateDrawable?.mutate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressDrawable?.colorFilter = BlendModeColorFilter(COLOR_ENABLED, BlendMode.SRC_IN)
        } else {
            @Suppress("DEPRECATION")
            progressDrawable?.setColorFilter(COLOR_ENABLED, PorterDuff.Mode.SRC_IN)
        }
        progressBar.indeterminateDrawable = progressDrawable
    }

    /**
     * While progress is on, the date text and button stop accepting input, turn grey and the
     * spinner shows; turning it off restores the enabled colour on both.
     */
    fun setProgress(isProgress: Boolean) {

        findViewById<TextView>(R.id.nm_tos_age_text)!!.isClickable = !isProgress

        findViewById<View>(R.id.nm_tos_age_line)!!.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)

        findViewById<Button>(R.id.nm_tos_age_button)!!.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)
        findViewById<Button>(R.id.nm_tos_age_button)!!.isEnabled = !isProgress

        findViewById<ProgressBar>(R.id.nm_tos_age_progress)!!.visibility =
            if (isProgress) View.VISIBLE else View.GONE
    }

    private fun showDatePickerDialog() {

        // The picker opens on today's date rather than on birthDate, and nowCalendar also serves
        // as the upper bound below.
        val nowCalendar = Calendar.getInstance()
        val year = nowCalendar.get(Calendar.YEAR)
        val month = nowCalendar.get(Calendar.MONTH)
        val day = nowCalendar.get(Calendar.DATE)

        val dialog =
            DatePickerDialog(activity, { _, year, month, dayOfMonth ->
                val selectedDate = Calendar.getInstance()
                selectedDate.set(year, month, dayOfMonth)

                // Prevent future date
                if (selectedDate.timeInMillis > nowCalendar.timeInMillis) {
                    selectedDate.timeInMillis = nowCalendar.timeInMillis
                }

                birthDate = selectedDate
                Log.v(TAG, "selectedDate : $birthDate")

                applyBirthDateSelectedView()

                window?.clearFlags(FLAG_NOT_FOCUSABLE)

            }, year, month, day)
        // Restricts the picker itself to today or earlier, alongside the clamp in the callback.
        dialog.datePicker.maxDate = nowCalendar.timeInMillis

        dialog.setOnShowListener {
            TosUtil.setSystemBarsVisibility(dialog.window, activitySystemBarsVisibility!!)
            dialog.window?.clearFlags(FLAG_NOT_FOCUSABLE)

            // From API 21, clicks the year header so the year list opens first; the id is looked
            // up by name (date_picker_header_year from API 23), and if the view is not found the
            // safe call skips the click.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                var yearLayoutId = Resources.getSystem().getIdentifier("date_picker_year", "id", "android")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    yearLayoutId = Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android")
                }
                dialog.datePicker.findViewById<View>(yearLayoutId)?.performClick()
            }
        }
        dialog.setOnDismissListener {
            datePickerDialog = null
        }

        // The listeners are attached before this check, but a finishing activity means the picker
        // is never shown or stored.
        if (activity.isFinishing) {
            Log.w(TAG, "activity is finishing")
            return
        }

        // Same pattern as show: added while not focusable, with the flag cleared in the picker's
        // onShow.
        dialog.window?.addFlags(FLAG_NOT_FOCUSABLE)
        datePickerDialog = dialog
        dialog.show()
    }

    /**
     * Formats birthDate in the default locale's SHORT date style and switches the line and button
     * to the enabled colour.
     */
    private fun applyBirthDateSelectedView() {
        birthDate?.also { date ->
            // set color indicator
            findViewById<View>(R.id.nm_tos_age_line)!!.setBackgroundColor(COLOR_ENABLED)

            // set birth date text
            findViewById<TextView>(R.id.nm_tos_age_text)!!.also {
                it.text = DateFormat
                    .getDateInstance(DateFormat.SHORT)
                    .format(date.time)
            }

            // set button color
            findViewById<Button>(R.id.nm_tos_age_button)!!.setBackgroundColor(COLOR_ENABLED)

            // set small text visibility
            findViewById<TextView>(R.id.nm_tos_age_text_small)!!.visibility = View.VISIBLE
        } ?: Log.w(TAG, "birthDate == null")
    }

    private fun initDefaultDate() {
        // A null, empty or unparseable default leaves birthDate null and the views in their
        // initial state.
        if (defaultDate.isNullOrEmpty()) {
            Log.d(TAG, "coppaDefaultDate is empty")
            return
        }
        val calendar = TosUtil.parseCalendar(defaultDate) ?: run {
            Log.d(TAG, "Date parsing failed")
            return
        }
        birthDate = calendar

        applyBirthDateSelectedView()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // initViews resets the content view to its grey initial state, so the selected date is
        // applied again; the progress state is not re-applied.
        initViews()
        applyBirthDateSelectedView()
    }

    fun setVisible(isVisible: Boolean) {
        // Showing waits 300 ms and cancels any earlier pending show first, so repeated calls
        // produce a single reshow of this dialog and then its picker.
        if (isVisible) {
            dialogHandler.removeCallbacksAndMessages(null)
            dialogHandler.postDelayed(object : Runnable {
                override fun run() {
                    show()
                    datePickerDialog?.show()
                }
            }, 300)
        } else {
            datePickerDialog?.hide()
            hide()
        }
    }
}
