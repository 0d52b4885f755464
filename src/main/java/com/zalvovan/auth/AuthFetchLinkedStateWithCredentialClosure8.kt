/*
 * Receives the outcome of a linked-state fetch, logs it, and posts delivery to the listener on the
 * Android main thread. A result with any detail code other than -201 is forwarded unchanged
 * through FetchLinkedStateCallbackRunnable. A -201 result is replaced by a Result with code
 * 1048579, detail code -2001201 and the original message, and is sent through
 * FetchLinkedStateResultRunnable. The linked state and player pass through unchanged in both
 * cases.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result

internal class AuthFetchLinkedStateWithCredentialClosure8(
    private val auth: Auth,
    private val methodName: String,
    val listener: Auth.FetchLinkedStateListener
) : Function3<Result, LinkedState, Player?, Unit> {
    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d("Auth.loadWithCredential", "fetchResult: $fetchResult, linkedState: $linkedState, player: $player")

        if (fetchResult.detailCode != -201) {
            Log.APICallback(methodName, fetchResult.toString())
            Log.d(
                Auth::class.java.canonicalName,
                methodName + "_callback " + fetchResult.toString()
            )
            // The listener runs later on the main looper, after invoke has returned, whatever
            // thread invoke was called on.
            Handler(Looper.getMainLooper())
                .post(
                    FetchLinkedStateCallbackRunnable(
                        this,
                        fetchResult,
                        linkedState,
                        player
                    )
                )
        } else {
            // A detail code of -201 is reported with its own error code
            val result = Result(
                1048579,
                -2001201,
                fetchResult.message
            )
            Log.APICallback(methodName, result.toString())
            Log.d(
                Auth::class.java.canonicalName,
                methodName + "_callback " + result.toString()
            )
            Handler(Looper.getMainLooper())
                .post(
                    FetchLinkedStateResultRunnable(
                        result,
                        this,
                        linkedState,
                        player
                    )
                )
        }
    }
}
