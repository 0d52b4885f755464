package com.zalvovan.unity;

import static com.zalvovan.unity.NMGOnestoreUnityTest.answer;
import static com.zalvovan.unity.NMGOnestoreUnityTest.code;
import static com.zalvovan.unity.NMGOnestoreUnityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.onestore.OnestoreDataManager;
import com.zalvovan.start.Player;

import backend.IapApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sku list: the server's list merged with the ONE store's product details, kept by revision; the cache on a failed request. */
@RunWith(RobolectricTestRunner.class)
public class NMGOnestoreUnitySkuListTest {

    @Test
    public void skuList() throws Exception {
        Player player = NMGOnestoreUnityTest.signedIn();
        player.play("NMGOnestoreUnity.nmg_iap_createIAP onestore 3");

        // the server failing with nothing cached: its error
        player.backend.settings.put("errorCode POST " + IapApi.PRODUCT_LIST, "500 9999");
        assertEquals(500, code(answer(player, "NMGOnestoreUnity.nmg_iap_skuList onestore 4", 4)));
        player.backend.settings.clear();

        // the server's in-app products with the store's prices; subscriptions have no ONE store product
        JSONObject answer = answer(player, "NMGOnestoreUnity.nmg_iap_skuList onestore 5", 5);
        assertEquals(0, code(answer));
        JSONArray list = answer.getJSONArray("skuList");
        JSONObject gem = find(list, "STORE_PRODUCT_NO", "mk.gem.100");
        assertEquals("store", gem.getString("SOURCE"));
        assertEquals("₩1200", gem.getString("DISP_AMOUNT"));
        assertNull(find(list, "STORE_PRODUCT_NO", "mk.vip.basic"));
        assertEquals(IapApi.revision("mkglobal"), OnestoreDataManager.loadSkuListRevision(
                ActivityManager.getInstance().getApplicationContext(), ConfigurationImpl.getInstance().getZone()));

        // the server failing: the cached list
        player.backend.settings.put("errorCode POST " + IapApi.PRODUCT_LIST, "500 9999");
        answer = answer(player, "NMGOnestoreUnity.nmg_iap_skuList onestore 6", 6);
        player.backend.settings.clear();
        assertEquals(0, code(answer));
        assertEquals(list.length(), answer.getJSONArray("skuList").length());

        // a new revision on the server: the new list
        IapApi.addProduct("mkglobal", "1003", "mk.gem.1000", "Gem 1000", 9900);
        assertEquals(list.length() + 1, answer(player, "NMGOnestoreUnity.nmg_iap_skuList onestore 7", 7).getJSONArray("skuList").length());
    }
}
