/*
 * Holds the fixed strings for the default notification channel, and the intent extra keys and
 * action suffix used by push notifications.
 */
package com.zalvovan.pushnotification.constant

/**
 * PushNotification 상수를 모아놓은 클래스
 */
object Constants {
    // Notification
    const val CHANNEL_ID = "default"
    const val CHANNEL_NAME = "Default channel"
    const val CHANNEL_DESCRIPTION = "this is default channel."

    // Intent
    const val KEY_PUSH_INTENT_CLICK_LOG = "pushClickLog"
    const val KEY_PUSH_INTENT_EXECUTE_URL = "pushExecuteUrl"

    const val SUFFIX_PUSH_ACTION_CLICK = ".push.action.CLICK"
}
