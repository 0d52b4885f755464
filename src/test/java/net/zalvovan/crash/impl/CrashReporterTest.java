package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import backend.CrashApi;

import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.start.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The crash reporter as the game starts it, against the backend stand-in (stubs/backend/CrashApi). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CrashReporterTest {
    private static final String DEVICE = "crash-device";
    private static final String REPORTS = "errorCode POST " + CrashApi.REPORT;

    private Player player;

    @Before
    public void setUp() {
        CrashApi.reports.clear();
        CrashApi.agreements.clear();
    }

    @After
    public void tearDown() {
        CrashApi.constants.put("API", "1");
        if (player != null) player.backend.settings.remove(REPORTS);
    }

    /** A start of the game as a new process: createSession → GMC2 → crash constants → modules. */
    private void start() throws Exception {
        newProcess();
        player = Player.launch();
        Settings.Secure.putString(player.activity().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        await("constants answered", () -> !field(CrashReportManager.getInstance(), "initializing", AtomicBoolean.class).get());
    }

    /** The process-wide state a new process would not have: the session, the crash reporter and its preferences. */
    private static void newProcess() throws Exception {
        CrashReportManager manager = CrashReportManager.getInstance();
        Thread anr = field(manager, "anrMonitor", Thread.class);
        if (anr != null) anr.interrupt();
        Constructor<CrashReportManager> constructor = CrashReportManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CrashReportManager fresh = constructor.newInstance();
        for (Field f : CrashReportManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(manager, f.get(fresh));
        }
        for (String name : new String[] {"authPrefs", "crashPrefs", "securePrefs"}) {
            Field f = CoreComponent.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field created = Session.class.getDeclaredField("isCreateSession");
        created.setAccessible(true);
        created.set(null, false);
        Field status = SessionImpl.class.getDeclaredField("status");
        status.setAccessible(true);
        status.set(SessionImpl.getInstance(), SessionStatus.NONE);
    }

    private static <T> T field(Object holder, String name, Class<T> type) {
        try {
            Field f = holder.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(holder));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static JSONObject awaitReport(String kind) throws Exception {
        await(kind + " report", () -> !CrashApi.reports(kind).isEmpty());
        return CrashApi.reports(kind).get(0).json();
    }

    private File dumps(String dir) {
        return new File(player.activity().getFilesDir(), "nmscrash/" + dir);
    }

    /** Throws on a worker thread; the default handler that was there before the crash reporter must still run. */
    private void crashOnAThread(String message) throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        worker.start();
        worker.join();
    }

    private static boolean contentsContain(JSONArray breadcrumbs, String text) throws Exception {
        for (int i = 0; i < breadcrumbs.length(); i++) {
            if (breadcrumbs.getJSONObject(i).optString("content").contains(text)) return true;
        }
        return false;
    }

    /** The session's start starts the crash reporter from the stand-in's constants; its first log is the app load. */
    @Test
    public void startsWithTheSession() throws Exception {
        start();
        assertTrue(CrashReportManager.getInstance().isReady());
        CrashApi.Report appload = CrashApi.reports("appload").get(0);
        assertEquals("mkglobal", appload.headers.get("Game-Code"));
        assertEquals("mkglobal", appload.json().getString("gameCd"));
    }

    /** The constants' API switch off: no module starts and nothing is reported. */
    @Test
    public void apiSwitchOffMeansNoModules() throws Exception {
        CrashApi.constants.put("API", "0");
        start();
        player.play("NMGSessionUnity.nmg_session_connectToChannel 99 2");
        assertFalse(CrashReportManager.getInstance().isReady());
        assertTrue(CrashApi.reports.isEmpty());
    }

    /** An uncaught exception is saved before the default handler runs, and sent on the next start. */
    @Test
    public void uncaughtExceptionIsSentOnTheNextStart() throws Exception {
        AtomicReference<String> savedWhenDefaultRan = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> savedWhenDefaultRan.set(String.join(",", dumps("dump_current").list())));
        start();
        crashOnAThread("boom on a worker");
        assertTrue(savedWhenDefaultRan.get(), savedWhenDefaultRan.get().endsWith(".stacktrace"));

        CrashApi.agreements.put(DEVICE + " mkglobal", "Y");
        start();
        JSONObject crash = awaitReport("crash");
        assertTrue(crash.getString("exceptionName"), crash.getString("exceptionName").startsWith("java.lang.IllegalStateException: boom on a worker"));
        assertEquals("1", crash.getString("type"));
        await("sent dump removed", () -> dumps("dump_current").list().length == 0);
    }

    /** A player who has not agreed gets the agreement dialog; "always send" posts the agreement and sends. */
    @Test
    public void agreementDialogRecordsTheAgreement() throws Exception {
        start();
        crashOnAThread("boom before agreeing");
        start();
        await("agreement dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send crash report", text(dialog, "nm_crash_alert_title"));
        assertEquals("What is sent", text(dialog, "nm_crash_alert_privacy"));
        CheckBox always = dialog.findViewById(id("nm_crash_alert_checkbox"));
        assertEquals("Always send without asking", always.getText().toString());
        assertEquals("Send", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        always.setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(awaitReport("crash").getString("exceptionName").contains("boom before agreeing"));
        await("agreement posted", () -> "Y".equals(CrashApi.agreements.get(DEVICE + " mkglobal")));
    }

    private int id(String name) {
        return player.activity().getResources().getIdentifier(name, "id", player.activity().getPackageName());
    }

    private String text(AlertDialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(name))).getText().toString();
    }

    /** A crash report whose sending fails stays, in dump_cached, and goes out at the next start. */
    @Test
    public void failedSendKeepsTheReport() throws Exception {
        CrashApi.agreements.put(DEVICE + " mkglobal", "Y");
        start();
        crashOnAThread("boom while the server fails");
        player.backend.settings.put(REPORTS, "500 1");
        start();
        await("report kept", () -> dumps("dump_cached").list().length == 1);
        assertTrue(CrashApi.reports("crash").isEmpty());

        player.backend.settings.remove(REPORTS);
        start();
        assertTrue(awaitReport("crash").getString("exceptionName").contains("boom while the server fails"));
        await("sent report removed", () -> dumps("dump_cached").list().length == 0);
    }

    /** A handled exception (reached by reflection, as terms of service does) and a failed SDK call are reported once. */
    @Test
    public void handledExceptionAndPlatformLog() throws Exception {
        start();
        Class<?> facade = Class.forName("net.zalvovan.crash.CrashReporter");
        facade.getDeclaredMethod("logHandledException", Throwable.class).invoke(null, new IllegalArgumentException("bad terms answer"));
        facade.getDeclaredMethod("logHandledException", Throwable.class).invoke(null, new IllegalArgumentException("bad terms answer"));
        JSONObject handled = awaitReport("exception");
        assertEquals("2", handled.getString("type"));
        assertTrue(handled.getString("exceptionName"), handled.getString("exceptionName").startsWith("java.lang.IllegalArgumentException: bad terms answer"));

        // channel code 99 names no channel: Session.reportResult hands the failure to reportPlatformLog
        player.play("NMGSessionUnity.nmg_session_connectToChannel 99 2");
        JSONObject platform = awaitReport("platform");
        assertEquals("8", platform.getString("type"));
        assertEquals("connectToChannel", platform.getString("platformErrorApiName"));
        assertEquals("NETMARBLES_DOMAIN", platform.getString("platformErrorLocation"));
        assertEquals(-102103, platform.getInt("platformErrorCode"));
        assertEquals("ChannelName is null", platform.getString("exceptionDetail"));
        assertEquals(1, CrashApi.reports("exception").size());
    }

    /** Session, activity and handled-exception breadcrumbs go into the reports; the ANR monitor reports a blocked main thread. */
    @Test
    public void breadcrumbsAndAnrMonitorFeedTheReports() throws Exception {
        start();
        player.controller.pause().resume();
        Class.forName("net.zalvovan.crash.CrashReporter").getDeclaredMethod("logHandledException", Throwable.class)
                .invoke(null, new IllegalStateException("handled before the ANR"));
        awaitReport("exception");

        Thread.sleep(11000);    // the main thread handles nothing meanwhile
        JSONObject anr = awaitReport("anr");
        assertEquals("6", anr.getString("type"));
        assertTrue(anr.getString("exceptionDetail").startsWith("ANR : main thread not responding"));
        JSONArray breadcrumbs = anr.getJSONArray("breadcrumbs");
        assertTrue(breadcrumbs.toString(), contentsContain(breadcrumbs, "SESSION_START"));
        assertTrue(breadcrumbs.toString(), contentsContain(breadcrumbs, "MkActivity > onPause State"));
        assertTrue(breadcrumbs.toString(), contentsContain(breadcrumbs, "handled before the ANR"));
        assertTrue(breadcrumbs.toString(), contentsContain(breadcrumbs, "ANR_OCCURRED"));
        assertEquals(1, CrashApi.reports("anr").size());
    }
}
