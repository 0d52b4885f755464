/*
 * Parses a purchase server response into a result code and purchase fields, and re-serializes
 * them. The constructor first takes the current player ID from the session as the account and
 * platform ID, then parseResponse sets the result. A success gives 0; an empty body, missing
 * resCode, malformed JSON or missing required data gives a negative local code; and a non-zero
 * server resCode is kept as given. toJSONString yields output only when the result is 0, and
 * getObject rebuilds an instance from a wrapper holding the raw response.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    public static final String TAG = "PurchaseData";

    /**
     * Every constructor overwrites this through parseResponse, so an instance never reports -1
     * after construction.
     */
    private int result = -1;

	private String applicationId = "";
	private String applicationKey = "";
	private String productId = "";
	private String accessToken = "";
	private String platformId = "";
	private String platformCode = "";
	private String accountSeq = "";
	/**
	 * The default country unless setCountryCode replaces it; it is written under CountryCD.
	 */
	private String countryCode = "KR";
	private String urlInfo = "";
	private String productTypeCd = "";
	private String provideTypeCd = "";
	private String currencyUnit = "";
	private String itemId = "";
	private String kindType = "D";

	private int amount = 0;

	private long transactionId = 0l;

	private String subscriptionGroupId = "";
	/**
	 * Stays -1 unless a response of kind "P" carries group data.
	 */
	private int	   subscriptionGroupLevel = -1;

	@Deprecated
	public PurchaseData(String applicationId, String applicationKey, String serverResponse) {
		this(serverResponse);
	}

	public PurchaseData(String serverResponse) {
		// Set before parsing. setAccountSeq can later change accountSeq alone, and platformId,
		// which feeds both userId and platformId in the output, stays the player ID.
		accountSeq = SessionImpl.getInstance().getPlayerID();
		platformId = accountSeq;
		platformCode = "NM";

		Log.d(TAG, "serverResponse : " + serverResponse);
		parseResponse(serverResponse);
	}

	public int getResult() {
	    return this.result;
	}

	public String getApplicationId() {
	    return this.applicationId;
	}

	public long getTransactionId() {
		return this.transactionId;
	}

	public String getPlatformId() {
	    return this.platformId;
	}

	public String getPlatformCode() {
		return this.platformCode;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public void setAccountSeq(String accountSeq) {
		this.accountSeq = accountSeq;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken= accessToken;
	}

	public String getProvideTypeCd(){
		return this.provideTypeCd;
	}

	public String getProductId(){
		return this.productId;
	}

	public String getKindType(){
		return this.kindType;
	}
	
	public String getItemId(){
		return this.itemId;
	}

	public String getSubscriptionGroupId(){
		return this.subscriptionGroupId;
	}

	public int getSubscriptionGroupLevel(){
		return this.subscriptionGroupLevel;
	}

	public String toJSONString() {
		// Any non-success result, including a server error code, gives null rather than partial
		// JSON.
		if (0 != this.result) {
			return null;
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("transactionId", this.transactionId);
			jsonObj.put("applicationId", this.applicationId);
			jsonObj.put("productId", this.productId);
			jsonObj.put("itemId", this.itemId);
			jsonObj.put("accountSeq", this.accountSeq);
			jsonObj.put("userId", this.platformId);
			jsonObj.put("amount", this.amount);
			jsonObj.put("applicationKey", this.applicationKey);
			jsonObj.put("accessToken", this.accessToken);
			jsonObj.put("platformCode", this.platformCode);
			jsonObj.put("platformId", this.platformId);
			jsonObj.put("CountryCD", this.countryCode);
			jsonObj.put("urlInfo", this.urlInfo);
			jsonObj.put("productTypeCd", this.productTypeCd);
			jsonObj.put("currencyUnit", this.currencyUnit);
			jsonObj.put("kindType", this.kindType);
			jsonObj.put("subscriptionGroupId", this.subscriptionGroupId);
			jsonObj.put("subscriptionGroupLevel", this.subscriptionGroupLevel);
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jsonObj.toString();
	}

	private void parseResponse(String serverResponse) {
		// empty response
		if (TextUtils.isEmpty(serverResponse)) {
			this.result = -9000;
			return;
		}

		try {
			JSONObject jsonObj = new JSONObject(serverResponse);
			this.result = jsonObj.optInt("resCode", -9001);

			if (this.result == 0) {
				// A missing key gives 0. A transactionId that is not a decimal long makes
				// parseLong throw NumberFormatException, which is not caught here and escapes the
				// constructor.
				this.transactionId = Long.parseLong(jsonObj.optString("transactionId", "0"));
				this.applicationId = jsonObj.optString("applicationId");
				this.productId = jsonObj.optString("productId");
				this.amount = jsonObj.optInt("amount");
				this.currencyUnit = jsonObj.optString("currencyUnit");
				this.applicationKey = jsonObj.optString("applicationKey");
				this.urlInfo = jsonObj.optString("urlInfo");
				this.productTypeCd = jsonObj.optString("productTypeCd");
				this.provideTypeCd = jsonObj.optString("provideTypeCd");

				// Etc01 must be an object, or getJSONObject throws and the result becomes -9999.
				// strMac wins over token when both exist.
				if (jsonObj.has("Etc01")) {
					JSONObject etcObject = jsonObj.getJSONObject("Etc01");
					if (etcObject.has("strMac")) {
						accessToken = etcObject.optString("strMac");
					} else if (etcObject.has("token")) {
						accessToken = etcObject.optString("token");
					}
					// Overrides the top-level amount. If Etc01 lacks an amount, the value becomes
					// 0, so a top-level 1200 ends as 0. A non-integer string throws an uncaught
					// NumberFormatException.
					amount = Integer.parseInt(etcObject.optString("amount", "0"));
				}

				this.itemId = jsonObj.optString("itemId");
				
				if (jsonObj.has("kindType")){
					kindType = jsonObj.optString("kindType");
					// An exact, case-sensitive match. For "P", both group keys must exist, or the
					// result is -9006 and the applicationId and productId checks are skipped.
					// getInt on a non-numeric level throws JSONException, giving -9999.
					if(kindType.equals("P")){
						if(jsonObj.has("subscriptionGroupId") && jsonObj.has("subscriptionGroupLevel")){
							subscriptionGroupId = jsonObj.getString("subscriptionGroupId");
							subscriptionGroupLevel = jsonObj.getInt("subscriptionGroupLevel");
						}else{
							// subscription without group data
							this.result = -9006;
							return;
						}
					}
				}

				// Checked after the other fields are already stored. Those fields stay set, but
				// toJSONString ignores them once the result is non-zero.
				if (TextUtils.isEmpty(this.applicationId)) {
					this.result = -9003;
					return;
				}

				if (TextUtils.isEmpty(this.productId)) {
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
	 * Expects a wrapper object with a serverResponse string. A missing key gives an empty response
	 * and result -9000, while invalid wrapper JSON throws to the caller.
	 */
	public static PurchaseData getObject(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		String serverResponse = jsonObj.optString("serverResponse");
		return new PurchaseData(serverResponse);
	}

}
