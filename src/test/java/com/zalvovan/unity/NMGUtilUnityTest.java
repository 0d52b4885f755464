package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.zalvovan.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** Util: time zone as GMT+hh:mm and the device key (Android ID). */
@RunWith(RobolectricTestRunner.class)
public class NMGUtilUnityTest {

    @Test
    public void timeZoneAndDeviceKey() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        assertEquals("GMT+09:00", NMGUtilUnity.nmg_util_getTimeZone());
        Settings.Secure.putString(player.activity().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", NMGUtilUnity.nmg_util_getNMDeviceKey());
    }
}
