package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStore;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.start.Player;

import backend.IapApi;

import net.zalvovan.m.billing.raven.internal.CacheManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Play purchases through the nmg_iap_* bridge, against the Play Store and IAP server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NMGIAPUnityTest {
    static final String GEM = "{\"resCode\":0,\"transactionId\":\"%s\",\"applicationId\":\"com.zalvovan.mkglobal\","
            + "\"productId\":\"mk.gem.100\",\"itemId\":\"1001\",\"amount\":1200,\"currencyUnit\":\"KRW\",\"kindType\":\"D\"}";

    /** MkActivity with a session and a signed-in player; the store account holds nothing. */
    public static Player signedIn() throws Exception {
        PlayStore.reset();
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        // the session outlives a test (one process): the new activity is handed to it, as a game does after a restart
        com.zalvovan.Session.getInstance().setActivity(player.activity());
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        return player;
    }

    /** Plays the line and gives the Unity message of this handler number. */
    public static JSONObject answer(Player player, String line, int handler) throws Exception {
        player.play(line);
        for (String[] m : player.lastMessages) {
            JSONObject message = new JSONObject(m[2]);
            if (message.optInt("handlerNum") == handler) return message;
        }
        throw new AssertionError("no answer for " + handler + " to " + line);
    }

    static int code(JSONObject answer) throws Exception {
        return answer.getJSONObject("result").getInt("code");
    }

    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) return list.getJSONObject(i);
        }
        return null;
    }

    /** Init, sku list: the server's list with the store's prices, cached by revision. */
    @Test
    public void skuListFromServerMergedWithStoreAndCached() throws Exception {
        Player player = signedIn();
        JSONObject answer = answer(player, "NMGIAPUnity.nmg_iap_skuList 3", 3);
        assertEquals(0, code(answer));
        JSONArray list = answer.getJSONArray("skuList");
        JSONObject gem = find(list, "STORE_PRODUCT_NO", "mk.gem.100");
        assertEquals("store", gem.getString("SOURCE"));
        assertEquals("₩1,200", gem.getString("DISP_AMOUNT"));
        assertEquals("1001-reward", gem.getJSONArray("REWARD_ITEM").getJSONObject(0).getString("ITEMID"));
        assertEquals("P1M", find(list, "STORE_PRODUCT_NO", "mk.vip.basic").getString("SUBSCRIPTION_PERIOD"));
        assertEquals(IapApi.revision("mkglobal"), CacheManager.loadSkuListRevision(
                ActivityManager.getInstance().getApplicationContext(), ConfigurationImpl.getInstance().getZone(), "googleplay", "D"));

        // the server failing: the cached list
        player.backend.settings.put("errorCode POST " + IapApi.PRODUCT_LIST, "500 9999");
        answer = answer(player, "NMGIAPUnity.nmg_iap_skuList 4", 4);
        player.backend.settings.clear();
        assertEquals(0, code(answer));
        assertEquals(list.length(), answer.getJSONArray("skuList").length());

        // a new revision on the server: the new list
        IapApi.addProduct("mkglobal", "1003-" + System.nanoTime(), "mk.gem.1000", "Gem 1000", 9900);
        answer = answer(player, "NMGIAPUnity.nmg_iap_skuList 5", 5);
        assertEquals(list.length() + 1, answer.getJSONArray("skuList").length());
    }

    /** Purchase unpaid: the store's flow ends cancelled, no purchase. */
    @Test
    public void purchaseUnpaidIsCancelled() throws Exception {
        Player player = signedIn();
        JSONObject answer = answer(player, "NMGIAPUnity.nmg_iap_purchase " + String.format(GEM, "1000000000000000101") + " 3", 3);
        assertEquals(3, code(answer));   // MARKET_ERROR
        assertEquals(1, answer.getJSONObject("result").getInt("detailCode"));   // USER_CANCELED
        assertFalse(answer.has("purchase"));
    }

    /** Paid purchase, remaining transactions (an SDK id starting with 9 for a purchase made outside the app),
     *  consume: only the consumable results (0, 2, 8, 800-810) remove local transactions. */
    @Test
    public void purchaseRemainAndConsume() throws Exception {
        Player player = signedIn();
        PlayStore.putPayment("mk.gem.100");
        JSONObject answer = answer(player, "NMGIAPUnity.nmg_iap_purchase " + String.format(GEM, "1000000000000000202") + " 3", 3);
        assertEquals(0, code(answer));
        assertEquals("1000000000000000202", answer.getJSONObject("purchase").getString("transactionId"));

        PlayStore.putPurchase("mk.gem.500");
        JSONArray remain = answer(player, "NMGIAPUnity.nmg_iap_getRemainTransactions 4", 4).getJSONArray("purchases");
        assertNotNull(find(remain, "transactionId", "1000000000000000202"));
        String sdkId = find(remain, "productId", "mk.gem.500").getString("transactionId");
        assertTrue(sdkId.startsWith("9"));
        Long.parseLong(sdkId);

        answer = answer(player, "NMGIAPUnity.nmg_iap_consumeItems true {\"resCode\":0,\"results\":["
                + "{\"transactionId\":\"1000000000000000202\",\"result\":1},{\"transactionId\":\"" + sdkId + "\",\"result\":805}]} 5", 5);
        assertEquals(0, code(answer));
        remain = answer(player, "NMGIAPUnity.nmg_iap_getRemainTransactions 6", 6).getJSONArray("purchases");
        assertNotNull(find(remain, "transactionId", "1000000000000000202"));
        assertNull(find(remain, "transactionId", sdkId));
    }

    /** Anti-fraud: the pay view's page pays (regist, store, verify, consume) and closes. */
    @Test
    public void antiFraudPaysOnTheFrontPage() throws Exception {
        Player player = signedIn();
        PlayStore.putPayment("mk.gem.100");
        player.play("NMGIAPUnity.nmg_iap_antiFraud 3");
        assertTrue(player.play("js IAP.requestPay 1001 fraud-7").contains("javascript:responsePay('SDK.PS','fraud-7')"));
        assertEquals(0, code(answer(player, "js IAP.closeView", 3)));
    }

    /** Status stored, subscriptions kept out of the remaining transactions, restore, replace to the store's answer. */
    @Test
    public void subscriptions() throws Exception {
        Player player = signedIn();
        assertEquals(0, answer(player, "NMGIAPUnity.nmg_iap_getSubscriptionStatus 3", 3).getJSONArray("subscriptionStatusList").length());

        // a subscription bought through the IAP deep link (regist, store, verify)
        PlayStore.putPayment("mk.vip.basic");
        player.play("deeplink nmmkglobal://iap/purchase?productCode=2001&type=DL&purchaseResult=shop");

        JSONArray status = answer(player, "NMGIAPUnity.nmg_iap_getSubscriptionStatus 4", 4).getJSONArray("subscriptionStatusList");
        assertEquals("active", find(status, "productId", "mk.vip.basic").getString("subscriptionState"));
        JSONObject remain = answer(player, "NMGIAPUnity.nmg_iap_getRemainTransactions 5", 5);
        assertNull(find(remain.optJSONArray("purchases"), "productId", "mk.vip.basic"));

        JSONArray restored = answer(player, "NMGIAPUnity.nmg_iap_restoreSubscriptions 6", 6).getJSONArray("subscriptionStatusList");
        assertEquals(NMGSessionUnity.nmg_session_getPlayerId(), find(restored, "productId", "mk.vip.basic").getString("playerId"));

        JSONObject answer = answer(player, "NMGIAPUnity.nmg_iap_replaceSubscriptions {\"resCode\":0,\"transactionId\":\"1000000000000000303\","
                + "\"applicationId\":\"com.zalvovan.mkglobal\",\"productId\":\"mk.vip.premium\",\"itemId\":\"2002\",\"kindType\":\"P\","
                + "\"subscriptionGroupId\":\"vip\",\"subscriptionGroupLevel\":2} 7", 7);
        assertEquals(3, code(answer));
        assertEquals(1, answer.getJSONObject("result").getInt("detailCode"));
    }

    /** createIAP, skuListCustom, promo listener, setUseSkuAlert/setUseNmsLog: the deprecated answers. */
    @Test
    public void deprecatedCalls() throws Exception {
        Player player = signedIn();
        assertEquals(0, code(answer(player, "NMGIAPUnity.nmg_iap_createIAP googleplay 3", 3)));
        assertEquals(196611, code(answer(player, "NMGIAPUnity.nmg_iap_skuListCustom {} 4", 4)));
        assertEquals(0, code(answer(player, "NMGIAPUnity.nmg_iap_registerGooglePromoListener 5 6", 6)));
        assertTrue(NMGIAPUnity.nmg_iap_unregisterGooglePromoListener());
        NMGIAPUnity.nmg_iap_setUseSkuAlert(false);
        NMGIAPUnity.nmg_iap_setUseNmsLog(false);
    }
}
