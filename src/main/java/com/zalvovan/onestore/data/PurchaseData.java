/*
 * Parses the server's purchase-success response into fields and a result code, and reports
 * anything that failed through negative codes. The constructor takes the player ID from the
 * session and then calls parseResponse. parseResponse reads fields only when resCode is 0, then
 * validates the transaction ID, application ID and product ID in that order. toJSONString writes
 * the data only for a result of 0. getObject rebuilds an instance from a cached wrapper holding
 * the raw response.
 */
package com.zalvovan.onestore.data;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 결제 성공시 결과리턴 데이터 (PurchaseData)
 */

public class PurchaseData {

	/**
	 * -9000 for an empty response, -9001 if resCode is missing, -9004/-9003/-9005 for failed
	 * checks, -9999 for JSON errors, else resCode.
	 */
	private int result = -1;				///< [IN] 응답결과 Code (비정상 상황일때, 전달)
	private String applicationId = ""; 		///< [IN] 요청 어플리케이션 ID
	private String applicationKey = ""; 	///< [IN] 요청 어플리케이션 Key
	private String productId = "";			///< [IN] native market productId
	private String platformId = ""; 		///< [IN] 고객아이디
	private String itemId = ""; 			///< [IN] 요청 아이템 ID
	private String transactionId = "0";	///< [OUT] 서버 발행 transaction Id.
	private String currencyUnit = ""; 		///< [OUT] 통화 단위 (서버에서 안넘어올수도 있음)
	private String productTypeCd = ""; 		///< [OUT] 상품 종류 (서버에서 안넘어올수도 있음)
	private int amount = 0;					///< [OUT] 최종 결재 금액

    public int getResult() { return this.result; }
    public String getApplicationId() { return this.applicationId; }
    public String getTransactionId() { return this.transactionId; }
    public String getPlatformId() { return this.platformId; }
    public String getProductId() { return this.productId; }
	public String getItemId() { return this.itemId; }

	/**
	 * platformId comes from the current session, not from the response, so it reflects the player
	 * at construction time.
	 */
	public PurchaseData(String serverResponse) {
		this.platformId = SessionImpl.getInstance().getPlayerID();
        parseResponse(serverResponse);
	}

	/**
	 * Returns null for any non-zero result. The session player ID is written twice, under "userId"
	 * and under "platformId".
	 */
	public String toJSONString() {

		if(this.result != 0)
			return null;

		JSONObject obj = new JSONObject();
		try {
			obj.put("transactionId", transactionId);
			obj.put("applicationId", applicationId);
			obj.put("productId", productId);
			obj.put("itemId", itemId);
			obj.put("userId", platformId);
			obj.put("amount", amount);
			obj.put("applicationKey", applicationKey);
            obj.put("platformId", platformId);
            obj.put("currencyUnit", currencyUnit);
            obj.put("productTypeCd", productTypeCd);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return obj.toString();
	}

    private void parseResponse(String serverResponse) {
		if(TextUtils.isEmpty(serverResponse)) {
			this.result = -9000;
			return;
		}
        try {
			JSONObject jsonObj = new JSONObject(serverResponse);
			// Only a zero code leads to field parsing; any other server code is kept as it is and
			// no fields are read.
			this.result = jsonObj.optInt("resCode", -9001);

			if(this.result == 0) {

				if(jsonObj.has("transactionId"))
					this.transactionId = jsonObj.optString("transactionId", "0");

				if(jsonObj.has("applicationId"))
					this.applicationId = jsonObj.getString("applicationId");

				if(jsonObj.has("productId"))
					this.productId = jsonObj.getString("productId");

				// getInt throws for a non-numeric amount, which lands in the catch and sets -9999.
				if(jsonObj.has("amount"))
					this.amount = jsonObj.getInt("amount");

				if(jsonObj.has("applicationKey"))
					this.applicationKey = jsonObj.getString("applicationKey");

				if(jsonObj.has("itemId"))
					this.itemId = jsonObj.getString("itemId");

				if(jsonObj.has("currencyUnit"))
					this.currencyUnit = jsonObj.getString("currencyUnit");

				if(jsonObj.has("productTypeCd"))
					this.productTypeCd = jsonObj.getString("productTypeCd");


				/**
				 *  TRANS ID 값이 정상적인 값인지 아닌지 판단 하는 루틴 추가
				 */
				String transID = jsonObj.optString("transactionId", "0");
				// A transaction ID must have exactly 0x13 (19) characters; an absent one falls
				// back to "0", fails with length 1 and gives -9004.
				if(transID.length() != 0x13)
				{
					this.result = -9004;
					return;
				}

				// The checks run in order and the first failure decides the code; fields parsed
				// above stay set even when the result becomes negative.
				if( TextUtils.isEmpty(this.applicationId)
						|| this.applicationId.length() > 100) {
					this.result = -9003;
					return;
				}

				if( TextUtils.isEmpty(this.productId)
						|| this.productId.length() > 100) {
					this.result = -9005;
					return;
				}
			}
		} catch (JSONException e) {
            e.printStackTrace();
			this.result = -9999;
        }

	}

	/**
	 * Expects a JSON object with a string "serverResponse"; a missing key throws JSONException.
	 */
	public static PurchaseData getObject(String dataObj) throws JSONException {

		JSONObject jobj = new JSONObject(dataObj);
		String serverResult = jobj.getString("serverResponse");
		return new PurchaseData(serverResult);
	}
}
