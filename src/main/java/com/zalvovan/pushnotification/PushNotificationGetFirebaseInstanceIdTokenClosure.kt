/*
 * Receives the result of a Firebase instance id request, logs failures and turns it into a Pair of
 * error message and token. The token is non-null only on success, and then the message is empty.
 */
package com.zalvovan.pushnotification

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import com.zalvovan.pushnotification.impl.PushNotificationLogger

/**
 * Firebase instance id 토큰을 받기 위한 리스너
 */
internal class PushNotificationGetFirebaseInstanceIdTokenClosure(
    private val listener: ((Pair<String, String?>) -> Unit)
) : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
            PushNotificationLogger.e("getInstanceId failed  : ${task.exception}", "PUSH_GET_TOKEN_ERROR")
            // A failed task with no exception, or an exception with no message, reports an empty
            // message and a null token.
            listener(Pair(task.exception?.message ?: "", null))
            return
        }

        val token = task.result?.token
        if (token == null) {
            PushNotificationLogger.e("token is null", "PUSH_GET_TOKEN_ERROR")
            listener(Pair("token is null", null))
            return
        }

        PushNotificationLogger.d("token : $token")
        listener(Pair("", token))
    }
}
