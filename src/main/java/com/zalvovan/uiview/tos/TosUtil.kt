package com.zalvovan.uiview.tos

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

import com.zalvovan.Log

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object TosUtil {

    private val TAG = TosUtil::class.java.simpleName

    private const val DATE_FORMAT = "yyyy/MM/dd"

    /**
     * Shows or hides the status bar and navigation bar of the window.
     *
     * - Android 11 or higher
     *   - Uses the WindowInsetsController of the decor view
     *   - If status and navigation bar are both hidden, set BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
     * - Below Android 11
     *   - Uses the deprecated systemUiVisibility flags
     *   - Both bars can only be hidden together, in immersive sticky mode
     *
     * @param window The window from which the system bars will be displayed
     * @param systemBarsVisibility
     * @param systemBarsVisibility.first Boolean value indicating whether the status bar will be displayed
     * @param systemBarsVisibility.second Boolean value indicating whether the navigation bar will be displayed
     */
    fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) {
        window?.run {

            // True only when both bars are requested hidden.
            val hide = systemBarsVisibility.run { !first && !second }

            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    val insetsController = decorView.windowInsetsController

                    if (systemBarsVisibility.first) {
                        insetsController?.show(WindowInsets.Type.statusBars())
                    } else {
                        insetsController?.hide(WindowInsets.Type.statusBars())
                    }

                    if (systemBarsVisibility.second) {
                        insetsController?.show(WindowInsets.Type.navigationBars())
                    } else {
                        insetsController?.hide(WindowInsets.Type.navigationBars())
                    }

                    if (hide) {
                        // Set only when both bars are hidden. Otherwise the controller keeps
                        // whatever behavior it already had.
                        insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }

                else -> {
                    // Below R the two flags are not applied separately. Only the case where both
                    // are hidden changes anything.
                    if (hide) {
                        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN)
                    } else {
                        // Any other combination clears every flag, which shows both bars.
                        decorView.systemUiVisibility = 0
                    }
                }
            }
        }
    }

    /**
     * Returns whether the system bars of the window are visible
     * @param window The window from which the system bars are returned
     * @return Whether the status bar and navigation bar are visible
     */
    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        if (window != null && window.decorView != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val rootWindowInsets = window.decorView.rootWindowInsets
                return if (rootWindowInsets != null) {
                    rootWindowInsets.isVisible(WindowInsets.Type.statusBars()) to rootWindowInsets.isVisible(
                        WindowInsets.Type.navigationBars()
                    )
                } else {
                    // Insets can be null before the view is attached, and then both bars are
                    // reported as visible.
                    true to true
                }
            } else {
                // Only the 1024 bit is read, so both values are always equal. If that bit is set,
                // the result is false to false.
                val hidden = window.decorView.systemUiVisibility and 1024 != 0
                return !hidden to !hidden
            }
        }
        return true to true
    }

    /**
     * Formats the calendar as 'yyyy/MM/dd', and returns it as a String type
     */
    fun parseDateString(calendar: Calendar): String? =
        try {
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between callers.
            SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(calendar.time)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "parseDateString failed")
            null
        }

    /**
     * Parses a date in the format 'yyyy/MM/dd', and returns it as a calendar type
     */
    fun parseCalendar(dateString: String?): Calendar? {
        if (dateString == null) {
            return null
        }

        return try {
            // parse(String) reads from the start of the string and ignores trailing text. With
            // default lenient parsing, an out-of-range field rolls over, so month 13 becomes
            // January of the next year.
            val parsedDate = SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(dateString)?.run {
                Calendar.getInstance().apply {
                    time = this@run
                }
            }

            parsedDate
        } catch (e: ParseException) {
            Log.w(TAG, "dateString : $dateString")
            null
        }
    }

    /**
     * Returns full years completed. A birth date later than today gives a negative result.
     */
    fun parseAge(calendar: Calendar): Int {
        val birthYear = calendar.get(Calendar.YEAR)
        val birthMonth = calendar.get(Calendar.MONTH)
        val birthDay = calendar.get(Calendar.DAY_OF_MONTH)

        val currentCalendar = Calendar.getInstance()

        val currentYear = currentCalendar.get(Calendar.YEAR)
        val currentMonth = currentCalendar.get(Calendar.MONTH)
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)

        var age = currentYear - birthYear
        // month*100+day orders dates within a year. For example, today at month index 2, day 5
        // gives 205, and a birthday at month index 2, day 6 gives 206. Since 205 < 206, one year
        // is subtracted. MONTH is zero-based on both sides, so the comparison still holds.
        val monthDay = (currentMonth * 100) + currentDay
        val birthMonthDay = (birthMonth * 100) + birthDay

        if (monthDay < birthMonthDay) {
            age -= 1
        }

        return age
    }
}
