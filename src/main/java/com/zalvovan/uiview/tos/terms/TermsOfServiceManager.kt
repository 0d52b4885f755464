/*
 * Drives the terms-of-service flow: it fetches the terms list and agreement state, records
 * agreements, and sets push-allow flags. Subclasses call getTermsData, which runs getTermsDataSync
 * on the shared threadPool and hands the result back to the main thread through a Handler. The
 * sync path migrates legacy data first, then reads a local or server terms list, then checks local
 * and server agreements. Agreements are written locally through TermsDataManager before
 * TermsNetwork posts them, so the local store can run ahead of the server until
 * retryPostAgreementList resends the difference. Results travel as code/message pairs and reach a
 * TermsListener through onFailed or onClosed, using the subclass's getApiCode.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Push
import com.zalvovan.Session
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsListener.Companion.from
import com.zalvovan.uiview.internal.util.WebViewUtil
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * Terms Of Service Manager
 */
internal abstract class TermsOfServiceManager {
    companion object {
        val TAG = TermsOfServiceManager::class.java.name

        // Default push flags and server response codes
        private const val DEFAULT_PUSH_FLAG_KR = 1000110
        private const val DEFAULT_PUSH_FLAG_GLOBAL = 1000111
        private const val RESPONSE_SUCCESS = 0
        /**
         * An empty-agreement response from the agreement list request is accepted like
         * RESPONSE_SUCCESS in getTermsDataSync instead of being returned as an error.
         */
        private const val RESPONSE_AGREEMENT_EMPTY = 30001
        /**
         * A terms-list resultCode of -1 is not a failure in requestTermsListAndSave; it goes down
         * the success branch and saves whatever valid entries remain, possibly none.
         */
        private const val RESPONSE_TERMS_EMPTY = -1

        // No Need Migration
        private val NO_NEED_MIGRATION = 1 to "No need to migrate"

        // Runs getTermsDataSync and the background terms list requests
        internal val threadPool = Executors.newFixedThreadPool(3)

        fun agree(context: Context, termsCode: String, isAgreed: Boolean) {
            agree(context, mapOf(termsCode to isAgreed))
        }

        /**
         * The local store is updated before the network post, so a failed post still leaves the
         * agreement recorded locally, where retryPostAgreementList can find it later.
         */
        fun agree(context: Context, agreementMap: Map<String, Boolean>) {
            TermsDataManager.with(context).updateLocalAgreement(agreementMap)
            postAgreementList(context, agreementMap)
        }

        internal fun postAgreementList(context: Context, agreementMap: Map<String, Boolean>) {
            // An empty map sends nothing; this is also how retryPostAgreementList ends when every
            // local agreement is already on the server.
            if (agreementMap.isEmpty()) {
                Log.d(TAG, "agreementMap is empty")
                return
            }
            val session = SessionImpl.getInstance()
            // The player ID is captured at call time and handed to the callback with the context
            // and map, before the asynchronous post completes.
            val playerID = session.playerID
            TermsNetwork.postAgreementList(
                agreementMap,
                TermsOfServiceManagerCompanionPostAgreementListClosure(context, agreementMap, playerID)
            )
        }

        fun retryPostAgreementList(context: Context) {
            val localAgreement = TermsDataManager.with(context).localAgreement
            val serverAgreement = TermsDataManager.with(context).serverAgreement
            val agreementMap = HashMap<String, Boolean>()
            // Only codes agreed locally but not agreed on the server are resent. For example,
            // local {A:true, B:true, C:false} and server {A:true} yield {B:true}; C is never sent,
            // even as false.
            localAgreement.keys().forEach{ code ->
                val isLocalAgreement = localAgreement.optBoolean(code, false)
                val isServerAgreement = serverAgreement.optBoolean(code, false)
                if (isLocalAgreement && !isServerAgreement) {
                    agreementMap[code] = true
                }
            }

            postAgreementList(context, agreementMap)
        }

        fun getAgreement(termsCode: String, onGetAgreement: (Pair<Int, String>, Boolean?) -> Unit) {
            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.w(TAG, "context is null")
                onGetAgreement(TermsListener.RESULT_FAILED_NOT_CRATE_SESSION.from(TermsListener.API_CODE_GET_SINGLE_TERMS_STATUS), null)
                return
            }

            val localAgreement = TermsDataManager.with(context).localAgreement
            // A stored local answer, true or false, is returned at once without a network call;
            // otherwise the agreement list is requested, and the callback built from termsCode
            // receives the outcome.
            if (!localAgreement.isNull(termsCode)) {
                val agreement = localAgreement.optBoolean(termsCode, false)
                Log.d(TAG, "[LocalAgreement] $termsCode : $agreement")
                onGetAgreement(TermsListener.RESULT_CLOSED_SUCCESS, agreement)
            } else {
                requestAgreementListAndSave(context, TermsOfServiceManagerCompanionGetAgreementClosure(termsCode, onGetAgreement))
            }
        }

