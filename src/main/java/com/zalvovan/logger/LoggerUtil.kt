/*
 * Android helpers used by the logger: locale lookup, device display name, level-to-text mapping
 * and day-offset date arithmetic.
 */
package com.zalvovan.logger

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object LoggerUtil {
    /**
     * Takes the first configured locale on API 24 and above and the deprecated single locale below
     * that; a null context falls back to the JVM default.
     */
    fun getCurrentLocale(context: Context?):Locale {
        return context?.run {
            val locale = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resources.configuration.locales[0]
            } else {
                @Suppress("DEPRECATION") resources.configuration.locale
            }
            locale
        } ?: Locale.getDefault()
    }

    /**
     * The case-sensitive prefix check avoids repeating the manufacturer: manufacturer "Foo" with
     * model "Foo 5" gives "Foo 5", and with model "Z9" gives "Foo Z9".
     */
    fun deviceName():String {
        return Build.MANUFACTURER.run {
            val model = Build.MODEL
            if(model.startsWith(this)) {
                model
            } else {
                String.format("%s %s", this, model)
            }
        }
    }

    fun convertLogLevel(level:LogLevel):String {
        return when (level) {
            LogLevel.Info -> {
                "INFO"
            }
            LogLevel.Verbose -> {
                "VERBOSE"
            }
            LogLevel.Debug -> {
                "DEBUG"
            }
            LogLevel.Warning -> {
                "WARNING"
            }
            LogLevel.Error -> "ERROR"
        }
    }

    /**
     * Shifts the time by whole days of 86400000 ms, then formats to yyyyMMdd and parses back to
     * drop the time of day in the formatter's default zone; for example, day -3 at noon on the
     * 10th returns midnight on the 7th.
     */
    fun calculateDateAddingDate(context: Context, date: Long, day:Int):Long {
        val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd",getCurrentLocale(context))
        val dateString: String = dateFormat.format(Date(date + (day * 86400000L)))
        val andingDate:Date = dateFormat.parse(dateString)
        return andingDate.time
    }
}
