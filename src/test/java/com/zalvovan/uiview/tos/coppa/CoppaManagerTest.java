package com.zalvovan.uiview.tos.coppa;

import static com.zalvovan.unity.NMGTermsOfServiceUnityMultipleTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.zalvovan.start.Player;
import com.zalvovan.unity.NMGSessionUnity;
import com.zalvovan.unity.NMGTermsOfServiceUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import backend.TermsApi;

/** The COPPA status machine in a COPPA country: adult; child (parent e-mail page) agreed; child not confirmed;
 *  parent canceled. The server's states stand for what the parent did on the COPPA pages. */
@RunWith(RobolectricTestRunner.class)
public class CoppaManagerTest {

    static int status() {
        return NMGTermsOfServiceUnity.nmg_terms_of_service_getCoppaStatus();
    }

    @Test
    public void statusMachine() throws Exception {
        Player player = Player.launch();
        player.backend.constants.put("coppaCountries", "{\"KR\":16}");
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");

        // Adult (2): closed, and not asked again
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 3");
        player.play("tap nm_tos_age_text");
        player.play("date 2000-01-01");
        player.play("tap nm_tos_age_button");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(2, status());
        int dialogs = ShadowDialog.getShownDialogs().size();
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 4");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Another player, a child: the parent e-mail page with the country's adult age; the page's agreement (4)
        player.play("NMGSessionUnity.nmg_session_resetSession");
        player.play("NMGSessionUnity.nmg_session_signIn 5");
        String child = NMGSessionUnity.nmg_session_getPlayerId();
        assertEquals(1, status());
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 6");
        player.play("tap nm_tos_age_text");
        player.play("date 2016-05-01");
        String report = player.play("tap nm_tos_age_button");
        assertTrue(report, report.contains("/coppa/coppa?gameCode=mkglobal&playerId=" + child));
        assertTrue(report, report.contains("&coppaAge=16"));
        assertEquals(7, status());
        player.play("page nmmkglobal://nmwebview/coppa?status=4");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(4, status());

        // Child agreed: let in (SHOW), registered on the server
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 7");
        assertEquals(3, message(player).getInt("state"));
        assertEquals(6, status());
        assertEquals(Integer.valueOf(4), TermsApi.coppaStates.get("mkglobal/" + child));

        // Child not confirmed (3) on the server: taken over, then the parent e-mail page at once
        TermsApi.coppaStates.put("mkglobal/" + child, 3);
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 8");
        assertEquals(3, status());
        report = player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 9");
        assertEquals(0, message(player).getInt("state"));
        assertTrue(report, report.contains("/coppa/coppa?"));
        player.play("page nmmkglobal://nmwebview/coppa?status=4");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(4, status());
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 10");
        assertEquals(6, status());

        // Parent canceled (5): the canceled dialog; its button closes and resets through the app-event deep link
        TermsApi.coppaStates.put("mkglobal/" + child, 5);
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 11");
        assertEquals(5, status());
        player.play("NMGAppEventsUnity.nmg_appEvents_setDeepLinkDelegate 12");
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 13");
        assertEquals(0, message(player).getInt("state"));
        AlertDialog canceled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Parental consent withdrawn", Shadows.shadowOf(canceled).getTitle().toString());
        player.play("tap android:button1");
        assertEquals(2, player.lastMessages.size());
        assertEquals(1, new JSONObject(player.lastMessages.get(0)[2]).getInt("state"));
        assertEquals("nmmkglobal://app.event.manager/coppa/resetsession", new JSONObject(player.lastMessages.get(1)[2]).getString("uri"));
    }
}
