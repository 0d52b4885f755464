/*
 * Uses the same three-way mapping as the other push-allow closure, but returns
 * Push.AllowPushNotification. Null gives NONE, true gives ON and false gives OFF.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Push

internal object TermsOfServiceManagerCompanionSetPushAllowClosure2 : (Boolean?) -> Push.AllowPushNotification {
    override fun invoke(isAllow: Boolean?): Push.AllowPushNotification {
        return when (isAllow) {
            null -> Push.AllowPushNotification.NONE
            true -> Push.AllowPushNotification.ON
            false -> Push.AllowPushNotification.OFF
        }
    }
}
