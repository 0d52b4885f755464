/*
 * Fetches a constants document from the "gmc2" v4 service for a configured service code and
 * version. The request adds the locale, the device's default time zone and a checksum as query
 * parameters. The response is split into errorCode, errorMessage and resultData before it reaches
 * the listener, with defaults so the listener never receives null.
 */
package com.zalvovan.base

import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.TimeZone

class GMC2Network {
    companion object {
        private const val TAG = "GMC2Network"
        private const val SERVICE_NAME = "gmc2"

        fun getConstants(
            host: String,
            configuration: PlatformDetails.Configuration,
            checksum: String?,
            listener: (Result, Int, String, JSONObject) -> Unit)
        {
            // Produces
            // host/gmc2/v4/constants/{serviceCode}/versions/{version}?localeCode=…&timezone=…&checksum=…,
            // where timezone is the default zone ID, such as "Europe/Paris".
            val baseURL = Uri.parse(host).buildUpon()
                .appendPath(SERVICE_NAME).appendPath("v4")
                .appendPath("constants").appendPath(configuration.serviceCode)
                .appendPath("versions").appendPath(configuration.version)
                .appendQueryParameter("localeCode", configuration.localeCode)
                .appendQueryParameter("timezone", TimeZone.getDefault().id)
                .appendQueryParameter("checksum", checksum)
                .build().toString()
            with (NetworkHelper(baseURL, "GET", NetworkHelper.CONVERTER_JSON_OBJECT))
            {
                // The logged URL includes every query parameter.
                Log.d(TAG, "getConstants: $baseURL")
                addHeaders(mapOf("Accept" to "application/json", "GameCode" to configuration.gameCode))
                execute { result, response ->
                    val resp = response ?: JSONObject()
                    // optInt gives 0 when the field is absent or not numeric, and optString gives
                    // "". A null response therefore reaches the listener as (result, 0, "", {}).
                    val errorCode = resp.optInt("errorCode")
                    val errorMessage = resp.optString("errorMessage")
                    val resultData = resp.optJSONObject("resultData") ?: JSONObject()
                    listener(result, errorCode, errorMessage, resultData)
                }
            }
        }
    }
}
