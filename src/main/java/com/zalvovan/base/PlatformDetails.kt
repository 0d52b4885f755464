/*
 * Resolves a gateway base URL from the SDK type and zone, then fetches a constants object from a
 * remote service. It caches that object in memory and in a private SharedPreferences file, along
 * with geo details and a checksum. initialize sets the URL first. If constants are already stored,
 * it serves them at once through onGet and refreshes them through onRefreshed; otherwise only
 * onGet fires after the fetch. The in-memory JSONObject is shared by get, set, initialize,
 * onlyLoadConstant and the fetch callback without locking. Stored constants and checksums are
 * keyed per service code, zone and version.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Configuration.SDKType
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.CookieHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * GMC2 constants 와 geoip 정보(country code, city, client ip)를 SharedPreferences 에 보관
 */
object PlatformDetails {
    private const val TAG = "PlatformDetails"
    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val KEY_PREFIX_CHECKSUM = "ZalvovanS.Checksum"
    private const val KEY_PREFIX_CONSTANTS = "ZalvovanS.Constants"
    private const val KEY_COUNTRYCODE = "ZalvovanS.CountryCode"
    private const val KEY_CITY = "ZalvovanS.City"
    private const val KEY_CLIENT_IP = "ZalvovanS.ClientIP"

    private const val REAL_GATE_WAY_URL = "https://apis.zalvovan.com"
    private const val ALPHA_GATE_WAY_URL = "https://alpha-apis.zalvovan.com"

    /**
     * The outer key is the lowercased SDK type string and the inner key is the lowercased zone;
     * setGateWayUrl falls back to the real gateway when either lookup misses.
     */
    private val GATE_WAY_URLS = mapOf<String, Map<String, String>>(
            "default" to mapOf<String, String>(
                    "real" to REAL_GATE_WAY_URL,
                    "dev" to "https://dev-apis.zalvovan.com",
                    "alpha" to ALPHA_GATE_WAY_URL
            ),
            "nchina" to mapOf<String, String>(
                    "real" to "https://apis.galaxymx.com",
                    "dev" to "https://dev-apis.galaxymx.com",
                    "alpha" to ALPHA_GATE_WAY_URL
            )
    )

    /**
     * Starts at the real gateway, so requests made before initialize still have a base URL; only
     * setGateWayUrl and the test setter change it.
     */
    var gateWayUrl: String = REAL_GATE_WAY_URL
        private set

