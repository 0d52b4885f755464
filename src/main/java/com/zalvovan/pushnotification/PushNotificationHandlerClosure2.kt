/*
 * Builds a new Handler bound to the main looper each time it is invoked.
 */
package com.zalvovan.pushnotification

import android.os.Handler
import android.os.Looper

/**
 * 메인 루퍼에서 동작하는 핸들러를 생성한다
 */
internal object PushNotificationHandlerClosure2 : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
