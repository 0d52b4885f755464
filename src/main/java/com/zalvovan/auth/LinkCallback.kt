package com.zalvovan.auth

/** [Auth.linkWithCredential] 의 연동상태 조회 콜백 ([AuthLinkWithCredentialClosure8]) */
internal interface LinkCallback {
    val listener: Auth.LinkListener
}

/** [LinkCallback] 안의 link 결과 콜백 */
internal interface LinkCallbackInner {
    val owner: LinkCallback
}
