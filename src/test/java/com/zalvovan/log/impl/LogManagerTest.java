package com.zalvovan.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import backend.LogApi;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LogManagerTest {
    private Player player;
    private int mark;

    @Before
    public void setUp() throws Exception {
        player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        mark = LogApi.received.size();
        player.play("NMGSessionUnity.nmg_session_signIn 2");
    }

    @After
    public void tearDown() {
        player.backend.settings.remove(LogApi.ANSWER);
    }

    /** The SDK's platform logs of sign-in, world, background and foreground reach the stand-in through the kit "Log". */
    @Test
    public void platformLogsOfTheSessionJobs() throws Exception {
        player.play("NMGSessionUnity.nmg_session_setWorld w1");
        player.play("NMGSessionUnity.nmg_session_removeWorld");
        // another app comes to the front, then the game again
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) player.activity().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        player.controller.pause().stop();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        player.controller.restart().start().resume();
        player.collect();

        List<String> ids = new ArrayList<>();
        for (LogApi.Received r : since()) if (r.platform()) ids.add(r.id() + "-" + r.detailId());
        assertTrue(ids.toString(), ids.containsAll(List.of("1-2", "1-20", "1-21", "4-1", "4-2")));
        assertEquals("w1", last(1, 20).log.getJSONObject("I_LogDes").getString("WorldId"));
    }

    /** At sign-in the common log goes to the log-context server; diet logs then name its key, and a new key follows a change. */
    @Test
    public void logContextKeys() throws Exception {
        player.play("NMGLogUnity.nmg_log_sendGameLog 101 1 \"7\" {}");
        String world = "w" + System.nanoTime();
        player.play("NMGSessionUnity.nmg_session_setWorld " + world);
        player.play("NMGLogUnity.nmg_log_sendGameLog 101 2 \"7\" {}");

        LogApi.Received before = last(101, 1), after = last(101, 2);
        assertEquals("mkglobal", before.context.getString("I_GameCode"));
        assertEquals(world, after.context.getString("I_World"));
        assertTrue(!before.envelope.getString("I_NMLogContextKey").equals(after.envelope.getString("I_NMLogContextKey")));
        player.play("NMGSessionUnity.nmg_session_removeWorld");
    }

    /** A log answered RETRY is kept in the queue file and sent again later, with its retry count and reason. */
    @Test
    public void retryAnswerQueuesAndResends() throws Exception {
        player.backend.settings.put(LogApi.ANSWER, "RETRY");
        player.play("NMGLogUnity.nmg_log_sendGameLog 103 1 \"7\" {}");
        assertEquals(null, last(103, 1));

        player.backend.settings.remove(LogApi.ANSWER);
        for (int i = 0; i < 120 && last(103, 1) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            Thread.sleep(50);
        }
        player.collect();
        JSONObject log = last(103, 1).log;
        assertTrue(log.getInt("I_RetryCount") >= 1);
        assertEquals("responseRetry", log.getString("I_RetryReason"));
    }

    private List<LogApi.Received> since() {
        return LogApi.received.subList(mark, LogApi.received.size());
    }

    /** The last log with these ids received since the test's sign-in, or null. */
    private LogApi.Received last(int id, int detailId) {
        LogApi.Received found = null;
        for (LogApi.Received r : since()) if (r.id() == id && r.detailId() == detailId) found = r;
        return found;
    }
}
