package com.zalvovan.uiview.tos.terms

import org.json.JSONObject

/**
 * ToS 서버 통신 ([TermsNetworkImpl] 의 기본 인스턴스)
 */
object TermsNetwork : TermsNetworkImpl() {

    /**
     * 서버 응답 : 원본 json, 결과 코드, 결과 메시지, 변환된 데이터
     */
    data class TermsResult<out T>(
        val json: JSONObject,
        val resultCode: Int,
        val resultMessage: String,
        val resultData: T
    )

    object Converters {
        val CONVERTER_AGREEMENT_MAP: (ByteArray) -> TermsResult<Map<String, Boolean>> = TermsNetworkConvertersCONVERTERAGREEMENTMAPClosure
        val CONVERTER_TERMS_DATA: (ByteArray) -> TermsResult<TermsData> = TermsNetworkConvertersCONVERTERTERMSDATAClosure
        val CONVERTER_TERMS_DATA_LIST: (ByteArray) -> TermsResult<List<TermsData>> = TermsNetworkConvertersCONVERTERTERMSDATALISTClosure

        // agreementList : [{type, agreementFlag : "Y" | "N"}]
        fun parseAgreementMap(json: JSONObject): Map<String, Boolean> {
            val agreementMap = HashMap<String, Boolean>()
            val agreementList = json.optJSONArray("agreementList") ?: return agreementMap
            for (i in 0 until agreementList.length()) {
                val agreement = agreementList.optJSONObject(i) ?: continue
                agreementMap[agreement.optString("type")] = agreement.optString("agreementFlag").equals("Y", true)
            }
            return agreementMap
        }

        // resultData : 약관 항목
        fun parseTermsData(json: JSONObject): TermsData {
            return json.optJSONObject("resultData")?.let { TermsData(it) } ?: TermsData()
        }

        // resultData : 약관 항목 목록
        fun parseTermsDataList(json: JSONObject): List<TermsData> {
            val termsDataList = ArrayList<TermsData>()
            val resultData = json.optJSONArray("resultData") ?: return termsDataList
            for (i in 0 until resultData.length()) {
                resultData.optJSONObject(i)?.let { termsDataList.add(TermsData(it)) }
            }
            return termsDataList
        }
    }
}
