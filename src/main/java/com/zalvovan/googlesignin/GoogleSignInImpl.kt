/*
 * Implements the Google sign-in channel as a single shared plugin object. Each sign-in, sign-out
 * and authenticate entry first runs validateParams. If play-services, the client id or the current
 * activity is missing, it returns a Result through the callback; otherwise it hands the activity
 * and a result callback to googleSignInAuth. The sign-in entries also call sendVersionLog, which
 * reports VERSION only when it differs from the version stored by GoogleSignInDataManager.
 * setChannel does not use the sign-in client: it posts the stored token, stored player id and
 * clientId through ChannelNetwork. Each operation has a negative base detail code, and specific
 * failures subtract small offsets from it.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.Util
import com.zalvovan.auth.ChannelNetwork
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.plugin.IChannel
import com.zalvovan.storage.ChannelDataManager
import com.zalvovan.util.Utils

object GoogleSignInImpl : IChannel {

    private const val TAG = "GoogleSignInImpl"

    /**
     * Created lazily, so the sign-in client is first built when a sign-in, sign-out, authenticate
     * or onActivityResult call touches it.
     */
    internal val googleSignInAuth: GoogleSignInAuth by lazy(GoogleSignInImplGoogleSignInAuthClosure2)
    private const val PACKAGE_NAME = "com.google.android.gms.auth.api.signin.GoogleSignIn"
    private const val VERSION = "4.8.0.1.2"
    private const val GOOGLE_CLIENT_ID = "google.client.id"
    private const val GOOGLE_APP_ID = "com.google.android.gms.games.APP_ID"
    const val CHANNEL_NAME = "GoogleSignIn"

    internal val clientId: String by lazy(GoogleSignInImplClientIdClosure2)

    /**
     * Read from the current activity's manifest meta-data on first access. A null lookup becomes
     * "", and because lazy caches the first value, that result is kept for the object's lifetime.
     */
    private val appId: String by lazy {
        Utils.getMetaDataString(ActivityManager.getInstance().activity, GOOGLE_APP_ID) ?: ""
    }

    init {
        Log.i(TAG, "[Plug-in Version] GoogleSignIn : $VERSION")
    }

    /**
     * Only logs warnings: result is never set to false, so missing play-services, clientId or
     * appId never fail this check.
     */
    override fun checkConfiguration(): Boolean {
        var result = true

        if (!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.w(TAG, "play-services was not found.")
        }

        val activity = ActivityManager.getInstance().activity

        // clientId and appId are only inspected when an activity exists, which also keeps appId's
        // lazy lookup from running without one.
        if (activity != null) {
            if (clientId.isBlank()) {
                com.zalvovan.Log.w(TAG, "clientId was not found. Check AndroidManifest.xml")
            }
            if (appId.isBlank()) {
                com.zalvovan.Log.w(TAG, "appId was not found. Check AndroidManifest.xml")
            }
        }

        return result
    }

    override fun print() {
        val context = ActivityManager.getInstance().applicationContext
        if (context != null) {
            val resourceId = Utils.getResourceId(context, "integer", "google_play_services_version")
            // An id of 0 means the google_play_services_version integer is absent from the app's
            // resources, so the SDK version line is skipped.
            if (resourceId != 0) {
                val version = context.resources.getInteger(resourceId)
                Log.i(TAG, "GooglePlayService SDK version $version")
            }
        }

        com.zalvovan.Log.d(TAG, "clientId : $clientId, appId: $appId")
    }

    @JvmStatic
    fun getInstance(): GoogleSignInImpl = this

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        googleSignInAuth.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onPause() {}

    override fun onResume() {}

    override fun onDestroy() {}

    override fun onStop() {}

    override fun onConfigurationChanged(newConfig: Configuration?) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {}

    override fun initialize() {}

    override fun getName(): String = CHANNEL_NAME

    override fun getIdKey(): String = "googleIdKey"

    /**
     * This string is parsed with Integer.parseInt in setChannel, so it must stay numeric.
     */
    override fun getCode(): String = "29"

    override fun provideOption(): Boolean = true

    override fun provideCancelOption(): Boolean = true

    override fun autoSignIn(callback: Session.ChannelSignInListener?) {
        GoogleSignInLogger.d("autoSignIn")
        sendVersionLog()

        // With base -1401000, validateParams yields -1401001 for missing play-services, -1401002
        // for a blank clientId and -1401003 for a null activity.
        val result = validateParams(-1401000)
        if (result != null) {
            callback?.onChannelSignIn(result, name)
            return
        }

        val activity = ActivityManager.getInstance().activity

        // Auto sign-in needs an existing Google session; without one it reports -1401005 and never
        // starts an interactive sign-in.
        if (!googleSignInAuth.isSignedIn(activity)) {
            callback?.onChannelSignIn(
                    Result(196610, -1401005, "Not authenticated GoogleSignIn."), name)
            return
        }

        googleSignInAuth.signIn(activity, GoogleSignInImplAutoSignInClosure2(activity, -1401000, callback))
    }

    override fun signIn(callback: Session.ConnectToChannelListener?) {
        GoogleSignInLogger.d("signIn")
        sendVersionLog()

        // Uses base -1402000; on a precondition failure the listener gets the Result with an empty
        // list.
        val result = validateParams(-1402000)
        if (result != null) {
            callback?.onConnect(result, listOf())
            return
        }

        val activity = ActivityManager.getInstance().activity

        googleSignInAuth.signIn(activity, GoogleSignInImplSignInClosure2(activity, -1402000, callback))
    }

    override fun setChannel(playerID: String?, targetPlayerID: String?, gameToken: String?, callback: Session.ConnectToChannelListener?) {
        val context = ActivityManager.getInstance().applicationContext


        // A missing stored token becomes "", so the request is still sent. Null playerID,
        // gameToken and targetPlayerID are likewise sent as "".
        val channelToken = ChannelDataManager.getChannelToken(context, CHANNEL_NAME) ?: ""
        val googleDataManager = GoogleSignInDataManager()
        val googlePlayerId = googleDataManager.getPlayerId(context)


        val googleParam = hashMapOf("googleIdToken" to channelToken, "googleClientId" to clientId, "googlePlayerId" to googlePlayerId)
        ChannelNetwork.setChannel(
                PlatformDetails.gateWayUrl, ConfigurationImpl.getInstance().gameCode, playerID
                ?: "", SessionImpl.getInstance().deviceKey, gameToken
                ?: "", Integer.parseInt(code), targetPlayerID
                ?: "", Util.getNMDeviceKey(), googleParam, GoogleSignInImplSetChannelClosure(callback))
    }

    override fun signOut(callback: Session.DisconnectFromChannelListener?) {
        // Unlike the sign-in entries, sign-out does not call sendVersionLog; its precondition
        // codes derive from -1404000.
        val result = validateParams(-1404000)
        if (result != null) {
            callback?.onDisconnect(result)
            return
        }

        val activity = ActivityManager.getInstance().activity
        googleSignInAuth.signOut(GoogleSignInImplSignOutClosure2(activity, callback))
    }

    /**
     * 구글 플레이 로그인 및 게임 플레이어 조회.
     *
     * @param callback [Unit] [Result]
     */
    fun authenticate(callback: (Result) -> Unit) {
        GoogleSignInLogger.d("authenticate")
        sendVersionLog()

        // check configuration
        val result = validateParams(-1405000)
        if (result != null) {
            callback(result)
            return
        }

        // PlayGames (signIn + getPlayers)
        val activity = ActivityManager.getInstance().activity
        // Works in two steps: getGamePlayers runs only after signIn reports code 0. Whichever step
        // fails has its code and error pair mapped by validateResponse with the same base
        // -1405000.
        googleSignInAuth.signIn(activity) { code, error, _ ->    // authenticate
            com.zalvovan.Log.d(TAG, "signIn result code:$code, error:$error")
            if (code == 0) {
                googleSignInAuth.getGamePlayers(activity) { c, e, _ ->   // authenticate
                    com.zalvovan.Log.d(TAG, "getGamePlayers result code:$c, error:$e")
                    val r = validateResponse(-1405000, c, e)     // authenticate
                    callback(r)
                }
            } else {
                val r = validateResponse(-1405000, code, error)  // authenticate
                callback(r)
            }
        }
    }

    // region private

    private fun validateParams(errorDetailCode: Int): Result? {
        var result: Result? = null

        if (!Utils.containsClass(PACKAGE_NAME)) {
            result = Result(196611, errorDetailCode - 1, "play-services was not found.")
        } else if (clientId.isBlank()) {
            result = Result(196610, errorDetailCode - 2, "clientId is null or empty.")
        } else if (ActivityManager.getInstance().activity == null) {
            result = Result(196610, errorDetailCode - 3, "Activity is null. try again after createSession.")
        }

        return result
    }

    /**
     * Example with base -1405000 and error (3, "msg"): code -2 gives Result(131073, -1405003,
     * "msg"). Code -1 gives a GOOGLE_DOMAIN result with 65537, and any other nonzero code is
     * passed through as the result code. Both of those cases are also logged as errors, while 0
     * maps to success.
     */
    internal fun validateResponse(errorDetailCode: Int, code: Int, error: Pair<Int, String?>): Result {
        return when (code) {
            -2 -> {
                Result(131073, errorDetailCode - error.first, error.second)
            }
            -1 -> {
                val r = Result("GOOGLE_DOMAIN", 65537, errorDetailCode - error.first, error.second)
                GoogleSignInLogger.e("[signIn-validateResponse] - $r", "GOOGLE_SIGN_IN_VALIDATE_RESPONSE_ERROR")
                r
            }
            0 -> {
                Result(0, "Success")
            }
            else -> {
                val r = Result("GOOGLE_DOMAIN", code, errorDetailCode - error.first, error.second)
                GoogleSignInLogger.e("[signIn-validateResponse] - $r", "GOOGLE_SIGN_IN_VALIDATE_RESPONSE_ERROR")
                r
            }
        }
    }

    private fun isNewVersion(context: Context): Boolean {
        var isNew = false

        val manager = GoogleSignInDataManager()
        // Stores VERSION whenever it differs, so this returns true once after a version change or
        // on first run, and false on later calls.
        if (manager.getVersion(context) != VERSION) {
            isNew = true
            manager.setVersion(context, VERSION)
        }

        return isNew
    }

    private fun sendVersionLog() {
        val context = ActivityManager.getInstance().applicationContext

        // Without an application context nothing is sent and the stored version is left unchanged,
        // so a later call can still report it.
        if (context != null) {
            if (isNewVersion(context)) {
                GoogleSignInLog().sendNewVersion(
                        CHANNEL_NAME, VERSION, ConfigurationImpl.getInstance().gameCode
                )
            }
        }
    }

    // endregion
}
