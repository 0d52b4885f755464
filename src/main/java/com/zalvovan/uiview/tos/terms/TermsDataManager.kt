/*
 * Stores terms-of-service data and per-player agreement flags as JSON strings in the app's default
 * SharedPreferences. with() creates one process-wide instance on first use, and every read and
 * write goes through the private get, set and remove helpers. Terms keys combine the session
 * country code, the configured language and an optional terms code, so each country and language
 * pair keeps its own copy. Agreement keys append the player ID, so each player keeps separate
 * local and server maps. Legacy keys are only read and removed here, never written.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ToS 저장소를 담당하는 클래스
 */
class TermsDataManager private constructor(context: Context) {
    /**
     * Built once, from the context given to the first with() call; later calls ignore their
     * context argument.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        private val TAG = TermsDataManager::class.java.name

        // Volatile so that a thread taking the unlocked fast path in with() sees a fully
        // constructed instance.
        @Volatile
        private var instance: TermsDataManager? = null

        @JvmStatic
        fun with(context: Context): TermsDataManager {
            // Returns without locking once the instance exists; the second null check inside the
            // lock stops two racing threads from each creating one.
            instance?.let {
                return it
            }

            synchronized(this) {
                return instance ?: TermsDataManager(context).also {
                    instance = it
                }
            }
        }

        // Uses the joined country code first, then the session country code, then an empty string.
        private val countryCode: String
            get() = with(SessionImpl.getInstance()) {
                joinedCountryCode ?: countryCode
            } ?: ""

        private val locale: String
            get() = Configuration.getLanguage().value

        // Example: country KR, language ko and terms code T1 give TERMS_DATA$KRkoT1; the default
        // empty code gives TERMS_DATA$KRko, the key the whole list uses. A change of country or
        // language therefore points every lookup at different entries.
        private fun getTermsDataKey(termsCode: String = "") = "TERMS_DATA\$${countryCode}${locale}${termsCode}"

        private val playerId: String
            get() = with(SessionImpl.getInstance()) {
                playerID
            } ?: ""

        // With no player ID these keys still resolve, for example to LOCAL_AGREEMENT with nothing
        // appended.
        private val localAgreementKey: String
            get() = "LOCAL_AGREEMENT${playerId}"

        private val serverAgreementKey: String
            get() = "SERVER_AGREEMENT${playerId}"

        val legacyTermsAgreementKey: String
            get() = "TERMS_OF_SERVICE${playerId}"

        val legacyLocalLBSAgreementKey: String
            get() = "LOCAL_LBS_AGREEMENT${playerId}"

        private val legacyServerLBSAgreementKey: String
            get() = "SERVER_LBS_AGREEMENT${playerId}"
    }

    /*
     * 구버전 약관 정보를 삭제하기 위한 메서드
     */
    fun isLegacyTermsAgreed(): Boolean {
        // Any non-empty string under the legacy key counts as agreed; its content is not
        // inspected.
        return get(legacyTermsAgreementKey, "").isNotEmpty()
    }

    fun removeLegacyTermsAgreement() {
        remove(legacyTermsAgreementKey)
    }

    fun isLegacyLBSAgreed(): Boolean {
        // Only the local legacy key is read here, while removeLegacyLBSAgreement clears both the
        // local and the server key.
        return get(legacyLocalLBSAgreementKey, false)
    }

    fun removeLegacyLBSAgreement() {
        remove(legacyLocalLBSAgreementKey)
        remove(legacyServerLBSAgreementKey)
    }

    fun setSingleTerms(termsCode: String, termsData: TermsData?) {
        // Null or invalid data deletes the entry for the given code, so a stale copy is not left
        // behind.
        if (termsData == null || termsData.isValid.not()) {
            Log.w(TAG, "termsData is not valid : $termsData")
            remove(getTermsDataKey(termsCode))
            return
        }

        // Valid data is keyed by termsData.termsCode, so the termsCode argument is used only on
        // the removal path above.
        val strTermsData = termsData.toJsonObject().toString()
        Log.d(TAG, "setTermsData : \n$strTermsData")
        set(getTermsDataKey(termsData.termsCode), strTermsData)
    }

