package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalvovan.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Configuration through the bridge: nmconfiguration.xml values, settings winning over them, the language as app locale. */
@RunWith(RobolectricTestRunner.class)
public class NMGConfigurationUnityTest {

    @Test
    public void configuration() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");

        assertEquals("mkglobal", NMGConfigurationUnity.nmg_configuration_getGameCode());
        assertEquals("dev", NMGConfigurationUnity.nmg_configuration_getZone());
        assertEquals(10, NMGConfigurationUnity.nmg_configuration_getHttpTimeOutSec());
        assertEquals("4.8.1.3", NMGConfigurationUnity.nmg_configuration_getSDKVersion());

        NMGConfigurationUnity.nmg_configuration_setZone("alpha");
        assertEquals("alpha", NMGConfigurationUnity.nmg_configuration_getZone());
        NMGConfigurationUnity.nmg_configuration_setOTPLength(6);
        assertEquals(6, NMGConfigurationUnity.nmg_configuration_getOTPLength());
        NMGConfigurationUnity.nmg_configuration_setUsePush(false);
        assertFalse(NMGConfigurationUnity.nmg_configuration_getUsePush());

        // 2 = Japanese: the app's locale follows
        NMGConfigurationUnity.nmg_configuration_setLanguage(2);
        assertEquals(2, NMGConfigurationUnity.nmg_configuration_getLanguage());
        assertEquals(Locale.JAPANESE.getLanguage(),
                player.activity().getApplicationContext().getResources().getConfiguration().locale.getLanguage());
    }
}
