/*
 * Wraps a no-argument lambda as a Runnable and calls it on each run.
 */
package com.zalvovan.auth

class AuthApiCallbackClosure(
    private val action: () -> Unit
) : Runnable {
    override fun run() {
        action.invoke()
    }
}
