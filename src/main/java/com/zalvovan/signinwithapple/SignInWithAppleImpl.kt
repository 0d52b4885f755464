/*
 * Runs a sign-in channel that shows a web login, checks the JSON it returns, and keeps the user
 * identifier, authorization code and identity token both in the in-memory credentialData map and
 * in SiwaDataManager. signIn calls authenticate, which fills the map when the login succeeds;
 * signIn then stores the three values and asks ChannelManager for player info by the user
 * identifier. setChannel later sends the same map to the gateway, so it carries whatever the last
 * successful authenticate left there, or an empty map. A failed authenticate and signOut both
 * clear the stored values and the map. Most lifecycle hooks do nothing.
 */
package com.zalvovan.signinwithapple

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.SignInWithApple
import com.zalvovan.Util
import com.zalvovan.auth.ChannelNetwork
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.plugin.IChannel
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import org.json.JSONException
import org.json.JSONObject

/**
 * 애플 로그인 연동
 */
internal object SignInWithAppleImpl : IChannel {
    private val TAG = SignInWithAppleImpl::class.java.name

    const val VERSION = "4.8.0.1.2"
    const val CHANNEL_NAME = "SignInWithApple"

    private const val KEY_USER = "user"
    private const val KEY_AUTH_CODE = "authorizationCode"
    private const val KEY_ID_TOKEN = "identityToken"

    /**
     * Shared credential state. It is written only after authenticate has checked all three values,
     * and it is cleared on any authenticate failure and on signOut. signIn, setChannel and
     * getUserID read it.
     */
    private val credentialData = HashMap<String, String>()

    @JvmStatic
    val instance: SignInWithAppleImpl
        get() = this

    /**
     * Read from ActivityManager on every access, so the dialog in authenticate uses whichever
     * activity is current at that moment.
     */
    val activity
        get() = ActivityManager.getInstance().activity

    val context
        get() = ActivityManager.getInstance().applicationContext

    override fun getIdKey(): String = "signInWithAppleKey"

    override fun initialize() {}

    override fun checkConfiguration(): Boolean = true

    override fun getName(): String = CHANNEL_NAME

    /**
     * The same string is parsed with toInt() in setChannel, so it must stay numeric.
     */
    override fun getCode(): String = "26"

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    override fun onConfigurationChanged(newConfig: Configuration?) {}

    override fun onStop() {}

    override fun print() {}

    override fun provideOption(): Boolean = true
    override fun provideCancelOption(): Boolean = true

    /**
     * The version log goes out before the login UI opens. On success the values are read back from
     * credentialData, which authenticate has just filled; a missing key falls back to "".
     */
    override fun signIn(listener: Session.ConnectToChannelListener?) {
        sendVersionLog()
        authenticate(object : SignInWithApple.AuthenticateListener {
            override fun onAuthenticated(result: Result) {
                if (result.isSuccess) {
                    // 로그인 정보 저장
                    val dataManager = SiwaDataManager.with(context)
                    dataManager.setConnectedChannelID(credentialData[KEY_USER] ?: "")
                    dataManager.setAuthCode(credentialData[KEY_AUTH_CODE] ?: "")
                    dataManager.setChannelToken(credentialData[KEY_ID_TOKEN] ?: "")

                    // The caller's listener is passed through, so ChannelManager answers the
                    // caller directly and signIn never calls onConnect itself on this path.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(name, credentialData[KEY_USER] ?: "", listener)
                } else {
                    listener?.onConnect(result, ArrayList())
                }
            }
        })
    }

