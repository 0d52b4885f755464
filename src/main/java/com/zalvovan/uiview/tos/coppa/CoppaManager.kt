/*
 * Decides, stores and acts on a per-player COPPA or age-gate status, and reports each outcome to a
 * terms-of-service listener. showCoppa goes through postInitialized, which waits in the session's
 * queue until the session is initialized and then calls its callback with true or false.
 * showCoppaInternal reads the stored status and branches. It may close at once, show the age
 * dialog, the email page or the parent-canceled dialog, or ask the server and reconcile the stored
 * status with the server's answer. Settings come from SessionImpl.getUrl keys, status and age are
 * kept through TosDataManager keyed by player ID, and isAddedQueue is shared state that refuses
 * new requests while one is queued.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.tos.CrashReporter
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosNetwork
import com.zalvovan.util.Utils
import java.lang.ref.SoftReference
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CoppaManager {
    internal val TAG = CoppaManager::class.java.simpleName

    /**
     * These values are what TosDataManager stores for the player and what requestCoppaStatus
     * callbacks compare against the server's status, so the numbers must match on both sides.
     */
    private const val STATUS_NONE = 1
    private const val STATUS_ADULT_AND_AGREED = 2
    private const val STATUS_CHILD_AND_NOT_CONFIRM = 3
    private const val STATUS_CHILD_AND_AGREED = 4
    private const val STATUS_CHILD_AND_PARENT_CANCELED = 5
    private const val STATUS_CHANNEL_LOAD_COMPLETED = 6
    // age gate country
    private const val STATUS_CHILD_AGE_SELECTED = 7

    // API code
    private const val API_CODE_REGISTER_STATUS = 100
    /**
     * Subtracted from a failed Result's code when it is reported, so a report names the call that
     * failed.
     */
    private const val API_CODE_REQUEST_STATUS = 200

    // ErrorCode
    private const val ERROR_CODE_JSON_PARSING_FAILED = -5103004
    /**
     * The message lambda in registerChildAgreedStatus subtracts an action code from these; with
     * action code 100, -5103013 becomes -5103113.
     */
    private const val ERROR_CODE_NETWORK_ERROR = -5103013
    private const val ERROR_CODE_SERVER_FAILED = -5103014

    // post responseCode
    private const val RESULT_ALREADY_EXIST = 1002

    /**
     * Bound to the main looper; setDialogVisible(true) calls removeCallbacksAndMessages(null),
     * which also drops a ShowCppEmailRunnable that is still pending here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a postInitialized request waits in the session queue; calls from the queue pass
     * isCalledInQueue = true and skip the check on it.
     */
    private var isAddedQueue = false

    /**
     * Held softly so setDialogVisible(false) can hide the dialog if it is still reachable, without
     * keeping it alive.
     */
    internal var registerFailedDialog: SoftReference<AlertDialog>? = null // API call되었을 때 alert dialog

    fun showCoppa(listener: TermsOfServiceEventListener?) {
        // The work is deferred until the session is usable; the callback gets false when any
        // precondition in postInitialized fails.
        val runnable = ShowCoppaCallback(listener)
        postInitialized(runnable)
    }

    internal fun postInitialized(runnable: (Boolean) -> Unit, isCalledInQueue: Boolean = false) {
        // The checks run in order: no activity, age dialog already open, failed queued re-entry,
        // duplicate request, then waiting for the session. Each failure calls the callback with
        // false and returns.
        val activity = ActivityManager.getInstance().activity ?: kotlin.run {
            Log.e(TAG, "Activity is null")
            runnable(false)
            return
        }

        if (AgeDialog.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.")
            runnable(false)
            return
        }

        val session = SessionImpl.getInstance()
        val status = session.status
        // Only reached from the queue: the session finished its attempt below INITIALIZED. false
        // is delivered through runOnUiThread, and the flag is cleared so a later call can try
        // again.
        if (isCalledInQueue && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants")
            activity.runOnUiThread {
                runnable(false)
            }
            isAddedQueue = false
            return
        }

        // A fresh call while another waits in the queue is refused, and the flag is reset here as
        // well.
        if (!isCalledInQueue && isAddedQueue) {
            Log.e(TAG, "Terms of service is progress.")
            runnable(false)
            isAddedQueue = false
            return
        }

        // NONE both queues a retry and starts initialization; INITIALIZING only queues, because
        // initialization is already running. The queued lambda re-enters with isCalledInQueue =
        // true.
        if (status == SessionStatus.NONE) {
            Log.d(TAG, "session not initialized. waiting...")
            isAddedQueue = true
            session.queue.add {
                postInitialized(runnable, true)
            }
            session.initialize()
            return
        } else if (status == SessionStatus.INITIALIZING) {
            Log.d(TAG, "session initialing.. waiting...")
            isAddedQueue = true
            session.queue.add {
                postInitialized(runnable, true)
            }
            return
        }

        // Session is INITIALIZED or beyond, so the flag is cleared and the callback runs
        // synchronously with true.
        isAddedQueue = false
        runnable(true)
    }

    internal fun showCoppaInternal(listener: TermsOfServiceEventListener?) {
        val curCoppaStatus = getCoppaStatus()
        Log.v(TAG, "coppaStatus : $curCoppaStatus")
        when (curCoppaStatus) {
            STATUS_NONE -> {
                // Neither feature is on, so the player is stored as adult and the flow closes
                // without a dialog; later calls hit STATUS_ADULT_AND_AGREED.
                if (!isCoppaEnabled() && !isAgeGateEnabled()) {
                    saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                    val code = -5103001
                    CrashReporter.reportPlatformLog("[COPPA] Disabled.", code)
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                    return
                }

                // && binds tighter than ||. The age dialog shows when COPPA is on and the country
                // is a key in coppaCountries, or when the age gate is on and the country is not in
                // the restricted list. With only the age gate on and a restricted country, the
                // player is stored as adult.
                if (isCoppaEnabled() && isCoppaTargetCountry()
                        || isAgeGateEnabled() && !isAgeGateRestrictedCountry()) {
                    showCppAge(listener, false)
                } else {
                    saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                    val code = -5103002
                    CrashReporter.reportPlatformLog("[COPPA] Not target country : ${SessionImpl.getInstance().countryCode}", code)
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                }
            }

            STATUS_ADULT_AND_AGREED -> { // 성인
                listener?.onEvent(TermsOfServiceState.CLOSED)
            }

            STATUS_CHILD_AND_NOT_CONFIRM -> {
                // The age stored earlier is reused so the email page gets the same coppaAge as
                // before.
                showCppEmail(listener, getCoppaAge(), false)
            }

            STATUS_CHILD_AND_AGREED -> {
                // On success the listener always gets SHOW. Any server status other than 6 is
                // still stored locally as 6, and the child-agreed registration runs in the
                // background, storing 6 again only if it succeeds. On failure the flow registers
                // instead and shows only if that registration works.
                requestCoppaStatus { result, status, pushable ->
                    if (result.isSuccess) {
                        if (status == STATUS_CHANNEL_LOAD_COMPLETED) {
                            saveCoppaStatus(status)
                            listener?.onEvent(TermsOfServiceState.SHOW)
                        } else {
                            saveCoppaStatus(STATUS_CHANNEL_LOAD_COMPLETED)
                            listener?.onEvent(TermsOfServiceState.SHOW)
                            // just persistence
                            registerChildAgreedStatus { success, _ ->
                                if (success) {
                                    saveCoppaStatus(STATUS_CHANNEL_LOAD_COMPLETED)
                                }
                            }
                        }
                    } else {
                        registerChildAgreedStatus { success, msg ->
                            if (success) {
                                listener?.onEvent(TermsOfServiceState.SHOW)
                            } else {
                                // The reported code is the request's result code minus
                                // API_CODE_REQUEST_STATUS; network errors also carry detailCode.
                                // The dialog and FAILED follow either way.
                                val errorCode = result.code
                                val detailCode = result.detailCode
                                if (errorCode == Result.ERROR_CUSTOM_NETWORK) {
                                    CrashReporter.reportError(result, TAG, errorCode - API_CODE_REQUEST_STATUS, detailCode, msg)
                                } else {
                                    CrashReporter.reportError(result, TAG, errorCode - API_CODE_REQUEST_STATUS, msg)
                                }
                                showRegisterFailedDialog(msg)
                                listener?.onEvent(TermsOfServiceState.FAILED)
                            }
                        }
                    }
                }
            }

            STATUS_CHILD_AND_PARENT_CANCELED -> { // 부모 측에서 등록 취소 한 경우
                showCppParentCanceled(listener)
            }

            STATUS_CHANNEL_LOAD_COMPLETED -> { // ChanelService 생성 완료 후 상태체크 한 경우
                // The server's answer decides the next step. Statuses 4, 2 and any other value are
                // stored locally, while 6 is left as it is.
                requestCoppaStatus { result, status, pushable ->
                    if (result.isSuccess) {
                        when (status) {
                            STATUS_CHANNEL_LOAD_COMPLETED -> {
                                listener?.onEvent(TermsOfServiceState.SHOW)
                            }
                            STATUS_CHILD_AND_AGREED -> {
                                // send park pre-process
                                saveCoppaStatus(status)
                                CrashReporter.reportPlatformLog("[COPPA] Go to park pre-process.", -5103003)
                                // With a null listener the pre-process step is skipped, though the
                                // status was already saved.
                                listener?.let {
                                    TermsOfServiceUIViewImpl.showParkPreProcess(it)
                                }
                            }
                            STATUS_ADULT_AND_AGREED -> {
                                saveCoppaStatus(status)
                                listener?.onEvent(TermsOfServiceState.CLOSED)
                            }
                            else -> {
                                // An unexpected server status is stored as it is, so a later call
                                // follows that status's branch; for example 5 leads to the
                                // parent-canceled dialog.
                                saveCoppaStatus(status)
                                CrashReporter.reportPlatformLog("[COPPA] server status is $status", -5103010)
                                listener?.onEvent(TermsOfServiceState.FAILED)
                            }
                        }
                    } else {
                        CrashReporter.reportError(result,  TAG, result.code - API_CODE_REQUEST_STATUS)
                        listener?.onEvent(TermsOfServiceState.FAILED)
                    }
                }
            }

            // age gate country
            STATUS_CHILD_AGE_SELECTED -> { // child age selected
                // Follows the same reconcile-or-register steps as STATUS_CHILD_AND_AGREED, for
                // players who picked a child age in an age-gate country.
                requestCoppaStatus { result, status, _ ->
                    if (result.isSuccess) {
                        if (status == STATUS_CHANNEL_LOAD_COMPLETED) {
                            saveCoppaStatus(status)
                            listener?.onEvent(TermsOfServiceState.SHOW)
                        } else {
                            saveCoppaStatus(STATUS_CHANNEL_LOAD_COMPLETED)
                            listener?.onEvent(TermsOfServiceState.SHOW)
                            // just persistence
                            registerChildAgreedStatus { success, _ ->
                                if (success) {
                                    saveCoppaStatus(STATUS_CHANNEL_LOAD_COMPLETED)
                                }
                            }
                        }
                    } else {
                        registerChildAgreedStatus { success, msg ->
                            if (success) {
                                listener?.onEvent(TermsOfServiceState.SHOW)
                            } else {
                                val errorCode = result.code
                                val detailCode = result.detailCode
                                if (errorCode == Result.ERROR_CUSTOM_NETWORK) {
                                    CrashReporter.reportError(result, CoppaManager.TAG, errorCode - CoppaManager.API_CODE_REQUEST_STATUS, detailCode, msg)
                                } else {
                                    CrashReporter.reportError(result, CoppaManager.TAG, errorCode - CoppaManager.API_CODE_REQUEST_STATUS, msg)
                                }
                                CoppaManager.showRegisterFailedDialog(msg)
                                listener?.onEvent(TermsOfServiceState.FAILED)
                            }
                        }
                    }
                }
            }
            else -> {
                // An unknown stored value is reset to NONE, so the next call starts over with the
                // country and feature checks.
                saveCoppaStatus(STATUS_NONE)
                val code = ERROR_CODE_JSON_PARSING_FAILED
                CrashReporter.reportPlatformLog("[COPPA] Status is invalid : $curCoppaStatus", code)
                listener?.onEvent(TermsOfServiceState.FAILED)
                return
            }
        }
    }

    internal fun showCppAge(listener: TermsOfServiceEventListener?, isFromShowCppEmail: Boolean) {
        // The current activity is passed as it is; ShowCppAgeListener gets isFromShowCppEmail to
        // tell which step opened the age dialog.
        val activity = ActivityManager.getInstance().activity
        AgeDialog.show(activity, ShowCppAgeListener(isFromShowCppEmail, listener))
    }

    // call registerChildAgreedStatus API but failed
    internal fun showRegisterFailedDialog(errorMessage: String) {
        // The dialog is built inside RegisterFailedDialogRunnable on the UI thread, because
        // callers may run in network callbacks.
        val activity = ActivityManager.getInstance().activity
        activity.runOnUiThread(
                RegisterFailedDialogRunnable(activity, errorMessage)
        )
    }

    internal fun showCppEmail(listener: TermsOfServiceEventListener?, coppaAge: Int, isFromShowCppAge: Boolean) {
        // getCoppaUrl falls back to ageGateUrl; an empty result fails here before any URL is
        // built.
        val coppaUrl = getCoppaUrl()
        if (coppaUrl.isNullOrEmpty()) {
            Log.e(TAG, "coppaUrl is null or empty")
            listener?.onEvent(TermsOfServiceState.FAILED)
            return
        }

        val gameCode = Configuration.getGameCode()
        val playerID = SessionImpl.getInstance().playerID
        val language = Locale.getDefault().toString()
        val countryCode = SessionImpl.getInstance().countryCode
        // Locale.US keeps %d in ASCII digits whatever the device locale. Parameter values are
        // inserted unencoded; with coppaAge 12 the URL ends in "&coppaAge=12".
        val url = String.format(Locale.US,
                "%s/coppa?gameCode=%s&playerId=%s&language=%s&countryCode=%s&coppaAge=%d",
                coppaUrl, gameCode, playerID, language, countryCode, coppaAge)

        Log.v(TAG, "url : $url")
        // Posted to the main handler, so a setDialogVisible(true) call made before it runs removes
        // it.
        handler.post(ShowCppEmailRunnable(url, isFromShowCppAge, listener))
    }

    internal fun showCppParentCanceled(listener: TermsOfServiceEventListener?) {
        val activity = ActivityManager.getInstance().activity
        activity.runOnUiThread(
                CppParentCanceledRunnable(activity, listener)
        )

    }

    fun loadStatusWhenChannelLoaded(actionCode: Int) {
        // Only action code 4 does anything; every other code returns at once.
        when (actionCode) {
            4 -> {
                if (!isCoppaEnabled() && !isAgeGateEnabled()) {
                    Log.d(TAG, "COPPA, AgeGate disabled")
                    return
                }
                // 6 is stored before the request, so a failed request leaves the player at 6, and
                // a success overwrites it with the server's status.
                saveCoppaStatus(CoppaManager.STATUS_CHANNEL_LOAD_COMPLETED)
                requestCoppaStatus { result, status, _ ->
                    if (result.isSuccess) {
                        CoppaManager.saveCoppaStatus(status)
                    }
                }
            }
            else -> {
                return
            }
        }
    }

    internal fun registerChildAgreedStatus(onRegistered: (Boolean, String) -> Unit) {
        // Builds the text passed to onRegistered. Result code 196613 gives the parsing form;
        // otherwise isPost picks the network or server form. With action code 100 and isPost true,
        // the result reads "(-5103113, code, detailCode)".
        val message = { actionCode: Int, result: Result, isPost: Boolean ->
            if (result.code == 196613) {
                "(${ERROR_CODE_JSON_PARSING_FAILED - actionCode})"
            } else {
                if (isPost) {
                    "(${ERROR_CODE_NETWORK_ERROR - actionCode}, ${result.code}, ${result.detailCode})"
                } else {
                    "(${ERROR_CODE_SERVER_FAILED - actionCode}, ${result.detailCode})"
                }
            }
        }

        registerCoppaStatus(STATUS_CHILD_AND_AGREED,
                RegisterChildAgreedStatusCallback(onRegistered, message)
        )
    }

    internal fun requestCoppaStatus(requestStatusListener: (Result, Int, Boolean) -> Unit) {
        // A null URL from getCoppaUrl is passed on to TosNetwork as it is.
        val coppaUrl = getCoppaUrl()
        val playerID = SessionImpl.getInstance().playerID
        val gameCode = Configuration.getGameCode()
        TosNetwork.requestCoppaStatus(coppaUrl, playerID, gameCode,
                RequestCoppaStatusListener(requestStatusListener)
        )
    }

    /**
     * Private because the only caller sends STATUS_CHILD_AND_AGREED; the listener adapts
     * TosNetwork's callback into (Result, Boolean).
     */
    private fun registerCoppaStatus(status: Int, onRegister: (Result, Boolean) -> Unit) {
        val coppaUrl = getCoppaUrl()
        val playerID = SessionImpl.getInstance().playerID
        val gameCode = Configuration.getGameCode()
        TosNetwork.registerCoppaStatus(coppaUrl, playerID, gameCode, status,
                RegisterCoppaStatusListener(onRegister)
        )
    }

    internal fun isCoppaEnabled(): Boolean {
        // Only "true" in any case enables COPPA; a missing, empty or other value means disabled.
        val useCoppa = SessionImpl.getInstance().getUrl("useCoppa")
        Log.v(TAG, "useCoppa : $useCoppa")
        return if (!useCoppa.isNullOrEmpty()) {
            useCoppa.equals("true", ignoreCase = true)
        } else {
            false
        }
    }

    // age gate country
    private fun isAgeGateEnabled(): Boolean {
        // Same rule as isCoppaEnabled, but for the Android age-gate flag.
        val ageGate = SessionImpl.getInstance().getUrl("useAgeGateAndroid")
        Log.v(TAG, "useAgeGateAndroid : $ageGate")
        return if (!ageGate.isNullOrEmpty()) {
            ageGate.equals("true", ignoreCase = true)
        } else {
            false
        }
    }

    internal fun getAgeGateAdultAge(): Int {
        // A missing or non-numeric value keeps the default 13; "15" gives 15.
        val ageGateAdultAge = SessionImpl.getInstance().getUrl("ageGateAdultAge")
        val default = 13
        // 13세 이상이 성인
        var age = default
        ageGateAdultAge?.let {
            try {
                age = ageGateAdultAge.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return age
    }

    internal fun geCoppaAdultAgeByCountry(): Int {
        val defaultAdult = 16
        // coppaCountries is a JSON object mapping country code to adult age. With {"US":13} and
        // country US this returns 13. A missing country makes getInt throw, which is reported and
        // gives 16.
        val coppaCountries = SessionImpl.getInstance().getUrl("coppaCountries")
        if (coppaCountries.isNullOrEmpty()) {
            return defaultAdult
        }

        return try {
            val jsonObject = JSONObject(coppaCountries)
            jsonObject.getInt(SessionImpl.getInstance().countryCode)
        } catch (e: JSONException) {
            e.printStackTrace()
            CrashReporter.reportException(e)
            defaultAdult
        }
    }

    internal fun isCoppaTargetCountry(): Boolean {
        // Only the presence of the country key counts, not its age value; malformed JSON is
        // reported and treated as not a target.
        val data = SessionImpl.getInstance().getUrl("coppaCountries")
        Log.v(TAG, "coppaCountries : $data")
        if (data.isNullOrEmpty()) {
            return false
        }

        return try {
            val jsonObj = JSONObject(data)
            jsonObj.has(SessionImpl.getInstance().countryCode)
        } catch (e: JSONException) {
            e.printStackTrace()
            CrashReporter.reportException(e)
            false
        }
    }

    // age gate country
    private fun isAgeGateRestrictedCountry(): Boolean {
        // A country is restricted only if it matches an array string exactly, case included;
        // malformed JSON is reported and gives false.
        val data = SessionImpl.getInstance().getUrl("ageGateRestrictedCountries")
        Log.v(TAG, "ageGateRestrictedCountries : $data")
        if (data.isNullOrEmpty()) {
            return false
        }

        try {
            val jsonArray = JSONArray(data)
            val countryCode = SessionImpl.getInstance().countryCode
            for ( i in 0 until jsonArray.length()) {
                if (jsonArray.getString(i) == countryCode) {
                    return true
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CrashReporter.reportException(e)
            return false
        }
        return false
    }

    private fun getCoppaUrl(): String? {
        // coppaUrl wins when it is non-empty. ageGateUrl is used only when the age gate is
        // enabled, and an empty ageGateUrl is returned as it is.
        val coppaUrl = SessionImpl.getInstance().getUrl("coppaUrl")
        if (!coppaUrl.isNullOrEmpty()) {
            return coppaUrl
        }

        // age gate country
        val ageGateUrl = SessionImpl.getInstance().getUrl("ageGateUrl")
        return if (ageGateUrl != null && isAgeGateEnabled()) {
            ageGateUrl
        } else {
            null
        }
    }

    fun getCoppaStatus(): Int {
        // Status is stored per player ID, so a different player starts from whatever
        // TosDataManager holds for that ID.
        val context = ActivityManager.getInstance().applicationContext
        val playerID = SessionImpl.getInstance().playerID
        return TosDataManager.getCoppaStatus(context, playerID)
    }

    fun saveCoppaStatus(status: Int): Boolean {
        // Only with the age gate on: child statuses 4 and 7 turn the advertising ID off, and
        // status 2 turns it on. Other statuses leave the setting alone.
        if (isAgeGateEnabled()) {
            // age gate country
            if (status == STATUS_CHILD_AND_AGREED || status == STATUS_CHILD_AGE_SELECTED) {
                Utils.setAdvertisingIdEnabled(false)
            } else if (status == STATUS_ADULT_AND_AGREED) {
                Utils.setAdvertisingIdEnabled(true)
            }
        }

        val context = ActivityManager.getInstance().applicationContext
        val playerID = SessionImpl.getInstance().playerID
        // The returned Boolean is TosDataManager's result; callers in this object ignore it.
        return TosDataManager.setCoppaStatus(context, playerID, status)
    }

    private fun getCoppaAge(): Int {
        val context = ActivityManager.getInstance().applicationContext
        val playerID = SessionImpl.getInstance().playerID
        // Read back by the STATUS_CHILD_AND_NOT_CONFIRM branch to rebuild the email URL.
        return TosDataManager.getCoppaAge(context, playerID)
    }

    internal fun saveCoppaAge(age: Int): Boolean {
        val context = ActivityManager.getInstance().applicationContext
        val playerID = SessionImpl.getInstance().playerID
        // Per player, like the status; showCppEmail reads it through getCoppaAge when a child has
        // not been confirmed.
        return TosDataManager.setCoppaAge(context, playerID, age)
    }

    fun setDialogVisible(isVisible: Boolean) {
        // AgeDialog's visibility is always updated first; only the work after it is debounced or
        // skipped.
        AgeDialog.setVisible(isVisible)

        if (isVisible) {
            // Clears every pending post on the shared handler, then schedules
            // SetDialogVisibleRunnable after 300 ms. With calls at 0 ms and 200 ms, only one run
            // happens, at 500 ms.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(SetDialogVisibleRunnable, 300) //  debounce
        } else {
            registerFailedDialog?.get()?.hide()
        }
    }
}
