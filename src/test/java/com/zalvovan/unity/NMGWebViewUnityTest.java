package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.start.Player;
import com.zalvovan.start.WebViewPage;
import com.zalvovan.uiview.WebViewResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.WebViewApi;

/** Every content through nmg_webView_show: the URL each builds from the GMC2 constants, and the contents' own failures. */
@RunWith(RobolectricTestRunner.class)
public class NMGWebViewUnityTest {

    /** Plays a line and gives the one Unity answer it got. */
    public static JSONObject answer(Player player, String line) throws Exception {
        player.play(line);
        assertEquals(line, 1, player.lastMessages.size());
        return new JSONObject(player.lastMessages.get(0)[2]);
    }

    /** Shows a content, checks it opened and gives the URL its web view loaded. */
    public static String opened(Player player, String content, String data) throws Exception {
        JSONObject message = answer(player, "NMGWebViewUnity.nmg_webView_show " + content + " " + data + " {} 7");
        assertEquals(content + " " + message, 0, message.getInt("webViewState"));
        return shadowOf(WebViewPage.top(player)).getLastLoadedUrl();
    }

    public static int failed(Player player, String content, String data) throws Exception {
        JSONObject message = answer(player, "NMGWebViewUnity.nmg_webView_show " + content + " " + data + " {} 8");
        assertEquals(message.toString(), 2, message.getInt("webViewState"));
        return message.getInt("resultCode");
    }

    public static Player signedIn() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        return player;
    }

    public static void close(Player player) throws Exception {
        assertEquals(1, answer(player, "NMGWebViewUnity.nmg_webView_close").getInt("webViewState"));
    }

    @Test
    public void contentsAskingTheServers() throws Exception {
        Player player = signedIn();
        String url = player.backend.url();

        assertEquals(url + "/notice/mkglobal/list", opened(player, "Notice", "{\"type\":\"intro\"}"));
        close(player);
        assertEquals(url + "/promotion/banner/201", opened(player, "Promotion", "{\"type\":\"event\"}"));
        close(player);
        assertTrue(opened(player, "Forum", "{\"type\":\"official\"}").startsWith(url + "/oven?redirect_url="
                + android.net.Uri.encode(url + "/forum/web/mkglobalcafe") + "&callType=0"));
        close(player);
        assertEquals(url + "/channelconnect/channelreward?gameCode=mkglobal&playerId=" + NMGSessionUnity.nmg_session_getPlayerId()
                + "&localeCode=en_US&os=AOS", opened(player, "ChannelConnect", "{\"type\":\"default\"}"));
        close(player);

        // Nothing to show: the content's own codes
        WebViewApi.notices.get("mkglobal").clear();
        assertEquals(WebViewResult.RESULT_CODE_NOTICE_EMPTY, failed(player, "Notice", "{\"type\":\"intro\"}"));
        assertEquals(-6509101, failed(player, "Promotion", "{\"type\":\"etc\"}"));
        WebViewApi.forumNotices.put("mkglobal", false);
        assertEquals(-6504107, failed(player, "Forum", "{\"type\":\"intro\"}"));
    }

    @Test
    public void pageContents() throws Exception {
        Player player = signedIn();
        String url = player.backend.url();

        assertEquals("https://example.com/a", opened(player, "CommonWebView", "{\"param\":\"https://example.com/a\"}"));
        close(player);
        assertEquals(url + "/coupon/coupon/events", opened(player, "Coupon", "{}"));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://zalvovan.com").contains("channelingCode=100"));
        close(player);
        assertTrue(opened(player, "CustomerSupport", "{\"type\":\"inquiryHistory\"}").startsWith(url + "/cs?urlparam=myList&gameCode=mkglobal"));
        close(player);
        assertEquals(url + "/guide/mkglobal#cont/m1", opened(player, "GameGuide", "{\"param\":\"m1\"}"));
        close(player);
        assertEquals(url + "/selfcert/s3/mobileSelfAuth", opened(player, "SelfCertification", "{}"));
        // closed before the page reports completion: canceled
        assertEquals(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED,
                answer(player, "NMGWebViewUnity.nmg_webView_close").getInt("resultCode"));
    }
}
