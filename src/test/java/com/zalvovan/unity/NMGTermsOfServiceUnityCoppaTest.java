package com.zalvovan.unity;

import static com.zalvovan.unity.NMGTermsOfServiceUnityMultipleTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.zalvovan.start.Player;
import com.zalvovan.uiview.tos.coppa.AgeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.TermsApi;

/** COPPA age gate (outside the COPPA countries): the age dialog, a child's birth date registered as child agreed;
 *  the register failing keeps the dialog with an error; the next show lets the child in (SHOW). */
@RunWith(RobolectricTestRunner.class)
public class NMGTermsOfServiceUnityCoppaTest {

    @Test
    public void ageGate() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        String playerId = NMGSessionUnity.nmg_session_getPlayerId();
        assertEquals(1, NMGTermsOfServiceUnity.nmg_terms_of_service_getCoppaStatus());

        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 3");
        assertEquals(0, message(player).getInt("state"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgeDialog);
        player.play("tap nm_tos_age_text");
        player.play("date 2016-05-01");

        // The register request failing: an error dialog over the age dialog, no answer yet
        player.backend.settings.put("errorCode POST " + TermsApi.COPPA_REGISTER, "500 1");
        player.play("tap nm_tos_age_button");
        assertEquals(0, player.lastMessages.size());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(error).getMessage()).contains("(-5103113, "));
        player.backend.settings.clear();
        player.play("tap android:button3");

        // Registered as a child whose parent agreed (4), on the server too
        player.play("tap nm_tos_age_button");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(4, NMGTermsOfServiceUnity.nmg_terms_of_service_getCoppaStatus());
        assertEquals(Integer.valueOf(4), TermsApi.coppaStates.get("mkglobal/" + playerId));

        // The next show lets the child in without a dialog (SHOW)
        int dialogs = ShadowDialog.getShownDialogs().size();
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 11003 4");
        assertEquals(3, message(player).getInt("state"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
