// The program's start: MkActivity under Robolectric as the Android host, the backend stand-in running,
// and the Unity stand-in playing the file of C# calls named by the system property "calls".
// mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=examples/session.calls
package com.zalvovan.start;

import android.provider.Settings;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    @Test
    public void start() throws Exception {
        String calls = System.getProperty("calls", "");
        Assume.assumeFalse("no calls file: add -Dcalls=FILE", calls.isBlank());
        List<String> lines = Files.readAllLines(Path.of(calls), StandardCharsets.UTF_8);

        // As on a device, the install has an Android ID, a random 64-bit hex value (the tests give their own where they need one)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new Random().nextLong()));
        Player player = Player.launch();
        System.out.println("backend: " + player.backend.url());
        System.out.print("> start " + Player.ACTIVITY + "\n" + player.collect());
        for (String line : lines) {
            String report = player.play(line);
            if (!report.isEmpty()) System.out.print(report);
        }
    }
}
