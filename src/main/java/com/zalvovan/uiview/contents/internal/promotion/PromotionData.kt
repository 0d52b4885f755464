/*
 * Turns a server response string into promotion entries sorted by ascending priority. parseList
 * calls parseWebViewJSONObject, which returns the "promotion" object only when errorCode is 0 and
 * null when the JSON cannot be read. parseList then maps each element of that object's "webviews"
 * array through parse and sorts the result with the private comparator.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.UUID

data class PromotionData private constructor(

      val seq: Int, val location: Int,
      val url: String, val priority: Int,
      val exposureType: String, val useNotShowToday: Boolean,
      val contentsType: Int, val endDate: Long
) {

    /**
     * Set per instance as a random UUID with dashes removed and letters uppercased, giving 32
     * characters; being outside the constructor, it is left out of equals, hashCode and toString,
     * and copy gets a new one.
     */
    val trackingId: String = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH)

    private class PromotionPriorityCompare : Comparator<PromotionData> {

        override fun compare(promotion1: PromotionData, promotion2: PromotionData): Int {
            val priority1 = promotion1.priority
            val priority2 = promotion2.priority

            // Sorts ascending, so priority 1 comes before priority 3.
            if (priority1 > priority2) {
                return 1
            } else return if (priority1 < priority2) {
                -1
            } else 0
        }
    }

    companion object {

        const val CONTENTS_TYPE_IMAGE = 0
        const val CONTENTS_TYPE_HTML = 1
        const val CONTENTS_TYPE_LINK = 2
        const val CONTENTS_TYPE_PURCHASE = 3

        @JvmStatic
        fun parseList(serverResponse: String): List<PromotionData>? {
            val webViewsJson = parseWebViewJSONObject(serverResponse)
            if (webViewsJson != null) {
                val jsonPromotionList = webViewsJson.optJSONArray("webviews")
                val list = ArrayList<PromotionData>()
                // A missing "webviews" array runs the loop zero times, so the result is an empty
                // list, not null.
                for (i in 0 until (jsonPromotionList?.length() ?: 0)) {
                    // A non-object element comes back null, and parse still turns it into an entry
                    // with default values.
                    val jsonData = jsonPromotionList.optJSONObject(i)
                    val data = parse(jsonData)
                    list.add(data)
                }

                // Collections.sort is stable, so entries with equal priority keep their array
                // order.
                Collections.sort(list, PromotionPriorityCompare())

                return list
            } else {
                return null
            }
        }

        @JvmStatic
        private fun parse(webViewsJson: JSONObject?): PromotionData {

            val seq = webViewsJson?.optInt("seq") ?: 0
            val location = webViewsJson?.optInt("location") ?: 0
            val url = webViewsJson?.optString("url") ?: ""
            val priority = webViewsJson?.optInt("priority") ?: 0
            // The "PID" fallback applies only when the element itself is null; a missing key on a
            // present object gives an empty string from optString.
            val exposureType = webViewsJson?.optString("exposureType") ?: "PID"
            val useTodayCloseButton = webViewsJson?.optBoolean("todayEnable") ?: false
            val typeName = webViewsJson?.optString("type") ?: ""
            val contentsType: Int
            // Matching is case-sensitive, so "image" or a missing type gives -1.
            when (typeName) {
                "PURCHASE" -> contentsType = PromotionData.CONTENTS_TYPE_PURCHASE
                "HTML" -> contentsType = PromotionData.CONTENTS_TYPE_HTML
                "LINK" -> contentsType = PromotionData.CONTENTS_TYPE_LINK
                "IMAGE" -> contentsType = PromotionData.CONTENTS_TYPE_IMAGE
                else -> contentsType = -1
            }

            val endDate = webViewsJson?.optLong("endDateTime") ?: 0

            return PromotionData(seq, location, url, priority, exposureType, useTodayCloseButton, contentsType, endDate)
        }

        fun parseWebViewJSONObject(serverResponse: String): JSONObject? {
            var promotionData: JSONObject? = null
            try {
                val responseJSON = JSONObject(serverResponse)
                // getInt throws if errorCode is missing or not numeric; the catch below then
                // leaves the result null.
                val errorCode = responseJSON.getInt("errorCode")

                if (errorCode == 0)
                    promotionData = responseJSON.getJSONObject("promotion")

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return promotionData
        }
    }
}
