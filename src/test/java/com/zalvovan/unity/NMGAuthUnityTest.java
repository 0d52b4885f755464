package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NMGAuthUnityTest {
    // LinkedState ordinals as Unity gets them
    private static final int LINK_CURRENT_PLAYER = 1, PRESERVE_CURRENT_PLAYER = 2, LOAD_EXIST_PLAYER = 3, LOAD_NEW_PLAYER = 4;

    private Player player;
    private final String key = "g" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
    }

    /** Plays an nmg_auth_* call with Google's code and id key for this channel key and gives its one Unity answer. */
    private JSONObject auth(String method, String channelKey) throws Exception {
        String line = "NMGAuthUnity.nmg_auth_" + method + " 29 googleIdKey " + channelKey + " {} 9";
        player.play(line);
        assertEquals(line, 1, player.lastMessages.size());
        return new JSONObject(player.lastMessages.get(0)[2]);
    }

    private String playerID() {
        player.play("NMGSessionUnity.nmg_session_getPlayerId");
        return (String) player.lastReturn;
    }

    private void becomeAnotherPlayer() {
        player.play("NMGSessionUnity.nmg_session_resetSession");
        player.play("NMGSessionUnity.nmg_session_signIn 3");
    }

    /** The four linked states, link and load against the stand-in, the current player; linking a key of another player is refused. */
    @Test
    public void fetchLinkAndLoad() throws Exception {
        String first = playerID();
        assertEquals(LINK_CURRENT_PLAYER, auth("fetchLinkedStateWithCredential", key).getInt("linkedState"));
        assertEquals(0, auth("linkWithCredential", key).getJSONObject("result").getInt("code"));
        assertEquals(PRESERVE_CURRENT_PLAYER, auth("fetchLinkedStateWithCredential", key).getInt("linkedState"));
        JSONObject current = new JSONObject(NMGAuthUnity.nmg_auth_getCurrentPlayer());
        assertEquals(first, current.getString("PlayerID"));
        assertEquals(key, current.getJSONObject("ConnectedChannelsByAuthServer").getString("googleIdKey"));

        // another player on this device loads the player that the key is linked to
        becomeAnotherPlayer();
        JSONObject fetched = auth("fetchLinkedStateWithCredential", key);
        assertEquals(LOAD_EXIST_PLAYER, fetched.getInt("linkedState"));
        assertEquals(first, fetched.getJSONObject("player").getString("PlayerID"));
        // a key linked to another player is not linked to the current one
        String second = playerID();
        JSONObject refused = auth("linkWithCredential", key).getJSONObject("result");
        assertEquals(1048577, refused.getInt("code"));
        assertEquals(-2002203, refused.getInt("detailCode"));
        assertEquals(second, playerID());
        assertEquals(0, auth("loadWithCredential", key).getJSONObject("result").getInt("code"));
        assertEquals(first, playerID());

        // a key linked nowhere, while this player has another key of the channel: a new player
        String other = key + "b";
        assertEquals(LOAD_NEW_PLAYER, auth("fetchLinkedStateWithCredential", other).getInt("linkedState"));
        assertEquals(0, auth("loadWithCredential", other).getJSONObject("result").getInt("code"));
        String created = playerID();
        assertNotEquals(first, created);
        current = new JSONObject(NMGAuthUnity.nmg_auth_getCurrentPlayer());
        assertEquals(other, current.getJSONObject("ConnectedChannelsByAuthServer").getString("googleIdKey"));
        assertEquals(PRESERVE_CURRENT_PLAYER, auth("fetchLinkedStateWithCredential", other).getInt("linkedState"));
    }
}
