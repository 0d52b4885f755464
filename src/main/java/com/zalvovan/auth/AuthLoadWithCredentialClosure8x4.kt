/*
 * Continues a credential load once a link result is available. If linking succeeded, it fetches
 * the advertising id and signs in again with the given player id, the step's stored device key and
 * the Android id passed in. A successful second sign-in saves the player id, region, joined
 * country code, game token, cipher key list and connected channels through AuthDataManager, sends
 * two session events and reports the link result. Every outcome, success or failure, is logged
 * under the step's method name and delivered to step.listener.onLoad on the main thread. Selected
 * detail codes are rewritten into fixed Result values before delivery.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.util.Utils

/**
 * Handles the link result: on success signs in with the linked player and stores the session data.
 */
internal class AuthLoadWithCredentialClosure8x4(
    private val step: CredentialLoadStep,
    private val newPlayerId: String,
    private val androidId: String?
) : (Result) -> Unit {

    /**
     * Implementing the function type (Result) -> Unit lets this object be passed wherever such a
     * callback is expected; the Result it receives is treated throughout as the link outcome.
     */
    override fun invoke(linkResult: Result) {
        Log.d("Auth.loadWithCredential", "linkResult: $linkResult")
        when {
            linkResult.isSuccess() -> {
                // The advertising id is requested only after a successful link, because the second
                // sign-in needs it; a failed link skips sign-in entirely and goes to the else
                // branch.
                Utils.getAdvertisingId(
                    step.context, object : Utils.AdvertisingIdCallback {
                        override fun onReceived(advertisingId: String) {
                            // The country code is read inside the advertising-id callback, so it
                            // reflects the moment of sign-in rather than the moment the link
                            // result arrived.
                            val countryCode = PlatformDetails.getCountryCode(step.context)
                            // Signs in with the constructor's newPlayerId and step.deviceKey
                            // instead of generating new ones, so the session data stored below is
                            // tied to that player id and device key.
                            step.auth.signIn(
                                step.gameCode, newPlayerId, step.deviceKey, androidId,
                                countryCode, advertisingId
                            ) { signInResult, gameToken, player, cipherKeyList ->
                                Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
                                when {
                                    signInResult.isSuccess() -> {
                                        // Holds nullable values: region and joinedCountryCode fall
                                        // back to null when the player object lacks those keys.
                                        val data = mutableMapOf<String, Any?>()
                                        data["playerID"] = newPlayerId
                                        data["region"] = player.optString("gameRegion", null)
                                        data["joinedCountryCode"] =
                                            player.optString("joinedCountryCode", null)
                                        data["gameToken"] = gameToken
                                        data["cipherKeyList"] = cipherKeyList
                                        // Connected channels are derived from the player object
                                        // returned by this sign-in, through Auth, rather than
                                        // taken from the step.
                                        data["connectedChannelsByAuthServer"] =
                                            step.auth.makeConnectedChannelsFromPlayer(
                                                player
                                            )
                                        // worldID is written explicitly as null instead of being
                                        // left out of the map.
                                        data["worldID"] = null
                                        // Stored as the string TRUE, not as a Boolean.
                                        data["shownTermsOfService"] = "TRUE"

                                        // The data is stored first, then session events 1 and 3
                                        // are sent in that order, and only then is the listener
                                        // notified.
                                        AuthDataManager.set(step.context, data)
                                        AuthDataManager.sendSessionEvent(1)
                                        AuthDataManager.sendSessionEvent(3)

                                        step.auth.apply {
                                            step.methodName.apply {
                                                // The listener receives linkResult here, not
                                                // signInResult; the second sign-in's own result
                                                // reaches the listener only when it fails.
                                                Log.APICallback(this, linkResult.toString())
                                                Log.d(
                                                    Auth::class.java.canonicalName,
                                                    "${this}_callback $linkResult"
                                                )
                                                // Posting to the main looper keeps listener calls on
                                                // the main thread regardless of which thread ran the
                                                // sign-in callback.
                                                Handler(Looper.getMainLooper()).post {
                                                    step.listener.onLoad(
                                                        linkResult
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    else -> {
                                        // Failures of the second sign-in use the same mapping as
                                        // the first sign-in: -201 and -204 get first value
                                        // 1048579, -205 and -206 get 1048577, with detail codes
                                        // -2003201, -2003204, -2003205 and -2003206 respectively.
                                        when (signInResult.detailCode) {
                                            -201 -> {
                                                val result = Result(
                                                    1048579,
                                                    -2003201,
                                                    signInResult.message
                                                )
                                                // In the inner block, this is step.methodName, which
                                                // serves as both the API callback name and the
                                                // prefix of the debug message.
                                                step.auth.apply {
                                                    step.methodName.apply {
                                                        Log.APICallback(
                                                            this,
                                                            result.toString()
                                                        )
                                                        Log.d(
                                                            Auth::class.java.canonicalName,
                                                            "${this}_callback $result"
                                                        )
                                                        Handler(Looper.getMainLooper()).post {
                                                            step.listener.onLoad(
                                                                result
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                            -204 -> {
                                                // For example, a sign-in failing with detail -204
                                                // and message m produces Result(1048579, -2003204,
                                                // m).
                                                val result = Result(
                                                    1048579,
                                                    -2003204,
                                                    signInResult.message
                                                )
                                                step.auth.apply {
                                                    step.methodName.apply {
                                                        Log.APICallback(
                                                            this,
                                                            result.toString()
                                                        )
                                                        Log.d(
                                                            Auth::class.java.canonicalName,
                                                            "${this}_callback $result"
                                                        )
                                                        Handler(Looper.getMainLooper()).post {
                                                            step.listener.onLoad(
                                                                result
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                            -205 -> {
                                                // -205 switches the first value to 1048577 and still
                                                // carries the server message over.
                                                val result = Result(
                                                    1048577,
                                                    -2003205,
                                                    signInResult.message
                                                )
                                                step.auth.apply {
                                                    step.methodName.apply {
                                                        Log.APICallback(
                                                            this,
                                                            result.toString()
                                                        )
                                                        Log.d(
                                                            Auth::class.java.canonicalName,
                                                            "${this}_callback $result"
                                                        )
                                                        Handler(Looper.getMainLooper()).post {
                                                            step.listener.onLoad(result)
                                                        }
                                                    }
                                                }
                                            }
                                            -206 -> {
                                                // -206 is built like -205, differing only in its
                                                // detail code.
                                                val result = Result(
                                                    1048577,
                                                    -2003206,
                                                    signInResult.message
                                                )
                                                step.auth.apply {
                                                    step.methodName.apply {
                                                        Log.APICallback(
                                                            this,
                                                            result.toString()
                                                        )
                                                        Log.d(
                                                            Auth::class.java.canonicalName,
                                                            "${this}_callback $result"
                                                        )
                                                        Handler(Looper.getMainLooper()).post {
                                                            step.listener.onLoad(
                                                                result
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                            else -> {
                                                // Codes outside the four mapped ones reach the
                                                // listener as the unchanged signInResult; nothing is
                                                // stored in AuthDataManager on any failure path.
                                                step.auth.apply {
                                                    step.methodName.apply {
                                                        Log.APICallback(
                                                            this,
                                                            signInResult.toString()
                                                        )
                                                        Log.d(
                                                            Auth::class.java.canonicalName,
                                                            "${this}_callback $signInResult"
                                                        )
                                                        Handler(Looper.getMainLooper()).post {
                                                            step.listener.onLoad(
                                                                signInResult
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
                    }
                )
            }
            else -> {
                // Link failures map only -201; every other link failure, including -204 to -206,
                // reaches the listener as the original link result.
                when (linkResult.detailCode) {
                    -201 -> {
                        // For example, a link failing with detail -201 and message m yields
                        // Result(1048579, -2003201, m).
                        val result = Result(
                            1048579,
                            -2003201,
                            linkResult.message
                        )
                        step.auth.apply {
                            step.methodName.apply {
                                Log.APICallback(this, result.toString())
                                Log.d(
                                    Auth::class.java.canonicalName,
                                    "${this}_callback $result"
                                )
                                // Posted like every other outcome, so the listener always runs on
                                // the main thread.
                                Handler(Looper.getMainLooper()).post {
                                    step.listener.onLoad(result)
                                }
                            }
                        }
                    }
                    else -> {
                        // No second sign-in happens on this path, so no session data is stored and
                        // no session events are sent.
                        step.auth.apply {
                            step.methodName.apply {
                                Log.APICallback(this, linkResult.toString())
                                Log.d(Auth::class.java.canonicalName, "${this}_callback $linkResult")
                                Handler(Looper.getMainLooper()).post {
                                    step.listener.onLoad(
                                        linkResult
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
