// "follow <url>": the page shown in the web view follows a link or sends a form to url, a page of the backend stand-in
// (read over HTTP as the web view would read it); when that page goes on at once to another link (meta refresh), the
// web view goes there too and its client decides, e.g. the sign-in pages' result links nm<gameCode>://nmwebview/authenticate?...
package com.zalvovan.start;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PageLink {
    private static final Pattern REFRESH = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]*)\"");

    private PageLink() {
    }

    /** Gives the link the page went on to, or the page itself when it stays. */
    static Object follow(Player player, String rest) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(rest.trim()).openConnection();
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher refresh = REFRESH.matcher(page);
        if (!refresh.find()) return page;
        String next = refresh.group(1).replace("&quot;", "\"").replace("&amp;", "&");
        WebViewPage.navigate(player, next);
        return next;
    }
}
