/*
 * Sends the terms and agreement HTTP requests and passes each response, decoded by a converter, to
 * a listener the caller supplies. Each request first looks up its base URL in the session by key.
 * When that URL is empty, the listener is called at once with a failure result and nothing is
 * sent. Terms requests carry the country and an uppercased locale as query parameters, while
 * agreement requests identify the player and the game.
 */
package com.zalvovan.uiview.tos.terms

import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.tos.terms.TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP
import com.zalvovan.uiview.tos.terms.TermsNetwork.Converters.CONVERTER_TERMS_DATA
import com.zalvovan.uiview.tos.terms.TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST
import com.zalvovan.uiview.tos.terms.TermsNetwork.TermsResult
import java.nio.charset.Charset
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * ToS 서버와의 통신을 담당하는 클래스
 */
open class TermsNetworkImpl : ITermsNetwork {
    companion object {
        private const val GMC2_TERMS_URL = "termsUrl"
        private const val GMC2_AGREEMENT_URL = "agreementUrl"

        private val TAG = this::class.java.name
    }

    /**
     * Uses the joined country code first, then the session country code, then an empty string.
     */
    private val countryCode: String
        get() = with(SessionImpl.getInstance()) {
            joinedCountryCode ?: countryCode
        } ?: ""

    /**
     * Falls back to the device default locale when no language is configured. Uppercasing with
     * Locale.ENGLISH keeps the result free of device case rules such as the Turkish dotless i.
     * Example: no language set and a default of en_US give EN_US.
     */
    private val locale: String
        get() = Configuration.getLanguage().value.let {
            if (it.isNullOrEmpty()) {
                Locale.getDefault().toString()
            } else {
                it
            }
        }.uppercase(Locale.ENGLISH)

    override fun requestMultipleTerms(listener: (Result, TermsResult<List<TermsData>>) -> Unit) {
        // A null here means the listener has already received the empty-URL failure, so the method
        // only returns.
        val url = getUrlOrEmptyUrlCallback(
            gmc2Key = GMC2_TERMS_URL,
            listener = listener,
            converter = CONVERTER_TERMS_DATA_LIST
        ) ?: return

        // Builds <termsUrl>/game/<gameCode>/terms with country and locale query parameters.
        // appendPath encodes each segment, so a game code that contains slashes or spaces stays a
        // single segment.
        val uri = Uri.parse(url)
            .buildUpon()
            .appendPath("game")
            .appendPath(Configuration.getGameCode())
            .appendPath("terms")
            .appendQueryParameter("country", countryCode)
            .appendQueryParameter("locale", locale)
            .build()
            .toString()

        NetworkHelper(uri, "GET", CONVERTER_TERMS_DATA_LIST).execute { result, termsResult -> listener(result, termsResult!!) }
    }

    override fun requestSingleTerms(termsCode: String, listener: (Result, TermsResult<TermsData>) -> Unit) {
        val url = getUrlOrEmptyUrlCallback(
            gmc2Key = GMC2_TERMS_URL,
            listener = listener,
            converter = CONVERTER_TERMS_DATA
        ) ?: return

        // Same path as the list request, with the terms code added as the last segment.
        val uri = Uri.parse(url)
            .buildUpon()
            .appendPath("game")
            .appendPath(Configuration.getGameCode())
            .appendPath("terms")
            .appendPath(termsCode)
            .appendQueryParameter("country", countryCode)
            .appendQueryParameter("locale", locale)
            .build()
            .toString()
        NetworkHelper(uri, "GET", CONVERTER_TERMS_DATA).execute { result, termsResult -> listener(result, termsResult!!) }
    }

    override fun requestAgreementList(listener: (Result, TermsResult<Map<String, Boolean>>) -> Unit) {
        val url = getUrlOrEmptyUrlCallback(
            gmc2Key = GMC2_AGREEMENT_URL,
            listener = listener,
            converter = CONVERTER_AGREEMENT_MAP
        ) ?: return

        // Builds <agreementUrl>/agreement/multiple; playerId falls back to an empty string when
        // the session has none.
        val uri = Uri.parse(url)
            .buildUpon()
            .appendPath("agreement")
            .appendPath("multiple")
            .appendQueryParameter("playerId", with(SessionImpl.getInstance()) { playerID } ?: "")
            .appendQueryParameter("gameCode", Configuration.getGameCode())
            .build()
            .toString()
        NetworkHelper(uri, "GET", CONVERTER_AGREEMENT_MAP).execute { result, termsResult -> listener(result, termsResult!!) }
    }

    override fun postAgreementList(agreementMap: Map<String, Boolean>, listener: (Result, JSONObject) -> Unit) {
        val url = getUrlOrEmptyUrlCallback(
            gmc2Key = GMC2_AGREEMENT_URL,
            listener = listener,
            converter = NetworkHelper.CONVERTER_JSON_OBJECT
        ) ?: return

        val uri = Uri.parse(url)
            .buildUpon()
            .appendPath("agreement")
            .appendPath("multiple")
            .build()
            .toString()

        // Each entry becomes an object holding type and a Y or N agreementFlag, in the map's
        // iteration order. Example: {PUSH=true} gives [{"type":"PUSH","agreementFlag":"Y"}]. An
        // empty map sends an empty array.
        val agreementList = JSONArray().apply {
            agreementMap.forEach { (type, enabled) ->
                put(
                    JSONObject().apply {
                        put("type", type)
                        put("agreementFlag", if (enabled) "Y" else "N")
                    }
                )
            }
        }
        // putOpt skips only null values, and agreementList is never null, so the body always
        // carries playerId, gameCode and agreementList.
        val json = JSONObject().apply {
            put("playerId", with(SessionImpl.getInstance()) { playerID } ?: "")
            put("gameCode", Configuration.getGameCode())
            putOpt("agreementList", agreementList)
        }

        // Sends the JSON body as a POST to the same agreement/multiple path that
        // requestAgreementList reads from with GET.
        NetworkHelper(uri, "POST", NetworkHelper.CONVERTER_JSON_OBJECT).execute(json) { result, json -> listener(result, json!!) }
    }

    /**
     * Generic over the listener's payload type, so each request reports a missing URL through its
     * own converter. On failure it builds a SERVICE result from the first element of
     * RESULT_FAILED_EMPTY_URL and calls the listener directly, before any network work starts.
     */
    private fun <T> getUrlOrEmptyUrlCallback(gmc2Key: String, listener: (Result, T) -> Unit, converter: (ByteArray) -> T): String? {
        val url = SessionImpl.getInstance().getUrl(gmc2Key)

        if (url.isNullOrEmpty()) {
            val debugMessage = "$gmc2Key is null or empty"
            Log.e(TAG, debugMessage)

            val result = Result(
                Result.SERVICE,
                TermsListener.RESULT_FAILED_EMPTY_URL.first,
                debugMessage
            )
            // The converter gets empty bytes, so the listener still receives a value of its
            // expected type; what that value holds depends on the converter.
            listener(result, converter("".toByteArray(Charset.defaultCharset())))
            return null
        }

        return url
    }
}
