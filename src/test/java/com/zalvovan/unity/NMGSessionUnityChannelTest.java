package com.zalvovan.unity;

import static com.zalvovan.unity.NMGGoogleSignInUnityTest.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.start.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.EmailAuthApi;

/** Through the e-mail auth channel (code 20): connect links the key; channel auto sign-in after sign-in; a key of
 *  another player offers cancel/load, each option runs; disconnect signs the channel out. Error paths: connect before
 *  sign-in, an unknown channel code. */
@RunWith(RobolectricTestRunner.class)
public class NMGSessionUnityChannelTest {
    private static final String SIGN_IN = "follow ${backend}/emailauth/signin?gameCode=mkglobal&email=";

    @Test
    public void connectSelectDisconnect() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");

        player.play("NMGSessionUnity.nmg_session_connectToChannel 20 2");
        assertEquals(-102001, callback(player, 2).getInt("detailCode"));
        player.play("NMGSessionUnity.nmg_session_connectToChannel 77 3");
        assertEquals(-102103, callback(player, 3).getInt("detailCode"));

        // Listener set; the first sign-in has no channel to sign in
        player.play("NMGSessionUnity.nmg_session_setChannelSignIn 4");
        player.play("NMGSessionUnity.nmg_session_signIn 5");
        assertEquals(1, player.lastMessages.size());
        String first = NMGSessionUnity.nmg_session_getPlayerId();

        // Connect: the e-mail auth page signs in, the key is linked to this player
        String report = player.play("NMGSessionUnity.nmg_session_connectToChannel 20 6");
        assertTrue(report, report.contains("/emailauth/authenticate"));
        player.play(SIGN_IN + "a@example.com");
        assertEquals(0, callback(player, 6).getInt("code"));
        String key = EmailAuthApi.accounts.get("a@example.com").userKey;
        assertEquals(key, NMGSessionUnity.nmg_session_getChannelId(20));
        assertEquals(key, new JSONObject(NMGSessionUnity.nmg_session_getConnectedChannelsByAuthServer()).getString("mailUserKey"));

        // Signing in again signs the linked channel in
        player.play("NMGSessionUnity.nmg_session_signIn 7");
        assertEquals(0, callback(player, 4).getInt("code"));

        // A second player connects the first player's key: cancel and load are offered
        player.play("NMGSessionUnity.nmg_session_resetSession");
        player.play("NMGSessionUnity.nmg_session_signIn 8");
        assertNotEquals(first, NMGSessionUnity.nmg_session_getPlayerId());
        player.play("NMGSessionUnity.nmg_session_connectToChannel 20 9");
        player.play(SIGN_IN + "a@example.com");
        assertEquals(327682, callback(player, 9).getInt("code"));
        JSONArray options = new JSONObject(player.lastMessages.get(player.lastMessages.size() - 1)[2]).getJSONArray("channelConnectOptionList");
        assertEquals(0, options.getJSONObject(0).getInt("type"));
        assertEquals(2, options.getJSONObject(1).getInt("type"));
        assertEquals(first, options.getJSONObject(1).getString("playerId"));

        // Cancel: nothing linked, the channel is signed out
        player.play("with NMGSessionUnity.nmg_session_selectChannelConnectOption 0 20 $option.playerId $option.channelId $option.region 10");
        assertEquals(0, callback(player, 10).getInt("code"));
        assertNull(NMGSessionUnity.nmg_session_getChannelId(20));

        // Load: this device becomes the first player
        player.play("NMGSessionUnity.nmg_session_connectToChannel 20 11");
        player.play(SIGN_IN + "a@example.com");
        player.play("with NMGSessionUnity.nmg_session_selectChannelConnectOption 2 20 $option.playerId $option.channelId $option.region 12");
        assertEquals(0, callback(player, 12).getInt("code"));
        assertEquals(first, NMGSessionUnity.nmg_session_getPlayerId());

        // Create: a key linked to no one while this player has another one: a new player gets it
        player.play("NMGSessionUnity.nmg_session_connectToChannel 20 13");
        player.play(SIGN_IN + "b@example.com");
        assertEquals(327683, callback(player, 13).getInt("code"));
        player.play("with NMGSessionUnity.nmg_session_selectChannelConnectOption 3 20 $option.playerId $option.channelId $option.region 14");
        assertEquals(0, callback(player, 14).getInt("code"));
        assertNotEquals(first, NMGSessionUnity.nmg_session_getPlayerId());
        assertEquals(EmailAuthApi.accounts.get("b@example.com").userKey, NMGSessionUnity.nmg_session_getChannelId(20));

        // Disconnect
        player.play("NMGSessionUnity.nmg_session_disconnectFromChannel 20 15");
        assertEquals(0, callback(player, 15).getInt("code"));
        assertNull(NMGSessionUnity.nmg_session_getChannelId(20));
    }
}
