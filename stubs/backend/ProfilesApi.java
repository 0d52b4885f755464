// Stand-in for the game's backend servers: the legacy mobileauth profiles lookup ({authUrl}/profiles) that the
// Facebook kits' requestProfiles call (network/ChannelNetwork.profiles): which players are linked to these channel keys.
// It answers from the links AuthApi's players keep ("<channel>Key" → channel key).
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProfilesApi {
    public static final String PROFILES = "/auth/profiles";

    private ProfilesApi() {
    }

    static void register(Backend b) {
        // form: gameCode, playerId, channelCode?, channelKeys (CSV), gameToken → {resultCode, resultData.players[]}
        b.route("POST", PROFILES, r -> {
            Map<String, String> form = form(r.text());
            AuthApi.Player caller = AuthApi.find(form.getOrDefault("playerId", ""));
            if (caller == null || !caller.tokens.containsValue(form.get("gameToken"))) {
                r.note("token", "invalid");
                return Backend.Response.json(Map.of("resultCode", 401, "resultMessage", "invalid gameToken"));
            }
            List<String> keys = Arrays.asList(form.getOrDefault("channelKeys", "").split(","));
            List<Map<String, Object>> players = new ArrayList<>();
            for (AuthApi.Player player : AuthApi.players.values()) {
                player.channels.forEach((idKey, key) -> {
                    if (!keys.contains(key)) return;
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("playerId", player.playerId);
                    p.put(idKey, key);
                    players.add(p);
                });
            }
            r.note("players", players.size());
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("resultCode", 200);
            answer.put("resultData", Map.of("players", players));
            return Backend.Response.json(answer);
        });
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
