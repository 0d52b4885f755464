/*
 * Keeps a per-player record of which promotion popups were shown and when. The record is stored
 * through PromotionPreference as nested JSON: location, then PID or CID, then seq, holding an
 * array of exposure times in milliseconds. updateHistory first prunes seqs whose stored end date
 * plus the keep period lies before the new exposure time, then appends that time under each listed
 * promotion whose exposure type resolves to a non-empty id, and saves. migrateHistory converts the
 * two older stored layouts into this shape, using a full promotion list from PromotionNetwork to
 * learn each seq's location. Both paths merge data through addHistory.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * 팝업 노출 히스토리 관리 담당 (팝업 적용여부 판별 데이터)
 * promotion history data : json data
 * location, id, seq : String
 * location : 팝업 노출형태 location
 * id : PID or CID
 * seq : 팝업 고유 seq
 * [exposedDate] : 팝업 노출 날짜
 *
 * history = {
 *   location = {
 *     id = {
 *       seq=[exposedDate]
 *     }
 *   }
 * }
 */
internal object PromotionHistoryManager {

    private val TAG = PromotionHistoryManager::class.java.name
    /**
     * Built lazily on first access from ActivityManager's application context; every read and
     * write below is keyed by the current playerId.
     */
    private val promotionPreference by lazy { PromotionPreference.with(ActivityManager.getInstance().applicationContext) }

    // 히스토리 보관 기간 : 30일
    private const val HISTORY_KEEP_PERIOD = 30L * 24 * 60 * 60 * 1000

    /**
     * 노출 히스토리 갱신
     * @param webViewHistory 노출 히스토리 데이터
     * @param promotionList 서버로부터 받은 팝업 데이터 리스트
     * @param exposedDate 이 팝업을을 노출시킨 날짜 (밀리초 단위)
     */
    fun updateHistory(webViewHistory: JSONObject, promotionList: List<PromotionData>, exposedDate: Long) {
        Log.d(TAG, "updateHistory")

        // Pruning runs before the new dates are added and saves its own result, so the history
        // saved at the end no longer has expired seqs.
        removeExpiredHistory(webViewHistory, promotionList, exposedDate)

        val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID")
        // Maps a promotion's exposureType to the identity its history is kept under: "PID" uses
        // the player id and "CID" the cached character id; any other type finds no id and that
        // promotion is not recorded.
        val idMap = hashMapOf<String, String>()
        idMap["PID"] = playerId
        idMap["CID"] = characterId

        promotionList.forEach {
            val location = it.location.toString()
            val seq = it.seq.toString()
            val id = idMap[it.exposureType]

            // A missing or empty id, such as a CID promotion with no cached character id, is
            // skipped.
            if (!id.isNullOrEmpty()) {
                addHistory(webViewHistory, location, id, seq, exposedDate)
            }
        }

        // The JSONObject passed in is changed in place before saving, so the caller's object also
        // holds the update.
        promotionPreference.setHistory(playerId, webViewHistory)
        Log.d(TAG, "webViewHistory updated : \n" + webViewHistory)
    }

    /**
     * 보관 기간이 만료된 이력들을 삭제한다.
     */
    private fun removeExpiredHistory(webViewHistory: JSONObject, promotionList: List<PromotionData>, exposedDate: Long) {
        Log.d(TAG, "removeExpiredHistory")

        // Stored map of seq to end date, kept beside the history so that seqs the server no longer
        // returns can still expire.
        val webViewEndDates = promotionPreference.getEndDate(playerId)

        // 팝업 리스트의 endDate를 추가/갱신한다
        promotionList.forEach {
            // A seq in the current list has its end date overwritten with the server value before
            // the expiry check.
            webViewEndDates.put(it.seq.toString(), it.endDate)
        }

        // endDate에 저장된 각각에 대해 endDate와 현재 날짜를 비교하여 보관 기간 초과 시 이력을 삭제한다
        val iterator = webViewEndDates.keys()
        while (iterator.hasNext()) {
            val seq = iterator.next()
            // Example: end date 1,000,000 gives a cutoff of 2,593,000,000, and any exposure time
            // above that removes the seq. A stored seq without a numeric end date reads as 0, so
            // it expires once exposedDate exceeds the keep period alone.
            if (exposedDate > webViewEndDates.optLong(seq) + HISTORY_KEEP_PERIOD) {
                val locationKeys = webViewHistory.keys()
                while (locationKeys.hasNext()) {
                    //location별
                    val historyByLocation = webViewHistory.optJSONObject(locationKeys.next())
                    if (historyByLocation != null) {
                        val idKeys = historyByLocation.keys()
                        while (idKeys.hasNext()) {
                            //id별
                            val historyById = historyByLocation.optJSONObject(idKeys.next())
                            if (historyById != null) {
                                // The seq is removed under every location and every id, because
                                // the end-date map does not record where it was shown.
                                historyById.remove(seq)
                            }
                        }
                    }
                }
                iterator.remove()
                Log.d(TAG, "removed " + seq)
            }
        }

        // Both stores are written even when nothing expired, so end dates added from promotionList
        // are saved too.
        promotionPreference.setHistory(playerId, webViewHistory)
        promotionPreference.setEndDate(playerId, webViewEndDates)

        Log.d(TAG, "removeExpiredHistory complete webViewEndDates : " + webViewEndDates)
        Log.d(TAG, "removeExpiredHistory complete webViewHistorys : " + webViewHistory)
    }


