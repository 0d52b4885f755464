package com.zalvovan.uiview

/**
 * 게임 리뷰 이벤트 상태. value 는 Unity 로 전달되는 값입니다.
 */
enum class GameReviewState(val value: Int) {
    OPENED(0),
    CLOSED(1),
    FAILED(2),
    REWARDED(3)
}
