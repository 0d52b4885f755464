package com.zalvovan.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import backend.LogApi;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LogContentProviderTest {
    private int mark;

    @Before
    public void setUp() {
        mark = LogApi.received.size();
    }

    /** Starts the app as a new process, which has sent no app-open log yet. */
    private static Player start() throws Exception {
        Player player = Player.launch();
        AppOpenLogManager.INSTANCE.setSentAppOpenLog(false);
        player.collect();
        return player;
    }

    /** The provider started with the app sends the app-open log to the app-start log URL when the app is in the foreground. */
    @Test
    public void appOpenLogInForeground() throws Exception {
        Player player = start();
        // the log goes out after the advertising id is read on its own thread
        for (int i = 0; i < 10 && appOpenLogs().isEmpty(); i++) {
            player.idle();
        }
        List<LogApi.Received> logs = appOpenLogs();
        assertEquals(1, logs.size());
        assertEquals(LogApi.APP_START_LOG, logs.get(0).path);
        JSONObject des = logs.get(0).log.getJSONObject("I_LogDes");
        assertEquals("dev", des.getString("zone"));
        assertEquals("mkglobal", des.getString("GameCode"));
        assertEquals("Default", des.getString("SDKType"));
    }

    /** A process started in the background sends none. */
    @Test
    public void noAppOpenLogInBackground() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        start();
        assertEquals(0, appOpenLogs().size());
    }

    private List<LogApi.Received> appOpenLogs() {
        List<LogApi.Received> list = new ArrayList<>();
        for (LogApi.Received r : LogApi.received.subList(mark, LogApi.received.size())) if (r.id() == 4 && r.detailId() == 6) list.add(r);
        return list;
    }
}
