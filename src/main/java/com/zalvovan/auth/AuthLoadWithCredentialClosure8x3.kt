/*
 * Creates a fresh player id and device key, then waits for the advertising id through onReceived
 * and signs in with those ids, the Android id and the country code read from the step's context.
 * If sign-in succeeds, it goes straight on to link with the same new ids, the game token, and the
 * channel and auth parameters held by the step. The link outcome goes to a separate callback
 * object that also receives the player, token and cipher key list. If sign-in fails, the failure
 * is logged under the step's method name and posted to the main thread through one of several
 * small runnables; four detail codes are rewritten to fixed results first.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.util.Utils
import java.util.Locale
import java.util.UUID

/**
 * Receives the advertising id, signs in with a newly generated player id and device key
 * and then links the new player.
 */
class AuthLoadWithCredentialClosure8x3(private val step: CredentialLoadStep) :
    Utils.AdvertisingIdCallback, LoadReceivedCallback {
    /**
     * Exposes the wrapped step as a public property; the runnables and link callback built below
     * receive this instance rather than the step itself.
     */
    val callback get() = step
    /**
     * Satisfies LoadReceivedCallback by returning this same instance as the sign-in callback.
     */
    override val signInCallback get() = this
    /**
     * Evaluated once at construction: a random UUID with its hyphens stripped and uppercased under
     * a fixed locale, giving 32 hex characters that do not depend on the device's locale settings;
     * the same value is reused for sign-in and link.
     */
    override val newPlayerID = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
    /**
     * Built the same way but from a separate random UUID, so it differs from newPlayerID; it is
     * sent as the device key to both sign-in and link.
     */
    override val newDeviceKey = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)

    /**
     * Runs once the advertising id is known; every path from here ends either in a link call or in
     * a result posted to the main looper.
     */
    override fun onReceived(advertisingId: String) {
        val newPlayerId = newPlayerID
        // Read before sign-in because both values go into the sign-in request, and the Android id
        // is passed to link as well.
        val androidId = step.auth.getAndroidID(step.context)
        val countryCode = PlatformDetails.getCountryCode(step.context)

        // The trailing lambda receives the sign-in result, game token, player and cipher key list;
        // only the success branch uses the last three.
        step.auth.signIn(
            step.gameCode, newPlayerId, newDeviceKey, androidId,
            countryCode, advertisingId
        ) { signInResult, gameToken, player, cipherKeyList ->
            Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
            when {
                signInResult.isSuccess() -> {
                    val playerId = newPlayerId
                    // The new id is passed twice, once as the id that signed in and once as the
                    // player id to link, along with the token just issued by sign-in.
                    step.auth.link(
                        step.gameCode, newPlayerId, newDeviceKey, gameToken, playerId,
                        step.channelCode, step.authParams, androidId,
                        AuthLoadWithCredentialOnReceivedClosure8x3x1x6(
                            this@AuthLoadWithCredentialClosure8x3, player, gameToken,
                            cipherKeyList
                        )
                    )
                }
                else -> {
                    // Only detail codes -201, -204, -205 and -206 are replaced by new Result
                    // values; any other failure is forwarded with its original sign-in result.
                    when (signInResult.detailCode) {
                        -201 -> {
                            // For example, a sign-in failing with detail -201 and message m
                            // becomes Result(1048579, -2003201, m), so the server message is kept.
                            val result = Result(
                                1048579,
                                -2003201,
                                signInResult.message
                            )
                            // Inside the nested apply blocks, this refers to step.methodName,
                            // which supplies both the API callback name and the prefix of the
                            // _callback debug message.
                            step.auth.apply {
                                step.methodName.apply {
                                    Log.APICallback(this, result.toString())
                                    Log.d(
                                        Auth::class.java.canonicalName,
                                        "${this}_callback $result"
                                    )
                                    // Posting to a Handler on the main looper makes the result
                                    // arrive on the main thread after both log calls, whatever
                                    // thread ran the sign-in callback.
                                    Handler(Looper.getMainLooper()).post(
                                        AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x1(
                                            result,
                                            this@AuthLoadWithCredentialClosure8x3
                                        )
                                    )
                                }
                            }
                        }
                        -204 -> {
                            val result = Result(
                                1048579,
                                -2003204,
                                signInResult.message
                            )
                            step.auth.apply {
                                step.methodName.apply {
                                    Log.APICallback(this, result.toString())
                                    Log.d(
                                        Auth::class.java.canonicalName,
                                        "${this}_callback $result"
                                    )
                                    Handler(Looper.getMainLooper()).post(
                                        AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x2(
                                            result,
                                            this@AuthLoadWithCredentialClosure8x3
                                        )
                                    )
                                }
                            }
                        }
                        -205 -> {
                            // -205 and -206 use a different first value, 1048577, from the one
                            // used for -201 and -204.
                            val result = Result(
                                1048577,
                                -2003205,
                                signInResult.message
                            )
                            step.auth.apply {
                                step.methodName.apply {
                                    Log.APICallback(this, result.toString())
                                    Log.d(
                                        Auth::class.java.canonicalName,
                                        "${this}_callback $result"
                                    )
                                    Handler(Looper.getMainLooper()).post(
                                        AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x3(
                                            result,
                                            this@AuthLoadWithCredentialClosure8x3
                                        )
                                    )
                                }
                            }
                        }
                        -206 -> {
                            val result = Result(
                                1048577,
                                -2003206,
                                signInResult.message
                            )
                            step.auth.apply {
                                step.methodName.apply {
                                    Log.APICallback(this, result.toString())
                                    Log.d(
                                        Auth::class.java.canonicalName,
                                        "${this}_callback $result"
                                    )
                                    Handler(Looper.getMainLooper()).post(
                                        AuthLoadWithCredentialOnReceivedSpecialInlinedLetLambda8x3x1x4(
                                            result,
                                            this@AuthLoadWithCredentialClosure8x3
                                        )
                                    )
                                }
                            }
                        }
                        else -> {
                            step.auth.apply {
                                step.methodName.apply {
                                    Log.APICallback(this, signInResult.toString())
                                    Log.d(
                                        Auth::class.java.canonicalName,
                                        "${this}_callback $signInResult"
                                    )
                                    // For unmapped codes, the untouched signInResult goes to the
                                    // posted runnable together with this instance.
                                    Handler(Looper.getMainLooper()).post(
                                        AuthLoadWithCredentialOnReceivedSpecialInlinedApiCallbackClosure8x3x1x5(
                                            this@AuthLoadWithCredentialClosure8x3,
                                            signInResult
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