    /**
     * Stays null until set, initialize or onlyLoadConstant fills it; until then get returns null
     * for every key.
     */
    private var gmc2Constants: JSONObject? = null
    /**
     * Once constants exist, optString gives an empty string for a missing key, so null here only
     * means nothing is loaded yet.
     */
    operator fun get(key: String): String? {
        return gmc2Constants?.optString(key)
    }
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }
    /**
     * Creates the object lazily so values can be set before any load; a later load or fetch
     * replaces the whole object and drops values set here.
     */
    operator fun set(key: String, value: String) {
        if (gmc2Constants == null) {
            gmc2Constants = JSONObject()
        }
        gmc2Constants?.put(key, value)
    }

    /**
     * geoip country code
     *
     * @param context application context
     * @return null or country code
     */
    fun getCountryCode(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_COUNTRYCODE, null)
    }

    /**
     * geoip country code
     * "A1" 이 오면 이미 저장된 값이 있을 경우 기존 값을 유지
     *
     * @param context     application context
     * @param countryCode country code
     */
    private fun setCountryCode(context: Context, countryCode: String) {
        // "A1" never overwrites a non-blank saved code and is stored only when nothing usable is
        // saved, e.g. saved "KR" plus incoming "A1" keeps "KR".
        if (countryCode == "A1") {
            val savedCountryCode = getCountryCode(context)
            if (!savedCountryCode.isNullOrBlank()) {
                Log.d(TAG, "countryCode is A1. keep $savedCountryCode")
                return
            }
        }
        getSharedPreferences(context).edit()
                .putString(KEY_COUNTRYCODE, countryCode).apply()
    }

    /**
     * geoip city
     *
     * @param context application context
     * @return null or city code
     */
    fun getCity(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_CITY, null)
    }

    /**
     * geoip city
     *
     * @param context application context
     * @param city    city code
     */
    private fun setCity(context: Context, city: String) {
        getSharedPreferences(context).edit().putString(KEY_CITY, city).apply()
    }

    /**
     * client ip
     *
     * @param context application context
     * @return client ip
     */
    fun getClientIP(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_CLIENT_IP, null)
    }

    /**
     * client ip
     *
     * @param context  application context
     * @param clientIP client ip
     */
    private fun setClientIP(context: Context, clientIP: String) {
        getSharedPreferences(context).edit().putString(KEY_CLIENT_IP, clientIP).apply()
    }

    /**
     * Business logic test를 위한 method
     *
     * @param gateWayUrl Gateway URL
     */
    internal fun setGateWayUrlForTest(gateWayUrl: String) {
        PlatformDetails.gateWayUrl = gateWayUrl
    }

    /**
     * Gateway URL 세팅
     *
     * @param sdkType sdk 분류
     * @param zone    zone (real, dev, alpha)
     */
    private fun setGateWayUrl(sdkType: SDKType, zone: String) {
        // A non-empty URL from the global Configuration overrides the table, whatever the SDK type
        // or zone.
        val gmc2Url = com.zalvovan.Configuration.getGMC2Url()
        // For example, a type whose lowercased string is "nchina" with zone "DEV" looks up
        // "nchina" then "dev"; any pair missing from the table yields the real default gateway.
        gateWayUrl = if (!gmc2Url.isNullOrEmpty()) gmc2Url else GATE_WAY_URLS[sdkType.toString().toLowerCase(Locale.ENGLISH)]
                ?.get(zone.toLowerCase(Locale.ENGLISH)) ?: REAL_GATE_WAY_URL
    }

    fun initialize(
            context: Context, configuration: Configuration,
            listener: InitializeListener
    ) {
        // This must run before any fetch, because getConstants reads gateWayUrl.
        setGateWayUrl(configuration.sdkType, configuration.zone)
        val constant = loadConstants(context, configuration)
        // A stored object that is empty or failed to parse counts as absent, which forces a fetch
        // that reports through onGet.
        if (constant != null && constant.length() > 0) {
            Log.d(TAG, "Already ZalvovanS constants saved. return success")
            gmc2Constants = constant
            // Success is reported before the network call, so a caller gets onGet and later
            // onRefreshed; onRefreshed may carry a failure while the stored constants stay in use.
            listener.onGet(Result(0, "Success"))

            // refresh constants data
            getConstants(context, configuration) { result ->
                listener.onRefreshed(result)
            }

        } else {
            getConstants(context, configuration) { result ->
                listener.onGet(result)
            }
        }
    }

    /**
     * Restores constants from storage with no network call or listener, and only when nothing is
     * in memory; it does not set the gateway URL.
     */
    fun onlyLoadConstant(context: Context, configuration: Configuration) {
        if (gmc2Constants == null) {
            val constant = loadConstants(context, configuration)
            if (constant != null && constant.length() > 0) {
                gmc2Constants = constant
            }
        }
    }

    /**
     * GMC2 서버에서 country code 와 각 서비스 도메인을 가져옴
     *
     * @param context       application context
     * @param configuration configuration
     * @param action        callback for `Result`
     */
    private fun getConstants(
            context: Context,
            configuration: Configuration,
            action: (Result) -> Unit
    ) {

        // The checksum saved from the last successful reply is sent so the server can answer 10002
        // when the constants are unchanged.
        val clientChecksum = getChecksum(context, configuration)
        GMC2Network.getConstants(gateWayUrl, configuration, clientChecksum) {
            result, errorCode, errorMessage, data ->

            if (!result.isSuccess()) {

                val res: Result
                // A service error with a nonzero server code is reported with that code as its
                // detail; any other failure keeps the transport result and appends the HTTP status
                // to its message.
                if(result.code == Result.SERVICE && errorCode != 0) {
                    res = Result(Result.SERVICE, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage")
                } else {
                    res = Result(
                            result.code,
                            result.detailCode,
                            "${result.message} : ${result.httpStatusCode}"
                    )
                }
                action(res)

                return@getConstants
            }

            // A success with an empty data object becomes a failure with fixed codes, and nothing
            // is stored.
            if(data.length() == 0) {
                val res = Result(1048577, -100101, "GMC2 Data is null.")
                action(res)
                return@getConstants
            }

            // Geo details are saved before the constants check, so city, country, IP and checksum
            // update even on a 10002 reply.
            data.optJSONObject("geoIp")?.let {
                it.optString("isoCity")?.let {
                    Log.v(TAG, "isoCity : $it")
                    setCity(context, it)
                }
            }

            // The null default makes let skip this block when the field is missing.
            data.optString("geolocation", null)?.let {
                Log.v(TAG, "countryCode : $it")
                setCountryCode(context, it)

                //Country Code Cookie Setting
                CookieHelper.setCookie(context, ".zalvovan.net", "countryCode", it)
                // The same country cookie is set on both the host and dot-prefixed forms of three
                // domains.
                CookieHelper.setCookie(context, "zalvovan.net", "countryCode", it)
                CookieHelper.setCookie(context, ".zalvovan.com", "countryCode", it)
                CookieHelper.setCookie(context, "zalvovan.com", "countryCode", it)
                CookieHelper.setCookie(context, ".zalvovan.com.cn", "countryCode", it)
                CookieHelper.setCookie(context, "zalvovan.com.cn", "countryCode", it)
            }

            data.optString("clientIp", null)?.let {
                setClientIP(context, it)
            }

            data.optString("checksum", null)?.let {
                setChecksum(context, configuration, it)
            }

            // 10002 marks the checksum as unchanged, so both the in-memory and stored constants
            // stay as they are.
            if (errorCode == 10002) {
                Log.d(TAG, "ZalvovanS constants is equals.")
            } else {
                // Constants are written to storage before the in-memory object is replaced; a
                // reply without a constants object leaves both unchanged.
                val constants = data.optJSONObject("constants")
                if (constants != null) {
                    saveConstants(context, configuration, constants)
                    gmc2Constants = constants
                }
            }

            // On success the server's own result is passed through unchanged.
            action(result)
        }
    }

    fun saveConstants(context: Context, configuration: Configuration, constants: JSONObject) {
        // The key joins prefix, service code, zone and version with no separator, e.g. zone "real"
        // and version "1.0" give prefix + service code + "real1.0".
        val keyConstants =
                KEY_PREFIX_CONSTANTS + configuration.serviceCode + configuration.zone + configuration.version
        getSharedPreferences(context).edit()
                .putString(keyConstants, constants.toString()).apply()
    }

    private fun loadConstants(context: Context, configuration: Configuration): JSONObject? {
        val keyConstants =
                KEY_PREFIX_CONSTANTS + configuration.serviceCode + configuration.zone + configuration.version
        val constants = getSharedPreferences(context).getString(
                keyConstants, null
        ) ?: return null
        var json: JSONObject? = null
        // A corrupt stored string is printed and yields null, which initialize treats as nothing
        // stored.
        try {
            json = JSONObject(constants)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * Uses the same key scheme as saveConstants, so each checksum pairs with the constants of the
     * same service, zone and version.
     */
    private fun setChecksum(
            context: Context,
            configuration: Configuration,
            checksum: String
    ) {
        val keyChecksum =
                KEY_PREFIX_CHECKSUM + configuration.serviceCode + configuration.zone + configuration.version
        getSharedPreferences(context).edit()
                .putString(keyChecksum, checksum).apply()
    }

    private fun getChecksum(context: Context, configuration: Configuration): String? {
        val keyChecksum =
                KEY_PREFIX_CHECKSUM + configuration.serviceCode + configuration.zone + configuration.version
        return getSharedPreferences(context).getString(keyChecksum, null)
    }

    /**
     * serviceCode and localeCode are computed in the body rather than the constructor, so equals,
     * hashCode and copy ignore them.
     */
    data class Configuration(val gameCode: String,
                             val zone: String,
                             val version: String,
                             val sdkType: SDKType) {
        val serviceCode: String
        val localeCode: String

        init {
            // NChina gets its own service and locale codes; every other SDK type shares the
            // defaults.
            serviceCode = when (sdkType) {
                SDKType.NChina -> "nchina"
                else -> "netmarbles"
            }

            localeCode = when (sdkType) {
                SDKType.NChina -> "zh_cn"
                else -> "ko_kr"
            }
        }
    }

    /**
     * `PlatformDetails.initialize` 결과를 받을 callback
     */
    interface InitializeListener {
        /**
         * Called once per initialize call, with either the stored-constants success or the first
         * fetch result.
         */
        fun onGet(result: Result)
        /**
         * Called only when stored constants were served first, carrying the result of the
         * background refresh.
         */
        fun onRefreshed(result: Result)
    }
}
