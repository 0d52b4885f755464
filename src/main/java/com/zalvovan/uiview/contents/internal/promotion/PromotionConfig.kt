/*
 * Reads display settings from the promotion object of a server response, reusing PromotionData's
 * errorCode check. Returns null when that object cannot be obtained.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONException

data class PromotionConfig private constructor(
    val exposedDate: Long
    , val strokeColor: String?
    , val useDim: Boolean?
) {
    companion object {
        @JvmStatic
        fun parse(serverResponse: String): PromotionConfig? {
            val webViewsJson = PromotionData.parseWebViewJSONObject(serverResponse)
            if (webViewsJson != null) {
                // optLong yields 0 when exposedDate is absent or not numeric.
                val exposedDate = webViewsJson.optLong("exposedDate")
                var strokeColor: String? = null
                var useDim: Boolean? = null

                // getString and getBoolean throw on a missing or unconvertible key, so each lookup
                // is caught on its own and a failure leaves only that field null.
                try {
                    strokeColor = webViewsJson.getString("strokeColor")
                } catch (e: JSONException) {
                }

                try {
                    useDim = webViewsJson.getBoolean("useDim")
                } catch (e: JSONException) {
                }

                return PromotionConfig(exposedDate, strokeColor, useDim)

            } else {
                return null
            }
        }
    }
}
