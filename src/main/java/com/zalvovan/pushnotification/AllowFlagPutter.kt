package com.zalvovan.pushnotification

import org.json.JSONObject

/**
 * 분류별 푸시 수신 허용/제한 타입더라도 값이 지정되지 않았을 때에는 기본값을 적용하기 위해 json 에 flag 를 입력하지 않는다.
 */
internal object AllowFlagPutter : ((JSONObject, String, PushNotification.AllowType) -> Unit) {
    /**
     * Only ON and OFF write the key; any other type omits it so the default applies.
     */
    override fun invoke(params: JSONObject, key: String, allowType: PushNotification.AllowType) {
        when (allowType) {
            PushNotification.AllowType.ON -> params.put(key, true)
            PushNotification.AllowType.OFF -> params.put(key, false)
            else -> {
            }
        }
    }
}
