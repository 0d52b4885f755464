/*
 * Handles the result of fetching a player for a credential and picks the next step from the
 * returned linked state. Failures and final outcomes are logged and posted to the main thread. A
 * new player continues with an advertising ID lookup, and an existing player continues by linking
 * to the fetched player.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.Utils

/**
 * Each follow-up closure is given this instance, together with any extra values it needs.
 */
internal class AuthLoadWithCredentialClosure8(
    override val auth: Auth,
    override val methodName: String,
    override val listener: Auth.LoadListener,
    override val context: Context,
    override val gameCode: String,
    override val channelCode: Int,
    override val authParams: Map<String, Any>,
    override val channelID: String,
    override val channelKey: String,
    val playerID: String,
    override val deviceKey: String,
    val gameToken: String
) : Function3<Result, LinkedState, Player?, Unit>, CredentialLoadStep
{
    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d("Auth.loadWithCredential", "fetchResult: ${fetchResult}, linkedState: ${linkedState}, player: ${player}")
        if (!fetchResult.isSuccess) {
            // A failure with detail code -201 is replaced by a result with detail code -2003201
            // that keeps the fetch message. Any other failure reaches the listener unchanged.
            if (fetchResult.detailCode != -201) {
                Log.APICallback(methodName, fetchResult.toString())
                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + fetchResult)
                // The listener is called on the main thread
                Handler(Looper.getMainLooper()).post(
                    AuthLoadWithCredentialSpecialInlinedApiCallbackClosure8x2(this, fetchResult)
                )
            } else {
                val result = Result(1048579, -2003201, fetchResult.message)
                Log.APICallback(methodName, result.toString())
                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                Handler(Looper.getMainLooper()).post(
                    AuthLoadWithCredentialSpecialInlinedLetLambda8x1(result, this)
                )
            }
            return
        }

        when (linkedState) {
            LinkedState.LOAD_NEW_PLAYER -> {
                // The next step runs in the closure passed to the advertising ID lookup.
                Utils.getAdvertisingId(context, AuthLoadWithCredentialClosure8x3(this))
            }
            LinkedState.LOAD_EXIST_PLAYER -> {
                // The Android ID is read once, so link and its continuation receive the same
                // value.
                val androidId = auth.getAndroidID(context)
                // Links this call's player ID, device key and game token to the fetched player's
                // ID. That ID is an empty string when no player was returned.
                auth.link(
                    gameCode,
                    playerID,
                    deviceKey,
                    gameToken,
                    player?.playerID.orEmpty(),
                    channelCode,
                    authParams,
                    androidId,
                    AuthLoadWithCredentialClosure8x4(
                        this,
                        player?.playerID.orEmpty(),
                        androidId
                    )
                )
            }
            // Keeping the current player is reported as success, with code 0 and the state name in
            // the message.
            LinkedState.PRESERVE_CURRENT_PLAYER -> {
                val result = Result(0, "Success : ${linkedState.name}")
                Log.APICallback(methodName, result.toString())
                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                Handler(Looper.getMainLooper()).post(
                    AuthLoadWithCredentialSpecialInlinedLetLambda8x2(result, this)
                )
            }
            else -> {
                // Any other linked state ends the call with detail code -2003203, naming that
                // state.
                val result = Result(1048577, -2003203, "Unable to load player. : ${linkedState.name}")
                Log.APICallback(methodName, result.toString())
                Log.d(Auth::class.java.canonicalName, methodName + "_callback " + result)
                Handler(Looper.getMainLooper()).post(
                    AuthLoadWithCredentialSpecialInlinedLetLambda8x3(result, this)
                )
            }
        }
    }
}
