/*
 * Takes the token Pair from the instance id lookup. A null token becomes an error Result posted to
 * the listener. Otherwise the token is saved locally and sent to the push server.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result

/**
 * 토큰 조회 결과를 받아 푸시 서버에 등록하는 리스너
 */
internal class PushNotificationRegisterForRemoteNotificationInternalClosure(
    private val listener: ((Result) -> Unit)?,
    private val context: Context,
    private val updateType: String,
    private val savedWorld: String?
) : ((Pair<String, String?>) -> Unit) {
    override fun invoke(it: Pair<String, String?>) {
        val registrationId = it.second

        if (registrationId == null) {
            PushNotification.handler.post { listener?.invoke(Result("GOOGLE_DOMAIN", 1048578, -1, it.first)) }
        } else {
            PushNotification.getPushDM(context).saveRegistrationId(registrationId)
            // A null listener is replaced with a no-op, so the server update still runs.
            PushNotification.updatePushToServer(context, registrationId, updateType, savedWorld, listener ?: {})
        }
    }
}
