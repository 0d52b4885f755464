package com.zalvovan.unity;

import static com.zalvovan.unity.NMGWebViewUnityTest.answer;
import static com.zalvovan.unity.NMGWebViewUnityTest.failed;
import static com.zalvovan.unity.NMGWebViewUnityTest.opened;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zalvovan.start.Player;
import com.zalvovan.start.WebViewPage;
import com.zalvovan.webview.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** setConfig and close; a show before the session: failing at once, or waiting for GMC2 (Notice). */
@RunWith(RobolectricTestRunner.class)
public class NMGWebViewUnityConfigTest {

    @Test
    public void waitForSessionSetConfigAndClose() throws Exception {
        Player player = Player.launch();
        // No session: a content that does not wait fails at once, -(65 * 100000 + contentsCode * 1000) - 3
        assertEquals(-6508003, failed(player, "Coupon", "{}"));
        // Notice waits for GMC2: no answer yet, a second show is refused, the first runs once the session is initialized
        player.play("NMGWebViewUnity.nmg_webView_show Notice {\"type\":\"intro\"} {} 3");
        assertEquals(0, player.lastMessages.size());
        assertEquals(-6501009, failed(player, "Notice", "{\"type\":\"intro\"}"));
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 4");
        JSONObject queued = new JSONObject(player.lastMessages.get(1)[2]);
        assertEquals(3, queued.getInt("handlerNum"));
        assertEquals(-6501001, queued.getInt("resultCode"));   // not signed in
        // An unknown contents name: the bridge answers nothing
        player.play("NMGWebViewUnity.nmg_webView_show Unknown {} {} 5");
        assertEquals(0, player.lastMessages.size());

        player.play("NMGSessionUnity.nmg_session_signIn 6");
        player.play("NMGWebViewUnity.nmg_webView_setConfig Coupon {\"useTitleBar\":false,\"useControllerBar\":true}");
        player.play("NMGWebViewUnity.nmg_webView_setConfig CommonWebView {\"useTitleBar\":false}");
        opened(player, "Coupon", "{}");
        View root = WebViewPage.top(player).getRootView();
        assertEquals(View.GONE, root.findViewById(R.id.nm_webview_titlebar).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.nm_webview_controller).getVisibility());
        JSONObject closed = answer(player, "NMGWebViewUnity.nmg_webView_close");
        assertEquals(1, closed.getInt("webViewState"));
        assertEquals(0, closed.getInt("resultCode"));

        // CommonWebView takes no set config
        opened(player, "CommonWebView", "{\"param\":\"https://example.com/a\"}");
        root = WebViewPage.top(player).getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.nm_webview_titlebar).getVisibility());
    }
}
