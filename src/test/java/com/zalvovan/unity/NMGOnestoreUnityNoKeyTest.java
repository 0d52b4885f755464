package com.zalvovan.unity;

import static com.zalvovan.unity.NMGOnestoreUnityTest.answer;
import static com.zalvovan.unity.NMGOnestoreUnityTest.code;
import static org.junit.Assert.assertEquals;

import com.zalvovan.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** createIAP refused when the GMC2 constants hold no ONE store public key. */
@RunWith(RobolectricTestRunner.class)
public class NMGOnestoreUnityNoKeyTest {

    @Test
    public void createIAPWithoutKey() throws Exception {
        Player player = Player.launch();
        player.backend.constants.remove("onestorePublicKey");
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        assertEquals(1, code(answer(player, "NMGOnestoreUnity.nmg_iap_createIAP onestore 2", 2)));
    }
}
