/*
 * A single-method callback that receives a TermsOfServiceState event.
 */
package com.zalvovan.uiview

interface TermsOfServiceEventListener {
    fun onEvent(state: TermsOfServiceState)
}
