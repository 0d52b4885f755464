package com.zalvovan.unity;

import static com.zalvovan.unity.NMGTermsOfServiceUnityMultipleTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.TermsApi;

/** Single terms and its status: unknown before, the page agreed, agreed after. A required page canceled fails,
 *  an unknown terms code closes as empty, and the agreement server failing gives no status. */
@RunWith(RobolectricTestRunner.class)
public class NMGTermsOfServiceUnitySingleTest {

    @Test
    public void singleTerms() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        String playerId = NMGSessionUnity.nmg_session_getPlayerId();

        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_getSingleTermsStatus location_info_ko 3");
        assertEquals(0, message(player).getInt("resultCode"));
        assertEquals(2, message(player).getInt("status"));

        // The page of the terms, canceled: a required terms fails as canceled and stays unknown
        String report = player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show location_info_ko 4");
        assertEquals(0, message(player).getInt("state"));
        assertTrue(report, report.contains(player.backend.url() + "/terms/page/location_info_ko"));
        player.play("tap nm_tos_cancel_button_layout");
        assertEquals(2, message(player).getInt("state"));
        assertEquals(-1, message(player).getInt("resultCode"));

        // Agreed: the agreement is posted and carried to Unity; the status is agreed
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show location_info_ko 5");
        player.play("tap nm_tos_agree_button_layout");
        JSONObject closed = message(player);
        assertEquals(1, closed.getInt("state"));
        assertEquals(true, closed.getJSONObject("agreementMap").getBoolean("location_info_ko"));
        assertEquals(Map.of("location_info_ko", true), TermsApi.agreements.get("mkglobal/" + playerId));
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_getSingleTermsStatus location_info_ko 6");
        assertEquals(1, message(player).getInt("status"));

        // A terms code the server does not have: closed as empty (3)
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show unknown_terms 7");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(3, message(player).getInt("resultCode"));

        // The agreement server failing: network error of the status API, no status
        player.backend.settings.put("errorCode GET " + TermsApi.AGREEMENT, "500 1");
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_getSingleTermsStatus other_terms 8");
        assertEquals(-5105013, message(player).getInt("resultCode"));
        assertEquals(-999, message(player).getInt("status"));
    }
}
