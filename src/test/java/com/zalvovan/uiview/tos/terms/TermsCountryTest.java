package com.zalvovan.uiview.tos.terms;

import static com.zalvovan.unity.NMGTermsOfServiceUnityMultipleTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.start.Player;
import com.zalvovan.unity.NMGSessionUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.AuthApi;
import backend.TermsApi;

/** Rules by the player's joined country: the legacy terms agreement migrates only in the migration countries
 *  (KR, JP by default); the buy limit is off outside buyLimitCountries. */
@RunWith(RobolectricTestRunner.class)
public class TermsCountryTest {

    @Test
    public void byCountry() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        String playerId = NMGSessionUnity.nmg_session_getPlayerId();
        AuthDataManager.INSTANCE.setShownTermsOfService(RuntimeEnvironment.getApplication(), playerId);

        // Joined in the US: no migration (the dialog; canceled), buy limit off
        AuthApi.find(playerId).joinedCountryCode = "US";
        player.play("NMGSessionUnity.nmg_session_signIn 3");
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 4");
        assertEquals(0, message(player).getInt("state"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        player.collect();
        assertEquals(-1, message(player).getInt("resultCode"));
        // (its server would answer -1: this player has not passed the age check)
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_getBuyLimitLevel 5");
        assertEquals(0, message(player).getInt("buyLimitLevel"));

        // Joined in KR: the legacy agreement becomes the agreement of the required terms, no dialog
        AuthApi.find(playerId).joinedCountryCode = "KR";
        player.play("NMGSessionUnity.nmg_session_signIn 6");
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 7");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(1, message(player).getInt("resultCode"));
        assertEquals(Map.of("terms_of_service", true, "privacy_policy", true, "night_push", false),
                TermsApi.agreements.get("mkglobal/" + playerId));
        assertTrue(!AuthDataManager.INSTANCE.getShownTermsOfService(RuntimeEnvironment.getApplication(), playerId));
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_getBuyLimitLevel 8");
        assertEquals(-1, message(player).getInt("buyLimitLevel"));
    }
}
