package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState

internal object TermsOfServiceUIViewImpl {

    // 보호자 동의가 끝난 아동 : 게임 진입 전 처리(park pre-process)로 보냄
    fun showParkPreProcess(listener: TermsOfServiceEventListener) {
        listener.onEvent(TermsOfServiceState.SHOW)
    }
}
