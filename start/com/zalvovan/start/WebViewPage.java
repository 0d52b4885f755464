// The page side of the web views for the start and the tests: what a page shown in a web view would do.
// Robolectric's WebView loads nothing, so these line verbs stand in for the page:
//   page <url>                       the page navigates to url (a link or location.href): the web view's client decides
//   js <bridge>.<method> <args...>   page script calls the JavaScript interface, e.g. js native.postMessage {"method":...}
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class WebViewPage {
    static {
        Player.verbs.put("page", (player, rest) -> navigate(player, rest.trim()));
        Player.verbs.putIfAbsent("js", (player, rest) -> script(player, rest));
    }

    private WebViewPage() {
    }

    /** Registers the verbs and the cookie manager; Player.launch calls it. */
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
        WebView web = top(player, null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(web, url)) return true;
        web.loadUrl(url);
        return false;
    }

    /** Page script calls bridge.method(args) on the top web view that has that JavaScript interface. */
    public static Object script(Player player, String rest) throws Exception {
        List<String> args = Player.args(rest);
        String target = args.remove(0);
        int dot = target.indexOf('.');
        WebView web = top(player, target.substring(0, dot));
        Object bridge = shadowOf(web).getJavascriptInterface(target.substring(0, dot));
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(target.substring(dot + 1)) && m.getParameterCount() == args.size()) {
                return m.invoke(bridge, args.toArray());
            }
        }
        throw new IllegalArgumentException("no method " + target);
    }

    /** The last visible web view of the showing dialogs (or the activity), with the bridge when one is named. */
    static WebView top(Player player, String bridge) {
        List<WebView> webs = new ArrayList<>();
        find(player.activity().getWindow().getDecorView(), webs);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) find(dialog.getWindow().getDecorView(), webs);
        }
        for (int i = webs.size() - 1; i >= 0; i--) {
            WebView web = webs.get(i);
            if (web.getVisibility() == View.VISIBLE && (bridge == null || shadowOf(web).getJavascriptInterface(bridge) != null)) return web;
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
