package com.zalvovan.unity;

import static com.zalvovan.unity.NMGOnestoreUnityTest.answer;
import static com.zalvovan.unity.NMGOnestoreUnityTest.code;
import static com.zalvovan.unity.NMGOnestoreUnityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.onestore.iap.api.PurchaseClient;
import com.zalvovan.start.Player;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Anti-fraud: the fraud view's page pays (regist, store, verify, consume); an unknown refund purchase is refused by verify. */
@RunWith(RobolectricTestRunner.class)
public class NMGOnestoreUnityAntiFraudTest {

    @Test
    public void antiFraud() throws Exception {
        Player player = NMGOnestoreUnityTest.signedIn();
        player.play("NMGOnestoreUnity.nmg_iap_createIAP onestore 3");
        // a refund purchase whose transaction the billing server never registered
        PurchaseClient.putPurchase("mk.gem.500", "5000000000000000001");

        player.play("NMGOnestoreUnity.nmg_iap_antiFraud onestore 4");
        assertTrue(player.play("js IAP.requestPay 1001 fraud-1").contains("javascript:responsePay('SDK.PF','fraud-1')"));
        PurchaseClient.putPayment("mk.gem.100");
        assertTrue(player.play("js IAP.requestPay 1001 fraud-2").contains("javascript:responsePay('SDK.PS','fraud-2')"));
        assertEquals(0, code(answer(player, "js IAP.closeView", 4)));

        // the paid one consumed; the unknown one kept, as verify refused it
        JSONArray remain = answer(player, "NMGOnestoreUnity.nmg_iap_getRemainTransactions 5", 5).getJSONArray("purchases");
        assertNotNull(find(remain, "transactionId", "5000000000000000001"));
        assertNull(find(remain, "productId", "mk.gem.100"));
    }
}
