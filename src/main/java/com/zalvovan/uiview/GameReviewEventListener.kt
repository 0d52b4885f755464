/*
 * A single-method callback that receives a GameReviewState event.
 */
package com.zalvovan.uiview

interface GameReviewEventListener {
    fun onEvent(state: GameReviewState)
}
