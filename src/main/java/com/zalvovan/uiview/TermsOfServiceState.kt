package com.zalvovan.uiview

/**
 * 약관(COPPA, 구매 한도) 이벤트 상태. value 는 Unity 로 전달되는 값입니다.
 */
enum class TermsOfServiceState(val value: Int) {
    OPENED(0),
    CLOSED(1),
    FAILED(2),
    SHOW(3)
}
