/*
 * When run, this Runnable reports a fixed success Result to the listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

internal class PushNotificationUpdatePushToServerClosure2(private val listener: (Result) -> Unit) : Runnable {
    override fun run() {
        listener(Result(0, 2, "Success"))
    }
}
