/*
 * Turns the outcome of a fetch (a Result, a LinkedState and an optional Player) into one report
 * that is posted to the main Looper. A failed fetch is reported straight away. LINK_CURRENT_PLAYER
 * starts an Auth.link call and reports that call's Result, recording the connected channel first
 * if it succeeded. PRESERVE_CURRENT_PLAYER reports success, and any other state reports a failure.
 * Each report is written to Log.APICallback and Log.d before it is posted.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result

/**
 * Holds everything needed for the follow-up link call and for reporting; listener is exposed
 * through LinkCallback so holders of this closure can reach it.
 */
internal class AuthLinkWithCredentialClosure8(
    private val auth: Auth,
    private val methodName: String,
    override val listener: Auth.LinkListener,
    private val context: Context,
    private val gameCode: String,
    private val playerID: String,
    private val deviceKey: String,
    private val gameToken: String,
    private val channelCode: Int,
    private val authParams: Map<String, Any>,
    private val channelKey: String,
    private val channelID: String
) : Function3<Result, LinkedState, Player?, Unit>, LinkCallback {
    /**
     * player is only logged, and the branch is chosen from fetchResult and linkedState alone.
     */
    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d("Auth.loadWithCredential", "fetchResult: $fetchResult, linkedState: $linkedState, player: $player")
        if (!fetchResult.isSuccess) {
            // Detail code -201 is the one failure that is rewritten; any other failed fetchResult
            // is posted unchanged together with this closure.
            if (fetchResult.getDetailCode() != -201) {
                Log.APICallback(methodName, fetchResult.toString())
                Log.d(Auth::class.java.getCanonicalName(), "${methodName}_callback $fetchResult")
                Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedApiCallbackClosure8x2(this, fetchResult))
            } else {
                // Example: a failure with detail code -201 and message m is reported as
                // Result(1048579, -2002201, m), keeping only the message.
                val result = Result(1048579, -2002201, fetchResult.message)

                Log.APICallback(methodName, result.toString())
                Log.d(Auth::class.java.getCanonicalName(), "${methodName}_callback $result")
                Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedLetLambda8x1(result, this))
            }
            return
        }

        when {
            linkedState == LinkedState.LINK_CURRENT_PLAYER -> {
                val androidID = auth.getAndroidID(context)
                // Reads the Android ID from context and sends it with the stored game, device,
                // token, channel and auth values; the outcome arrives later in the anonymous
                // callback's invoke.
                auth.link(gameCode, playerID, deviceKey, gameToken, playerID, channelCode, authParams, androidID, object : (Result) -> Unit, LinkCallbackInner {
                    // owner points back to the enclosing closure, so code that holds only the
                    // inner callback can still reach the outer one.
                    override val owner: LinkCallback get() = this@AuthLinkWithCredentialClosure8
                    override fun invoke(linkResult: Result) {
                        when (linkResult.isSuccess) {
                            true -> {
                                // The channel key and ID are recorded as connected and session
                                // event 4 is sent before the listener is notified.
                                AuthDataManager.addConnectedChannelsByAuthServer(context, channelKey, channelID)
                                AuthDataManager.sendSessionEvent(4)
                                Log.APICallback(methodName, linkResult.toString())
                                Log.d(Auth::class.java.getCanonicalName(), "${methodName}_callback $linkResult")
                                Handler(Looper.getMainLooper()).post {
                                    listener.onLink(linkResult)
                                }
                            }
                            else -> {
                                // Same -201 rewrite as for a failed fetch; inside also, this is
                                // the inner callback object, and that object is what the runnable
                                // receives.
                                when (linkResult.detailCode == -201) {
                                    true -> Result(1048579, -2002201, linkResult.message).also {
                                        Log.APICallback(methodName, it.toString())
                                        Log.d(Auth::class.java.getCanonicalName(), "${methodName}_callback $it")
                                        Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedLetLambda8x3x1(it, this))
                                    }
                                    else -> linkResult.also {
                                        Log.APICallback(methodName, it.toString())
                                        Log.d(Auth::class.java.getCanonicalName(), "${methodName}_callback $it")
                                        Handler(Looper.getMainLooper()).post {
                                            listener.onLink(it)
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            }
            // Keeping the current player counts as success: code 0, with the state name in the
            // message.
            linkedState == LinkedState.PRESERVE_CURRENT_PLAYER -> {
                Result(0, "Success : ${linkedState.name}").also {
                    Log.APICallback(methodName, it.toString())
                    Log.d(Auth::class.java.getCanonicalName(), "${methodName}_callback $it")
                    Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedLetLambda8x2(it, this))
                }
            }
            else -> {
                // Any other LinkedState value is reported as a failure whose message names the
                // state.
                Result(1048577, -2002203, "Unable to link to current player. : ${linkedState.name}").also {
                    Log.APICallback(methodName, it.toString())
                    Log.d(Auth::class.java.getCanonicalName(), "${methodName}_callback $it")
                    Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialSpecialInlinedLetLambda8x3(it, this))
                }
            }
        }
    }
}
