/*
 * Validates a game account's session state and an external sign-in credential, then works out how
 * that credential relates to the current player. The three public credential methods run the same
 * checks in the same order: the credential fields first, then the game code, player ID, device key
 * and game token. The first failure is logged and reported to the listener through a main-looper
 * post, and the method returns early. When every check passes, each method calls fetchLinkedState,
 * which compares the channel ID stored on the device with the gateway's answer and reports one
 * LinkedState with a matching Player. The internal link and signIn methods hand their arguments to
 * the network layer. They wrap the caller's listener in adapters before doing so.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * 사용자 인증 계정에 대해 조회, 등록 및 설정하는 기능을 제공.
 */
class Auth {
    /**
     * 현재 인증된 계정을 반환.
     * 
     * @see Player
     */
    /**
     * Get authenticated user information through [Player].
     * 
     * @return [Player]
     */
    fun getCurrentPlayer(context: Context): Player {
        // Only logs the call; this method checks nothing, so it can run before any session exists.
        apiCall("Auth.getCurrentPlayer", "Parameters\ncontext : $context")

        // Each field is read from AuthDataManager at call time, so the Player is a snapshot of
        // what is stored now. A field that has not been stored yet is passed through as it is, and
        // nothing here rejects it.
        return Player(
                AuthDataManager.getPlayerID(context),
                AuthDataManager.getGameToken(context),
                AuthDataManager.getRegion(context),
                AuthDataManager.getJoinedCountryCode(context),
                AuthDataManager.getConnectedChannelsByAuthServer(context)
        ).also { apiReturn("Auth.getCurrentPlayer", it.toString()) }
    }

    /**
     * 요청 값의 인증타입에 연동된 계정정보를 조회. 미인증 사용자에 대한 연동을 요청할 수 있으며, 확인이 가능한 값은 다음과 같다.
     * 
     * * 현재 사용자의 계정과 동일하다면 PRESERVE_CURRENT_PLAYER 전달 후 종료
     * * 이미 다른 기기에서 게임에 접속하여 계정 구성이 완료되었다면 해당 사용자의 계정정보와 LOAD_EXIST_PLAYER 전달
     * * 현재 사용자의 계정을 사용하여 연동하도록 한다면 계정은 없지만, 연동 가능하다는 정보로, LINK_CURRENT_PLAYER 전달
     * * 현재 사용자의 계정도 아니며, 해당 사용자의 계정으로 연동도 할 수 없는경우, 연동시 새로운 id로 로그인을 진행하는 경우 LOAD_NEW_PLAYER 전달
     * 
     * @param context   application context
     * @param credential [Credential]
     * @param listener [FetchLinkedStateListener]
     */
    fun fetchLinkedStateWithCredential(context: Context, credential: Credential, listener: FetchLinkedStateListener) {
        // From here on, every outcome reaches the listener: a validation error through a posted
        // runnable, or the fetchLinkedState result through Closure8. Validation errors are
        // delivered after this method has already returned, because they are posted to the main
        // looper.
        apiCall(
                "Auth.fetchLinkedStateWithCredential",
                "Parameters\n"
                        + "context : $context\n"
                        + "credential : $credential\n"
                        + "listener : $listener"
        )

        // check credential
        val channelCode = credential.channelCode
        // Zero is accepted and only negatives are rejected. For example, channelCode -1 fails here
        // with detail code -2001101 before channelKey is even read.
        if (channelCode < 0) {
            val invalidArgument = Result(1048578, -2001101, "credential.channelCode must be greater than or equal to 0.")
            Log.APICallback("Auth.fetchLinkedStateWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.fetchLinkedStateWithCredential_callback $invalidArgument")
            // The posted runnable receives the Result, this Auth, the method name and the
            // listener. The listener therefore runs on the main thread after the current message
            // finishes, not inside this call.
            Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda1(invalidArgument, this, "Auth.fetchLinkedStateWithCredential", listener))

            return
        }
        val channelKey = credential.channelKey
        // isBlank also rejects whitespace-only keys: a channelKey of "  " fails with -2001102, the
        // same as "".
        if (channelKey.isBlank()) {
            val invalidArgument = Result(1048578, -2001102, "credential.channelKey is null or empty.")
            Log.APICallback("Auth.fetchLinkedStateWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.fetchLinkedStateWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda2(invalidArgument, this, "Auth.fetchLinkedStateWithCredential", listener))

            return
        }
        val channelID = credential.userID
        if (channelID.isBlank()) {
            val invalidArgument = Result(1048578, -2001103, "credential.userID is null or empty.")
            Log.APICallback("Auth.fetchLinkedStateWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.fetchLinkedStateWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda3(invalidArgument, this, "Auth.fetchLinkedStateWithCredential", listener))

            return
        }

        // check parameters
        val gameCode = Configuration.getGameCode()
        // Session values are checked only after the credential is known to be well formed. A call
        // with both a bad credential and no game code reports the credential error (-20011xx),
        // never -2001004.
        if (gameCode.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2001004, "gameCode is null or empty. try again after createSession.")
            Log.APICallback("Auth.fetchLinkedStateWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.fetchLinkedStateWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda4(invalidArgument, this, "Auth.fetchLinkedStateWithCredential", listener))

            return
        }

        // The player ID comes from device storage, not from the credential. A device that has
        // never stored one is stopped here.
        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2001001, "playerID is null or empty. try again after createSession.")
            Log.APICallback("Auth.fetchLinkedStateWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.fetchLinkedStateWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda5(invalidArgument, this, "Auth.fetchLinkedStateWithCredential", listener))

            return
        }

        // The device key is only checked for presence here; it is not passed on to
        // fetchLinkedState.
        val nmDeviceKey = AuthDataManager.getDeviceKey(context)
        if (nmDeviceKey.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2001002, "deviceKey is null or empty. try again after signIn.")
            Log.APICallback("Auth.fetchLinkedStateWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.fetchLinkedStateWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda6(invalidArgument, this, "Auth.fetchLinkedStateWithCredential", listener))

            return
        }

        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2001003, "gameToken is null or empty. try again after signIn.")
            Log.APICallback("Auth.fetchLinkedStateWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.fetchLinkedStateWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthFetchLinkedStateWithCredentialInlinedLetLambda7(invalidArgument, this, "Auth.fetchLinkedStateWithCredential", listener))

            return
        }

