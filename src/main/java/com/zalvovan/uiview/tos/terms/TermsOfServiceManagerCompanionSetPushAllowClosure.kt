/*
 * Converts a nullable allow flag into a push-notification allow type. Null becomes NONE, true
 * becomes ON and false becomes OFF, so an unset choice stays distinct from a refusal.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.pushnotification.PushNotification

internal object TermsOfServiceManagerCompanionSetPushAllowClosure : (Boolean?) -> PushNotification.AllowType {
    override fun invoke(isAllow: Boolean?): PushNotification.AllowType {
        return when (isAllow) {
            null -> PushNotification.AllowType.NONE
            true -> PushNotification.AllowType.ON
            false -> PushNotification.AllowType.OFF
        }
    }
}
