package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NMGAppEventsUnityTest {
    private Player player;

    @Before
    public void setUp() throws Exception {
        player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGAppEventsUnity.nmg_appEvents_setDeepLinkDelegate 5");
        player.play("NMGAppEventsUnity.nmg_appEvents_setRewardDelegate 6");
    }

    /** Android hands nmmkglobal links to MkActivity; a reward link and a plain link reach their delegates. */
    @Test
    public void deepLinksReachDelegates() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("nmmkglobal://app.event.manager/purchase?resultCode=0"));
        ResolveInfo info = player.activity().getPackageManager().resolveActivity(view, 0);
        assertEquals("com.zalvovan.mk.MkActivity", info.activityInfo.name);

        player.play("deeplink nmmkglobal://app.event.manager/purchase?resultCode=0");
        assertEquals(1, player.lastMessages.size());
        assertEquals(6, new JSONObject(player.lastMessages.get(0)[2]).getInt("handlerNum"));

        player.play("deeplink nmmkglobal://app.event.manager/event?id=7");
        JSONObject link = new JSONObject(player.lastMessages.get(0)[2]);
        assertEquals(5, link.getInt("handlerNum"));
        assertEquals("nmmkglobal://app.event.manager/event?id=7", link.getString("uri"));
    }

    /** A purchase link with another result code rewards nothing and shows the failure dialog. */
    @Test
    public void failedPurchaseShowsDialog() {
        player.play("deeplink nmmkglobal://app.event.manager/purchase?resultCode=3");
        assertEquals(0, player.lastMessages.size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String failed = player.activity().getString(com.zalvovan.mkglobal.R.string.nm_failed_to_purchase);
        assertEquals(failed + "(3)", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }
}
