package com.zalvovan.unity.log;

import static org.junit.Assert.assertEquals;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NMGLogUnityTest {
    /** The common log elements, and their update event when a session value in them changes. */
    @Test
    public void commonLogElementsAndUpdateEvent() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        player.play("log.NMGLogUnity.nmg_commonLog_setCommonLogUpdateEventDelegate 3");
        String world = "w" + System.nanoTime();
        player.play("NMGSessionUnity.nmg_session_setWorld " + world);
        assertEquals(3, message(player).getInt("handlerNum"));

        player.play("log.NMGLogUnity.nmg_commonLog_getElements 4");
        JSONObject elements = new JSONObject(message(player).getString("elements"));
        assertEquals(world, elements.getString("I_World"));
        assertEquals("KR", elements.getString("I_Region"));
        assertEquals("mkglobal", elements.getString("I_GameCode"));
    }

    private static JSONObject message(Player player) throws Exception {
        assertEquals(1, player.lastMessages.size());
        return new JSONObject(player.lastMessages.get(0)[2]);
    }
}
