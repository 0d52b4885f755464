/*
 * Wraps Google Sign-In and Play Games for one activity. The constructor builds a client with the
 * games sign-in options, asking for the account ID and an ID token for the given client ID. signIn
 * stores a listener and launches the sign-in screen. The host activity must forward its
 * onActivityResult here so that the result reaches that listener as a status code, an (error code,
 * message) pair and a GoogleSignInUser. The player and stats lookups read the last signed-in
 * account, so they only succeed after a sign-in has completed, and signOut goes through the same
 * client.
 */
package com.zalvovan.googlesignin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.Games
import com.google.android.gms.games.PlayerStatsClient
import com.google.android.gms.games.stats.PlayerStats
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.zalvovan.Log
import java.util.HashMap

class GoogleSignInAuth constructor(activity: Activity, googleClientId: String) {

    private val TAG = "GoogleSignInAuth"

    object ResultCode {
        const val SUCCESS = 0
        const val RESPONSE_ERROR = -1
        const val USER_CANCELED = -2
    }

    /**
     * onActivityResult matches on this code and ignores results carrying any other request code.
     */
    private val signInRequestCode = 9001
    private val mSignInClient: GoogleSignInClient
    /**
     * Only the latest listener is kept: a second signIn before the first result arrives replaces
     * it, so only the later caller is told. While it is null, results are dropped silently.
     */
    private var signInListener: ((statusCode: Int, error: Pair<Int, String?>, user: GoogleSignInUser) -> Unit)? = null

    init {
        val gsp = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestId()
                .requestIdToken(googleClientId)
                .build()
        mSignInClient = GoogleSignIn.getClient(activity, gsp)
    }

    // region Sign In
    data class GoogleSignInUser(
            val googleId: String? = null,
            val idToken: String? = null,
            val googlePlayerId: String? = null) {

        /**
         * Returns null only when both googleId and idToken are non-blank; googlePlayerId is not
         * checked. googleId is tested first, so googleId "" with idToken null yields 204, not 205.
         */
        fun validate(): Pair<Int, String>? {
            return when {
                googleId.isNullOrBlank() -> Pair(204, "Google Id is null or empty.")
                idToken.isNullOrBlank() -> Pair(205, "idToken is null or empty.")
                else -> null
            }
        }
    }

    /**
     * The result arrives only through onActivityResult, which the caller must forward from the
     * same activity.
     */
    fun signIn(activity: Activity, listener: (statusCode: Int, error: Pair<Int, String?>, user: GoogleSignInUser) -> Unit) {
        signInListener = listener
        mSignInClient.let {
            val signInIntent = it.signInIntent
            activity.startActivityForResult(signInIntent, signInRequestCode)
        }
    }

