package com.zalvovan.uiview.tos.terms

import com.zalvovan.Push
import com.zalvovan.Result

/**
 * A wrapper class of the [Push.SetAllowPushNotificationListener].
 *
 * @property function The callback function.
 */
internal class TermsOfServiceManagerSamComZalvovanPushSetAllowPushNotificationListenerClosure0(
    private val function: (Result?) -> Unit
) : Push.SetAllowPushNotificationListener {

    /**
     * Always forwards a non-null Result, so the function's nullable parameter never receives null
     * from here.
     */
    override fun onSet(result: Result) {
        function(result)
    }

}
