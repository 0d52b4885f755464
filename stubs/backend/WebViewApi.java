// Stand-in for the servers the web-view contents call before they open a page: notice count, promotion banners,
// forum cafe ids and intro notice, channel-connect reward status, game info for run/install, and the pages
// themselves (tiny HTML). Field names follow uiview/contents/*.kt, contents/internal/**/*.kt and
// uiview/internal/util/DialogUtil.kt. Its GMC2 constants point every web-view URL key back at the stand-in.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class WebViewApi {
    /** A promotion banner (one web view of a promotion location). */
    public static final class Banner {
        public final int seq;
        public final int location;
        public final int priority;
        public final String type;   // IMAGE, HTML, LINK, PURCHASE
        public final boolean todayEnable;

        public Banner(int seq, int location, int priority, String type, boolean todayEnable) {
            this.seq = seq;
            this.location = location;
            this.priority = priority;
            this.type = type;
            this.todayEnable = todayEnable;
        }
    }

    /** gameCode → notice titles; getNoticeCount answers their number. */
    public static final Map<String, List<String>> notices = new ConcurrentHashMap<>();
    /** The promotion banners of every location. */
    public static final List<Banner> banners = new CopyOnWriteArrayList<>();
    /** gameCode → official forum cafe id. */
    public static final Map<String, String> cafes = new ConcurrentHashMap<>();
    /** gameCode → whether the forum has an intro notice. */
    public static final Map<String, Boolean> forumNotices = new ConcurrentHashMap<>();
    /** Channels that give a channel-connect reward. */
    public static final List<String> rewardChannels = new CopyOnWriteArrayList<>();
    /** gameCode → Google Play package, for run/install another game. */
    public static final Map<String, String> games = new ConcurrentHashMap<>();

    private WebViewApi() {
    }

    static void register(Backend b) {
        String url = b.url();
        Map<String, String> c = b.constants;
        c.put("noticeUrl", url + "/notice");
        c.put("webviewUrl", url + "/webview");
        c.put("promotionUrl", url + "/promotion");
        c.put("couponUrl", url + "/coupon");
        c.put("consultUrl", url + "/cs");
        c.put("gameGuideUrl", url + "/guide");
        c.put("forumServerUrl", url + "/forum");
        c.put("forumApiUrl", url + "/forumapi");
        c.put("forumWebViewUrl", url + "/forum/web");
        c.put("ovenUrl", url + "/oven");
        c.put("forumIntroEnable", "true");
        c.put("channel_connect_url", url + "/channelconnect");
        c.put("channelViewConf", "{\"defaultPopupEnable\":true,\"guestPopupEnable\":true,\"maxDefaultPopupCount\":3}");
        c.put("selfCertificationUrl", url + "/selfcert");
        c.put("gameInfoUrl", url + "/gameinfo");
        // skip intro web views only before the first sign-in
        c.put("skipCount", "0");

        notices.clear();
        notices.put("mkglobal", new CopyOnWriteArrayList<>(List.of("Update 1.2", "Server maintenance")));
        banners.clear();
        banners.addAll(List.of(
                new Banner(101, 1, 1, "IMAGE", true),
                new Banner(102, 1, 2, "HTML", true),
                new Banner(201, 2, 1, "LINK", false),
                new Banner(801, 801, 1, "IMAGE", false)));
        cafes.clear();
        cafes.put("mkglobal", "mkglobalcafe");
        forumNotices.clear();
        forumNotices.put("mkglobal", true);
        rewardChannels.clear();
        rewardChannels.addAll(List.of("facebook", "google", "apple"));
        games.clear();
        games.put("mkglobal", "com.zalvovan.mkglobal");
        games.put("mkother", "com.zalvovan.mkother");

        // Notice.kt: rtnCode 0 / -1 are answers, totalCount the number of notices
        b.route("POST", "/webview/mobileNotice/{gameCode}/getNoticeCount", r -> {
            Map<String, String> form = form(r.text());
            Map<String, Object> answer = new LinkedHashMap<>();
            List<String> list = notices.get(r.param("gameCode"));
            if (form.get("marketType") == null || form.get("marketType").isEmpty()) {
                answer.put("rtnCode", -2);
                answer.put("rtnMsg", "marketType is required");
            } else {
                answer.put("rtnCode", list == null ? -1 : 0);
                answer.put("totalCount", list == null ? 0 : list.size());
            }
            r.note("rtnCode", answer.get("rtnCode"));
            r.note("totalCount", answer.get("totalCount"));
            return Backend.Response.json(answer);
        });
        b.route("GET", "/notice/{gameCode}/list", r -> page("Notices of " + r.param("gameCode"), notices.get(r.param("gameCode"))));

        // PromotionNetwork.kt / PromotionData.kt: the banners of the asked location (all when none is asked)
        b.route("POST", "/promotion/v1", r -> {
            if (r.header("GameCode") == null || r.header("GameCode").isEmpty()) {
                return Backend.Response.json(Backend.result(400, "GameCode header is required", null));
            }
            org.json.JSONObject body = new org.json.JSONObject(r.text());
            Integer location = body.has("location") ? body.optInt("location") : null;
            List<Map<String, Object>> webviews = new ArrayList<>();
            for (Banner banner : banners) {
                if (location != null && banner.location != location) continue;
                Map<String, Object> w = new LinkedHashMap<>();
                w.put("seq", banner.seq);
                w.put("location", banner.location);
                w.put("url", url + "/promotion/banner/" + banner.seq);
                w.put("priority", banner.priority);
                w.put("exposureType", "PID");
                w.put("todayEnable", banner.todayEnable);
                w.put("type", banner.type);
                w.put("endDateTime", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7));
                webviews.add(w);
            }
            Map<String, Object> promotion = new LinkedHashMap<>();
            promotion.put("exposedDate", System.currentTimeMillis());
            promotion.put("useDim", true);
            if (!webviews.isEmpty()) promotion.put("webviews", webviews);   // no banners: no array
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("errorCode", 0);
            answer.put("errorMessage", "");
            answer.put("promotion", promotion);
            r.note("location", location);
            r.note("webviews", webviews.size());
            return Backend.Response.json(answer);
        });
        b.route("GET", "/promotion/banner/{seq}", r -> page("Banner " + r.param("seq"), null));

        // ForumNetwork.kt: the official cafe of the game, for a signed-in player (Cookie NMPlayerID / NMGameToken)
        b.route("GET", "/forum/cafe/officialCafeId", r -> {
            Map<String, String> cookie = cookies(r.header("Cookie"));
            Map<String, Object> answer = new LinkedHashMap<>();
            String cafeId = cafes.get(String.valueOf(cookie.get("NMGameCode")));
            if (!signedIn(cookie.get("NMPlayerID"), cookie.get("NMGameToken"))) {
                answer.put("resultCode", "INVALID_TOKEN");
                answer.put("resultMessage", "not signed in");
            } else if (cafeId == null) {
                answer.put("resultCode", "NOT_FOUND");
                answer.put("resultMessage", "no cafe for " + cookie.get("NMGameCode"));
            } else {
                answer.put("resultCode", "SUCCESS");
                answer.put("cafeId", cafeId);
            }
            r.note("resultCode", answer.get("resultCode"));
            return Backend.Response.json(answer);
        });
        b.route("GET", "/forumapi/api/game/{gameCode}/information/exist", r -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            String cafeId = cafes.get(r.param("gameCode"));
            answer.put("code", cafeId == null ? 404 : 0);
            answer.put("exist", cafeId != null && forumNotices.getOrDefault(r.param("gameCode"), false));
            answer.put("cafeId", cafeId == null ? "" : cafeId);
            r.note("exist", answer.get("exist"));
            return Backend.Response.json(answer);
        });
        b.route("GET", "/forum/web/{cafeId}", r -> page("Forum " + r.param("cafeId"), null));
        b.route("GET", "/oven", r -> page("Forum sign-in, then " + r.query("redirect_url"), null));

        // ChannelConnect.kt: one reward per channel, received ("R") once that channel is connected
        b.route("GET", "/channelconnect/channelreward/status", r -> {
            if (r.query("playerId") == null || r.query("playerId").isEmpty()) {
                return Backend.Response.json(Backend.result(1, "playerId is required", null));
            }
            List<String> connected = r.query("channels") == null ? List.of() : Arrays.asList(r.query("channels").split(","));
            List<Map<String, Object>> rewards = new ArrayList<>();
            for (String channel : rewardChannels) {
                Map<String, Object> reward = new LinkedHashMap<>();
                reward.put("channel", channel);
                reward.put("status", connected.contains(channel) ? "R" : "N");
                rewards.add(reward);
            }
            return Backend.Response.json(Backend.result(0, "", Map.of("channelRewards", rewards)));
        });
        b.route("GET", "/channelconnect/channelreward", r -> page("Connect a channel, get a reward", rewardChannels));

        // SelfCertification.kt posts gameCode, gameToken, playerId; the page ends on .../catchMobileSelfAuthComplete
        b.route("POST", "/selfcert/s3/mobileSelfAuth", r -> {
            Map<String, String> form = form(r.text());
            boolean ok = signedIn(form.get("playerId"), form.get("gameToken"));
            r.note("signedIn", ok);
            return page("Self certification", List.of(ok ? "catchMobileSelfAuthComplete" : "catchMobileSelfAuthError"));
        });

        b.route("GET", "/coupon/coupon/events", r -> page("Coupon events", null));
        b.route("GET", "/cs", r -> page("Customer support: " + r.query("urlparam"), null));
        b.route("GET", "/guide/{gameCode}", r -> page("Game guide of " + r.param("gameCode"), null));

        // DialogUtil.kt: games[0].packageName.<market>Package / googlePackage, games[0].appStores[]
        b.route("GET", "/gameinfo/extend", r -> {
            String packageName = games.get(String.valueOf(r.query("gameCode")));
            List<Map<String, Object>> list = new ArrayList<>();
            if (packageName != null) {
                Map<String, Object> game = new LinkedHashMap<>();
                game.put("gameCode", r.query("gameCode"));
                game.put("packageName", Map.of("googlePackage", packageName));
                game.put("appStores", List.of(Map.of("appStoreType", "googleMobile",
                        "appStoreUrl", "market://details?id=" + packageName)));
                list.add(game);
            }
            r.note("games", list.size());
            return Backend.Response.json(Map.of("games", list));
        });
    }

    /** True when the token is one the sign-in stand-in issued to this player. */
    private static boolean signedIn(String playerId, String token) {
        AuthApi.Player player = playerId == null ? null : AuthApi.find(playerId);
        return player != null && token != null && player.tokens.containsValue(token);
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> map = new LinkedHashMap<>();
        if (header == null) return map;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return map;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(java.net.URLDecoder.decode(pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Backend.Response page(String title, List<String> items) {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(title).append("</h1>");
        if (items != null) {
            html.append("<ul>");
            for (String item : items) html.append("<li>").append(item).append("</li>");
            html.append("</ul>");
        }
        html.append("</body></html>");
        return new Backend.Response(200, "text/html; charset=utf-8", html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
