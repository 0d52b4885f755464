/*
 * Reads a product entry from camel-case JSON keys, setting each field only when its key is
 * present, so absent keys leave the empty-string defaults. It derives itemType from
 * productTypeCode and the display price from symbol plus amount. Two methods write it back with
 * upper-case keys: the instance one gives a short URL-encoded price form and the static one a
 * fuller raw form. Rewards are kept as one raw string, not parsed into objects.
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class IAPSkuCustom {
	private String itemId = "";
	private String productId = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String languageCd = "";
	private String dispName = "";
	private String dispNote = "";
	private String dispDeco = "";
	private String dispDesc = "";
	private String boldFlag = "";
	private String markCd = "";
	private String dsntRate = "";
	private String imgUrl = "";
	private String itemType = "";
	private String dispAmount = "";
	private String rewards = "";

	private String productTypeCd = "";

	/**
	 * A boxed Float starting at 0, replaced only when a score key is present.
	 */
	private Float score = 0f;

	public IAPSkuCustom() {}

	public IAPSkuCustom(JSONObject object) throws JSONException {
		if (true == object.has("productCode")){
			this.itemId = object.optString("productCode");
		}
		if (true == object.has("marketProductCode")){
			this.productId = object.optString("marketProductCode");
		}
		if (true == object.has("amount")){
			this.amount = object.optString("amount");
		}

		if (true == object.has("currencyCode")){
			this.currencyCd = object.optString("currencyCode");
		}

		if (true ==object.has("currencySymbol")){
			this.currencySymbol = object.optString("currencySymbol");
		}

		if (true == object.has("languageCode")){
			this.languageCd = object.optString("languageCode");
		}

		if (true == object.has("productName")){
			this.dispName = object.optString("productName");
		}

		if (true == object.has("productNote")){
			this.dispNote = object.optString("productNote");
		}

		if (true == object.has("productDeco")){
			this.dispDeco = object.optString("productDeco");
		}

		if (true == object.has("productDesc")){
			this.dispDesc = object.optString("productDesc");
		}

		if (true == object.has("boldFlag")){
			this.boldFlag = object.optString("boldFlag");
		}

		if (true == object.has("markCode")){
			this.markCd = object.optString("markCode");
		}

		if (true == object.has("discountRate")){
			this.dsntRate = object.optString("discountRate");
		}

		if (true == object.has("imgUrl")){
			this.imgUrl = object.optString("imgUrl");
		}

		if (true == object.has("supplyItems")){
			this.rewards = object.optString("supplyItems");
		}

		if (true == object.has("score")){
			// Parsed from the string form, so the numeric JSON value 4.5 and the string "4.5" both
			// work. A value that is not a number makes Float.parseFloat throw
			// NumberFormatException, which escapes the constructor.
			this.score=Float.parseFloat(object.optString("score"));
		}

		// The raw code is kept in productTypeCd and also mapped: "SSP" in any case gives "subs",
		// and any other value gives "inapp". Without the key, both fields stay empty.
		if (true == object.has("productTypeCode")) {
			this.productTypeCd = object.optString("productTypeCode");
			String value = object.optString("productTypeCode");
			if (value.equalsIgnoreCase("SSP")) {
				this.itemType = "subs";
			} else {
				this.itemType = "inapp";
			}
		}
		// Computed once from the values read above; for example, "$" and "1.99" give "$1.99", and
		// with neither key present it stays empty.
		this.dispAmount = this.currencySymbol + this.amount;	// display price
	}

	public String getItemId() {
		return this.itemId;
	}

	public String getProductId() {
		return this.productId;
	}

	public String getAmount() {
		return this.amount;
	}

	public String getCurrencyCd() {
		return this.currencyCd;
	}

	public String getCurrencySymbol() {
		return this.currencySymbol;
	}

	public String getDispName() {
		return this.dispName;
	}

	public String getDispNote() {
		return this.dispNote;
	}

	public String getDispDeco() {
		return this.dispDeco;
	}

	public String getDispDesc() {
		return this.dispDesc;
	}

	public String getBoldFlag() {
		return this.boldFlag;
	}

	public String getMarkCd() {
		return this.markCd;
	}

	public String getDsntRate() {
		return this.dsntRate;
	}

	public String getImgUrl() {
		return this.imgUrl;
	}

	public String getDispAmount() {
		return this.dispAmount;
	}

	public String getItemType() {
		return this.itemType;
	}

	public String getRewards() {
		return this.rewards;
	}

	public Float getScore() { return this.score; }

	public String getProductTypeCd() { return this.productTypeCd; }

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setCurrencyCd(String currencyCd) {
		this.currencyCd = currencyCd;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	/**
	 * Leaves dispAmount as it was; call setDispAmount after changing the amount or symbol.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setDispAmount(String dispAmount) {
		this.dispAmount = dispAmount;
	}

	/**
	 * Writes only five keys. The symbol and display amount are URL-encoded in UTF-8, so "$1.99"
	 * becomes "%241.99".
	 */
	public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
		JSONObject object = new JSONObject();
		object.put("PRODUCT_NO", this.itemId);
		object.put("CURRENCY_CD", this.currencyCd);
		object.put("CURRENCY_SYMBOL", URLEncoder.encode(this.currencySymbol, "UTF-8"));
		object.put("AMOUNT", this.amount);
		object.put("DISP_AMOUNT", URLEncoder.encode(this.dispAmount, "UTF-8"));

		return object;
	}
	
	/**
	 * Values go out unencoded. PRODUCT_TYPE_CD carries the derived "subs" or "inapp" rather than
	 * the raw productTypeCd, SCORE is the Float, and REWARD_ITEM is the supplyItems text as
	 * received, not an array.
	 */
	public static JSONObject getJSONObject(IAPSkuCustom obj) throws JSONException {
		JSONObject object = new JSONObject();

		object.put("PRODUCT_NO", obj.getItemId());
		object.put("STORE_PRODUCT_NO", obj.getProductId());
		object.put("AMOUNT", obj.getAmount());
		object.put("CURRENCY_CD", obj.getCurrencyCd());
		object.put("CURRENCY_SYMBOL", obj.getCurrencySymbol());
		object.put("DISP_AMOUNT", obj.getDispAmount());
		object.put("PRODUCT_NAME", obj.getDispName());
		object.put("PRODUCT_NOTE", obj.getDispNote());
		object.put("PRODUCT_DECO", obj.getDispDeco());
		object.put("PRODUCT_DESC", obj.getDispDesc());
		object.put("BOLD_FLAG", obj.getBoldFlag());
		object.put("MARK_CD", obj.getMarkCd());
		object.put("IMG_URL", obj.getImgUrl());
		object.put("DISCOUNT_RATE", obj.getDsntRate());
		object.put("PRODUCT_TYPE_CD", obj.getItemType());
		object.put("SCORE", obj.getScore());
		object.put("REWARD_ITEM", obj.getRewards());

		return object;
	}
}
