package com.zalvovan.uiview.internal.webkit;

import static com.zalvovan.unity.NMGWebViewUnityTest.answer;
import static com.zalvovan.unity.NMGWebViewUnityTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.zalvovan.start.Player;
import com.zalvovan.start.WebViewPage;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What a page does: the JS bridge native.postMessage, links nm<game>://nmwebview/reward and /run (run or install a game). */
@RunWith(RobolectricTestRunner.class)
public class NMWebViewClientTest {

    @Test
    public void pageLinksAndJavaScriptBridge() throws Throwable {
        Player player = signedIn();
        player.play("NMGWebViewUnity.nmg_webView_show CommonWebView {\"param\":\"https://example.com/a\"} {\"userData\":{\"k\":\"v\",\"q\":\"Bob's\"}} 3");

        player.play("js native.postMessage {\"method\":\"getSDKValue\",\"param\":[\"playerID\",\"NMGameCode\"],\"callback\":\"cb\"}");
        String js = shadowOf(WebViewPage.top(player)).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:cb(\""));
        JSONObject result = new JSONObject((String) new JSONTokener(js.substring("javascript:cb(".length())).nextValue()).getJSONObject("result");
        assertEquals(com.zalvovan.unity.NMGSessionUnity.nmg_session_getPlayerId(), result.getString("playerID"));
        assertEquals("mkglobal", result.getString("NMGameCode"));
        player.play("js native.postMessage {\"method\":\"getClientValue\",\"param\":\"k\",\"callback\":\"cb\"}");
        assertTrue(shadowOf(WebViewPage.top(player)).getLastLoadedUrl().contains("\\\"result\\\":{\\\"k\\\":\\\"v\\\"}"));
        // a value with an apostrophe reaches the page whole
        player.play("js native.postMessage {\"method\":\"getClientValue\",\"param\":\"q\",\"callback\":\"cb\"}");
        js = shadowOf(WebViewPage.top(player)).getLastLoadedUrl();
        assertEquals("Bob's", new JSONObject((String) new JSONTokener(js.substring("javascript:cb(".length())).nextValue()).getJSONObject("result").getString("q"));

        assertEquals(3, answer(player, "page nmmkglobal://nmwebview/reward").getInt("webViewState"));

        // an intent link opens its app as a browser would
        player.run("page intent://open#Intent;scheme=mkother;package=com.zalvovan.mkother;end");
        player.idle();
        Intent app = shadowOf(player.activity()).getNextStartedActivity();
        assertEquals("com.zalvovan.mkother", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

        // run another game: not installed -> its store page; installed -> the start-game dialog
        player.run("page nmmkglobal://nmwebview/run?gamecode=mkother");
        player.idle();
        Intent market = shadowOf(player.activity()).getNextStartedActivity();
        assertEquals("market://details?id=com.zalvovan.mkother", market.getDataString());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.zalvovan.mkother";
        shadowOf(player.activity().getPackageManager()).installPackage(other);
        player.play("page nmmkglobal://nmwebview/run?gamecode=mkother");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(ask.findViewById(com.zalvovan.webview.R.id.dialog_message_text).isShown());
    }
}
