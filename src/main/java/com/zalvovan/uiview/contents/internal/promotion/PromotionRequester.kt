/*
 * Fetches the promotions for one location and hands the server response, filtered, to a listener.
 * requestPromotion reads the current player's stored exposure history from PromotionPreference and
 * turns it into a request payload with getExposureData. It then calls PromotionNetwork and, in the
 * callback, either maps each failure to a result code or filters the list with
 * getAvailablePromotionList. After filtering it updates the history through
 * PromotionHistoryManager. Each path through the callback ends with exactly one onResponse call.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.PromotionGlobal
import org.json.JSONArray
import org.json.JSONObject

/**
 * 프로모션 api 호출 클래스
 */
internal object PromotionRequester {

    private val TAG = PromotionRequester::class.java.name

    /**
     * 프로모션 리스트 응답 리스너
     */
    fun interface OnResponsePromotionListener {
        fun onResponse(result: WebViewResult, promotionList: List<PromotionData>?,
                       promotionConfig: PromotionConfig?)
    }

    /**
     * Created on first use, so ActivityManager must already have an application context when the
     * first request runs.
     */
    private val promotionPreference by lazy { PromotionPreference.with(ActivityManager.getInstance().applicationContext) }

    /**
     * Read again on every access; a null player id becomes an empty string, which still forms
     * history keys ending in "_".
     */
    private val playerId: String get() = SessionImpl.getInstance().playerID ?: ""

    /**
     * 프로모션의 게시정보 얻기
     *
     * @param isDeepLink 딥링크로 노출되는 배너 여부
     * @param listener 결과 리스너
     */
    fun requestPromotion(location: Int, isDeepLink: Boolean, listener: OnResponsePromotionListener) {
        Log.d(TAG, "requestPromotion")
        val history = promotionPreference.getHistory(playerId)
        val exposureData = getExposureData(location, history)
        PromotionNetwork.requestLocationPromotion(location, exposureData) { result, webViewPromotionJson ->
            if(result.code == -1) {
                listener.onResponse(WebViewResult.create(2, PromotionGlobal.getContentsCode()), null, null)
                return@requestLocationPromotion
            }
            if (!result.isSuccess) {
                listener.onResponse(WebViewResult.create(13, PromotionGlobal.getContentsCode()), null, null)
                return@requestLocationPromotion
            }
            // A null body is parsed as an empty string; if parseList returns null, the listener
            // gets code 14.
            val allPromotionList = PromotionData.parseList(webViewPromotionJson ?: "")
            Log.d(TAG, "allPromotionList\n[${allPromotionList?.joinToString(", ")}]")
            if (allPromotionList == null) {
                listener.onResponse(
                    WebViewResult.create(14, PromotionGlobal.getContentsCode()),
                    null,
                    null
                )
                return@requestLocationPromotion
            }
            // Filtering runs before the config is parsed, so an empty filtered list returns
            // without touching the stored history.
            val promotionList = getAvailablePromotionList(location, allPromotionList, isDeepLink)
            if (promotionList.isEmpty()) {
                listener.onResponse(
                    WebViewResult.create(WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION, PromotionGlobal.getContentsCode()),
                    null,
                    null
                )
                return@requestLocationPromotion
            }
            val promotionConfig = PromotionConfig.parse(webViewPromotionJson ?: "")
            Log.d(TAG, "promotionConfig\n$promotionConfig")
            // History is updated only when the config parses and exposedDate is positive. It
            // receives the history object read before the request and only the filtered
            // promotions.
            promotionConfig?.let {
                if (it.exposedDate > 0) {
                    PromotionHistoryManager.updateHistory(history, promotionList, it.exposedDate)
                }
            }
            listener.onResponse(WebViewResult.RESULT_OK, promotionList, promotionConfig)
        }
    }

    /**
     * Builds one entry per id, always playerId first, then characterId. The history is read as
     * location, then id value, then seq, then a dates array. For example, history
     * {"3":{"p1":{"7":[d]}}} with location 3 and player p1 yields
     * [{"playerId":"p1","exposures":[{"seq":7,"dates":[d]}]},{"characterId":"…","exposures":[]}].
     */
    private fun getExposureData(location: Int, webViewHistory: JSONObject): JSONArray {
        val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID") ?: ""
        val data = linkedMapOf("playerId" to playerId, "characterId" to characterId)
        val exposures = JSONArray()
        data.forEach {
            val logs = JSONArray()
            // An id with no stored history still gets an entry, with an empty exposures array.
            val promotionObject = webViewHistory.optJSONObject(location.toString())?.optJSONObject(it.value)
            promotionObject?.let {
                it.keys()?.forEach { seq ->
                    val exposureJson = it.optJSONArray(seq)
                    exposureJson?.let {
                        val log = JSONObject().apply {
                            // A seq key that is not numeric is sent as 0.
                            put("seq", seq.toIntOrNull() ?: 0)
                            put("dates", exposureJson)
                        }
                        logs.put(log)
                    }
                }
            }
            val exposureData = JSONObject().apply {
                put(it.key, it.value)
                put("exposures", logs)
            }
            exposures.put(exposureData)
        }
        return exposures
    }

    /**
     * 띄워야 하는 배너 리스트 payload 가져오기
     *
     * @param isDeepLink 딥링크로 되는 배너인가
     */
    fun getAvailablePromotionList(location: Int, promotionList: List<PromotionData>,
                                  isDeepLink: Boolean): List<PromotionData> {
        val availablePromotionList = ArrayList<PromotionData>()
        for (promotion in promotionList) {
            // Both rejecting branches continue the loop before the add, so isAvailable is true
            // whenever it is reached.
            val isAvailable = when {
                location != promotion.location -> {
                    Log.w(TAG, "${promotion.seq} not available : !isSameLocation")
                    continue
                }
                // Deep-link requests skip the "not today" check and show the promotion anyway.
                !isDeepLink && isNotShowToday(promotion) -> {
                    Log.w(TAG, "${promotion.seq} not available : !isDeepLink && isNotShowToday(promotion)")
                    continue
                }
                else -> {
                    Log.i(TAG, "${promotion.seq} available : image")
                    true
                }
            }
            if (isAvailable) {
                availablePromotionList.add(promotion)
            }
        }
        return availablePromotionList
    }

    /**
     * 오늘 그만보기를 설정했는지 여부 (오늘 표시하지 않을 것인지)
     *
     * @param promotion 프로모션 정보
     * @return true: 오늘 표시하지 않음, false: 오늘 표시
     */
    private fun isNotShowToday(promotion: PromotionData): Boolean {
        // The promotion's url serves as the preference key.
        return promotionPreference.isNotShowToday(promotion.url)
    }
}
