package com.zalvovan.unity;

import static com.zalvovan.unity.NMGTermsOfServiceUnityMultipleTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.TermsApi;

/** Buy limit: no level before the age check page, the page's answer, the level from the server; the server failing
 *  keeps the saved level; the deprecated execute / listener calls; the deep links of other kits (show, level). */
@RunWith(RobolectricTestRunner.class)
public class NMGTermsOfServiceUnityBuyLimitTest {

    @Test
    public void buyLimit() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        String playerId = NMGSessionUnity.nmg_session_getPlayerId();
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_setTermsOfServiceListener 3");

        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_getBuyLimitLevel 4");
        assertEquals(-1, message(player).getInt("buyLimitLevel"));

        // The age check page; it answers through nmwebview/buylimit and leaves the level on its server
        long expire = System.currentTimeMillis() + 86_400_000L;
        String report = player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11004 5");
        assertEquals(0, message(player).getInt("state"));
        assertTrue(report, report.contains("/buylimit/buylimit?gameCode=mkglobal&playerId=" + playerId));
        player.play("page nmmkglobal://nmwebview/buylimit?level=2&expire=" + expire);
        assertEquals(1, message(player).getInt("state"));
        TermsApi.buyLimitLevels.put("mkglobal/" + playerId, new long[] {2, expire});

        // Deprecated execute(BUY_LIMIT_LEVEL): the level from the server through the listener
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_execute 1 {}");
        assertEquals(1, player.lastReturn);
        JSONObject executed = message(player);
        assertEquals(3, executed.getInt("handlerNum"));
        assertEquals(1, executed.getInt("responseType"));
        assertEquals(2, executed.getJSONObject("responseDictionary").getInt("buyLimitLevel"));

        // The server failing: the saved level, not yet expired
        player.backend.settings.put("errorCode GET " + TermsApi.BUY_LIMIT, "500 1");
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_getBuyLimitLevel 6");
        assertEquals(2, message(player).getInt("buyLimitLevel"));
        player.backend.settings.clear();

        // Without the listener execute answers nothing
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_removeTermsOfServiceListener");
        assertEquals(true, player.lastReturn);
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_execute 1 {}");
        assertEquals(0, player.lastMessages.size());

        // Deep links of other kits: show (level known: closed at once) and level, answered to their host
        player.play("NMGAppEventsUnity.nmg_appEvents_setDeepLinkDelegate 7");
        player.play("deeplink nmmkglobal://termsofservice/show?location=11004&showResult=app.event.manager");
        assertEquals("nmmkglobal://app.event.manager/showResult?location=11004&viewState=1&level=2", message(player).getString("uri"));
        player.play("deeplink nmmkglobal://termsofservice/buylimit/level?host=app.event.manager");
        assertEquals("nmmkglobal://app.event.manager/buylimit/level?result=2", message(player).getString("uri"));
    }
}