        internal fun requestAgreementListAndSave(context: Context, listener: (Pair<Int, String>, Map<String, Boolean>?) -> Unit) {
            TermsNetwork.requestAgreementList(TermsOfServiceManagerCompanionRequestAgreementListAndSaveClosure(listener, context))
        }

        fun setInitialPushAllow(isAllowNoticePush: Boolean?, isAllowGamePush: Boolean?, isAllowNightPush: Boolean?) {
            val gameToken = Session.getInstance()?.gameToken
            // Which path is taken depends only on whether the current session has a non-empty game
            // token, not on which push module is present.
            if (gameToken.isNullOrEmpty()) {
                // No session yet: store the flags for the push kit
                savePushAllowToPushKit(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            } else {
                setPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            }
        }

        private fun savePushAllowToPushKit(isAllowNoticePush: Boolean?, isAllowGamePush: Boolean?, isAllowNightPush: Boolean?) {
            val context = ActivityManager.getInstance().applicationContext ?: run {
                Log.d(TAG, "context is null")
                return
            }

            val preferences = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
            // A valid flag has 7 digits: 4 digit prefix + notice, game, night
            val pushAllowFlag = preferences.getInt("pushAllowFlag", -1).takeIf { it != -1 && it.toString().length == 7 } ?: run {
                val joinedCountryCode = SessionImpl.getInstance().joinedCountryCode
                val countryCode = joinedCountryCode.takeIf { !it.isNullOrEmpty() } ?: SessionImpl.getInstance().countryCode
                if (countryCode == "KR") DEFAULT_PUSH_FLAG_KR else DEFAULT_PUSH_FLAG_GLOBAL
            }

            val prefix = pushAllowFlag.toString().substring(0..3)
            // Each of the last three digits becomes an Int, in notice, game, night order, matching
            // allowList.
            val currentFlags = pushAllowFlag.toString().substring(4).map { it.toString().toInt() }
            val allowList = listOf(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            val flags = Array(3) { 0 }
            for (i in 0 until allowList.size) {
                // A null argument keeps the stored digit, so callers can change one setting alone.
                // For example, stored 5555010 with (true, null, false) gives prefix "5555" and
                // flags [1, 1, 0], saved as 5555110.
                flags[i] = when (allowList[i]) {
                    null -> currentFlags[i]
                    true -> 1
                    false -> 0
                }
            }

            val newPushAllowFlag = (prefix + flags.joinToString("")).toInt()
            Log.d(TAG, "pushAllowFlag : $newPushAllowFlag")
            // pushInfo is reset to an empty string in the same edit that stores the new flag.
            preferences.edit().putString("pushInfo", "").putInt("pushAllowFlag", newPushAllowFlag).apply()
        }

        private fun setPushAllow(isAllowNoticePush: Boolean?, isAllowGamePush: Boolean?, isAllowNightPush: Boolean?) {
            // Both push modules are looked up by reflection, so this code runs when either one, or
            // neither, is on the classpath.
            val hasCorePush = try {
                Class.forName("com.zalvovan.Push")
                true
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "Core Push not exist")
                false
            }
            val hasPushNotification = try {
                Class.forName("com.zalvovan.pushnotification.PushNotification")
                true
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "PushNotification not exist")
                false
            }

            val onSetPushAllow = TermsOfServiceManagerCompanionSetPushAllowOnSetPushAllowClosure
            when {
                // When both modules are present, PushNotification wins because its branch is
                // checked first; Push is used only when PushNotification is absent.
                hasPushNotification -> {
                    Log.d(TAG, "PushNotification.setAllowPushNotification")
                    // With no application context, the PushNotification call is skipped after a
                    // debug log and no callback fires.
                    val context = ActivityManager.getInstance().applicationContext ?: run {
                        Log.d(TAG, "context is null")
                        return
                    }
                    val toPushNotificationAllow = TermsOfServiceManagerCompanionSetPushAllowClosure
                    PushNotification.setAllowPushNotification(
                        context,
                        PushNotification.AllowTypes(
                            toPushNotificationAllow(isAllowNoticePush),
                            toPushNotificationAllow(isAllowGamePush),
                            toPushNotificationAllow(isAllowNightPush)
                        ),
                        onSetPushAllow
                    )
                }
                hasCorePush -> {
                    Log.d(TAG, "Push.setAllowPushNotification")
                    val toPushAllow = TermsOfServiceManagerCompanionSetPushAllowClosure2
                    Push.setAllowPushNotification(
                        toPushAllow(isAllowNoticePush),
                        toPushAllow(isAllowGamePush),
                        toPushAllow(isAllowNightPush),
                        TermsOfServiceManagerSamComZalvovanPushSetAllowPushNotificationListenerClosure0(onSetPushAllow)
                    )
                }
                else -> Log.e(TAG, "Push Kit not exist")
            }
        }
    }

    // Get Terms List and Agreement
    protected fun getTermsData(context: Context, termsCommand: TermsCommand, onGetTermsData: (Pair<Int, String>, MutableList<TermsData>?) -> Unit) {
        // The callback always runs on the main thread because this Handler is bound to the main
        // looper, whichever pool thread produced the result.
        val termsDataHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            val (result, termsDataList) = msg.obj.toResultAndTermsDataList()
            onGetTermsData(result, termsDataList)
            true
        })

        threadPool.execute {
            val resultAndTermsDataList = getTermsDataSync(context, termsCommand)
            // The Pair from getTermsDataSync is sent as msg.obj and unpacked by
            // toResultAndTermsDataList; a null list arrives at onGetTermsData as an empty list,
            // not null.
            termsDataHandler.sendMessage(termsDataHandler.obtainMessage(0, resultAndTermsDataList))
        }
    }

    private fun getTermsDataSync(context: Context, termsCommand: TermsCommand): Pair<Pair<Int, String>, List<TermsData>?> {
        // migrate
        val migrateResult = migrate(context, termsCommand)
        // A migration that completes has already called agree with the migrated map, so the caller
        // is told the terms are already agreed. Any result other than success or NO_NEED_MIGRATION
        // is an error and is returned as is.
        if (migrateResult.first == TermsListener.RESULT_CLOSED_SUCCESS.first) {
            return TermsListener.RESULT_CLOSED_ALREADY_AGREED to null
        } else if (migrateResult.first != NO_NEED_MIGRATION.first) {
            return migrateResult to null
        }

        val termsDataManager = TermsDataManager.with(context)
        // Get TermsList :: from Server or Local
        var termsDataList = termsCommand.getLocalTermsDataList(termsDataManager)
        // Without a local list, the server request blocks this worker thread and its failure ends
        // the flow.
        if (!termsCommand.hasLocalTermsDataList(termsDataManager)) {
            Log.d(TAG, "localTermsDataList is not exist")
            // Request TermsList from Server (sync)
            val (termsResult, serverTermsDataList) = requestTermsListAndSave(context, termsCommand)
            if (termsResult.first != TermsListener.RESULT_CLOSED_SUCCESS.first) {
                return termsResult to null
            } else {
                termsDataList = serverTermsDataList!!
            }
        } else {
            Log.d(TAG, "localTermsDataList is exist")
            // Request TermsList Background
            threadPool.execute {
                val (backgroundResult, backgroundTermsDataList) = requestTermsListAndSave(context, termsCommand)
                Log.d(TAG, "requestTerms background : [${backgroundResult.first + getApiCode()}] ${backgroundResult.second}\n" + backgroundTermsDataList?.joinToString("\n"))
            }
        }
        Log.d(TAG, "termsDataList : \n$termsDataList")

        // A server result of -1 with no data saves and returns an empty list, and it ends here as
        // RESULT_CLOSED_TERMS_EMPTY.
        if (termsDataList.isEmpty()) {
            return TermsListener.RESULT_CLOSED_TERMS_EMPTY to null
        }

        // Is Already Agreed?
        val localAgreement = termsDataManager.localAgreement
        // Codes whose stored value optBoolean cannot read as true count as not agreed, the same
        // default used in retryPostAgreementList.
        val localAgreementMap = HashMap<String, Boolean>().apply {
            localAgreement.keys().forEach { code ->
                val termsCode = code
                val localAgreementPartial = localAgreement.optBoolean(code, false)
                this[termsCode] = localAgreementPartial
            }
        }
        if (termsCommand.isAlreadyAgreed(termsDataList, localAgreementMap)) {
            return TermsListener.RESULT_CLOSED_ALREADY_AGREED to null
        }

        // Is AlreadyAgreed From Server
        val agreementListRequest = TermsOfServiceManagerGetTermsDataSyncAgreementResponseClosure(context)
        // A null from WebViewUtil.toSync means the synchronous wrapper itself produced nothing,
        // reported as an unknown error rather than a server code.
        val (agreementResult, serverAgreementMap) = WebViewUtil.toSync(agreementListRequest) ?: run {
            Log.e(TAG, "WebViewUtil.toSync(requestAgreementList) failed")
            return TermsListener.RESULT_FAILED_UNKNOWN_ERROR to null
        }
        // A missing server map, as when the response reports an empty agreement list, is checked
        // as an empty map.
        val serverAgreementMapNotNull = serverAgreementMap ?: HashMap()

        return when (agreementResult.first) {
            RESPONSE_SUCCESS, RESPONSE_AGREEMENT_EMPTY -> {
                if (!termsCommand.isAlreadyAgreed(termsDataList, serverAgreementMapNotNull)) {
                    TermsListener.RESULT_CLOSED_SUCCESS to termsDataList
                } else {
                    TermsListener.RESULT_CLOSED_ALREADY_AGREED to null
                }
            }
            else -> agreementResult to null
        }
    }

    private fun requestTermsListAndSave(context: Context, termsCommand: TermsCommand): Pair<Pair<Int, String>, MutableList<TermsData>?> {
        val termsListRequest = TermsOfServiceManagerRequestTermsListAndSaveRequestResponseClosure(termsCommand)
        val (result, response) = WebViewUtil.toSync(termsListRequest) ?: run {
            Log.e(TAG, "WebViewUtil.toSync(requestTermsDataList) failed")
            return TermsListener.RESULT_FAILED_UNKNOWN_ERROR to null
        }
        val resultData = response.resultData?.toMutableList() ?: mutableListOf()
        val json = response.json
        val toFailureResult = TermsOfServiceManagerRequestTermsListAndSaveClosure(result, json)

        when {
            // A transport failure whose detail code equals the empty-URL code passes its own code
            // and message through; every other transport failure becomes a network error through
            // toFailureResult.
            !result.isSuccess -> {
                return if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                    (result.detailCode to result.message) to null
                } else {
                    toFailureResult(TermsListener.RESULT_FAILED_NETWORK_ERROR) to null
                }
            }
            response.resultCode != RESPONSE_SUCCESS && response.resultCode != RESPONSE_TERMS_EMPTY -> {
                return toFailureResult(TermsListener.RESULT_FAILED_SERVER_FAILED) to null
            }
            else -> {
                // Invalid entries are removed in place through the iterator, which allows removal
                // while traversing; only valid entries are saved and returned.
                val iterator = resultData.iterator()
                while (iterator.hasNext()) {
                    val termsData = iterator.next()
                    if (!termsData.isValid) {
                        iterator.remove()
                    }
                }
                termsCommand.saveLocalTermsDataList(TermsDataManager.with(context), resultData)
                return TermsListener.RESULT_CLOSED_SUCCESS to resultData
            }
        }
    }

    private fun Any.toResultAndTermsDataList(): Pair<Pair<Int, String>, MutableList<TermsData>> {
        // A non-Pair message gives null code and list, which fall into the unknown-error branch
        // below and an empty list.
        val (codeMessage, list) = this as? Pair<*, *> ?: (null to null) // Should be "first = second = null"
        val (code, message) = when (codeMessage) {
            is Pair<*, *> -> if (codeMessage.first is Int && codeMessage.second is String) {
                (codeMessage.first as Int) to (codeMessage.second as String)
            } else {
                Log.e(TAG, "Handler message parsing failed")
                TermsListener.RESULT_FAILED_UNKNOWN_ERROR
            }
            else -> {
                Log.e(TAG, "Handler message parsing failed")
                TermsListener.RESULT_FAILED_UNKNOWN_ERROR
            }
        }

        val termsDataList = ArrayList<TermsData>().apply {
            (list as? MutableList<*> ?: emptyList<Any>()).forEach {
                val termsData = it as? TermsData ?: return@forEach
                this.add(termsData)
            }
        }

        return (code to message) to termsDataList
    }

    // Migration of legacy agreement data
    private fun migrate(context: Context, termsCommand: TermsCommand): Pair<Int, String> {
        val termsDataManager = TermsDataManager.with(context)
        // TermsCommand decides whether legacy data exists; when it does not, the sentinel
        // NO_NEED_MIGRATION tells getTermsDataSync to continue normally.
        if (!termsCommand.isRequiredMigration(termsDataManager)) {
            Log.d(TAG, "No need to migrate")
            return NO_NEED_MIGRATION
        }

        Log.d(TAG, "migration start")

        val (result, termsDataList) = requestTermsListAndSave(context, termsCommand)
        // Any result whose code is not 0 aborts the migration, and legacy preferences are left in
        // place for a later attempt.
        if (result.first != 0) {
            return result
        }
        if (termsDataList == null) {
            Log.e(TAG, "requestTermsListAndSave succeed but termsDataList is null")
            return TermsListener.RESULT_FAILED_UNKNOWN_ERROR
        }

        // Legacy preferences are removed only after the migrated agreements have been recorded and
        // posted through agree.
        agree(context, termsCommand.getAgreementMapForMigration(termsDataList))
        termsCommand.removeLegacyPreferences(termsDataManager)

        return TermsListener.RESULT_CLOSED_SUCCESS
    }

    protected abstract fun getApiCode(): Int

    protected fun onFailed(listener: TermsListener?, result: Pair<Int, String>, logLevel: Char, resultData: Any? = null) {
        // The result is passed through from with this subclass's api code before it is logged and
        // delivered, so listeners see the api-specific code and message.
        val codeWithBase = result.from(getApiCode())
        log(logLevel, "onFailed : [${codeWithBase.first}] ${codeWithBase.second}")
        listener?.onFailed(codeWithBase.first, codeWithBase.second, resultData)
    }

    protected fun onClosed(listener: TermsListener?, result: Pair<Int, String>, agreementMap: Map<String, Boolean>?, logLevel: Char) {
        val codeWithBase = result.from(getApiCode())
        log(logLevel, "onClosed : [${codeWithBase.first}] ${codeWithBase.second}")
        listener?.onClosed(codeWithBase.first, codeWithBase.second, agreementMap)
    }

    private fun log(logLevel: Char, message: String) {
        // A level character other than i, e, d or w logs nothing.
        when(logLevel) {
            'i' -> Log.i(TAG, message)
            'e' -> Log.e(TAG, message)
            'd' -> Log.d(TAG, message)
            'w' -> Log.w(TAG, message)
        }
    }
}
