package com.zalvovan.unity;

import static com.zalvovan.unity.NMGTermsOfServiceUnityMultipleTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvovan.start.Player;
import com.zalvovan.uiview.tos.coppa.AgeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.PushApi;

/** The plugin registration: the locations nmplugin.xml fixes, reached by UIView too; the initial push allow,
 *  kept for the push kit before sign-in and sent by the push kit after it. */
@RunWith(RobolectricTestRunner.class)
public class NMGTermsOfServiceUnityRegistrationTest {

    @Test
    public void registrationAndPushAllow() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        assertEquals(11001, NMGTermsOfServiceUnity.nmg_terms_of_service_get_terms_of_service());
        assertEquals(11002, NMGTermsOfServiceUnity.nmg_terms_of_service_get_location_info());
        assertEquals(11003, NMGTermsOfServiceUnity.nmg_terms_of_service_get_coppa());
        assertEquals(11004, NMGTermsOfServiceUnity.nmg_terms_of_service_get_buy_limit());

        // Before sign-in: notice on, game off, night as it was (KR default 1000110)
        player.play("NMGTermsOfServiceUnity.nmg_tos_set_initial_push_allow 1 0 2");
        assertEquals(1000100, RuntimeEnvironment.getApplication()
                .getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE).getInt("pushAllowFlag", -1));

        // The COPPA location through UIView: the age dialog opens (uiviewState 0)
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        player.play("NMGUIViewUnity.nmg_uiview_show 11003 3");
        assertEquals(0, message(player).getInt("uiviewState"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgeDialog);

        // After sign-in: the push kit registers the device with the flags (notice off, game on, night on)
        player.play("NMGTermsOfServiceUnity.nmg_tos_set_initial_push_allow 0 1 1");
        String deviceKey = com.zalvovan.core.SessionImpl.getInstance().getDeviceKey();
        assertEquals("1000011", String.valueOf(PushApi.kitDevices.get("mkglobal/" + deviceKey).get("agreements")));
    }
}
