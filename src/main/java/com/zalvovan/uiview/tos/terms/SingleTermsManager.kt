/*
 * Shows a terms window for one terms item and reports how it ends to a TermsListener. show first
 * rejects an empty code. It then passes getTermsData a TermsCommand from getTermsCommand, which
 * limits local reads, saves, network requests and migration to that single code. Once the data
 * arrives, the first item opens in a web view. Its FAILED and CLOSED events are turned into
 * TermsListener results, and the agreement map holds only that item's code.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState

internal object SingleTermsManager : TermsOfServiceManager() {

    private val TAG = javaClass.name

    override fun getApiCode(): Int = TermsListener.API_CODE_SINGLE_TERMS

    /**
     * 특정 항목만 노출하는 토스 창을 화면에 노출
     *
     * @param termsCode 대상 약관의 항목 코드
     * @param listener 약관 수신 및 출력에 대한 이벤트 콜백
     */
    @JvmStatic
    fun show(termsCode: String?, listener: TermsListener?){
        // A null or empty code ends here with a failure, and nothing is fetched.
        if(termsCode.isNullOrEmpty()){
            onFailed(listener, TermsListener.RESULT_FAILED_TERMS_CODE_EMPTY, 'e')
            return
        }

        // The result pair is compared by its first value against RESULT_CLOSED_SUCCESS. A greater
        // value is reported as closed, any other mismatch as failed, and only an exact match goes
        // on to show the window.
        getTermsData(ActivityManager.getInstance().activity, getTermsCommand(termsCode), { result, termsDataList ->
            if(result.first > TermsListener.RESULT_CLOSED_SUCCESS.first){
                // Termination by terms exception
                onClosed(listener, result, null, 'i')
            }else if(result.first != TermsListener.RESULT_CLOSED_SUCCESS.first){
                onFailed(listener, result, 'e')
            }else if(termsDataList != null && termsDataList.getOrNull(0) != null) {
                // Only the first entry is displayed, and any further entries are ignored.
                val termsData = termsDataList[0]
                // Result code that WebViewKit reports for the given error
                fun getResultCode(code: Int): Int = WebViewResult.create(code, 0).resultCode
                WebView.contents(SingleTermsContents(termsData)).listener(object : OnWebViewEventListener {
                    override fun onEvent(state: WebViewState, result: WebViewResult) {
                        when (state) {
                            WebViewState.OPENED -> listener?.onOpened()
                            WebViewState.FAILED -> {
                                if (result.resultCode == TermsListener.RESULT_CLOSED_ALREADY_AGREED.first) {
                                    onClosed(listener, TermsListener.RESULT_CLOSED_ALREADY_AGREED, null, 'i')
                                } else if (result.resultCode > -6500000) {
                                    onFailed(listener, Pair(result.resultCode, result.message), 'w')
                                } else {
                                    onFailed(listener,
                                        if (result.resultCode == getResultCode(10)) {
                                            TermsListener.RESULT_FAILED_ACTIVITY_FINISHING
                                        } else if (result.resultCode == getResultCode(8)) {
                                            TermsListener.RESULT_FAILED_ALREADY_SHOWING
                                        } else {
                                            Log.w(TAG, "WebViewKit occurred unkown error : [${result.resultCode}] ${result.message}")
                                            TermsListener.RESULT_FAILED_UNKNOWN_ERROR
                                        },
                                        'w'
                                    )
                                }
                            }
                            WebViewState.CLOSED -> {
                                // A result code other than 1 means the user did not agree. For a
                                // required item this is a cancel failure. An optional item still
                                // closes, with RESULT_CLOSED_CANCELED_OPTIONAL.
                                if (result.resultCode != 1 && termsData.isRequired) {
                                    onFailed(listener, TermsListener.RESULT_FAILED_CANCELED, 'd')
                                } else {
                                    // The map has one entry, the returned item's code set to true,
                                    // only when the result data is a TermsData; otherwise null is
                                    // passed.
                                    val agreement: HashMap<String, Boolean>? = if (result.data is TermsData)  hashMapOf((result.data as TermsData).termsCode to true) else null
                                    onClosed(listener,
                                        if (!termsData.isRequired && result.resultCode != 1) TermsListener.RESULT_CLOSED_CANCELED_OPTIONAL else TermsListener.RESULT_CLOSED_SUCCESS,
                                        agreement,
                                        'd'
                                    )
                                }
                            }
                            else -> {}
                        }
                    }
                }).show()
            } else {
                // Reached on success when the list is null or empty, or its first element is null.
                Log.e(TAG, "getTermsData succeed but termsDataList is null")
                onFailed(listener, TermsListener.RESULT_FAILED_UNKNOWN_ERROR, 'e')
            }
        })
    }

    /**
     * Only this code enables the legacy location agreement check in isRequiredMigration.
     */
    const val LBS_TERMS_CODE = "location_info_ko"

    /**
     * Builds the command that getTermsData uses. Each method ties the shared data manager and
     * network calls to this one termsCode, and wraps the single item in a list of zero or one
     * element.
     */
    fun getTermsCommand(termsCode: String): TermsCommand {
        return object: TermsCommand {
            override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
                return arrayListOf<TermsData>().apply {
                    // A missing local entry gives an empty list, not null.
                    dataManager.getSingleTerms(termsCode)?.let { add(it) }
                }
            }

            override fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>) {
                // Only the first item is stored, and an empty list stores null for this code.
                dataManager.setSingleTerms(termsCode, termsDataList.getOrNull(0))
            }

            override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean{
                return dataManager.hasTermsData(termsCode)
            }

            override fun requestTermsDataList(onRequestTermsDataList: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
                // The single network result is rewrapped as a list, keeping the json, code and
                // message. A null resultData becomes an empty list.
                TermsNetwork.requestSingleTerms(termsCode) { result, termsResult ->
                    onRequestTermsDataList(
                        result,
                        TermsNetwork.TermsResult(
                            termsResult.json,
                            termsResult.resultCode,
                            termsResult.resultMessage,
                            arrayListOf<TermsData>().apply { termsResult.resultData?.let { add(it) } }))
                }
            }

            override fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean {
                // Returns true only when the first item's code maps to true. A missing item or a
                // missing key gives false.
                return termsDataList.getOrNull(0)?.let { agreementMap[it.termsCode] } ?: false
            }

            override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
                // For any other code, migration is never required.
                return if(termsCode == LBS_TERMS_CODE) dataManager.isLegacyLBSAgreed() else false
            }

            override fun removeLegacyPreferences(dataManager: TermsDataManager) {
                dataManager.removeLegacyLBSAgreement()
            }

            override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
                // Marks the first item as agreed, so an empty list gives an empty map.
                return HashMap<String, Boolean>().apply { termsDataList.getOrNull(0)?.let { put(it.termsCode, true) } }
            }
        }

    }
}