        // Only values that passed the checks reach fetchLinkedState, so the gameCode, playerID and
        // gameToken it receives are non-blank. The channel ID it receives is the credential's
        // userID.
        fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, channelID,
                AuthFetchLinkedStateWithCredentialClosure8(this, "Auth.fetchLinkedStateWithCredential", listener))
    }

    /**
     * 계정연동 기능은 미인증 사용자에 대해 연동을 요청
     * 
     * @param context application context
     * @param credential [Credential]
     * @param listener [LinkListener]
     */
    fun linkWithCredential(context: Context, credential: Credential, listener: LinkListener) {
        // The validation sequence matches fetchLinkedStateWithCredential, but this method uses its
        // own detail codes (-2002xxx in place of -2001xxx). A logged error therefore shows which
        // entry point rejected the call.
        apiCall(
                "Auth.linkWithCredential",
                "Parameters\n"
                        + "context : $context\n"
                        + "credential : $credential\n"
                        + "listener : $listener"
        )

        // check credential
        val channelCode = credential.channelCode
        // Like the fetch path, a negative channelCode is the only value rejected; it yields
        // -2002101.
        if (channelCode < 0) {
            val invalidArgument = Result(1048578, -2002101, "credential.channelCode must be greater than or equal to 0.")
            Log.APICallback("Auth.linkWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda1(invalidArgument, this, "Auth.linkWithCredential", listener))

            return
        }
        val channelKey = credential.channelKey
        if (channelKey.isBlank()) {
            val invalidArgument = Result(1048578, -2002102, "credential.channelKey is null or empty.")
            Log.APICallback("Auth.linkWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda2(invalidArgument, this, "Auth.linkWithCredential", listener))

            return
        }
        val channelID = credential.userID
        if (channelID.isBlank()) {
            val invalidArgument = Result(1048578, -2002103, "credential.userID is null or empty.")
            Log.APICallback("Auth.linkWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda3(invalidArgument, this, "Auth.linkWithCredential", listener))

            return
        }
        // toMap makes a separate copy. Later changes to credential.authParams do not reach the
        // values held by the closure below.
        val authParams = credential.authParams.toMap()

        // check parameters
        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2002004, "gameCode is null or empty. try again after createSession.")
            Log.APICallback("Auth.linkWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda4(invalidArgument, this, "Auth.linkWithCredential", listener))

            return
        }

        // The ordering matters: the player ID check runs after the game code check, so a missing
        // game code is reported first even when both are absent.
        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2002001, "playerID is null or empty. try again after createSession.")
            Log.APICallback("Auth.linkWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda5(invalidArgument, this, "Auth.linkWithCredential", listener))

            return
        }

        // Unlike the fetch path, the device key checked here is also handed to the closure below.
        val nmDeviceKey = AuthDataManager.getDeviceKey(context)
        if (nmDeviceKey.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2002002, "deviceKey is null or empty. try again after signIn.")
            Log.APICallback("Auth.linkWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda6(invalidArgument, this, "Auth.linkWithCredential", listener))

            return
        }

        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2002003, "gameToken is null or empty. try again after signIn.")
            Log.APICallback("Auth.linkWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLinkWithCredentialInlinedLetLambda7(invalidArgument, this, "Auth.linkWithCredential", listener))

            return
        }

        // The closure is the listener for the linked-state query. It also carries context, game
        // code, player ID, device key, token, channel code, auth params, channel key and channel
        // ID, all already validated, for whatever it does with the fetched state.
        fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, channelID,
                AuthLinkWithCredentialClosure8(this, "Auth.linkWithCredential", listener, context, gameCode,
                        playerID, nmDeviceKey, gameToken, channelCode, authParams, channelKey, channelID))
    }

    /**
     * 로드 기능은 외부인증 값과 연동된 계정자체를 전환
     * 
     * @param context application context
     * @param credential [Credential]
     * @param listener [LoadListener]
     */
    fun loadWithCredential(context: Context, credential: Credential, listener: LoadListener) {
        // This method follows the same check sequence with detail codes -2003xxx. Its closure
        // receives the same validated values, in a different argument order from
        // linkWithCredential.
        apiCall(
                "Auth.loadWithCredential",
                "Parameters\n"
                        + "context : $context\n"
                        + "credential : $credential\n"
                        + "listener : $listener"
        )

        // check credential
        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val invalidArgument = Result(1048578, -2003101, "credential.channelCode must be greater than or equal to 0.")
            Log.APICallback("Auth.loadWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda1(invalidArgument, this, "Auth.loadWithCredential", listener))

            return
        }
        val channelKey = credential.channelKey
        if (channelKey.isBlank()) {
            val invalidArgument = Result(1048578, -2003102, "credential.channelKey is null or empty.")
            Log.APICallback("Auth.loadWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda2(invalidArgument, this, "Auth.loadWithCredential", listener))

            return
        }
        val userID = credential.userID
        if (userID.isBlank()) {
            val invalidArgument = Result(1048578, -2003103, "credential.userID is null or empty.")
            Log.APICallback("Auth.loadWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda3(invalidArgument, this, "Auth.loadWithCredential", listener))

            return
        }
        // The map is copied before the session checks run. It is therefore taken even when a later
        // check rejects the call.
        val authParams = credential.authParams.toMap()

        // check parameters
        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2003004, "gameCode is null or empty. try again after createSession.")
            Log.APICallback("Auth.loadWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda4(invalidArgument, this, "Auth.loadWithCredential", listener))

            return
        }

        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2003001, "playerID is null or empty. try again after createSession.")
            Log.APICallback("Auth.loadWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda5(invalidArgument, this, "Auth.loadWithCredential", listener))

            return
        }

        val nmDeviceKey = AuthDataManager.getDeviceKey(context)
        if (nmDeviceKey.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2003002, "deviceKey is null or empty. try again after signIn.")
            Log.APICallback("Auth.loadWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda6(invalidArgument, this, "Auth.loadWithCredential", listener))

            return
        }

        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val invalidArgument = Result(1048578, -2003003, "gameToken is null or empty. try again after signIn.")
            Log.APICallback("Auth.loadWithCredential", invalidArgument.toString())
            Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $invalidArgument")
            Handler(Looper.getMainLooper()).post(AuthLoadWithCredentialInlinedLetLambda7(invalidArgument, this, "Auth.loadWithCredential", listener))

            return
        }

        // The credential's userID is passed as the channel ID to compare. The closure gets the
        // state and Player decided by fetchLinkedState along with the validated values.
        fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, userID,
                AuthLoadWithCredentialClosure8(this, "Auth.loadWithCredential", listener, context, gameCode,
                        channelCode, authParams, userID, channelKey, playerID, nmDeviceKey, gameToken))
    }

    /**
     * [Auth.fetchLinkedStateWithCredential] 호출에 대한 결과와 연계되는 콜백으로 연동상태와 함께 결과로 연동상태와 연동된 사용자의 정보가 반환
     */
    interface FetchLinkedStateListener {
        /**
         * [LinkedState.NONE]
         * [LinkedState.LINK_CURRENT_PLAYER]
         * [LinkedState.PRESERVE_CURRENT_PLAYER]
         * [LinkedState.LOAD_EXIST_PLAYER]
         * [LinkedState.LOAD_NEW_PLAYER]
         * 
         * @param result   [Result]
         * @param linkedState  [LinkedState]
         * @param linkedPlayer [Player]
         */
        fun onFetch(result: Result, linkedState: LinkedState, linkedPlayer: Player?)
    }

    /**
     * [Auth.linkWithCredential] 호출에 대한 결과와 연계되는 콜백으로 연동상태와 함께 연동결과에 대한 응답이 반환
     */
    interface LinkListener {
        /**
         * @param result [Result]
         */
        fun onLink(result: Result)
    }

    /**
     * [Auth.loadWithCredential] 호출에 대한 결과와 연계되는 콜백으로 연동상태와 함께 결과로 연결 복원에 대한 결과 반환
     */
    interface LoadListener {
        fun onLoad(result: Result)
    }

    /**
     * Reads the platform's Settings.Secure.ANDROID_ID through the application context, so any
     * Context works. The platform lookup may return null, which is why the return type is
     * nullable.
     */
    internal fun getAndroidID(context: Context): String? {
        return Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Builds a channel map from a player JSON object by keeping only keys that contain "Key"
     * (case-sensitive) and have a non-blank string value, and always skipping "deviceKey".
     * Example: {"playerId":"p1","fooKey":"a","deviceKey":"d","barKey":""} gives {"fooKey":"a"}.
     */
    fun makeConnectedChannelsFromPlayer(player: JSONObject): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            // A key such as "fookey" in lower case is skipped, because contains is case-sensitive.
            player.keys().forEach { key ->
                if (key.isNullOrBlank()
                    || !key.contains("Key")
                    || key == "deviceKey"
                ) return@forEach

                // getString converts a non-string value to its string form. A key whose value is
                // JSON null is read before the blank check runs.
                val value = player.getString(key)

                if (value.isNullOrBlank()) return@forEach

                try {
                    this[key] = value
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The result is null when no channel map is stored or when the map has no entry for
     * channelKey. Otherwise it is the stored channel ID. fetchLinkedState uses a null result to
     * tell whether this device has ever been linked on that channel.
     */
    private fun getLinkedChannelID(context: Context, channelKey: String): String? {
        // The explicit returns exit getLinkedChannelID itself, not just the let block.
        return AuthDataManager.getConnectedChannelsByAuthServer(context)?.let {
            if (!it.containsKey(channelKey)) {
                return null
            }

            return it[channelKey]
        }
    }

    /**
     * Reads the nested resultData object. playerId and gameRegion are required and throw
     * JSONException when missing. joinedCountryCode falls back to an empty string. The caller's
     * catch turns a thrown exception into a -201 result.
     */
    private fun parseChannelData(jsonObject: JSONObject): Triple<String, String, String> {
        val resultData = jsonObject.getJSONObject("resultData")
        val linkedPlayerID = resultData.getString("playerId")
        val region = resultData.getString("gameRegion")
        // The fallback is "" and not null, so the third element of the Triple is never null.
        val joinedCountryCode = resultData.optString("joinedCountryCode", "")

        return Triple(linkedPlayerID, region, joinedCountryCode)
    }

    /**
     * Decides a LinkedState from two sources: the channel ID stored locally for channelKey, and
     * the gateway's record for (channelCode, channelID). The listener is called directly, never
     * posted. It runs on this thread for the local shortcut and inside the network callback
     * otherwise. Exactly one listener call happens per path shown.
     */
    private fun fetchLinkedState(
            context: Context,
            gameCode: String,
            playerID: String,
            gameToken: String,
            channelCode: Int,
            channelKey: String,
            channelID: String,
            listener: (Result, LinkedState, Player?) -> Unit
    ) {
        // This value is read once and then used twice: first for the shortcut below, and later to
        // choose between LINK_CURRENT_PLAYER and LOAD_NEW_PLAYER when the gateway knows no such
        // channel.
        val linkedChannelID = getLinkedChannelID(context, channelKey)

        // Region and country code are read before the network call, so the Player built inside the
        // callback holds the values from when the request started.
        val region = AuthDataManager.getRegion(context)
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context)

        // If the device already has this exact channel ID stored for channelKey, no request is
        // made. Example: a stored map {"fooKey":"u1"} with channelKey "fooKey" and channelID "u1"
        // reports PRESERVE_CURRENT_PLAYER at once. A channelID that arrives here is non-blank, so
        // a null stored entry never matches.
        if (linkedChannelID == channelID) {
            return listener(
                    Result(0, "Success"),
                    LinkedState.PRESERVE_CURRENT_PLAYER,
                    Player(
                            playerID,
                            gameToken,
                            region,
                            joinedCountryCode,
                            AuthDataManager.getConnectedChannelsByAuthServer(context)
                    )
            )
        }

        // The request uses the current player's game token. The callback receives the transport
        // Result and the parsed body as resultData.
        ChannelNetwork.getChannel(
                PlatformDetails.gateWayUrl,
                gameCode,
                playerID,
                gameToken,
                channelCode,
                channelID
        ) { result, resultData ->
            if (!result.isSuccess && result.code != Result.SERVICE) {
                // A failed call is reported with 1048580 and the transport detail code only when
                // its code is not Result.SERVICE. A SERVICE-coded failure falls through, so its
                // body's errorCode decides the outcome below.
                return@getChannel listener(
                        Result(
                                1048580,
                                result.detailCode,
                                "${result.message} : ${result.httpStatusCode} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                        ),
                        LinkedState.NONE,
                        null
                )
            }

            // isSamePlayer is a val-like var assigned in both non-returning branches of the when,
            // which the compiler requires before its read below.
            var isChannelExist = false
            var isSamePlayer: Boolean
            var parsedTriple: Triple<String, String, String>? = null
            try {
                // An errorCode that is missing, and one explicitly sent as -1, both land on -1 and
                // are treated alike.
                val errorCode = resultData.optInt("errorCode", -1)
                // A body without an errorCode cannot be classified, so the result reports NONE
                // with 1048579 and the transport detail code.
                if (errorCode == -1) return@getChannel listener(
                        Result(
                                1048579,
                                result.detailCode,
                                "${result.message} : ${result.httpStatusCode} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                        ),
                        LinkedState.NONE,
                        null
                )

                // Only 0 (channel found) and 404 (no channel) lead to a LinkedState. Every other
                // code becomes a NONE result whose detail code is the server's errorCode.
                when (errorCode) {
                    0 -> {
                        isChannelExist = true

                        // parseChannelData throws on a missing playerId or gameRegion, which jumps
                        // straight to the catch below.
                        parsedTriple = parseChannelData(resultData)
                        isSamePlayer = parsedTriple.first == playerID
                    }
                    // In this branch nothing is parsed, so parsedTriple stays null.
                    404 -> {
                        isChannelExist = false
                        isSamePlayer = false
                    }
                    else -> {
                        // optString yields "" when the field is absent, so the message still has
                        // the form "errorCode : N, errorMessage : ".
                        val errorMessage = resultData.optString("errorMessage")

                        return@getChannel listener(
                                Result(
                                        1048579,
                                        errorCode,
                                        "errorCode : $errorCode, errorMessage : $errorMessage (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                                ),
                                LinkedState.NONE,
                                null
                        )
                    }
                }

                if (isChannelExist) {
                    if (isSamePlayer) {
                        listener(
                                Result(0, "Success"),
                                LinkedState.PRESERVE_CURRENT_PLAYER,
                                Player(
                                        playerID,
                                        gameToken,
                                        region,
                                        joinedCountryCode,
                                        AuthDataManager.getConnectedChannelsByAuthServer(context)
                                )
                        )
                    } else {
                        // The linked account belongs to someone else. Only its ID, region and
                        // country code are known, so the token and the channel map are null.
                        listener(
                                Result(0, "Success"),
                                LinkedState.LOAD_EXIST_PLAYER,
                                Player(
                                        parsedTriple?.first,
                                        null,
                                        parsedTriple?.second,
                                        parsedTriple?.third,
                                        null
                                )
                        )
                    }
                } else {
                    // The gateway has no record of this channel. If this device also has no
                    // channel ID stored under channelKey, the current player can take the link. If
                    // the device stores a different ID under that key, all Player fields are null.
                    // Example: stored "u1", credential "u2", errorCode 404 gives LOAD_NEW_PLAYER.
                    if (linkedChannelID == null) {
                        listener(
                                Result(0, "Success"),
                                LinkedState.LINK_CURRENT_PLAYER,
                                Player(
                                        playerID,
                                        gameToken,
                                        region,
                                        joinedCountryCode,
                                        AuthDataManager.getConnectedChannelsByAuthServer(context)
                                )
                        )
                    } else {
                        listener(
                                Result(0, "Success"),
                                LinkedState.LOAD_NEW_PLAYER,
                                Player(null, null, null, null, null)
                        )
                    }
                }
            } catch (e: JSONException) {
                // Any JSONException raised while classifying, including one from parseChannelData,
                // ends as NONE with detail -201 and the exception message.
                e.printStackTrace()

                return@getChannel listener(
                        Result(
                                1048579,
                                -201,
                                "${e.message} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                        ),
                        LinkedState.NONE,
                        null
                )
            }
        }
    }

    /**
     * Turns authParams into string pairs and passes everything to ChannelNetwork.setChannel. The
     * listener only receives a Result, wrapped by AuthLinkClosure2.
     */
    internal fun link(
            gameCode: String,
            playerID: String,
            deviceKey: String,
            gameToken: String,
            targetPlayerID: String,
            channelCode: Int,
            authParams: Map<String, Any>,
            nmDeviceKey: String?,
            listener: (Result) -> Unit
    ) {
        // Each value is converted with toString, so an Int 42 is sent as "42" and a Boolean true
        // as "true". Keys are kept as they are.
        val channelParams = HashMap<String, String>().apply {
            authParams.forEach {
                this[it.key] = it.value.toString()
            }
        }

        // Both deviceKey and nmDeviceKey are forwarded. nmDeviceKey may be null, and that null is
        // passed on unchanged.
        ChannelNetwork.setChannel(
                PlatformDetails.gateWayUrl,
                gameCode,
                playerID,
                deviceKey,
                gameToken,
                channelCode,
                targetPlayerID,
                nmDeviceKey,
                channelParams,
                AuthLinkClosure2(listener)
        )
    }

    /**
     * Forwards the sign-in request to SessionNetwork. The response reaches the caller's listener
     * through AuthSignInClosure, which also receives the endpoint path string.
     */
    internal fun signIn(
            gameCode: String,
            playerID: String,
            deviceKey: String,
            nmDeviceKey: String?,
            countryCode: String?,
            advertisingID: String?,
            listener: (Result, deviceKey: String, player: JSONObject, connectedChannels: JSONArray?) -> Unit
    ) {
        // The inline adapter replaces a null response JSON with an empty JSONObject, so
        // AuthSignInClosure always receives a non-null object.
        SessionNetwork.signIn(
                PlatformDetails.gateWayUrl,
                playerID,
                deviceKey,
                gameCode,
                nmDeviceKey,
                countryCode,
                advertisingID,
                AuthSignInClosure("/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken", listener)
                        .let { closure -> { result: Result, json: JSONObject? -> closure(result, json ?: JSONObject()) } }
        )
    }

    /**
     * Each call is written twice, to the API call log and to the debug log, tagged with this
     * class's canonical name.
     */
    private fun apiCall(method: String, params: String) {
        Log.APICalled(method, params)
        Log.d(Auth::class.java.canonicalName, "$method $params")
    }

    /**
     * Writes the return value to both logs. The debug log entry holds only the value, without the
     * method name.
     */
    private fun apiReturn(method: String, returnValue: String) {
        Log.APIReturn(method, returnValue)
        Log.d(Auth::class.java.canonicalName, returnValue)
    }

    // Logs the result and runs the action on the main thread
    internal fun apiCallback(method: String, result: Result, action: () -> Unit) {
        // The result is logged before the action is queued. The logs therefore show the result
        // even if the action runs much later.
        Log.APICallback(method, result.toString())
        Log.d(Auth::class.java.canonicalName, "${method}_callback $result")

        // A new main-looper Handler is created on every call. The action always runs later on the
        // main thread, even when apiCallback is itself called from the main thread.
        val mainThreadHandler = Handler(Looper.getMainLooper())
        mainThreadHandler.post(AuthApiCallbackClosure(action))
    }
}
