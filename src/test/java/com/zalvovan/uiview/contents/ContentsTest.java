package com.zalvovan.uiview.contents;

import static com.zalvovan.unity.NMGWebViewUnityTest.close;
import static com.zalvovan.unity.NMGWebViewUnityTest.failed;
import static com.zalvovan.unity.NMGWebViewUnityTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.zalvovan.start.Player;
import com.zalvovan.start.WebViewPage;
import com.zalvovan.webview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Contents: the skip count (GMC2 skipCount, one more each sign-in) and do-not-show-today. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

    @Test
    public void skipCountAndDoNotShowToday() throws Throwable {
        Player player = Player.launch();
        player.backend.constants.put("skipCount", "1");
        try {
            player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
            player.play("NMGSessionUnity.nmg_session_signIn 2");
            // one sign-in is not past a skip count of 1; the in-game notice has no skip count
            assertEquals(-6501006, failed(player, "Notice", "{\"type\":\"intro\"}"));
            opened(player, "Notice", "{\"type\":\"ingame\"}");
            // a run link naming a game that isn't installed opens its store page
            player.run("page run://mkother?packageName=com.zalvovan.mkother");
            player.idle();
            assertEquals("market://details?id=com.zalvovan.mkother", shadowOf(player.activity()).getNextStartedActivity().getDataString());
            close(player);
            player.play("NMGSessionUnity.nmg_session_signIn 3");

            player.play("NMGWebViewUnity.nmg_webView_show Notice {\"type\":\"intro\"} {\"useNotShowToday\":true} 4");
            View box = WebViewPage.top(player).getRootView().findViewById(R.id.nm_webview_not_show_today_checkbox);
            assertTrue(box.isShown());
            box.performClick();
            player.idle();
            assertEquals(-6501005, failed(player, "Notice", "{\"type\":\"intro\"}"));
            // kept per content key (a common web view per URL)
            opened(player, "CommonWebView", "{\"param\":\"https://example.com/b\"}");
        } finally {
            player.backend.constants.put("skipCount", "0");
        }
    }
}
