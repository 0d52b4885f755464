package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import com.zalvovan.uiview.internal.util.Continuation

/**
 * A class serves as a wrapper class of the callback function.
 *
 * @property termsCommand A [TermsCommand].
 *
 */
internal class TermsOfServiceManagerRequestTermsListAndSaveRequestResponseClosure(
    private val termsCommand: TermsCommand
) : (Continuation<Pair<Result, TermsNetwork.TermsResult<List<TermsData>?>>>) -> Unit {
    override fun invoke(cont: Continuation<Pair<Result, TermsNetwork.TermsResult<List<TermsData>?>>>) {
        // Result and termsResult are submitted together as one pair, unchanged, so cont sees both
        // even on failure.
        termsCommand.requestTermsDataList { result: Result, termsResult: TermsNetwork.TermsResult<List<TermsData>?> ->
            cont.submit(result to termsResult)
        }
    }

}