    /**
     * Each branch makes at most one listener call. The second pair element marks where it failed:
     * 101 no intent, 102 null account, 103 other API error, 104 canceled.
     */
    fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        if (requestCode == signInRequestCode) {
            Log.d(TAG, "onActivityResult requestCode: $requestCode, responseCode: $responseCode, data: $data")
            if (data == null) {
                signInListener?.let {
                    it(ResultCode.RESPONSE_ERROR, Pair(101,"Invalid response. Intent is null."), GoogleSignInUser())
                }
                return
            }
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the sign-in task failed, which sends control
                // to the catch block below.
                val signInAccount = task.getResult(ApiException::class.java)
                if (signInAccount == null) {
                    signInListener?.let {
                        it(ResultCode.RESPONSE_ERROR, Pair(102, "Invalid response. GoogleSignInAccount is null."), GoogleSignInUser())
                    }
                    return
                }
                signInListener?.let {
                    // googlePlayerId stays null here; only getGamePlayers fills it in.
                    it(ResultCode.SUCCESS, Pair(0,"Success."), GoogleSignInUser(googleId = signInAccount.id, idToken = signInAccount.idToken))
                }
            } catch (e: ApiException) {
                Log.d(TAG, "ApiException statusCode: ${e.statusCode}, message: ${e.message}")
                // 16: canceled, 12501: sign-in canceled
                if (e.statusCode == 16 || e.statusCode == 12501) {
                    signInListener?.let {
                        it(ResultCode.USER_CANCELED, Pair(104, "User canceled."), GoogleSignInUser())
                    }
                } else {
                    signInListener?.let {
                        // The raw API status code becomes statusCode, so it can be any value the
                        // API reports rather than one of the ResultCode constants.
                        it(e.statusCode,Pair(103, e.message), GoogleSignInUser())
                    }
                }
            }
        }
    }
    // endregion

    // region Player Info
    fun getGamePlayers(activity: Activity, listener: (statusCode: Int, error: Pair<Int, String?>, user: GoogleSignInUser) -> Unit) {
        // Uses the cached account rather than a fresh sign-in, so this returns 201 when no sign-in
        // has completed yet.
        val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity)
        if (googleSignInAccount == null) {
            listener(ResultCode.RESPONSE_ERROR, Pair(201, "Invalid response. GoogleSignInAccount is null."), GoogleSignInUser())
            return
        }
        val playersClient = Games.getPlayersClient(activity, googleSignInAccount)
        // The listener is called later, when the current-player task completes, not before
        // getGamePlayers returns.
        playersClient.currentPlayer.addOnCompleteListener { task ->
            try {
                val player = task.getResult(ApiException::class.java)
                if (player == null) {
                    listener(ResultCode.RESPONSE_ERROR, Pair(202, "Invalid response. Player is null."), GoogleSignInUser())
                    return@addOnCompleteListener
                } else {
                    // 게임 시작시 WelcomePopup이 기본으로 표기되도록 호출
                    showWelcomPopup(activity, googleSignInAccount)
                    // The popup view is set before the success callback, so the caller can rely on
                    // popups being bound once it is notified.
                    listener(ResultCode.SUCCESS, Pair(0, "Success."), GoogleSignInUser(googleId = googleSignInAccount.id, idToken = googleSignInAccount.idToken, googlePlayerId = player.playerId))
                }
            } catch (e: ApiException) {
                Log.d(TAG, "ApiException statusCode: ${e.statusCode}, message: ${e.message}")
                listener(e.statusCode, Pair(203, e.message), GoogleSignInUser())
            }
        }
    }

    private fun showWelcomPopup(activity: Activity, googleSignInAccount: GoogleSignInAccount) {
        // Play Games popups are drawn over this activity's decor view.
        Games.getGamesClient(activity, googleSignInAccount).setViewForPopups(activity.window.decorView)
    }

    /**
     * The listener is called only when stats load and are non-null. With no signed-in account, a
     * failed task or null stats, nothing is called back and only logs or warnings are written.
     * loadPlayerStats(false) does not force a reload from the server.
     */
    fun checkPlayerStats(activity: Activity, listener: ((
            data: Map<String, Any>) -> Unit)) {
            var googleSignInAccount : GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(activity)
            googleSignInAccount?.let {
                var playerStatsClient : PlayerStatsClient? = Games.getPlayerStatsClient(activity, it)
                playerStatsClient.let {
                    var task : Task<AnnotatedData<PlayerStats>>? = it?.loadPlayerStats(false)
                    task.let {
                        it?.addOnCompleteListener(OnCompleteListener<AnnotatedData<PlayerStats>> {task: Task<AnnotatedData<PlayerStats>> ->
                            if (task.isSuccessful) {
                                var statsDataBuffer : AnnotatedData<PlayerStats>? = task.result
                                var stats : PlayerStats? = statsDataBuffer?.get()
                                if (stats != null) {
                                    Log.d(TAG, "Player stats loaded ${stats.getDaysSinceLastPlayed()}")

                                    // Check if it's been longer than a week
                                    if (stats.getDaysSinceLastPlayed() > 7) {
                                        Log.d(TAG, "It's been longer than a week")
                                    }

                                    // Check for a veteran player
                                    if (stats.getNumberOfSessions() > 1000) {
                                        Log.d(TAG, "Veteran player")
                                    }

                                    // Find users at high risk of churning
                                    if (stats.getChurnProbability() == 1.0f) {
                                        Log.d(TAG, "Player is at high risk of churn")
                                    }
                                    //Stats에 대한 모든정보 리턴
                                    var statsDataMap : MutableMap<String, Any> = HashMap<String, Any>()
                                    statsDataMap.put("AverageSessionLength",stats.getAverageSessionLength())
                                    statsDataMap.put("DaysSinceLastPlayed",stats.getDaysSinceLastPlayed())
                                    statsDataMap.put("ChurnProbability",stats.getChurnProbability())
                                    statsDataMap.put("NumberOfPurchases",stats.getNumberOfPurchases())
                                    statsDataMap.put("NumberOfSessions",stats.getNumberOfSessions())
                                    statsDataMap.put("SessionPercentile",stats.getSessionPercentile())
                                    statsDataMap.put("SpendPercentile",stats.getSpendPercentile())
                                    statsDataMap.put("SpendProbability",stats.getSpendProbability())
                                    statsDataMap.put("HighSpenderProbability",stats.getHighSpenderProbability())
                                    statsDataMap.put("TotalSpendNext28Days",stats.getTotalSpendNext28Days())
                                    listener(statsDataMap)
                                } else {
                                    Log.d(TAG, "stats is null")

                                    GoogleSignInLogger.w("[checkPlayerStats] - stats is null","GOOGLE_SIGN_IN_CHECK_PLAYER_STATS_WARNING")
                                }
                            } else {
                                Log.d(TAG, "Failed to fetch Stats Data status: ${task.exception}")
                                GoogleSignInLogger.w("[checkPlayerStats] - ${task.exception}","GOOGLE_SIGN_IN_CHECK_PLAYER_STATS_WARNING")
                            }
                        })
                    }
                }
            }
    }
    // endregion

    // region Check Logged / Sign Out

    fun isSignedIn(activity: Activity) = (GoogleSignIn.getLastSignedInAccount(activity) != null)

    fun signOut(listener: () -> Unit) {
        // The completion listener fires whether sign-out succeeds or fails, so the callback does
        // not confirm success. signInListener is not cleared.
        mSignInClient.signOut().addOnCompleteListener {
            Log.d(TAG, "SignOut complete.")
            listener()
        }
    }
    // endregion
}
