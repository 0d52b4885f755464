package com.zalvovan.mk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalvovan.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start: MkActivity runs with the SDK; layout changes and activity results reach Unity. */
@RunWith(RobolectricTestRunner.class)
public class MkActivityTest {

    @Test
    public void start() throws Exception {
        Player player = Player.launch();
        MkActivity activity = (MkActivity) player.activity();
        assertEquals("com.zalvovan.mkglobal", activity.getPackageName());
        assertTrue(com.unity3d.player.UnityPlayer.currentActivity == activity);

        activity.onWindowFocusChanged(true);
        View decor = activity.getWindow().getDecorView();
        decor.layout(0, 0, 1080, 1920);
        player.idle();
        String[] resolution = player.newMessages().get(0);
        assertEquals("ReceiveDeviceResolutionChange", resolution[1]);
        assertEquals("1080;1920", resolution[2]);

        activity.onActivityResult(7, 0, null);
        String[] error = player.newMessages().get(0);
        assertEquals("ReceiveErrorMessage", error[1]);
        assertEquals("onActivityResult requestCode = 7 resultCode = 0", error[2]);
    }
}
