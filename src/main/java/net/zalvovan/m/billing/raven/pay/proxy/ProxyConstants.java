/*
 * Shared constants for the deep-link and fraud proxies: scheme prefixes, path segments,
 * query-parameter names, mode flags, transaction-id prefixes and a platform code. DeepLinkProxy
 * reads the callback and game-code keys and writes the result keys. FraudProxy uses the fraud mode
 * flag and the refund prefix.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

public class ProxyConstants {
	/**
	 * The game code is appended to form a scheme, e.g. "nm" + "abc" gives "nmabc".
	 */
	public static final String DEEPLINK_PREFIX__NM_SCHEME = "nm";
	public static final String DEEPLINK_PREFIX__IAP_SCHEME = "nmiap";

	public static final String DEEPLINK_SEGMENT__SKULIST = "skulist";
	public static final String DEEPLINK_SEGMENT__SKU_IDS = "skuids";
	public static final String DEEPLINK_SEGMENT__PURCHASE = "purchase";

	public static final String DEEPLINK_QSTR__CB_URI = "callbackUri";
	public static final String DEEPLINK_QSTR__STORE_TYPE = "storeType";
	public static final String DEEPLINK_QSTR__GAME_CD = "gameCode";
	public static final String DEEPLINK_QSTR__WID = "worldId";
	public static final String DEEPLINK_QSTR__PID = "playerId";
	public static final String DEEPLINK_QSTR__ITEM_ID = "productCode";
	public static final String DEEPLINK_QSTR__CHARACTER_ID = "NMCharacterID";

	public static final String DEEPLINK_QSTR__RESULT = "resultCode";
	/**
	 * DeepLinkProxy replies with "resultMsg", while IAPDeepLinkManager's purchase-result URI uses
	 * "resultMessage". A receiver must read the key its sender uses.
	 */
	public static final String DEEPLINK_QSTR__RESULT_MSG = "resultMsg";

	public static final String DEEPLINK_QSTR__KIND_TYPE = "kindType";
	public static final String DEEPLINK_QSTR__MODE_FLAG = "modeFlag";
	public static final String DEEPLINK_QSTR__RESERVED = "reserved";
	public static final String DEEPLINK_QSTR__DISP_AMOUNT = "dispAmount";
	public static final String DEEPLINK_QSTR__STORED_KEY = "storedKey";

	public static final String FRAUD_FRONT_HOME_META_KEY = "net.zalvovan.m.billing.raven.fraud.host";

	/**
	 * Values passed to TransactionData.setModeFlag; the fraud path sets "FR".
	 */
	public static final String MODE_FLAG__NORMAL = "NM";
	public static final String MODE_FLAG__FRAUD = "FR";
	public static final String MODE_FLAG__DEEPLINK = "DL";

	/**
	 * These are chars, not strings, and are passed to PayView.startSelfPay as a transaction-id
	 * prefix.
	 */
	public static final char PAY_TID_PREFIX__REFUND = '5';
	public static final char PAY_TID_PREFIX__DEEPLINK = '6';

	public static final String PAY_PLATFORM_CODE__NM = "zalvovan";
}
