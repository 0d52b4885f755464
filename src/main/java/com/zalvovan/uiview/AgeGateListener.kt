/*
 * Receives the age gate's open, close-with-result and failure callbacks.
 */
package com.zalvovan.uiview

interface AgeGateListener {
    fun onOpened()
    fun onClosed(result: AgeGateResult)
    fun onFailed()
}