    fun getSingleTerms(termsCode: String): TermsData? {
        val json = try {
            // A missing entry reads as an empty string, which JSONObject rejects with
            // JSONException, so both absent and corrupt data return null.
            JSONObject(get(getTermsDataKey(termsCode), ""))
        } catch (e: JSONException) {
            return null
        }

        val termsData = TermsData(json)
        if (termsData.isValid.not()) {
            Log.d(TAG, "termsData is not valid")
            return null
        }

        Log.d(TAG, "getTermsData($termsCode) : \n$termsData")

        return termsData
    }

    fun setMultipleTerms(termsDataList: List<TermsData>) {
        // Invalid entries are dropped without notice. The array is written even when it ends up
        // empty, so hasTermsData() then reports true for the list key.
        val jsonArray = JSONArray()
        termsDataList.forEach { termsData ->
            if (termsData.isValid.not()) {
                return@forEach
            }

            jsonArray.put(termsData.toJsonObject())
        }

        val strTermsDataList = jsonArray.toString()
        Log.d(TAG, "setTermsDataList : \n$strTermsDataList")
        set(getTermsDataKey(), strTermsDataList)
    }

    fun getMultipleTerms(): List<TermsData> {
        val jsonArray = try {
            // Missing or unparsable data becomes an empty array, which yields an empty list.
            JSONArray(get(getTermsDataKey(), ""))
        } catch (e: JSONException) {
            JSONArray()
        }

        val termsDataList = mutableListOf<TermsData>()
        for (i in 0 until jsonArray.length()) {
            // Elements that are not JSON objects are skipped, as are objects whose TermsData fails
            // isValid.
            val json = jsonArray.optJSONObject(i) ?: continue
            val data = TermsData(json)
            if (data.isValid.not()) {
                continue
            }

            termsDataList.add(data)
        }

        Log.d(TAG, "getTermsDataList : \n${termsDataList.joinToString(",\n")}")

        return termsDataList
    }

    /**
     * Checks only that the key exists, without parsing it; with no argument it checks the list key
     * that setMultipleTerms writes.
     */
    fun hasTermsData(termsCode: String = ""): Boolean {
        return preferences.contains(getTermsDataKey(termsCode))
    }

    fun updateLocalAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateLocalAgreement : \n$agreementMap")
        updateAgreement(localAgreementKey, agreementMap)
    }

    val localAgreement: JSONObject get() {
        return getAgreement(localAgreementKey).also {
            Log.d(TAG, "getLocalAgreement : \n$it")
        }
    }

    fun updateServerAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateServerAgreement : \n$agreementMap")
        updateAgreement(serverAgreementKey, agreementMap)
    }

    val serverAgreement: JSONObject get() {
        return getAgreement(serverAgreementKey).also {
            Log.d(TAG, "getServerAgreement : \n$it")
        }
    }

    private fun updateAgreement(agreementKey: String, agreementMap: Map<String, Boolean>) {
        // Merges instead of replacing: stored flags missing from agreementMap are kept, and
        // matching keys are overwritten. Example: stored {"A":true} plus the map {A=false, B=true}
        // gives {"A":false,"B":true}.
        val agreement = try {
            JSONObject(get(agreementKey, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }

        agreementMap.forEach {
            agreement.put(it.key, it.value)
        }

        set(agreementKey, agreement.toString())
    }

    private fun getAgreement(agreementKey: String): JSONObject {
        return try {
            JSONObject(get(agreementKey, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    private fun set(key: String, value: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get that follows sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    private fun get(key: String, defValue: String): String {
        // Falls back to defValue when getString returns null.
        return preferences.getString(key, defValue) ?: defValue
    }

    private fun set(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    private fun get(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    private fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