    override fun setChannel(
        playerID: String?,
        targetPlayerID: String?,
        gameToken: String?,
        listener: Session.ConnectToChannelListener?
    ) {
        // Null player IDs and game token become "", and the whole credentialData map is sent with
        // the request.
        ChannelNetwork.setChannel(
            PlatformDetails.gateWayUrl,
            ConfigurationImpl.getInstance().gameCode,
            playerID ?: "",
            SessionImpl.getInstance().deviceKey,
            gameToken ?: "",
            code.toInt(),
            targetPlayerID ?: "",
            Util.getNMDeviceKey(),
            credentialData
        ) { result, response ->
            val newResult = when (result.code) {
                // A transport code of 0 can still carry an error in the body. For example,
                // errorCode 0 yields Result(0, "Success"), while errorCode 1234 becomes a SERVICE
                // result with detail 1234 and the server's message.
                0 -> {
                    try {
                        // getInt and getString throw when a key is missing, which sends the case
                        // to the JSONException branch instead of treating it as success.
                        response.getInt("errorCode").takeIf { it != 0 }?.let { mobileAuthErrorCode ->
                            Result(
                                Result.SERVICE,
                                mobileAuthErrorCode,
                                "errorCode : $mobileAuthErrorCode" +
                                        ", errorMessage : ${response.getString("errorMessage")}" +
                                        " (mobileauth/v2/players/{playerID}/channels/{channels})"
                            )
                        } ?: Result(0, "Success")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Result(196613, SiwaResult.DETAIL_CODE_SET_CHANNEL_JSON_PARSING_FAIL, "${e.message} (mobileauth/v2/players/{playerID}/channels/{channels})")
                    }
                }

                // optInt returns 0 when errorCode is absent. In that case the transport's detail
                // code and HTTP status are reported instead.
                Result.SERVICE -> {
                    val mobileAuthErrorCode = response.optInt("errorCode")
                    if (mobileAuthErrorCode != 0) {
                        Result(
                            Result.SERVICE,
                            mobileAuthErrorCode,
                            "errorCode : $mobileAuthErrorCode" +
                                    ", errorMessage : ${response.optString("errorMessage")}" +
                                    " (mobileauth/v2/players/{playerID}/channels/{channels})"
                        )
                    } else {
                        Result(Result.SERVICE, result.detailCode, result.message + " : " + result.httpStatusCode + " (mobileauth/v2/players/{playerID}/channels/{channels})")
                    }
                }

                else -> Result(result.code, result.detailCode, result.message + " : " + result.httpStatusCode + " (mobileauth/v2/players/{playerID}/channels/{channels})")
            }
            // Every branch replies with an empty list, because this call returns no player data.
            listener?.onConnect(newResult, ArrayList())
        }
    }

    /**
     * Sign-out is purely local: nothing is sent to the server, and it reports success.
     */
    override fun signOut(listener: Session.DisconnectFromChannelListener?) {
        // 로그인 정보 제거
        val dataManager = SiwaDataManager.with(context)
        dataManager.setConnectedChannelID("")
        dataManager.setAuthCode("")
        dataManager.setChannelToken("")
        credentialData.clear()
        listener?.onDisconnect(Result(0, "Success"))
    }

    override fun autoSignIn(listener: Session.ChannelSignInListener?) {
        sendVersionLog()
        // 자동 로그인은 수행하지 않고 성공만 반환합니다.
        listener?.onChannelSignIn(Result(0, "Success"), name)
    }

    /**
     * Returns null until an authenticate succeeds, and again after a failure or signOut clears the
     * map.
     */
    fun getUserID(): String? {
        // 애플 로그인 유저 식별자
        return credentialData[KEY_USER]
    }

