/*
 * Shows the multiple-terms agreement dialog and supplies the TermsCommand hooks that the inherited
 * getTermsData flow uses to read, save, fetch and check terms. show() checks for an activity, an
 * open dialog and a pending call, then defers itself until the session is initialized or goes
 * straight to showImmediately. showImmediately loads the terms, turns the result into a listener
 * callback or a new MultipleTermsDialog, and reports the user's choices when that dialog is
 * dismissed. Two fields are shared state, the current dialog and the waiting flag; the lifecycle
 * methods only forward to the current dialog.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus.INITIALIZED
import com.zalvovan.core.SessionStatus.INITIALIZING
import com.zalvovan.core.SessionStatus.NONE
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsListener.Companion.RESULT_CLOSED_SUCCESS
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_ACTIVITY_FINISHING
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_ALREADY_SHOWING
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_API_ALREADY_CALLED
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_CANCELED
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_GMC2_FAILED
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_NOT_CRATE_SESSION
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_UNKNOWN_ERROR
import com.zalvovan.uiview.tos.terms.TermsNetwork.TermsResult
import kotlin.jvm.JvmStatic

internal object MultipleTermsManager : TermsOfServiceManager(), TermsCommand {

    private val TAG = javaClass.name

    /**
     * Set after a dialog is shown and cleared in its dismiss listener; it blocks a second dialog
     * and is where lifecycle events are forwarded.
     */
    private var multipleTermsDialog: MultipleTermsDialog? = null

    /**
     * True from the moment show() queues a deferred display until that queued runnable starts; any
     * show() in between fails with RESULT_FAILED_API_ALREADY_CALLED.
     */
    private var isWaitingGMC2Loaded: Boolean = false

    override fun getApiCode(): Int {
        return TermsListener.API_CODE_MULTIPLE_TERMS
    }

    @JvmStatic
    fun onConfigurationChanged(newConfig: Configuration) {
        // Forwards only while the dialog is visible; with no dialog or a hidden one the change is
        // ignored.
        multipleTermsDialog?.let {
            if (it.isShowing) {
                it.onConfigurationChanged(newConfig)
            }
        }
    }

    @JvmStatic
    fun onResume() {
        multipleTermsDialog?.onForeground()
    }

    @JvmStatic
    fun onStop() {
        multipleTermsDialog?.onBackground()
    }

    /**
     * @param listener 필수약관동의 결과 리스너
     */
    @JvmStatic
    fun show(listener: TermsListener?) {
        val session = SessionImpl.getInstance()

        // Checks run in order: no activity, then an open dialog, then a pending deferred call,
        // each failing with its own result code.
        val activity = ActivityManager.getInstance().activity ?: run {
            onFailed(listener, RESULT_FAILED_NOT_CRATE_SESSION, 'e')
            return
        }

        if (multipleTermsDialog?.isShowing == true) {
            onFailed(listener, RESULT_FAILED_ALREADY_SHOWING, 'w')
            return
        }

        // 중복 호출 처리
        if (this.isWaitingGMC2Loaded) {
            onFailed(listener, RESULT_FAILED_API_ALREADY_CALLED, 'd')
            return
        }

        val currentStatus = session.status
        when (currentStatus) {
            // Before initialization the display is queued on the session with the activity
            // captured now; only NONE starts initialize(), while INITIALIZING just waits for the
            // run already under way.
            NONE, INITIALIZING -> {
                Log.d(TAG, "session not initialized. waiting...")
                isWaitingGMC2Loaded = true
                val command: Runnable = Runnable {
                    Log.d(TAG, "reserved show start")
                    isWaitingGMC2Loaded = false
                    showImmediately(activity, listener)
                }
                session.queue.add(command)

                if (currentStatus == NONE) {
                    session.initialize()
                }

                return
            }

            else -> {}
        }

        showImmediately(activity, listener)
    }


    private fun showImmediately(activity: Activity, listener: TermsListener?) {
        val session = SessionImpl.getInstance()

        // Reached from the queued runnable too, so the status is checked again; if it is still
        // below INITIALIZED in the enum order the failure is posted to the UI thread.
        if (session.status < INITIALIZED) {
            activity.runOnUiThread { onFailed(listener, RESULT_FAILED_GMC2_FAILED, 'e') }
            return
        }

        getTermsData(activity, this) { result, termsDataList ->
            if (result.first > RESULT_CLOSED_SUCCESS.first) {
                onClosed(listener, result, null, 'i')
                return@getTermsData
            }

            if (result.first != RESULT_CLOSED_SUCCESS.first) {
                onFailed(listener, result, 'e')
                return@getTermsData
            }

            // Terms load asynchronously, so the activity may have finished and another call may
            // have opened a dialog in the meantime; both are checked again here.
            if (activity.isFinishing) {
                onFailed(listener, RESULT_FAILED_ACTIVITY_FINISHING, 'w')
                return@getTermsData
            }

            if (multipleTermsDialog?.isShowing == true) {
                onFailed(listener, RESULT_FAILED_ALREADY_SHOWING, 'w')
                return@getTermsData
            }

            termsDataList?.let {
                val dialog: MultipleTermsDialog = MultipleTermsDialog(activity, termsDataList)
                dialog.setOnDismissListener(
                    DialogInterface.OnDismissListener {
                        // A non-null agreementMap from the dialog is reported as success with that
                        // map, and a null one as a cancel; the field is cleared in either case.
                        val agreementMap: Map<String, Boolean>? = dialog.agreementMap
                        agreementMap?.run {
                            onClosed(listener, RESULT_CLOSED_SUCCESS, agreementMap, 'd')
                        } ?: run {
                            onFailed(listener, RESULT_FAILED_CANCELED, 'd')
                        }

                        multipleTermsDialog = null
                    }
                )

                dialog.show()
                listener?.onOpened()
                multipleTermsDialog = dialog
            } ?: run {
                Log.e(TAG, "getTermsData succeed but termsDataList is null")
                onFailed(listener, RESULT_FAILED_UNKNOWN_ERROR, 'e')
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Terms Command
    /////////////////////////////////////////////////////////////////////////////////
    override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
        // Local cache hooks read and write the multiple-terms list through the data manager.
        return dataManager.getMultipleTerms()
    }

    override fun saveLocalTermsDataList(
        dataManager: TermsDataManager,
        termsDataList: List<TermsData>
    ) {
        dataManager.setMultipleTerms(termsDataList)
    }

    override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
        return dataManager.hasTermsData()
    }

    override fun requestTermsDataList(onRequestTermsDataList: (result: Result, termsResult: TermsResult<List<TermsData>>) -> Unit) {
        // The network result is passed through unchanged.
        TermsNetwork.requestMultipleTerms { result: Result, termsResult: TermsResult<List<TermsData>> ->
            onRequestTermsDataList(
                result,
                termsResult
            )
        }
    }

    override fun isAlreadyAgreed(
        termsDataList: List<TermsData>,
        agreementMap: Map<String, Boolean>
    ): Boolean {
        // Every term needs an entry in the map; required ones must be true, optional ones may be
        // false. With A required and B optional: {A=true,B=false} passes, {A=true} fails since B
        // is missing, {A=false,B=true} fails. An empty list passes.
        return termsDataList.all {
            val agreed = agreementMap[it.termsCode]
            agreed != null && (!it.isRequired || agreed)
        }
    }

    override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
        // Migration is needed only in a migration country and only when the legacy agreement flag
        // is set.
        if (!isMigrationCountry()) {
            return false
        }

        val legacyTermsAgreed = dataManager.isLegacyTermsAgreed()
        Log.d(TAG, "legacyTermsAgreed : $legacyTermsAgreed")
        return legacyTermsAgreed
    }

    fun isMigrationCountry(): Boolean {
        val session = SessionImpl.getInstance()

        // The list is a comma-separated value from the session; null or empty falls back to
        // "KR,JP", and "ALL" in any case matches every country.
        var migrationCountry = session.getUrl("termsMigrationCountry")
        Log.d(TAG, "termsMigrationCountry : $migrationCountry")

        if (migrationCountry == null || migrationCountry.isEmpty()) {
            migrationCountry = "KR,JP"
        }

        if (migrationCountry.equals("ALL", true)) {
            return true
        }

        // The joined country code is preferred, then the session country code, then an empty
        // string.
        val code = session.joinedCountryCode ?: session.countryCode ?: ""

        migrationCountry?.let {
            it.split(",").forEach { country ->
                if (country.trim().equals(code, true)) {
                    Log.d(TAG, "$code is migration country")
                    return true
                }
            }
        }

        Log.d(TAG, "$code is not migration country")
        return false
    }

    override fun removeLegacyPreferences(dataManager: TermsDataManager) {
        dataManager.removeLegacyTermsAgreement()
    }

    /**
     * Each term gets its isRequired value as its agreement, so the result passes isAlreadyAgreed
     * for the same list; duplicate termsCodes keep the last term.
     */
    override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
        val resultMap = HashMap<String, Boolean>()
        termsDataList.forEach {
            resultMap[it.termsCode] = it.isRequired
        }

        return resultMap
    }

}
