/*
 * Wraps an optional web view listener so that each event first runs the matching no-argument
 * callback from a map keyed by state, then goes on to the wrapped listener.
 */
package com.zalvovan.uiview

interface OnWebViewEventListener {
    fun onEvent(state: WebViewState, result: WebViewResult)

    companion object {
        internal fun addCallback(
            listener: OnWebViewEventListener?,
            callbackMap: HashMap<WebViewState, () -> Unit>
        ): OnWebViewEventListener {
            return object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    // The map is read when an event arrives, so entries added after wrapping still
                    // fire. States with no entry run nothing, and a null listener means the event
                    // is not passed on.
                    when (state) {
                        WebViewState.CLOSED -> callbackMap[WebViewState.CLOSED]?.invoke()
                        WebViewState.OPENED -> callbackMap[WebViewState.OPENED]?.invoke()
                        WebViewState.REWARDED -> callbackMap[WebViewState.REWARDED]?.invoke()
                        WebViewState.FAILED -> callbackMap[WebViewState.FAILED]?.invoke()
                        else -> { }
                    }
                    listener?.onEvent(state, result)
                }
            }
        }
    }
}
