package com.zalvovan.unity;

import static com.zalvovan.unity.NMGOnestoreUnityTest.answer;
import static com.zalvovan.unity.NMGOnestoreUnityTest.code;
import static com.zalvovan.unity.NMGOnestoreUnityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.onestore.iap.api.PurchaseClient;
import com.zalvovan.start.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchase (19-digit transaction id, unpaid, paid), remaining transactions, consume by developer payload. */
@RunWith(RobolectricTestRunner.class)
public class NMGOnestoreUnityPurchaseTest {
    static final String GEM = "{\"resCode\":0,\"transactionId\":\"%s\",\"applicationId\":\"com.zalvovan.mkglobal\","
            + "\"productId\":\"mk.gem.100\",\"itemId\":\"1001\",\"amount\":1200,\"currencyUnit\":\"KRW\"}";

    @Test
    public void purchaseRemainAndConsume() throws Exception {
        Player player = NMGOnestoreUnityTest.signedIn();
        player.play("NMGOnestoreUnity.nmg_iap_createIAP onestore 3");

        // a transaction id that is not 19 digits: refused before the store
        assertEquals(2, code(answer(player, "NMGOnestoreUnity.nmg_iap_purchase " + String.format(GEM, "100000000000000001") + " 4", 4)));

        // unpaid: the store's flow ends cancelled
        JSONObject answer = answer(player, "NMGOnestoreUnity.nmg_iap_purchase " + String.format(GEM, "1000000000000000001") + " 5", 5);
        assertEquals(3, code(answer));   // MARKET_ERROR
        assertEquals(1, answer.getJSONObject("result").getInt("detailCode"));   // RESULT_USER_CANCELED
        assertFalse(answer.has("purchase"));

        // paid: the purchase carries the transaction id as its developer payload
        PurchaseClient.putPayment("mk.gem.100");
        answer = answer(player, "NMGOnestoreUnity.nmg_iap_purchase " + String.format(GEM, "1000000000000000002") + " 6", 6);
        assertEquals(0, code(answer));
        assertEquals("1000000000000000002", answer.getJSONObject("purchase").getString("transactionId"));

        // a purchase left unconsumed by an earlier run of the game
        PurchaseClient.putPurchase("mk.gem.500", "1000000000000000003");
        JSONArray remain = answer(player, "NMGOnestoreUnity.nmg_iap_getRemainTransactions 7", 7).getJSONArray("purchases");
        assertEquals(2, remain.length());
        assertEquals("mk.gem.500", find(remain, "transactionId", "1000000000000000003").getString("productId"));

        // consume: only the consumable results, found by developer payload
        answer = answer(player, "NMGOnestoreUnity.nmg_iap_consumeItems true {\"resCode\":0,\"results\":["
                + "{\"transactionId\":\"1000000000000000002\",\"result\":1},{\"transactionId\":\"1000000000000000003\",\"result\":0}]} 8", 8);
        assertEquals(0, code(answer));
        remain = answer(player, "NMGOnestoreUnity.nmg_iap_getRemainTransactions 9", 9).getJSONArray("purchases");
        assertNotNull(find(remain, "transactionId", "1000000000000000002"));
        assertNull(find(remain, "transactionId", "1000000000000000003"));
    }
}
