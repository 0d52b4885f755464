package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Gmc2Api;

/** Create session, with its error paths: before the session exists, the stand-in failing, created twice. */
@RunWith(RobolectricTestRunner.class)
public class NMGSessionUnityCreateTest {

    static JSONObject result(Player player) throws Exception {
        assertEquals(1, player.lastMessages.size());
        return new JSONObject(player.lastMessages.get(0)[2]).getJSONObject("result");
    }

    @Test
    public void createSession() throws Exception {
        Player player = Player.launch();

        // Sign-in before the session exists: the bridge has no Session yet
        player.play("NMGSessionUnity.nmg_session_signIn 1");
        assertTrue(player.lastError instanceof NullPointerException);

        // The GMC2 server failing: the error reaches Unity and the session can be created again
        player.backend.settings.put("errorCode GET " + Gmc2Api.CONSTANTS, "500 9999");
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 2");
        assertEquals(65538, result(player).getInt("code"));
        assertEquals(9999, result(player).getInt("detailCode"));
        player.backend.settings.clear();

        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 3");
        assertEquals(0, result(player).getInt("code"));
        assertEquals("PlatformManager", player.lastMessages.get(0)[0]);
        assertEquals(3, new JSONObject(player.lastMessages.get(0)[2]).getInt("handlerNum"));
        assertEquals(player.backend.url() + "/auth", com.zalvovan.core.SessionImpl.getInstance().getUrl("authUrl"));

        // Created twice: answered at once as already created
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 4");
        assertEquals(0, result(player).getInt("code"));
    }
}
