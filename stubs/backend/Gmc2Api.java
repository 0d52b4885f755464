// Stand-in for the game's backend servers: the GMC2 constants server (gmc2 v4).
// Every URL constant points back at the stand-in; the client reads them in base/PlatformDetails.kt.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Gmc2Api {
    public static final String CONSTANTS = "/gmc2/v4/constants/{serviceCode}/versions/{version}";
    /** errorCode of an answer whose constants did not change since the client's checksum. */
    public static final int UNCHANGED = 10002;

    private Gmc2Api() {
    }

    static void register(Backend b) {
        String url = b.url();
        Map<String, String> c = b.constants;
        c.put("authUrl", url + "/auth");
        c.put("secureLogUrl", url + "/log");
        c.put("logContextUrl", url + "/logcontext-api");
        c.put("logUrl", url + "/gamelog");
        c.put("pushUrl", url + "/push");
        c.put("columbusPushUrl", url + "/columbus");
        c.put("noticeUrl", url + "/notice");
        c.put("webviewUrl", url + "/webview");
        c.put("promotionUrl", url + "/promotion");
        c.put("forumUrl", url + "/forum");
        c.put("couponUrl", url + "/coupon");
        c.put("customerSupportUrl", url + "/cs");
        c.put("consultUrl", url + "/cs");   // the name CustomerSupport.kt reads
        c.put("gameGuideUrl", url + "/guide");
        c.put("reviewUrl", url + "/review");
        c.put("reviewInfoUrl", url + "/reviewinfo");
        c.put("gatewayUrl", url);
        c.put("emailAuthUrl", url + "/emailauth");           // sign-in channels: e-mail auth pages and token
        c.put("signInWithAppleViewUrl", url + "/siwa");      // sign-in channels: Sign in with Apple page
        c.put("termsUrl", url + "/terms");
        c.put("iapUrl", url + "/iap");
        c.put("appstoreUrl", url + "/appstore");
        // not URLs (log.impl)
        c.put("useDietGameLog", "true");
        c.put("useDietPlatformLog", "true");
        c.put("originGameLog", "1-2");
        c.put("originPlatformLog", "1-2");
        c.put("saveLogMaxSize", "100");
        c.put("mid", "1");
        // latencyUrl is left out on purpose: HttpAsyncTask swallows answers from its host.

        b.route("GET", CONSTANTS, r -> {
            String checksum = checksum(b.constants);
            boolean same = checksum.equals(r.query("checksum"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("geoIp", Map.of("isoCity", "Seoul"));
            data.put("geolocation", "KR");
            data.put("clientIp", r.clientIp);
            data.put("checksum", checksum);
            if (!same) data.put("constants", new TreeMap<>(b.constants));
            r.note("errorCode", same ? UNCHANGED : 0);
            return Backend.Response.json(Backend.result(same ? UNCHANGED : 0, "", data));
        });
    }

    /** Hex SHA-1 of the constants' JSON text. */
    public static String checksum(Map<String, String> constants) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1")
                    .digest(Backend.json(new TreeMap<>(constants)).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : sha) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
