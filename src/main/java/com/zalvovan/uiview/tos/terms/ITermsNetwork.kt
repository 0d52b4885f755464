/*
 * Callback contract for terms networking: fetching agreement flags keyed by string, one terms item
 * by code or a full list, and posting an agreement map back, each reply paired with a Result.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import org.json.JSONObject

interface ITermsNetwork {
    fun requestAgreementList(listener: (result: Result, json: TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit)
    fun requestSingleTerms(termsCode: String, listener: (result: Result, json: TermsNetwork.TermsResult<TermsData>) -> Unit)
    fun requestMultipleTerms(listener: (result: Result, json: TermsNetwork.TermsResult<List<TermsData>>) -> Unit)
    fun postAgreementList(agreementMap: Map<String, Boolean>, listener: (result: Result, json: JSONObject) -> Unit)
}
