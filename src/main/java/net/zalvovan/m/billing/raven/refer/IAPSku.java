/*
 * Holds one purchasable store item and converts it between JSON forms. The JSONObject constructor
 * reads upper-case server keys, maps the product type code to "subs" or "inapp", builds the
 * display price from symbol plus amount, and fills the reward list through getRewardData.
 * Subscription group fields are read only when KIND_TYPE is present, while the period and
 * introductory fields are filled only through setters. Two getJSONObject methods write it back:
 * the instance one URL-encodes the price strings and omits rewards, and the static one writes raw
 * values plus SOURCE and the reward array.
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPSku {
	private String itemId = "";
	private String productId = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String dispAmount = "";
	private String dispName = "";
	private String dispNote = "";
	private String dsntRate = "";
	private String imgUrl = "";
	/**
	 * Changed only by setSource; the static getJSONObject writes this value under SOURCE, and the
	 * instance form never writes it.
	 */
	private String source = "zalvovan";
	private String itemType = "";
	/**
	 * Default kind. The JSON constructor replaces it only when KIND_TYPE is present, and both
	 * serializers add the subscription group and period keys only when it equals "P", ignoring
	 * case.
	 */
	private String	kindType = "D";
	private String subscriptionPeriod = "";
	private String freeTrialPeriod = "";
	private String dispIntroductoryAmount = "";
	private String introductoryAmount = "";
	private String introductoryPriceCycles = "";
	private String introductoryPricePeriod = "";
	private String subscriptionGroupId = "";
	private String subscriptionGroupName = "";
	/**
	 * Stays 0 unless KIND_TYPE is present; even then, optInt yields 0 for a missing or non-numeric
	 * SUBSCRIPTION_GROUP_LEVEL.
	 */
	private int    subscriptionGroupLevel = 0;
	private String subscriptionUpgradeOption = "";
	private String subscriptionDowngradeOption = "";

	/**
	 * Filled by getRewardData from the JSON constructor. It starts empty, so serializing an item
	 * that had no REWARD_ITEM writes an empty array.
	 */
	private List<Reward> rewards = new ArrayList<Reward>();

	public IAPSku() {}

	/**
	 * Copies field by field. The rewards list is the same list object as the source's, so adding a
	 * reward to one item shows in the other; every other field is a String or an int.
	 */
	public IAPSku(IAPSku obj) {
		this.itemId = obj.getItemId();
		this.productId = obj.getProductId();
		this.amount = obj.getAmount();
		this.currencyCd = obj.getCurrencyCd();
		this.currencySymbol = obj.getCurrencySymbol();
		this.dispAmount = obj.getDispAmount();
		this.dispName = obj.getDispName();
		this.dispNote = obj.getDispNote();
		this.dsntRate = obj.getDsntRate();
		this.imgUrl = obj.getImgUrl();
		this.rewards = obj.getRewards();
		this.source = obj.getSource();
		this.itemType = obj.getItemType();
		this.kindType = obj.getKindType();
		this.subscriptionPeriod = obj.getSubscriptionPeriod();
		this.freeTrialPeriod = obj.getFreeTrialPeriod();
		this.dispIntroductoryAmount = obj.getDispIntroductoryAmount();
		this.introductoryAmount = obj.getIntroductoryAmount();
		this.introductoryPriceCycles = obj.getIntroductoryPriceCycles();
		this.introductoryPricePeriod = obj.getIntroductoryPricePeriod();
		this.subscriptionGroupId = obj.getSubscriptionGroupId();
		this.subscriptionGroupName = obj.getSubscriptionGroupName();
		this.subscriptionGroupLevel = obj.getSubscriptionGroupLevel();
		this.subscriptionUpgradeOption = obj.getSubscriptionUpgradeOption();
		this.subscriptionDowngradeOption = obj.getSubscriptionDowngradeOption();
	}

	/**
	 * optString gives an empty string for any missing key, so absent fields end up empty rather
	 * than null.
	 */
	public IAPSku(JSONObject jsonObj) {
		this.itemId = jsonObj.optString("PRODUCT_NO");
		this.productId = jsonObj.optString("STORE_PRODUCT_NO");
		this.dispName = jsonObj.optString("PRODUCT_NAME");
		this.dispNote = jsonObj.optString("PRODUCT_NOTE");
		this.amount = jsonObj.optString("AMOUNT");
		this.currencyCd = jsonObj.optString("CURRENCY_CD");
		this.currencySymbol = jsonObj.optString("CURRENCY_SYMBOL");
		this.dsntRate = jsonObj.optString("DISCOUNT_RATE");
		this.imgUrl = jsonObj.optString("IMG_URL");
		// Does not depend on the fields read after it. A missing REWARD_ITEM leaves rewards empty.
		getRewardData(jsonObj.optJSONArray("REWARD_ITEM"));
		
		// Without PRODUCT_TYPE_CD, itemType stays empty. Any value other than "SSP" in any letter
		// case becomes "inapp", including an empty one.
		if (jsonObj.has("PRODUCT_TYPE_CD")) {
			String value = jsonObj.optString("PRODUCT_TYPE_CD");
			if (value.equalsIgnoreCase("SSP")) {
				this.itemType = "subs";
			} else {
				this.itemType = "inapp";
			}
		}
		// Must come after the symbol and amount reads. For example, CURRENCY_SYMBOL "$" and AMOUNT
		// "1.99" give "$1.99", and with both keys missing the result is an empty string.
		this.dispAmount = this.currencySymbol + this.amount;

		// The presence of KIND_TYPE alone gates every subscription group read below. Without it,
		// kindType stays "D" and those fields keep their defaults.
		if (jsonObj.has("KIND_TYPE")) {
			this.kindType = jsonObj.optString("KIND_TYPE", "D");
			
			this.subscriptionGroupId = jsonObj.optString("SUBSCRIPTION_GROUP_ID");
			this.subscriptionGroupName = jsonObj.optString("SUBSCRIPTION_GROUP_NAME");
			this.subscriptionGroupLevel = jsonObj.optInt("SUBSCRIPTION_GROUP_LEVEL");
			this.subscriptionUpgradeOption = jsonObj.optString("UPGRADE_TYPE");
			this.subscriptionDowngradeOption = jsonObj.optString("DOWNGRADE_TYPE");
			// freeTrialPeriod is taken from the INTRO_PERIOD key. subscriptionPeriod and the
			// introductory amount, cycle and period fields are never read here and keep their
			// defaults until their setters run.
			this.freeTrialPeriod = jsonObj.optString("INTRO_PERIOD");
		 }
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

	public String getDsntRate() {
		return this.dsntRate;
	}

	public String getImgUrl() {
		return this.imgUrl;
	}

	public String getSource() {
		return this.source;
	}

	public List<Reward> getRewards() {
		return this.rewards;
	}

	public String getDispAmount() {
		return this.dispAmount;
	}
	
	public String getKindType() {
		return this.kindType;
	}
	
	public String getSubscriptionPeriod() {
		return this.subscriptionPeriod;
	}
	
	public String getFreeTrialPeriod() {
		return this.freeTrialPeriod;
	}
	
	public String getDispIntroductoryAmount() {
		return this.dispIntroductoryAmount;
	}
	
	public String getIntroductoryAmount() {
		return this.introductoryAmount;
	}
	
	public String getIntroductoryPriceCycles() {
		return this.introductoryPriceCycles;
	}
	
	public String getIntroductoryPricePeriod() {
		return this.introductoryPricePeriod;
	}
	
	public String getSubscriptionGroupId() {
		return this.subscriptionGroupId;
	}
	
	public String getSubscriptionGroupName() {
		return this.subscriptionGroupName;
	}
	
	public int getSubscriptionGroupLevel() {
		return this.subscriptionGroupLevel;
	}
	
	public String getSubscriptionUpgradeOption() {
		return this.subscriptionUpgradeOption;
	}
	
	public String getSubscriptionDowngradeOption() {
		return this.subscriptionDowngradeOption;
	}

	/**
	 * Appends one Reward per array element, reading ITEMID and ITEMNAME with optString so missing
	 * keys give empty strings. A null array adds nothing.
	 */
	private void getRewardData(JSONArray array) {
		if (array != null) {
			JSONObject object = null;

			for (int i = 0; i < array.length(); i++) {
				try {
					// Throws when the element is not an object. That element is logged and skipped
					// and the loop goes on, so a mixed array yields rewards only for its object
					// entries.
					object = array.getJSONObject(i);
					Reward reward = new Reward(object.optString("ITEMID"), object.optString("ITEMNAME"));
					this.rewards.add(reward);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getItemType() {
		return this.itemType;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public void setDispNote(String dispNote) {
		this.dispNote = dispNote;
	}

	public void setCurrencyCd(String currencyCd) {
		this.currencyCd = currencyCd;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * Not recomputed by setAmount or setCurrencySymbol; set it explicitly after changing either
	 * one to keep the display price in step.
	 */
	public void setDispAmount(String dispAmount) {
		this.dispAmount = dispAmount;
	}

	public void setDsntRate(String dsntRate) {
		this.dsntRate = dsntRate;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public void setFreeTrialPeriod(String freeTrialPeriod) {
		this.freeTrialPeriod = freeTrialPeriod;
	}
	
	public void setDispIntroductoryAmount(String dispIntroductoryAmount) {
		this.dispIntroductoryAmount = dispIntroductoryAmount;
	}
	
	public void setIntroductoryAmount(String introductoryAmount) {
		this.introductoryAmount = introductoryAmount;
	}
	
	public void setIntroductoryPriceCycles(String introductoryPriceCycles) {
		this.introductoryPriceCycles = introductoryPriceCycles;
	}
	
	public void setIntroductoryPricePeriod(String introductoryPricePeriod) {
		this.introductoryPricePeriod = introductoryPricePeriod;
	}
	
	public void setSubscriptionPeriod(String subscriptionPeriod) {
		this.subscriptionPeriod = subscriptionPeriod;
	}
	
	/**
	 * In this instance form, the currency symbol and display amount go through URLEncoder with
	 * UTF-8, so "$1.99" is written as "%241.99" and spaces become "+". It carries PRODUCT_TYPE_CD
	 * but writes neither SOURCE nor REWARD_ITEM. UTF-8 is always supported, but the checked
	 * UnsupportedEncodingException must still be declared.
	 */
	public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
		JSONObject object = new JSONObject();

		object.put("PRODUCT_NO", this.itemId);
		object.put("STORE_PRODUCT_NO", this.productId);
		object.put("AMOUNT", this.amount);
		object.put("CURRENCY_CD", this.currencyCd);
		object.put("CURRENCY_SYMBOL", URLEncoder.encode(this.currencySymbol, "UTF-8"));
		object.put("DISP_AMOUNT", URLEncoder.encode(this.dispAmount, "UTF-8"));
		object.put("PRODUCT_NAME", this.dispName);
		object.put("PRODUCT_NOTE", this.dispNote);
		object.put("DISCOUNT_RATE", this.dsntRate);
		object.put("IMG_URL", this.imgUrl);
		object.put("PRODUCT_TYPE_CD", this.itemType);
		object.put("KIND_TYPE", this.kindType);
		// The match ignores case, so "p" also adds the eleven extra keys; for any other kind those
		// keys are absent rather than empty.
		if (this.kindType.equalsIgnoreCase("P")) {
			object.put("SUBSCRIPTION_GROUP_NAME", this.subscriptionGroupName);
			object.put("SUBSCRIPTION_GROUP_ID", this.subscriptionGroupId);
			object.put("SUBSCRIPTION_GROUP_LEVEL", this.subscriptionGroupLevel);
			object.put("UPGRADE_TYPE", this.subscriptionUpgradeOption);
			object.put("DOWNGRADE_TYPE", this.subscriptionDowngradeOption);
			object.put("SUBSCRIPTION_PERIOD", this.subscriptionPeriod);
			object.put("FREE_TRIAL_PERIOD", this.freeTrialPeriod);
			object.put("DISP_INTRODUCTORY_AMOUNT", this.dispIntroductoryAmount);
			object.put("INTRODUCTORY_AMOUNT", this.introductoryAmount);
			object.put("INTRO_CYCLES", this.introductoryPriceCycles);
			object.put("INTRO_PERIOD", this.introductoryPricePeriod);
		}

		return object;
	}

	/**
	 * This static form writes values unencoded, adds SOURCE and a REWARD_ITEM array, and omits
	 * PRODUCT_TYPE_CD, so its key set differs from the instance method's. The "P" check mirrors
	 * the instance method.
	 */
	public static JSONObject getJSONObject(IAPSku obj) throws JSONException {
		JSONObject object = new JSONObject();

		object.put("PRODUCT_NO", obj.getItemId());
		object.put("STORE_PRODUCT_NO", obj.getProductId());
		object.put("AMOUNT", obj.getAmount());
		object.put("CURRENCY_CD", obj.getCurrencyCd());
		object.put("CURRENCY_SYMBOL", obj.getCurrencySymbol());
		object.put("DISP_AMOUNT", obj.getDispAmount());
		object.put("PRODUCT_NAME", obj.getDispName());
		object.put("PRODUCT_NOTE", obj.getDispNote());
		object.put("IMG_URL", obj.getImgUrl());
		object.put("DISCOUNT_RATE", obj.getDsntRate());
		object.put("SOURCE", obj.getSource());
		object.put("KIND_TYPE", obj.getKindType());
		if (obj.getKindType().equalsIgnoreCase("P")) {
			object.put("SUBSCRIPTION_GROUP_NAME", obj.getSubscriptionGroupName());
			object.put("SUBSCRIPTION_GROUP_ID", obj.getSubscriptionGroupId());
			object.put("SUBSCRIPTION_GROUP_LEVEL", obj.getSubscriptionGroupLevel());
			object.put("UPGRADE_TYPE", obj.getSubscriptionUpgradeOption());
			object.put("DOWNGRADE_TYPE", obj.getSubscriptionDowngradeOption());
			object.put("SUBSCRIPTION_PERIOD", obj.getSubscriptionPeriod());
			object.put("FREE_TRIAL_PERIOD", obj.getFreeTrialPeriod());
			object.put("DISP_INTRODUCTORY_AMOUNT", obj.getDispIntroductoryAmount());
			object.put("INTRODUCTORY_AMOUNT", obj.getIntroductoryAmount());
			object.put("INTRO_CYCLES", obj.getIntroductoryPriceCycles());
			object.put("INTRO_PERIOD", obj.getIntroductoryPricePeriod());
		}

		JSONArray array = new JSONArray();
		// Each reward becomes its own object with ITEMID and ITEMNAME; an empty list still writes
		// an empty array under REWARD_ITEM.
		for (Reward reward : obj.getRewards()) {
			array.put(reward.getJSONObject());
		}
		object.put("REWARD_ITEM", array);

		return object;
	}

	/**
	 * An inner, non-static class, so each instance is tied to an enclosing IAPSku; getRewardData
	 * creates them.
	 */
	public class Reward {
		private String itemId = "";
		private String itemName = "";

		public Reward(String itemId, String itemName) {
			this.itemId = itemId;
			this.itemName = itemName;
		}

		public String getItemId() {
			return this.itemId;
		}

		public String getItemName() {
			return this.itemName;
		}

		/**
		 * A JSONException from put is logged and swallowed, so the caller always gets an object,
		 * possibly missing keys.
		 */
		public JSONObject getJSONObject() {
			JSONObject object = new JSONObject();

			try {
				object.put("ITEMID", this.itemId);
				object.put("ITEMNAME", this.itemName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return object;
		}
	}
}
