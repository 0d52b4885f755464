// Stand-in for the game's backend servers: the legacy OTP endpoints of {authUrl} (network/SessionNetwork.java).
// A signed-in player issues an OTP of the requested length that lives for the requested seconds; another device
// reads it and copies the player with it. Each use is kept as a history entry of the OTP's player.
// An unknown or expired OTP is an error and counts as a failure of the asking player; MAX_FAILS failures
// shut that player out for RESTRICT_SECONDS (failCount / retryDateTime, read by core/SessionImpl.java).
// Answers are HTTP 200 with errorCode, as HttpAsyncTask drops the body of other statuses.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OtpApi {
    public static final int MAX_FAILS = 5;
    public static final int RESTRICT_SECONDS = 600;

    /** An issued OTP. */
    static final class Otp {
        final String code;
        final String playerId;
        final long expiresAt;

        Otp(String code, String playerId, long expiresAt) {
            this.code = code;
            this.playerId = playerId;
            this.expiresAt = expiresAt;
        }
    }

    /** One use of a player's OTP: who (player, game) and when. */
    static final class History {
        final String gameCode;
        final String playerId;
        final long time;

        History(String gameCode, String playerId, long time) {
            this.gameCode = gameCode;
            this.playerId = playerId;
            this.time = time;
        }
    }

    /** Failures of a player typing OTPs. */
    static final class Restrict {
        int failCount;
        long retryAt;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** OTP code → OTP; one live OTP per player. */
    static final Map<String, Otp> otps = new ConcurrentHashMap<>();
    /** playerId → uses of that player's OTPs. */
    static final Map<String, List<History>> histories = new ConcurrentHashMap<>();
    /** playerId → failures of that player. */
    static final Map<String, Restrict> restricts = new ConcurrentHashMap<>();

    private OtpApi() {
    }

    static void register(Backend b) {
        // issue: a new OTP for the signed-in player, with the uses of its OTPs within `period` days
        b.route("POST", "/auth/otp/issue", r -> {
            Map<String, String> f = form(r);
            AuthApi.Player player = signedIn(f);
            if (player == null) return error(r, 401, "invalid gameToken", null);
            int length = number(f.get("otpLength")), lifeCycle = number(f.get("otpLifeCycle"));
            if (length < 1 || length > 32 || lifeCycle < 1) return error(r, 400, "invalid otpLength or otpLifeCycle", null);
            otps.values().removeIf(o -> o.playerId.equals(player.playerId));
            String code;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length; i++) sb.append((char) ('0' + RANDOM.nextInt(10)));
                code = sb.toString();
            } while (otps.containsKey(code));
            otps.put(code, new Otp(code, player.playerId, System.currentTimeMillis() + lifeCycle * 1000L));
            r.note("otp", code);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("otp", code);
            data.put("playerId", player.playerId);
            data.put("region", player.gameRegion);
            data.put("histories", histories(player.playerId, f.get("period")));
            return Backend.Response.json(Backend.result(0, "", data));
        });
        // info: the player and uses of an OTP, for a player other than its own too
        b.route("POST", "/auth/otp", r -> {
            Map<String, String> f = form(r);
            AuthApi.Player player = signedIn(f);
            if (player == null) return error(r, 401, "invalid gameToken", null);
            Object checked = check(r, player, f.get("otpCode"));
            if (checked instanceof Backend.Response) return (Backend.Response) checked;
            Otp otp = (Otp) checked;
            AuthApi.Player owner = AuthApi.player(otp.playerId);
            Map<String, Object> data = restrictData(player.playerId);
            data.put("otp", otp.code);
            data.put("playerId", owner.playerId);
            data.put("region", owner.gameRegion);
            data.put("histories", histories(owner.playerId, f.get("period")));
            return Backend.Response.json(Backend.result(0, "", data));
        });
        // verify: the asking player may take over the OTP's player; the use is kept in the history
        b.route("POST", "/auth/otp/verify", r -> {
            Map<String, String> f = form(r);
            AuthApi.Player player = signedIn(f);
            if (player == null) return error(r, 401, "invalid gameToken", null);
            Object checked = check(r, player, f.get("otpCode"));
            if (checked instanceof Backend.Response) return (Backend.Response) checked;
            Otp otp = (Otp) checked;
            histories.computeIfAbsent(otp.playerId, k -> new CopyOnWriteArrayList<>())
                    .add(new History(f.get("gameCode"), player.playerId, System.currentTimeMillis()));
            AuthApi.Player owner = AuthApi.player(otp.playerId);
            r.note("owner", owner.playerId);
            Map<String, Object> data = restrictData(player.playerId);
            data.put("playerId", owner.playerId);
            data.put("region", owner.gameRegion);
            return Backend.Response.json(Backend.result(0, "", data));
        });
    }

    /** The live OTP for this code, or the error answer (restricted, unknown or expired; the last two count as failures). */
    private static Object check(Backend.Request r, AuthApi.Player player, String code) {
        Restrict restrict = restricts.computeIfAbsent(player.playerId, k -> new Restrict());
        synchronized (restrict) {
            long now = System.currentTimeMillis();
            if (restrict.retryAt > now) return error(r, 429, "too many wrong OTPs", player.playerId);
            if (restrict.retryAt != 0) {
                restrict.retryAt = 0;
                restrict.failCount = 0;
            }
            Otp otp = code == null ? null : otps.get(code);
            if (otp != null && otp.expiresAt > now) {
                restrict.failCount = 0;
                return otp;
            }
            if (otp != null) otps.remove(code);
            if (++restrict.failCount >= MAX_FAILS) restrict.retryAt = now + RESTRICT_SECONDS * 1000L;
            return otp == null ? error(r, 404, "unknown OTP", player.playerId) : error(r, 410, "expired OTP", player.playerId);
        }
    }

    private static Backend.Response error(Backend.Request r, int errorCode, String message, String playerId) {
        r.note("errorCode", errorCode);
        return Backend.Response.json(Backend.result(errorCode, message, playerId == null ? null : restrictData(playerId)));
    }

    private static Map<String, Object> restrictData(String playerId) {
        Restrict restrict = restricts.computeIfAbsent(playerId, k -> new Restrict());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("failCount", restrict.failCount);
        data.put("retryDateTime", restrict.retryAt == 0 ? "" : date(restrict.retryAt));
        return data;
    }

    private static List<Map<String, Object>> histories(String playerId, String period) {
        long since = System.currentTimeMillis() - Math.max(number(period), 0) * 86_400_000L;
        List<Map<String, Object>> list = new ArrayList<>();
        for (History h : histories.getOrDefault(playerId, List.of())) {
            if (h.time < since) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("gameCode", h.gameCode);
            item.put("playerId", h.playerId);
            item.put("creationDate", date(h.time));
            list.add(item);
        }
        return list;
    }

    /** The player whose gameToken was issued for this player and device key, or null. */
    private static AuthApi.Player signedIn(Map<String, String> f) {
        AuthApi.Player player = f.get("playerId") == null ? null : AuthApi.find(f.get("playerId"));
        String token = f.get("gameToken");
        return player != null && token != null && token.equals(player.tokens.get(f.get("deviceKey"))) ? player : null;
    }

    private static Map<String, String> form(Backend.Request r) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : r.text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
