/*
 * Bridges callback-style work and Android context chores for the web view layer. toSync runs a
 * callback-taking function, waits on a latch, then reads the first queued value. getLocaleContext
 * aligns the app configuration with the JVM default locale before building a context. share and
 * getDimensionPx wrap single platform calls so that missing targets or resources are printed
 * rather than thrown.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import com.zalvovan.Log
import java.util.ArrayDeque
import java.util.Deque
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal object WebViewUtil {
    private val TAG = WebViewUtil::class.java.name

    /**
     * Runs [asyncMethod] and blocks until its continuation delivers a result
     * or [awaitSeconds] elapse; returns null if nothing was delivered.
     */
    fun <T> toSync(asyncMethod: (Continuation<T>) -> Unit, awaitSeconds: Long): T? {
        // The queue and latch go to the Continuation together; only the head of the queue is read,
        // so any later values are ignored.
        val queue: ArrayDeque<T> = ArrayDeque<T>()
        val block = CountDownLatch(1)

        asyncMethod.invoke(
            Continuation(queue, block)
        )

        return try {
            // The boolean from await is not checked, so after a timeout the method still peeks,
            // giving null on an empty queue; an interrupt also yields null.
            block.await(awaitSeconds, TimeUnit.SECONDS)
            queue.peek()
        } catch (e: InterruptedException) {
            null
        }
    }

    fun <T> toSync(asyncMethod: (Continuation<T>) -> Unit): T? {
        // Defaults the wait to 15 seconds.
        return toSync(asyncMethod, 15L)
    }

    fun getLocaleContext(activity: Activity): Context {
        val def = Locale.getDefault()
        if (def == null) {
            Log.w(TAG, "Locale.getDefault() is null")
            return activity.baseContext
        }

        val resources = activity.applicationContext.resources
        val config = resources?.configuration
        if (config == null) {
            Log.w(TAG, "android.contents.res.Configuration is null")
            return activity.baseContext
        }

        // On N and above the first entry of the locale list counts as the configuration locale; an
        // empty list gives null, compared as an empty string.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = config.locales
            if (locales.size() > 0) locales.get(0) else null
        } else {
            config.locale
        }

        val localeStr = locale?.toString() ?: ""
        Log.d(TAG, "Locale.getDefault(): $def, Configuration.locale: $localeStr")

        val defStr = def.toString()
        // Example: a default of fr_FR against a configuration of en_US differs, so fr_FR is
        // written into the configuration and pushed into the base context's resources.
        if (defStr != localeStr) {
            Log.d(TAG, "Set Default Locale.")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(LocaleList(def))
            } else {
                config.locale = def
            }

            activity.baseContext.resources.updateConfiguration(config, activity.resources.displayMetrics)
        }

        var context: Context = activity.baseContext
        // Below N_MR1 the plain base context is returned, so only the updateConfiguration call
        // above carries the locale there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context = activity.baseContext.createConfigurationContext(config)
        }

        return context
    }

    fun share(context: Context, text: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.type = "text/plain"

            val chooser = Intent.createChooser(
                intent,
                null
            )
            // Starting an activity from a non-Activity context needs a new task, or startActivity
            // throws.
            if (context !is Activity) chooser.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK

            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun getDimensionPx(context: Context, dimenRes: Int): Int {
        try {
            // Null resources and an unknown id both give 0, so callers cannot tell a missing
            // dimension from a zero one.
            return context.resources?.getDimensionPixelSize(dimenRes) ?: 0
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return 0
    }

}