    /**
     * The WebView opens with SiwaContents. Only CLOSED and FAILED events reach the listener; every
     * other state returns early without a callback.
     */
    internal fun authenticate(listener: SignInWithApple.AuthenticateListener?) {
        WebView.contents(SiwaContents())
            .listener(object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    val error: Result = when (state) {
                        // run lets each check return its own Result through return@run, so the
                        // first failed check decides the outcome.
                        WebViewState.CLOSED -> run {
                            if (result.isSuccess) {
                                // Null data becomes "", and parsing "" throws. That produces the
                                // response-is-wrong result.
                                val response = result.data?.toString() ?: ""
                                val json = try {
                                    JSONObject(response)
                                } catch (e: JSONException) {
                                    return@run Result(Result.SERVICE, SiwaResult.DETAIL_CODE_AUTHENTICATE_RESPONSE_IS_WRONG, "ResponseData parsing failed : $response")
                                }
                                val resultCode = json.optString("resultCode")
                                val resultMessage = json.optString("resultMessage")
                                // resultCode is compared as a string. A missing code reads as "",
                                // so it is also treated as an error.
                                if (resultCode != "200") {
                                    // Only "500" also shows a retry dialog on the current activity
                                    // before the error is returned.
                                    if (resultCode == "500") {
                                        AlertDialog.Builder(activity)
                                            .setMessage(context.getString(R.string.nm_signinwithapple_retry_message))
                                            .setPositiveButton(context.getString(R.string.nm_uiview_ok)) { dialog, _ -> dialog.dismiss() }
                                            .create()
                                            .show()
                                    }
                                    return@run Result(196609, SiwaResult.DETAIL_CODE_AUTHENTICATE_RESULT_ERROR, "[$resultCode] $resultMessage")
                                }
                                val user = json.optString(KEY_USER)
                                val authCode = json.optString(KEY_AUTH_CODE)
                                val idToken = json.optString(KEY_ID_TOKEN)
                                // optString yields "" for absent keys, so these checks catch both
                                // missing and empty fields. They run in the order user,
                                // authorization code, identity token.
                                if (user.isEmpty()) {
                                    return@run Result(196609, SiwaResult.DETAIL_CODE_AUTHENTICATE_DATA_IS_EMPTY, "user is empty")
                                }
                                if (authCode.isEmpty()) {
                                    return@run Result(196609, SiwaResult.DETAIL_CODE_AUTHENTICATE_DATA_IS_EMPTY, "authorizationCode is empty")
                                }
                                if (idToken.isEmpty()) {
                                    return@run Result(196609, SiwaResult.DETAIL_CODE_AUTHENTICATE_DATA_IS_EMPTY, "identityToken is empty")
                                }
                                // The map is written only after all three checks pass, so it never
                                // holds a partial set from this call.
                                credentialData.apply {
                                    put(KEY_USER, user)
                                    put(KEY_AUTH_CODE, authCode)
                                    put(KEY_ID_TOKEN, idToken)
                                }
                                Result(0, "Success")
                            } else {
                                // A close that did not succeed gets code 131073 and keeps the
                                // WebView's own result code and message.
                                Result(131073, result.resultCode, result.message)
                            }
                        }
                        WebViewState.FAILED -> {
                            Result(Result.SERVICE, result.resultCode, result.message)
                        }
                        else -> return
                    }
                    if (!error.isSuccess) {
                        // 131073 is the one failure code that is not logged.
                        if (error.code != 131073) {
                            SiwaLogger.e("[authenticate] - $result", "SIWA_AUTHENTICATE_ERROR")
                        }
                        // 로그인 정보 제거
                        val dataManager = SiwaDataManager.with(context)
                        dataManager.setConnectedChannelID("")
                        dataManager.setAuthCode("")
                        dataManager.setChannelToken("")
                        credentialData.clear()
                    }
                    // Called once for each CLOSED or FAILED event, with either the success Result
                    // or the error built above.
                    listener?.onAuthenticated(error)
                }
            })
            .show()
    }

    private fun sendVersionLog() {
        // Without a context, nothing is checked or logged.
        val context = context ?: return
        if (isNewVersion(context)) {
            SiwaLog.sendNewVersion()
        }
    }

    /**
     * Writes the current VERSION as a side effect, so it returns true only on the first call after
     * the stored version differs. For example, if an earlier version string is stored, the first
     * call returns true and stores VERSION, and the next call returns false.
     */
    private fun isNewVersion(context: Context): Boolean {
        val dataManager = SiwaDataManager.with(context)
        val prevVersion = dataManager.getSdkVersion()
        if (prevVersion != VERSION) {
            dataManager.setSdkVersion(VERSION)
            return true
        }
        return false
    }
}
