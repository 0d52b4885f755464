/*
 * Handles the result of a Google sign-in that was started automatically, and reports the outcome
 * to the ChannelSignInListener, if one is set. When sign-in returns code 0, it fetches the game
 * player and validates the user. It then compares the user's Google ID with any ID already stored
 * for this channel. A mismatch signs the user out and reports an error. Otherwise the ID, token
 * and player ID are stored and player stats are checked. A nonzero code from sign-in or from
 * getGamePlayers is turned into a Result by GoogleSignInImpl.validateResponse.
 */
package com.zalvovan.googlesignin

import android.app.Activity
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.storage.ChannelDataManager

internal class GoogleSignInImplAutoSignInClosure2(
    private val activity: Activity,
    private val baseDetailCode: Int,
    private val listener: Session.ChannelSignInListener?
) : (Int, Pair<Int, String?>, GoogleSignInAuth.GoogleSignInUser) -> Unit {
    override fun invoke(code: Int, error: Pair<Int, String?>, user: GoogleSignInAuth.GoogleSignInUser) {
        Log.d("GoogleSignInImpl", "signIn result code:$code, error:$error")
        when (code) {
            0 -> {
                GoogleSignInImpl.googleSignInAuth.getGamePlayers(activity) getPlayer@{ responseCode, responseError, responseUser ->
                    Log.d("GoogleSignInImpl", "getGamePlayers result code:$responseCode, error:$responseError, user:$responseUser")
                    when (responseCode) {
                        0 -> {
                            val errorCode = responseUser.validate()
                            if (errorCode != null) {
                                // validate returns a pair of offset and message. The detail code
                                // is the base minus the offset, so a base of 100 with an offset of
                                // 2 gives 98.
                                val errorResult = Result("GOOGLE_DOMAIN", 65537, baseDetailCode - errorCode.first, errorCode.second)
                                GoogleSignInLogger.w("[autoSignIn-signIn-getGamePlayers] - $errorResult", "GOOGLE_SIGN_IN_GET_GAME_PLAYERS_WARNING")
                                listener?.onChannelSignIn(errorResult, GoogleSignInImpl.name)
                                return@getPlayer
                            }

                            // The match check runs only when an ID was stored earlier. With no
                            // stored ID, the new user is accepted and stored below.
                            ChannelDataManager.getConnectedChannelID(activity, GoogleSignInImpl.name)?.let {
                                val googleId = responseUser.googleId
                                if (it != googleId) {
                                    // The other account is signed out before the mismatch is
                                    // reported. Because this path returns early, the stored ID and
                                    // token are left as they were.
                                    GoogleSignInImpl.googleSignInAuth.signOut(GoogleSignInImplAutoSignInClosure2x1x2x1)

                                    val errorResult = Result(Result.DOMAIN, 131074, -1401106, "Channel user id is not matched.")
                                    listener?.onChannelSignIn(errorResult, GoogleSignInImpl.name)
                                    return@getPlayer
                                }
                            }

                            // These values are written only after validation and the match check
                            // have passed, so a rejected user never overwrites them.
                            ChannelDataManager.setConnectedChannelID(activity, GoogleSignInImpl.name, responseUser.googleId)
                            ChannelDataManager.setChannelToken(activity, GoogleSignInImpl.name, responseUser.idToken)

                            GoogleSignInDataManager().setPlayerId(activity, responseUser.googlePlayerId ?: "")

                            GoogleSignInImpl.googleSignInAuth.checkPlayerStats(activity, GoogleSignInImplAutoSignInClosure2x1x3)
                        }
                        else -> {}
                    }

                    // Success falls through here as well and is reported via validateResponse
                    val errorResult = GoogleSignInImpl.validateResponse(baseDetailCode, responseCode, responseError)
                    listener?.onChannelSignIn(errorResult, GoogleSignInImpl.name)
                }
            }
            else -> {
                val errorResult = GoogleSignInImpl.validateResponse(baseDetailCode, code, error)
                listener?.onChannelSignIn(errorResult, GoogleSignInImpl.name)
            }
        }
    }
}
