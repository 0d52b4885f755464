package com.n2.backgrounddownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.DownloadApi;

import com.zalvovan.start.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadJobServiceTest {
    private Player player;
    private final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        player = Player.launch();
        DownloadJobServiceTest.call("ClearData");
        DownloadJobService.SetFinishDownloadCallback((fileName, count, failed) -> {
            synchronized (finished) {
                finished.add(fileName + " " + failed);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.backend.settings.clear();
        call("ClearData");
    }

    /** Two files, one missing; the job downloads them into the app's storage and calls back. */
    @Test
    public void downloadsFiles() throws Exception {
        int ok = (int) call("CreateDownload", player.backend.url() + "/files/asset1.bundle", "assets/asset1.bundle");
        int missing = (int) call("CreateDownload", player.backend.url() + "/files/nothing.bundle", "assets/nothing.bundle");
        assertEquals(1, call("StartJobScheduler"));
        assertEquals(1, player.runJobs());
        waitUntilFinished(ok, missing);

        assertEquals(2, call("GetDownloadStatus", ok));
        assertEquals(1.0f, (float) call("GetDownloadProgress", ok), 0f);
        File file = new File(player.activity().getFilesDir(), "assets/asset1.bundle");
        assertArrayEquals(DownloadApi.files.get("asset1.bundle"), Files.readAllBytes(file.toPath()));
        assertEquals(3, call("GetDownloadStatus", missing));
        assertTrue((String) call("GetDownloadError", missing), ((String) call("GetDownloadError", missing)).startsWith("HTTP 404"));
        assertEquals(1, DownloadJobService.GetConnectivityStatus());
        waitFor(() -> finished.contains("assets/nothing.bundle 1"));
    }

    /** A server error is retried three times, then the download fails. */
    @Test
    public void retriesUpToLimit() throws Exception {
        player.backend.settings.put("errorCode GET " + DownloadApi.FILE, "503 503");
        int before = player.backend.served();
        int index = (int) call("CreateDownload", player.backend.url() + "/files/asset2.bundle", "assets/asset2.bundle");
        call("StartJobScheduler");
        player.runJobs();
        waitUntilFinished(index);

        assertEquals(3, call("GetDownloadStatus", index));
        assertTrue(((String) call("GetDownloadError", index)).startsWith("HTTP 503"));
        assertEquals(4, player.backend.served() - before);
    }

    private static void waitUntilFinished(int... indexes) throws Exception {
        waitFor(() -> {
            for (int i : indexes) {
                if ((int) call("GetDownloadStatus", i) < 2 || (int) call("GetDownloadStatus", i) == 4) return false;
            }
            return true;
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Calls a static of DownloadJobService as C# does through JNI (most are private). */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : DownloadJobService.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
