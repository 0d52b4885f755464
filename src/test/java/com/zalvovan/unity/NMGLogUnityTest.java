package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.LogApi;

import com.zalvovan.start.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NMGLogUnityTest {
    private Player player;
    private int mark;

    @Before
    public void setUp() throws Exception {
        player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        mark = LogApi.received.size();
    }

    /** A game log sent through either Unity bridge reaches the stand-in once, with its data and the common fields. */
    @Test
    public void gameLogThroughBothBridges() throws Exception {
        player.play("NMGLogUnity.nmg_log_sendGameLog 101 1 \"7\" {\"item\":\"sword\"}");
        player.play("log.NMGLogUnity.nmg_commonLog_sendGameLog 102 2 \"8\" {\"stage\":3}");
        List<LogApi.Received> logs = gameLogs();
        assertEquals("[game 101-1 diet, game 102-2 diet]", logs.toString());

        LogApi.Received log = logs.get(0);
        assertEquals("7", log.log.getString("I_PCSeq"));
        assertEquals("sword", log.log.getJSONObject("I_LogDes").getString("item"));
        assertEquals(3, logs.get(1).log.getJSONObject("I_LogDes").getInt("stage"));
        assertEquals("mkglobal", log.field("I_GameCode"));
        assertEquals("KR", log.field("I_Region"));
        assertFalse(String.valueOf(log.field("I_NMSessionID")).isEmpty());
        player.play("NMGSessionUnity.nmg_session_getPlayerId");
        assertEquals(player.lastReturn, log.envelope.getString("I_PID"));
    }

    /** The GMC2 flags ask for diet game logs: only the logs of the originGameLog list ("1-2") carry the common fields. */
    @Test
    public void originListAgainstDiet() throws Exception {
        player.play("NMGLogUnity.nmg_log_sendGameLog 1 2 \"7\" {}");
        player.play("NMGLogUnity.nmg_log_sendGameLog 1 3 \"7\" {}");
        List<LogApi.Received> logs = gameLogs();
        assertEquals("[game 1-2, game 1-3 diet]", logs.toString());

        LogApi.Received origin = logs.get(0), diet = logs.get(1);
        assertNull(origin.context);
        assertTrue(origin.log.has("I_NMSessionID"));
        assertFalse(origin.envelope.has("I_NMLogContextKey"));
        assertFalse(diet.log.has("I_NMSessionID"));
        assertTrue(LogApi.contexts.containsKey(diet.envelope.getString("I_NMLogContextKey")));
    }

    private List<LogApi.Received> gameLogs() {
        List<LogApi.Received> list = new ArrayList<>();
        for (LogApi.Received r : LogApi.received.subList(mark, LogApi.received.size())) if (!r.platform()) list.add(r);
        return list;
    }
}
