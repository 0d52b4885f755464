// Stand-in for the terms-of-service servers: the terms lists ({termsUrl}), the players' agreements ({agreementUrl}),
// the COPPA / age-gate status ({coppaUrl}) and the buy-limit level ({buyLimitUrl}).
// It keeps the agreements, COPPA states and buy-limit levels per game and player and answers from them.
// Field names follow uiview/tos/terms/TermsNetworkImpl.kt, TermsData.kt, uiview/tos/TosNetwork.java,
// tos/coppa/RequestCoppaStatusListener.kt, RegisterCoppaStatusListener.kt and uiview/TermsOfService.java.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TermsApi {
    public static final String TERMS = "/terms/game/{gameCode}/terms";
    public static final String SINGLE_TERMS = "/terms/game/{gameCode}/terms/{termsCode}";
    public static final String AGREEMENT = "/agreement/agreement/multiple";
    public static final String COPPA_STATUS = "/coppa/v1/coppa/status";
    public static final String COPPA_REGISTER = "/coppa/v1/coppa/register";
    public static final String BUY_LIMIT = "/buylimit/v1/buylimit/user";

    /** agreement answers: success, and no agreement stored for the player */
    public static final int AGREEMENT_SUCCESS = 0;
    public static final int AGREEMENT_EMPTY = 30001;

    /** gameCode → the terms of its multiple-terms dialog (termsCode, title, url, required, ...), in order. */
    public static final Map<String, List<Map<String, Object>>> terms = new ConcurrentHashMap<>();
    /** gameCode → the terms shown one at a time (e.g. location_info_ko). */
    public static final Map<String, Map<String, Map<String, Object>>> singleTerms = new ConcurrentHashMap<>();
    /** "gameCode/playerId" → termsCode → agreed. */
    public static final Map<String, Map<String, Boolean>> agreements = new ConcurrentHashMap<>();
    /** "gameCode/playerId" → COPPA state (2 adult, 4 child agreed, 5 parent canceled, 6 ...). */
    public static final Map<String, Integer> coppaStates = new ConcurrentHashMap<>();
    /** "gameCode/playerId" → {userLevel, expiration}, as the buy-limit age check page leaves it. */
    public static final Map<String, long[]> buyLimitLevels = new ConcurrentHashMap<>();

    private TermsApi() {
    }

    static void register(Backend b) {
        String url = b.url();
        Map<String, String> c = b.constants;
        c.put("termsUrl", url + "/terms");
        c.put("agreementUrl", url + "/agreement");
        c.put("coppaUrl", url + "/coppa");
        c.put("useCoppa", "true");
        c.put("coppaCountries", "{\"US\":13}");
        c.put("useAgeGateAndroid", "true");
        c.put("ageGateAdultAge", "14");
        c.put("ageGateRestrictedCountries", "[\"CN\"]");
        c.put("buyLimitUrl", url + "/buylimit");
        c.put("useBuyLimit", "true");
        c.put("buyLimitCountries", "KR");

        terms.clear();
        terms.put("mkglobal", new ArrayList<>(List.of(
                term(url, "terms_of_service", "Terms of Service", true, ""),
                term(url, "privacy_policy", "Privacy Policy", true, ""),
                term(url, "night_push", "Night-time push notifications", false, "Agreed on {agreeDate} in {gameName}"))));
        singleTerms.clear();
        singleTerms.put("mkglobal", new ConcurrentHashMap<>(Map.of(
                "location_info_ko", term(url, "location_info_ko", "Location information", true, ""))));
        agreements.clear();
        coppaStates.clear();
        buyLimitLevels.clear();

        // the terms of a game (resultCode -1: this game has none)
        b.route("GET", TERMS, r -> {
            List<Map<String, Object>> list = terms.get(r.param("gameCode"));
            if (list == null || list.isEmpty()) return Backend.Response.json(termsResult(-1, "terms is empty", null));
            return Backend.Response.json(termsResult(0, "success", list));
        });
        b.route("GET", SINGLE_TERMS, r -> {
            Map<String, Map<String, Object>> map = singleTerms.get(r.param("gameCode"));
            Map<String, Object> one = map == null ? null : map.get(r.param("termsCode"));
            if (one == null) return Backend.Response.json(termsResult(-1, "terms is empty", null));
            return Backend.Response.json(termsResult(0, "success", one));
        });
        // the agreements of a player: {errorCode, errorMessage, agreementList:[{type, agreementFlag}]}
        b.route("GET", AGREEMENT, r -> {
            String playerId = r.query("playerId"), gameCode = r.query("gameCode");
            if (empty(playerId) || empty(gameCode)) return Backend.Response.json(agreementResult(400, "playerId and gameCode are required", null));
            Map<String, Boolean> agreed = agreements.get(gameCode + "/" + playerId);
            if (agreed == null || agreed.isEmpty()) return Backend.Response.json(agreementResult(AGREEMENT_EMPTY, "agreement is empty", null));
            return Backend.Response.json(agreementResult(AGREEMENT_SUCCESS, "success", agreed));
        });
        b.route("POST", AGREEMENT, r -> {
            JSONObject body = new JSONObject(r.text());
            String playerId = body.optString("playerId"), gameCode = body.optString("gameCode");
            JSONArray list = body.optJSONArray("agreementList");
            if (empty(playerId) || empty(gameCode) || list == null) {
                return Backend.Response.json(agreementResult(400, "playerId, gameCode and agreementList are required", null));
            }
            Map<String, Boolean> agreed = agreements.computeIfAbsent(gameCode + "/" + playerId, k -> new ConcurrentHashMap<>());
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String flag = item.optString("agreementFlag");
                if (!flag.equals("Y") && !flag.equals("N")) {
                    return Backend.Response.json(agreementResult(400, "agreementFlag is Y or N: " + flag, null));
                }
                agreed.put(item.getString("type"), flag.equals("Y"));
                r.note(item.getString("type"), flag);
            }
            return Backend.Response.json(agreementResult(AGREEMENT_SUCCESS, "success", null));
        });
        // COPPA state of a player: 200 with resultData.state; 1000 when nothing is registered (adult)
        b.route("GET", COPPA_STATUS, r -> {
            String playerId = r.query("playerId"), gameCode = r.query("gameCode");
            if (empty(playerId) || empty(gameCode)) return Backend.Response.json(coppaResult(400, "playerId and gameCode are required", null));
            Integer state = coppaStates.get(gameCode + "/" + playerId);
            r.note("state", state);
            if (state == null) return Backend.Response.json(coppaResult(1000, "not registered", null));
            return Backend.Response.json(coppaResult(200, "success", Map.of("state", state)));
        });
        // registers the state of a child (form: gameCode, serviceType=GAME, playerId, level); 1002 when it is already so
        b.route("POST", COPPA_REGISTER, r -> {
            Map<String, String> form = form(r.text());
            String playerId = form.get("playerId"), gameCode = form.get("gameCode"), level = form.get("level");
            if (empty(playerId) || empty(gameCode) || !"GAME".equals(form.get("serviceType")) || level == null || !level.matches("\\d+")) {
                return Backend.Response.json(coppaResult(400, "gameCode, serviceType=GAME, playerId and level are required", null));
            }
            Integer before = coppaStates.put(gameCode + "/" + playerId, Integer.parseInt(level));
            r.note("level", level);
            if (before != null && before == Integer.parseInt(level)) return Backend.Response.json(coppaResult(1002, "already registered", null));
            return Backend.Response.json(coppaResult(200, "success", null));
        });
        // the buy-limit level of a player: 200 with {userLevel, expiration}; 1000 when the player has not passed the age check
        b.route("GET", BUY_LIMIT, r -> {
            String playerId = r.query("playerId"), gameCode = r.query("gameCode");
            if (empty(playerId) || empty(gameCode)) return Backend.Response.json(coppaResult(400, "playerId and gameCode are required", null));
            long[] level = buyLimitLevels.get(gameCode + "/" + playerId);
            if (level == null || level[1] < System.currentTimeMillis()) return Backend.Response.json(coppaResult(1000, "age check needed", null));
            r.note("userLevel", level[0]);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userLevel", level[0]);
            data.put("expiration", level[1]);
            return Backend.Response.json(coppaResult(200, "success", data));
        });
    }

    private static Map<String, Object> term(String url, String code, String title, boolean required, String agreeNotice) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("termsCode", code);
        map.put("title", title);
        map.put("url", url + "/terms/page/" + code);
        map.put("required", required ? "Y" : "N");
        map.put("contentExists", "Y");
        map.put("useAgree", "Y");
        map.put("useNotice", agreeNotice.isEmpty() ? "N" : "Y");
        map.put("agreeNotice", agreeNotice);
        map.put("disagreeNotice", "");
        return map;
    }

    private static Map<String, Object> termsResult(int code, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("resultCode", code);
        map.put("resultMessage", message);
        if (data != null) map.put("resultData", data);
        return map;
    }

    private static Map<String, Object> agreementResult(int code, String message, Map<String, Boolean> agreed) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("errorCode", code);
        map.put("errorMessage", message);
        map.put("errorCause", code == AGREEMENT_SUCCESS || code == AGREEMENT_EMPTY ? "" : message);
        if (agreed != null) {
            List<Map<String, Object>> list = new ArrayList<>();
            agreed.forEach((type, flag) -> list.add(Map.of("type", type, "agreementFlag", flag ? "Y" : "N")));
            map.put("agreementList", list);
        }
        return map;
    }

    private static Map<String, Object> coppaResult(int code, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("resultCode", code);
        map.put("resultMessage", message);
        if (data != null) map.put("resultData", data);
        return map;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(java.net.URLDecoder.decode(pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
        }
        return map;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
