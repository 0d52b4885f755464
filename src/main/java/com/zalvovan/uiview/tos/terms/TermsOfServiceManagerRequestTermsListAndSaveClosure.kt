/*
 * Builds the failure pair for the terms-list request. The code is lowered by 100, for example 5
 * becomes -95. The message gets a prefix and is followed by the request result and the response
 * JSON.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import org.json.JSONObject

internal class TermsOfServiceManagerRequestTermsListAndSaveClosure(
    private val requestResult: Result,
    private val responseJson: JSONObject?
) : (Pair<Int, String>) -> Pair<Int, String> {
    override fun invoke(resultPair: Pair<Int, String>): Pair<Int, String> {
        return Pair(resultPair.first - 100, "requestTerms ${resultPair.second}\n" +
                "$requestResult\n" + "$responseJson")
    }
}
