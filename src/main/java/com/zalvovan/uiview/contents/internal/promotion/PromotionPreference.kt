package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.internal.util.WebViewPreference
import org.json.JSONException
import org.json.JSONObject

/**
 * 프로모션 preference 클래스
 *
 * :param @context context
 */
internal class PromotionPreference private constructor(private val context: Context) {

    /**
     * Each instance builds its preference store from the current PromotionGlobal config.
     */
    val preference = WebViewPreference.with(context, PromotionGlobal.getPreferenceConfig())

    companion object {
        private val TAG = PromotionPreference::class.java.name

        /** 프로모션 노출 이력 / 종료일 저장 키 */
        private const val KEY_OPEN_HISTORY1 = "Promotion_open_history"
        const val KEY_OPEN_HISTORY2 = "Promotion_open_history2"
        private const val KEY_OPEN_HISTORY3 = "Promotion_open_history3"
        private const val KEY_END_DATE = "Promotion_end_date"

        /**
         * 인스턴스 생성
         *
         * @param context context
         * @return PromotionPreference
         */
        @JvmStatic
        fun with(context: Context): PromotionPreference {
            // Every call creates a new instance; nothing is cached.
            return PromotionPreference(context)
        }
    }

    /**
     * 오늘 그만 보기 설정 여부 (오늘 표시 여부)
     *
     * :param @key preference key
     * :return true: 오늘 표시하지 않음, false: 오늘 표시함
     */
    fun isNotShowToday(key: String): Boolean {
        return preference.isNotShowToday(key)
    }

    /**
     * SKU 리스트
     *
     * :return sku list string
     */
    fun getSkuList(): String? {
        // NM_IAP_SKU_LIST
        return context.applicationContext.getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE)
            .getString("NM_IAP_SKU_LIST", null)
    }

    /**
     * 저장된 프로모션 노출 이력 조회
     * @param pid player id
     *
     * @return 노출 이력, 없거나 잘못된 경우 빈 JSONObject
     */
    fun getHistory(pid: String): JSONObject {
        return try {
            // History is stored per player, e.g. "Promotion_open_history3_p1"; an empty pid still
            // forms a valid key.
            val key = KEY_OPEN_HISTORY3 + "_" + pid
            // A missing or malformed stored value fails to parse, so this returns an empty
            // JSONObject rather than throwing.
            val history = preference.get(key, "")
            JSONObject(history)
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun setHistory(pid: String, webViewHistory: JSONObject) {
        // Overwrites the player's whole stored history with this object.
        preference.put(KEY_OPEN_HISTORY3 + "_" + pid, webViewHistory.toString())
    }

    fun getEndDate(pid: String): JSONObject {
        return try {
            val key = KEY_END_DATE + "_" + pid
            val endDate = preference.get(key, "")
            JSONObject(endDate)
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun setEndDate(pid: String, webViewHistory: JSONObject) {
        // Overwrites the player's whole end-date object.
        preference.put(KEY_END_DATE + "_" + pid, webViewHistory.toString())
    }

    fun getOldHistory1(pid: String): JSONObject {
        return try {
            val key = KEY_OPEN_HISTORY1 + "_" + pid
            val history = preference.get(key, "")
            JSONObject(history)
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun getOldHistory2(pid: String): JSONObject {
        return try {
            val key = KEY_OPEN_HISTORY2 + "_" + pid
            val history = preference.get(key, "")
            JSONObject(history)
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    /**
     * Only the version 1 and 2 history keys are dropped; version 3 history and end dates stay.
     */
    fun removeOldHistory(pid: String) {
        preference.remove(KEY_OPEN_HISTORY1 + "_" + pid)
        preference.remove(KEY_OPEN_HISTORY2 + "_" + pid)
    }

}
