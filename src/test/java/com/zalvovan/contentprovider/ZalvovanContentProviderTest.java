package com.zalvovan.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ZalvovanContentProviderTest {
    /** The QA provider answers its insert paths: SDK version, configuration set/get/reset, trace log get/reset. */
    @Test
    public void insertPaths() throws Exception {
        Player player = Player.launch();
        String version = decode(insert("/sdkVersion/get"));
        assertTrue(version, version.startsWith("netmarbles:4.8.1.3\ngameCode:mkglobal\npackageName:com.zalvovan.mkglobal"));

        assertEquals("Fail. cause of data is wrong : zone=dev", insert("/configuration/set?zone=dev").toString());
        assertEquals("Success", insert("/configuration/set?zone=dev&useLog=true&useTraceLog=true").toString());
        String configuration = decode(insert("/configuration/get"));
        assertTrue(configuration, configuration.contains("gameCode=mkglobal"));
        assertTrue(configuration, configuration.endsWith("at custom configuration\n\nzone=dev\nuseLog=true\nuseTraceLog=true"));

        // the custom configuration applies at the next start: trace log on
        ConfigurationImpl.getInstance().checkDynamicConfiguration();
        player.play("log.NMGLogUnity.nmg_commonLog_sendGameLog 104 1 \"1\" {}");
        assertTrue(decode(insert("/traceLog/get")).contains("[API Called] void CommonLog.sendGameLog()"));
        assertEquals("Success", insert("/traceLog/reset").toString());
        assertEquals("", decode(insert("/traceLog/get")));

        assertEquals("Success", insert("/configuration/reset").toString());
        assertFalse(decode(insert("/configuration/get")).contains("custom"));
        com.zalvovan.Log.useTraceLog = false;
    }

    private static Uri insert(String path) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://com.zalvovan.mkglobal.zalvovancontentprovider" + path), null);
    }

    private static String decode(Uri uri) {
        return new String(Base64.decode(uri.toString(), Base64.DEFAULT));
    }
}
