/*
 * Sets a non-empty GMC2 stroke color on the config builder, logging an info message when the
 * builder then holds it; null or empty input is skipped.
 */
package com.zalvovan.uiview

import com.zalvovan.Log

internal object WebViewConfigByGMC2StrokeColorClosure : Function2<WebViewConfig, String?, Unit> {
    override fun invoke(builder: WebViewConfig, strokeColor: String?) {
        if (strokeColor.isNullOrEmpty()) {
            return
        }

        builder.strokeColor(strokeColor)
        if (builder.strokeColor == strokeColor) {
            val message = "Since a strokeColor was set from gmc2, this value is ignored"
            Log.i(WebViewConfig.TAG, message)
        }
    }
}
