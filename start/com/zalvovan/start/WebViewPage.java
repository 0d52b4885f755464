// The page side of the web views for the start and the tests: what a page shown in a web view would do.
// Robolectric's WebView loads nothing, so this line verb stands in for the page (page script is Player's "js" verb):
//   page <url>   the page navigates to url (a link or location.href): the web view's client decides
// install() also gives WebView's CookieManager Chromium's answer (null) for a URL it cannot parse.
package com.zalvovan.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public final class WebViewPage {
    static {
        Player.verbs.put("page", (player, rest) -> navigate(player, rest.trim()));
    }

    private WebViewPage() {
    }

    /** Registers the verb and the cookie manager; Player.launch calls it. */
    public static void install() {
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new LenientCookieManager());
    }

    /** Chromium answers null for a URL it cannot parse; Robolectric's cookie store throws. */
    static final class LenientCookieManager extends RoboCookieManager {
        @Override
        public String getCookie(String url) {
            try {
                return super.getCookie(url);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /** The page of the top web view navigates to url; gives true when the web view's client took it over. */
    public static boolean navigate(Player player, String url) {
        WebView web = top(player);
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(web, url)) return true;
        web.loadUrl(url);
        return false;
    }

    /** The last visible web view of the showing dialogs (or the activity). */
    public static WebView top(Player player) {
        List<WebView> webs = new ArrayList<>();
        find(player.activity().getWindow().getDecorView(), webs);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) find(dialog.getWindow().getDecorView(), webs);
        }
        for (int i = webs.size() - 1; i >= 0; i--) {
            WebView web = webs.get(i);
            if (web.getVisibility() == View.VISIBLE) return web;
        }
        throw new IllegalStateException("no web view is showing");
    }

    private static void find(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
