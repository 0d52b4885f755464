// Stand-in for the game's backend servers: mobileauth v2 sign-in and keep-alive refresh.
// It remembers players and their device keys and issues one access token per player and device.
// Field names follow auth/AuthSignInClosure.kt, core/ChannelManager.java and core/SessionNetwork.kt.
package backend;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthApi {
    public static final String ACCESS_TOKEN = "/mobileauth/v2/players/{player}/deviceKeys/{deviceKey}/accessToken";

    /** A player known to the stand-in. */
    public static final class Player {
        public final String playerId;
        public volatile String gameRegion = "KR";
        public volatile String joinedCountryCode = "KR";
        /** deviceKey → access token issued for it. */
        public final Map<String, String> tokens = new ConcurrentHashMap<>();
        /** "<channel>IdKey" → channel id, for the channels linked to this player. */
        public final Map<String, String> channels = new ConcurrentHashMap<>();
        public final String rc4Key = random(HEX, 16);
        public final String aesKey = random(ALNUM, 16);
        public final String aesIv = random(ALNUM, 16);

        Player(String playerId) {
            this.playerId = playerId;
        }

        /** The token for this device, issued on first use. */
        public String token(String deviceKey) {
            return tokens.computeIfAbsent(deviceKey, k -> UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }

        /** The "player" object of a sign-in answer. */
        public Map<String, Object> json(String deviceKey) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("playerId", playerId);
            map.put("gameRegion", gameRegion);
            map.put("joinedCountryCode", joinedCountryCode);
            map.put("deviceKey", deviceKey);
            map.putAll(channels);
            return map;
        }

        /** The whole resultData of a sign-in answer for this device. */
        public Map<String, Object> signInData(String deviceKey) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("accessToken", token(deviceKey));
            data.put("player", json(deviceKey));
            data.put("cipherKeyList", List.of(
                    cipher(0, rc4Key, ""),
                    cipher(1, aesKey, aesIv)));
            return data;
        }
    }

    private static final String HEX = "0123456789ABCDEF";
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** playerId → player; the channel and OTP areas reuse it. */
    static final Map<String, Player> players = new ConcurrentHashMap<>();

    private AuthApi() {
    }

    /** The player with this id, created when unknown. */
    public static Player player(String playerId) {
        return players.computeIfAbsent(playerId, Player::new);
    }

    /** The player with this id, or null. */
    public static Player find(String playerId) {
        return players.get(playerId);
    }

    static void register(Backend b) {
        // sign in: creates the player on first sight, answers the token of this player and device
        b.route("GET", ACCESS_TOKEN, r -> {
            Player player = player(r.param("player"));
            String countryCode = r.query("countryCode");
            if (countryCode != null && !countryCode.isEmpty() && player.tokens.isEmpty()) {
                player.joinedCountryCode = countryCode;
            }
            String deviceKey = r.param("deviceKey");
            r.note("player", player.playerId);
            r.note("deviceKey", deviceKey);
            return Backend.Response.json(Backend.result(0, "", player.signInData(deviceKey)));
        });
        // keep-alive refresh: the AccessToken header must be the token issued for this player and device
        b.route("PUT", ACCESS_TOKEN, r -> {
            Player player = find(r.param("player"));
            String token = r.header("AccessToken");
            r.note("player", r.param("player"));
            if (player == null || token == null || !token.equals(player.tokens.get(r.param("deviceKey")))) {
                r.note("token", "invalid");
                return Backend.Response.json(401, Backend.result(401, "invalid access token", null));
            }
            return Backend.Response.json(Backend.result(0, "", null));
        });
    }

    private static Map<String, Object> cipher(int type, String key, String iv) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("cipherType", type);
        map.put("secretKey", key);
        map.put("aesInitialVector", iv);
        return map;
    }

    private static String random(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }
}
