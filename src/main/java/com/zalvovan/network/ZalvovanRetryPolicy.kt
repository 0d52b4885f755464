/*
 * Retries a failed request only when its status code is in retryHttpStatusCode (502 by default) or
 * when it has no response at all, such as a timeout. Any other status is rethrown, ending the
 * attempts.
 */
package com.zalvovan.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.zalvovan.Log

class ZalvovanRetryPolicy(
    initialTimeoutMs: Int,
    maxNumRetries: Int,
    backoffMultiplier: Float,
    private val retryHttpStatusCode: Set<Int> = setOf(502)
)
    : DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {

    override fun retry(error: VolleyError) {
        Log.w("${ZalvovanRetryPolicy::class.java.name}", "retry : ${error.networkResponse?.statusCode}")

        error.networkResponse?.let {
            if (it.statusCode in retryHttpStatusCode) {
                // DefaultRetryPolicy counts the attempt, grows the timeout and throws once the
                // retries are used up.
                super.retry(error)
            } else {
                throw error
            }
        } ?: super.retry(error)
    }
}