    /**
     * 이전에 구버전으로 발급받은 이력데이터들을 신버전 데이터 구조로 변경하기 위해 기존 이력데이터들을 이관하여 저장한다.
     */
    fun migrateHistory() {
        Log.d(TAG, "migrateHistory")

        val oldHistory1 = promotionPreference.getOldHistory1(playerId)
        val oldHistory2 = promotionPreference.getOldHistory2(playerId)

        // With nothing to migrate, no request is made and the new-format history is left
        // untouched.
        if (oldHistory1.length() == 0 && oldHistory2.length() == 0) {
            Log.d(TAG, "oldHistory not exist")
            return
        }

        Log.d(TAG, "oldHistory1 : " + oldHistory1)
        Log.d(TAG, "oldHistory2 : " + oldHistory2)

        val history = promotionPreference.getHistory(playerId)
        // The rest runs in the network callback after this method has returned; the old layouts
        // map only id to seq to dates, so each seq's location has to come from the server list.
        PromotionNetwork.requestAllPromotion { result, response ->

            if (result.isSuccess == false) {
                Log.w(TAG, "!result.isSuccess")
                // After a failed request or an unparsable body, the old history is kept, so a
                // later call can try again.
                return@requestAllPromotion
            }

            val promotionList = PromotionData.parseList(response ?: "")
            if (promotionList == null) {
                Log.w(TAG, "promotionList == null")
                return@requestAllPromotion
            }

            //seq : location
            val locationMap = HashMap<String, String>()
            promotionList.forEach {
                locationMap.put(it.seq.toString(), it.location.toString())
            }

            if (oldHistory1.length() != 0) {
                // oldHistory1 holds seq to dates for one player, so it is nested under playerId to
                // match oldHistory2's id-to-seq-to-dates shape before both are walked together.
                oldHistory2.put(playerId, oldHistory1)
            }

            val iterator = oldHistory2.keys()
            while (iterator.hasNext()) {
                val id = iterator.next()
                val historyById = oldHistory2.optJSONObject(id)

                val seqKeys = historyById.keys()
                while (seqKeys.hasNext()) {
                    val seq = seqKeys.next()
                    val regDate = historyById.optJSONArray(seq)

                    if (regDate != null) {
                        val location = locationMap[seq]
                        // Seqs absent from the current promotion list have no known location and
                        // are not carried over, and the old data holding them is removed below.
                        if (location != null) {
                            // Dates are appended to any already present for that seq, so existing
                            // new-format entries are kept.
                            addHistory(history, location, id, seq, regDate)
                        }
                    }
                }
            }

            Log.d(TAG, "history migrated : " + history)
            promotionPreference.setHistory(playerId, history)
            promotionPreference.removeOldHistory(playerId)
        }
    }

    /**
     * 이력 데이터 추가
     * @param location 팝업 location
     * @param id 사용자 PID or CID
     * @param seq 팝업 고유 seq
     * @param exposedDate 해당 팝업 노출 날짜
     */
    private fun addHistory(webViewHistory: JSONObject, location: String, id: String, seq: String, exposedDate: Long) {
        // Wraps the single time in a one-element array so both overloads share the merge logic
        // below.
        val regDate = JSONArray()
        regDate.put(exposedDate)
        addHistory(webViewHistory, location, id, seq, regDate)
    }

    private fun addHistory(webViewHistory: JSONObject, location: String, id: String, seq: String, exposedDateArray: JSONArray) {

        // Each level is created only when absent, so earlier locations, ids and seqs are kept; an
        // existing value at each level is expected to be a JSONObject, or a JSONArray at the seq
        // level.
        if (!webViewHistory.has(location)) {
            webViewHistory.put(location, JSONObject())
        }
        val historyByLocation = webViewHistory.optJSONObject(location)!!

        if (!historyByLocation.has(id)) {
            historyByLocation.put(id, JSONObject())
        }
        val historyById = historyByLocation.optJSONObject(id)

        if (!historyById.has(seq)) {
            historyById.put(seq, JSONArray())
        }
        val exposedDates = historyById.optJSONArray(seq)!!

        // Dates are appended without checking for duplicates; for example, existing [100] merged
        // with [100, 200] becomes [100, 100, 200].
        val size = exposedDateArray.length()
        for (i in 0 until size) {
            exposedDates.put(exposedDateArray.optLong(i))
        }
    }

    /**
     * Read from the session on every access rather than cached, with null mapped to an empty
     * string.
     */
    private val playerId: String
        get() = SessionImpl.getInstance().playerID ?: ""
}
