package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AuthApi;

/** Sign in (and its keep-alive), session values, world, reset; the auth server answering an error. */
@RunWith(RobolectricTestRunner.class)
public class NMGSessionUnitySignInTest {

    @Test
    public void signInValuesWorldReset() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");

        // 410 from the auth server: an error, nothing stored
        player.backend.settings.put("errorCode GET " + AuthApi.ACCESS_TOKEN, "410");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        JSONObject failed = NMGSessionUnityCreateTest.result(player);
        assertEquals(1048577, failed.getInt("code"));
        assertEquals(-205, failed.getInt("detailCode"));
        assertNull(NMGSessionUnity.nmg_session_getGameToken());
        player.backend.settings.clear();

        player.play("NMGSessionUnity.nmg_session_signIn 3");
        assertEquals(0, NMGSessionUnityCreateTest.result(player).getInt("code"));
        String playerId = NMGSessionUnity.nmg_session_getPlayerId();
        String deviceKey = com.zalvovan.core.SessionImpl.getInstance().getDeviceKey();
        AuthApi.Player issued = AuthApi.find(playerId);
        assertNotNull(issued);
        assertEquals(issued.token(deviceKey), NMGSessionUnity.nmg_session_getGameToken());
        assertEquals("KR", NMGSessionUnity.nmg_session_getCountryCode());
        assertEquals("KR", NMGSessionUnity.nmg_session_getRegion());
        assertEquals("127.0.0.1", NMGSessionUnity.nmg_session_getIPAddress());
        assertEquals("{}", NMGSessionUnity.nmg_session_getConnectedChannelsByAuthServer());

        // Keep-alive on pause: PUT of the same path with the token
        int served = player.backend.served();
        player.controller.pause();
        player.idle();
        assertEquals(served + 1, player.backend.served());

        NMGSessionUnity.nmg_session_setWorld("w1");
        assertEquals("w1", NMGSessionUnity.nmg_session_getWorld());
        NMGSessionUnity.nmg_session_removeWorld();
        assertNull(NMGSessionUnity.nmg_session_getWorld());

        // A second sign-in keeps the same player
        player.play("NMGSessionUnity.nmg_session_signIn 4");
        assertEquals(playerId, NMGSessionUnity.nmg_session_getPlayerId());

        NMGSessionUnity.nmg_session_resetSession();
        assertNull(NMGSessionUnity.nmg_session_getPlayerId());
        assertNull(NMGSessionUnity.nmg_session_getGameToken());
    }
}
