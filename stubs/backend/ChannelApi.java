// Stand-in for the game's backend servers: the mobileauth v2 channel endpoints (auth/ChannelNetwork.kt),
// used by the Auth API (auth/Auth.kt) and the sign-in channels (core/ChannelManager.java).
// It keeps which channel key (the user id at the channel) is linked to which player, in AuthApi's players:
// a linked key shows in the player's sign-in answer under the channel's id key (e.g. "googleIdKey").
// The link request carries the channel's credentials, not the key; the real server reads the key from them.
// The stand-in takes the key that this client last looked up for the channel (every client flow looks up first).
package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelApi {
    public static final String CHANNEL_KEY = "/mobileauth/v2/channels/{code}/channelKeys/{key}";
    public static final String PLAYER_CHANNEL = "/mobileauth/v2/players/{player}/channels/{code}";

    /** "code/key" → playerId of the linked player. */
    static final Map<String, String> links = new ConcurrentHashMap<>();
    /** channel code → the key last looked up for it. */
    static final Map<String, String> lookedUp = new ConcurrentHashMap<>();

    private ChannelApi() {
    }

    /** The player's key name of a channel (IChannel.getIdKey of the kits). */
    public static String idKey(String code) {
        switch (code) {
            case "1": return "facebookKey";
            case "20": return "mailUserKey";
            case "26": return "signInWithAppleKey";
            case "29": return "googleIdKey";
            default: return "channel" + code + "Key";
        }
    }

    static void register(Backend b) {
        // the player linked to a channel key: errorCode 0 with the player, or 404 when none
        b.route("GET", CHANNEL_KEY, r -> {
            String code = r.param("code"), key = r.param("key");
            if (player(r, r.query("playerId")) == null) return error(r, 401, "invalid access token");
            lookedUp.put(code, key);
            String linked = links.get(code + "/" + key);
            r.note("linked", linked);
            if (linked == null) return error(r, 404, "channel key is not linked");
            AuthApi.Player owner = AuthApi.player(linked);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("playerId", owner.playerId);
            data.put("gameRegion", owner.gameRegion);
            data.put("joinedCountryCode", owner.joinedCountryCode);
            return Backend.Response.json(Backend.result(0, "", data));
        });
        // link the channel key to targetPlayerId; the caller is the player of the path with its access token
        b.route("POST", PLAYER_CHANNEL, r -> {
            String code = r.param("code");
            if (player(r, r.param("player")) == null) return error(r, 401, "invalid access token");
            JSONObject body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
            AuthApi.Player target = AuthApi.find(body.optString("targetPlayerId"));
            String key = lookedUp.get(code);
            r.note("target", body.optString("targetPlayerId"));
            r.note("key", key);
            if (target == null) return error(r, 404, "unknown targetPlayerId");
            if (key == null) return error(r, 400, "invalid channel credential");
            synchronized (links) {
                String linked = links.get(code + "/" + key);
                if (linked != null && !linked.equals(target.playerId)) return error(r, 409, "channel key is linked to another player");
                String own = target.channels.get(idKey(code));
                if (own != null && !own.equals(key)) return error(r, 409, "player is linked to another channel key");
                links.put(code + "/" + key, target.playerId);
                target.channels.put(idKey(code), key);
            }
            return Backend.Response.json(Backend.result(0, "", null));
        });
    }

    /** The player whose access token the request carries, or null. */
    private static AuthApi.Player player(Backend.Request r, String playerId) {
        AuthApi.Player player = playerId == null ? null : AuthApi.find(playerId);
        String token = r.header("AccessToken");
        return player != null && token != null && player.tokens.containsValue(token) ? player : null;
    }

    private static Backend.Response error(Backend.Request r, int errorCode, String message) {
        r.note("errorCode", errorCode);
        return Backend.Response.json(errorCode, Backend.result(errorCode, message, null));
    }
}
