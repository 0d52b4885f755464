/*
 * Hooks into app startup through the ContentProvider lifecycle: onCreate stores the application
 * context in the shared ActivityManager, then schedules the foreground-gated app-open log 500 ms
 * later. Every data operation throws UnsupportedOperationException, so the provider serves no
 * content.
 */
package com.zalvovan.log.impl

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

import com.zalvovan.core.ActivityManager

class LogContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        Log.d("LCP", "init")

        val applicationContext = context?.applicationContext
        // Must come before the scheduling call below, since AppOpenLogManager returns early when
        // this context is null.
        ActivityManager.getInstance().applicationContext = applicationContext

        Thread()

        AppOpenLogManager.sendAppOpenLogWhenForeground(500)

        // Reports successful creation even when the context was null.
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }

    companion object {
        private val TAG: String = LogContentProvider::class.java.name
    }
}
