/*
 * Holds the fields of one push notification. An instance is built from defaults or from a JSON
 * object by fromJSONObject, and it also carries bitmaps and group and ID values that only code in
 * this module can set. The companion keeps the type codes, the default and local group IDs and
 * keys, and the key strings for flat key/value payloads. fromJSONObject reads its own capitalized
 * field names rather than the KEY_ constants.
 */
package com.zalvovan.pushnotification

import android.graphics.Bitmap

import com.zalvovan.util.Utils

import org.json.JSONObject

data class PushNotificationPayload(
        var message: String = "",
        var title: String = "",
        var type: Int = PushNotificationPayload.TYPE_DEFAULT,
        var executeUrl: String = "",
        var fileUrl: String = "",
        var largeIconUrl: String = "",
        var bigTitle: String = "",
        var bigMessage: String = "",
        var extras: Map<String, Any>? = null
) {
    /**
     * Bitmaps and grouping values are not constructor parameters, so the data class's equals,
     * hashCode, copy and toString ignore them, and their setters are internal to the module.
     */
    var imageBitmap: Bitmap? = null
        internal set
    var largeIconBitmap: Bitmap? = null
        internal set
    var notificationID: Int = 0
        internal set
    var groupID: Int = PushNotificationPayload.DEFAULT_GROUP_ID
        internal set
    var groupKey: String = PushNotificationPayload.DEFAULT_GROUP_KEY
        internal set

    companion object {
        const val TYPE_DEFAULT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_ANIMATION = 2
        const val TYPE_MOVIE = 3
        const val TYPE_EXPANDED = 10

        const val DEFAULT_GROUP_ID = 200000000
        const val DEFAULT_GROUP_KEY = "Default"
        const val LOCAL_GROUP_ID = 300000000
        const val LOCAL_GROUP_KEY = "Local"

        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "alert"
        const val KEY_TYPE = "type"
        /**
         * This is the same string as KEY_CONTENT_DATA_URL, so both constants address one entry.
         */
        const val KEY_EXECUTE_DATA_URL = "url"
        const val KEY_FILE_URL = "fileUrl"
        const val KEY_LARGE_ICON_URL = "large-icon"
        const val KEY_BIG_TITLE = "big-title"
        const val KEY_BIG_MESSAGE = "big-alert"
        const val KEY_NOTIFICATION_ID = "notificationID"
        const val KEY_GROUP_ID = "groupID"
        const val KEY_GROUP_KEY = "groupKey"
        const val KEY_CONTENT_DATA_URL = "url"

        const val KEY_EXTRAS_KEYS = "extraKeys"
        const val KEY_EXTRAS_PREFIX = "extras_"

        /**
         * optString returns an empty string for any missing field, and a missing or non-integer
         * Type falls back to TYPE_DEFAULT.
         */
        fun fromJSONObject(jsonObject: JSONObject) = PushNotificationPayload().apply {
            title = jsonObject.optString("Title")
            message = jsonObject.optString("Message")
            type = jsonObject.optInt("Type", TYPE_DEFAULT)
            executeUrl = jsonObject.optString("ExecuteUrl")
            fileUrl = jsonObject.optString("FileUrl")
            largeIconUrl = jsonObject.optString("LargeIconUrl")
            bigTitle = jsonObject.optString("BigTitle")
            bigMessage = jsonObject.optString("BigContent")
            // extras stays null unless Extras is present as a JSON object.
            jsonObject.optJSONObject("Extras")?.let {
                extras = Utils.toMap(it)
            }
        }
    }

}
