package net.zalvovan.m.billing.raven.pay;

import static org.junit.Assert.assertEquals;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.start.Player;
import com.zalvovan.unity.NMGIAPUnityTest;

import backend.IapApi;

import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The billing proxy's verify refuses a purchase whose token the store never issued. */
@RunWith(RobolectricTestRunner.class)
public class PayTransactionTest {

    @Test
    public void verifyRefusesForgedToken() throws Exception {
        Player player = NMGIAPUnityTest.signedIn();
        TransactionData data = new TransactionData();
        data.setItemId("1001");
        data.setModeFlag("FR");
        String[] regist = new String[1];
        new Network().sendRegist(data, (code, content) -> regist[0] = content);
        player.idle();
        long transactionId = Long.parseLong(new JSONObject(regist[0]).getString("transactionId"));

        DataManager.saveTransaction(ActivityManager.getInstance().getApplicationContext(), new PurchaseImpl(new JSONObject()
                .put("transactionId", transactionId).put("productId", "mk.gem.100").put("token", "forged-token")));
        IAPResult[] result = new IAPResult[1];
        PayTransaction.newInstance().startRemainFlow(player.activity(), data, '5', (r, code, json) -> result[0] = r);
        player.idle();
        assertEquals(IapApi.REFUSED, result[0].getResponse());
        assertEquals(IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage(), result[0].getMessage());
    }
}
