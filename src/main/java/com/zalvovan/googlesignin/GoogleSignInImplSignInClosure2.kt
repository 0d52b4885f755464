/*
 * Handles the result of an explicit Google sign-in and reports failures to the
 * ConnectToChannelListener with an empty list. When sign-in returns code 0, it fetches the game
 * player, validates it, and stores the Google ID, ID token and player ID. It then sends player
 * stats when they arrive and hands the listener to ChannelManager, which looks up player info by
 * Google ID. Unlike the automatic path, it does not compare against a previously stored ID, so a
 * new account overwrites the old one.
 */
package com.zalvovan.googlesignin

import android.app.Activity
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.storage.ChannelDataManager

internal class GoogleSignInImplSignInClosure2(
    private val activity: Activity,
    private val baseDetailCode: Int,
    private val listener: Session.ConnectToChannelListener?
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
                                // The detail code is the base minus the validation offset, so a
                                // base of 100 with an offset of 3 gives 97.
                                val errorResult = Result("GOOGLE_DOMAIN", 65537, baseDetailCode - errorCode.first, errorCode.second)
                                GoogleSignInLogger.w("[signIn-signIn-getGamePlayers] - $errorResult", "GOOGLE_SIGN_IN_GET_GAME_PLAYERS_WARNING")
                                listener?.onConnect(errorResult, emptyList())
                                return@getPlayer
                            }

                            ChannelDataManager.setConnectedChannelID(activity, GoogleSignInImpl.name, responseUser.googleId)
                            ChannelDataManager.setChannelToken(activity, GoogleSignInImpl.name, responseUser.idToken)

                            GoogleSignInDataManager().setPlayerId(activity, responseUser.googlePlayerId ?: "")

                            // The stats are only logged, together with the configured game code.
                            // Nothing here reports them to the listener.
                            GoogleSignInImpl.googleSignInAuth.checkPlayerStats(activity) {
                                GoogleSignInLog().sendPlayerStats(ConfigurationImpl.getInstance().gameCode, it)
                            }

                            // sign in
                            ChannelManager.getInstance().requestPlayerInfoByChannelID(GoogleSignInImpl.name, responseUser.googleId, listener)
                            // Returning here skips the error report below. On this path the
                            // listener is passed to requestPlayerInfoByChannelID instead of being
                            // called directly.
                            return@getPlayer
                        }
                        else -> {}
                    }

                    val errorResult = GoogleSignInImpl.validateResponse(baseDetailCode, responseCode, responseError)
                    listener?.onConnect(errorResult, emptyList())
                }
            }
            else -> {
                val errorResult = GoogleSignInImpl.validateResponse(baseDetailCode, code, error)
                listener?.onConnect(errorResult, emptyList())
            }
        }
    }
}
