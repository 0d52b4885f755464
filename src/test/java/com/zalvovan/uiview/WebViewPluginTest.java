package com.zalvovan.uiview;

import static com.zalvovan.unity.NMGWebViewUnityTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.zalvovan.start.Player;
import com.zalvovan.start.WebViewPage;
import com.zalvovan.uiview.internal.WebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Deep links nm<game>://<contents>/show and /close through the Contents registry. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {

    @Test
    public void deepLinksToContents() throws Exception {
        Player player = signedIn();
        player.play("deeplink nmmkglobal://notice/show?location=10002");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog);
        assertEquals(player.backend.url() + "/notice/mkglobal/list", shadowOf(WebViewPage.top(player)).getLastLoadedUrl());
        player.play("deeplink nmmkglobal://notice/close");
        assertFalse(dialog.isShowing());

        player.play("deeplink nmmkglobal://coupon/show?location=1");
        assertEquals("An unexpected error occurred. [-6508007]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
