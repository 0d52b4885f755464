/*
 * Runnable posted by AuthFetchLinkedStateWithCredentialClosure8 that hands the unchanged fetch
 * result, linked state and player to that closure's listener.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class FetchLinkedStateCallbackRunnable(
    private val owner: AuthFetchLinkedStateWithCredentialClosure8,
    private val fetchResult: Result,
    private val linkedState: LinkedState,
    private val player: Player?
) : Runnable {
    override fun run() {
        owner.listener.onFetch(fetchResult, linkedState, player)
    }
}
