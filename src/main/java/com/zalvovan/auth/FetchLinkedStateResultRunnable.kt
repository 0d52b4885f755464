/*
 * Runnable posted for a -201 detail code, delivering the replacement Result with the original
 * linked state and player to the closure's listener.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class FetchLinkedStateResultRunnable(
    private val result: Result,
    private val owner: AuthFetchLinkedStateWithCredentialClosure8,
    private val linkedState: LinkedState,
    private val player: Player?
) : Runnable {
    override fun run() {
        owner.listener.onFetch(result, linkedState, player)
    }
}
