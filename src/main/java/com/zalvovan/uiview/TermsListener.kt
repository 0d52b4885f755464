/*
 * Declares the terms callback and the result codes and messages it reports, as pairs of Int and
 * String. The pairs fall into three groups: close reasons, local failure reasons and failures
 * passed on from a terms library. The from infix adds an API code to library failure codes so that
 * callers can tell which API produced them.
 */
package com.zalvovan.uiview

interface TermsListener {
    fun onOpened()
    fun onClosed(resultCode: Int, resultMessage: String, agreementMap: Map<String, Boolean>?)
    fun onFailed(resultCode: Int, resultMessage: String, resultData: Any?)


    companion object {
        const val API_CODE_MULTIPLE_TERMS = -1000
        const val API_CODE_SINGLE_TERMS = -2000
        const val API_CODE_GET_SINGLE_TERMS_STATUS = -5000

        infix fun Pair<Int, String>.from(apiCode: Int): Pair<Int, String> {
            // Only codes at or below -5100000 get the offset, and the message stays the same. For
            // example, -5100013 from API_CODE_SINGLE_TERMS gives -5102013.
            return if (this.first <= -5100000) {
                (this.first + apiCode) to this.second
            } else {
                this
            }
        }

        //=== Closed reason
        const val RESULT_SUCCESS = 0
        const val RESULT_ALREADY_AGREED = 1
        const val RESULT_OPTIONAL_CANCELED = 2
        const val RESULT_TERMS_EMPTY = 3
        val RESULT_CLOSED_SUCCESS = RESULT_SUCCESS to "Success"
        val RESULT_CLOSED_ALREADY_AGREED = RESULT_ALREADY_AGREED to "Already agreed"
        val RESULT_CLOSED_CANCELED_OPTIONAL = RESULT_OPTIONAL_CANCELED to "Canceled"
        val RESULT_CLOSED_TERMS_EMPTY = RESULT_TERMS_EMPTY to "terms is empty"

        //=== Failed reason
        const val RESULT_CANCELED = -1
        // Local failure codes are small negative numbers, well above the -5100000 threshold, so
        // from never changes them. Close reasons are zero or positive.
        const val RESULT_ALREADY_SHOWING = -8
        const val RESULT_API_ALREADY_CALLED = -9
        val RESULT_FAILED_CANCELED = RESULT_CANCELED to "TermsOfService canceled"
        val RESULT_FAILED_ALREADY_SHOWING = RESULT_ALREADY_SHOWING to "TermsOfService is already showing"
        val RESULT_FAILED_API_ALREADY_CALLED = RESULT_API_ALREADY_CALLED to "API already called. Wait for initialize"

        //=== Failed reason from return of Termsofservice library
        val RESULT_FAILED_UNKNOWN_ERROR = -5100000 to "Unknown error"
        val RESULT_FAILED_EMPTY_URL = -5100002 to "URL is empty or null"
        val RESULT_FAILED_NOT_CRATE_SESSION = -5100003 to "Activity is null. Please call Session.createSession"
        val RESULT_FAILED_ACTIVITY_FINISHING = -5100010 to "Activity is finishing"
        val RESULT_FAILED_NETWORK_ERROR = -5100013 to "network error"
        val RESULT_FAILED_SERVER_FAILED = -5100014 to "server failed"
        val RESULT_FAILED_GMC2_FAILED = -5100017 to "Fail to get GMC2"
        val RESULT_FAILED_TERMS_CODE_EMPTY = -5100101 to "TermsCode is null or empty"

    }
}
