// Stand-in for the game review server ({reviewUrl}/v2/goodReview, uiview/gamereview/GameReviewNetwork.java):
// GET gives the good-review information of the game for a player (title, texts, market URL, the background image
// it also serves, a campaign version), POST gives the review reward once per player; a player already rewarded
// gets ALREADY_REWARDED from both. The gameToken header must be the token AuthApi issued to the player (userKey).
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class ReviewApi {
    public static final String GOOD_REVIEW = "/review/v2/goodReview";
    public static final String BACKGROUND = "/review/v2/goodReview/background.png";
    /** errorCode for a player who has had the review reward. */
    public static final int ALREADY_REWARDED = 1002;
    /** The review campaign's version; the client keeps its review status per version. */
    public static final long VERSION = 1;

    /** userKey (player id) → reward code given. */
    public static final Map<String, String> rewards = new ConcurrentHashMap<>();
    private static final AtomicInteger rewardCount = new AtomicInteger();

    private ReviewApi() {
    }

    static void register(Backend b) {
        b.route("GET", GOOD_REVIEW, r -> {
            Backend.Response error = check(r, r.query);
            if (error != null) return error;
            String userKey = r.query("userKey");
            if (rewards.containsKey(userKey)) return rewarded(r);
            String game = r.query("serviceCode");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("version", VERSION);
            data.put("locale", "en_US");
            data.put("bgImgUrl", b.url() + BACKGROUND);
            data.put("title", "Enjoying " + game + "?");
            data.put("description", "Rate " + game + " on the store\\nand get a reward.");
            data.put("marketUrl", "market://details?id=com.zalvovan." + game);
            data.put("buttonMarket", "Rate now");
            data.put("buttonOpinion", "Send opinion");
            data.put("buttonLater1", "Later");
            data.put("rewardTitle", "Thank you!");
            data.put("rewardDesc", "Your reward is in the mailbox.");
            data.put("buttonClose", "Close");
            r.note("errorCode", 0);
            return Backend.Response.json(Backend.result(0, "", data));
        });

        b.route("POST", GOOD_REVIEW, r -> {
            Map<String, String> form = form(r.text());
            Backend.Response error = check(r, form);
            if (error != null) return error;
            String userKey = form.get("userKey");
            String code = "GR-" + form.get("serviceCode") + "-" + (rewardCount.get() + 1);
            if (rewards.putIfAbsent(userKey, code) != null) return rewarded(r);
            rewardCount.incrementAndGet();
            r.note("rewardCode", code);
            return Backend.Response.json(Backend.result(0, "", Map.of("rewardCode", code)));
        });

        b.route("GET", BACKGROUND, r -> new Backend.Response(200, "image/png", png()));
    }

    /** Channel 100, a game code and the player's own token; else an error answer. */
    private static Backend.Response check(Backend.Request r, Map<String, String> params) {
        AuthApi.Player player = AuthApi.find(params.get("userKey"));
        String token = r.header("gameToken");
        if (player == null || token == null || !player.tokens.containsValue(token)) {
            r.note("token", "invalid");
            return Backend.Response.json(401, Backend.result(401, "invalid game token", null));
        }
        if (!"100".equals(params.get("channelCode")) || params.get("serviceCode") == null || params.get("serviceCode").isEmpty()) {
            r.note("params", "invalid");
            return Backend.Response.json(400, Backend.result(400, "channelCode 100 and serviceCode are required", null));
        }
        return null;
    }

    private static Backend.Response rewarded(Backend.Request r) {
        r.note("errorCode", ALREADY_REWARDED);
        return Backend.Response.json(Backend.result(ALREADY_REWARDED, "already rewarded", null));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A small two-colour PNG for the dialog's background. */
    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) image.setRGB(x, y, x < 4 ? 0xFFCC00 : 0x3366FF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
