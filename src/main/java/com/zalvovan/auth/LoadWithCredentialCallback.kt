package com.zalvovan.auth

import android.content.Context

/** [Auth.loadWithCredential] 의 연동상태 조회 콜백 ([AuthLoadWithCredentialClosure8]) */
interface LoadWithCredentialCallback {
    val listener: Auth.LoadListener
}

/** loadWithCredential 의 다음 단계 (새 계정 / 기존 계정 로그인) 가 쓰는 값 */
interface CredentialLoadStep : LoadWithCredentialCallback {
    val auth: Auth
    val methodName: String
    val context: Context
    val gameCode: String
    val channelCode: Int
    val authParams: Map<String, Any>
    val channelID: String
    val channelKey: String
    val deviceKey: String
}

/** 새 계정 로그인 단계 ([AuthLoadWithCredentialClosure8x3]): 새 playerID / deviceKey */
interface LoadReceivedCallback {
    val signInCallback: AuthLoadWithCredentialClosure8x3
    val newPlayerID: String
    val newDeviceKey: String
}
