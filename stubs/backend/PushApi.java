// Stand-in for the game's push servers: the legacy push server ({pushUrl}: /v1/push/allow, /v3.1/devices,
// /v2/messages/ingame), the columbus world allow server ({columbusPushUrl}/device/v1/pushAllow/world/{gameCode})
// and the push notification kit's device server ({gateway}/push/v4/devices).
// It keeps each device's registration and allow flags, answers reads from what was posted, and records
// in-game messages. Field names follow push/impl/PushNetwork.java, push/impl/PushImpl.java and
// pushnotification/PushNotification.kt.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushApi {
    public static final String ALLOW = "/push/v1/push/allow";
    public static final String DEVICES = "/push/v3.1/devices";
    public static final String INGAME = "/push/v2/messages/ingame";
    public static final String WORLD_ALLOW = "/columbus/device/v1/pushAllow/world/{gameCode}";
    public static final String KIT_DEVICES = "/push/v4/devices";

    /** Legacy registrations: "serviceCode/deviceKey" → pushInformation as posted (worlds under "worlds"). */
    public static final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    /** Legacy allow flags: "serviceCode/registrationId/userKey" → {allowNoticePush, allowGamePush, allowNightNoticePush}. */
    public static final Map<String, Map<String, Object>> allows = new ConcurrentHashMap<>();
    /** World allow codes: "gameCode/registrationId" → {worldId: allowCode}. */
    public static final Map<String, Map<String, Object>> worldAllows = new ConcurrentHashMap<>();
    /** Kit registrations: "gameCode/deviceKey" → the last posted device (with its agreements). */
    public static final Map<String, Map<String, Object>> kitDevices = new ConcurrentHashMap<>();
    /** In-game messages, in order. */
    public static final List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<>());

    private PushApi() {
    }

    static void register(Backend b) {
        // legacy: register / unregister a device (operateType U / D; NMWorld names the world)
        b.route("POST", DEVICES, r -> {
            JSONObject info = new JSONObject(r.text()).optJSONObject("pushInformation");
            if (info == null) return error(r, 400, "pushInformation is missing");
            String serviceCode = info.optString("serviceCode"), deviceKey = info.optString("deviceKey");
            String userKey = info.optString("userKey"), op = info.optString("operateType");
            if (serviceCode.isEmpty() || deviceKey.isEmpty() || info.optString("pushRegistrationID").isEmpty()) {
                return error(r, 400, "serviceCode, deviceKey and pushRegistrationID are required");
            }
            if (!validToken(userKey, r.header("gameToken"))) return error(r, 401, "invalid gameToken");
            String key = serviceCode + "/" + deviceKey, world = r.header("NMWorld");
            Map<String, Object> device = devices.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
            @SuppressWarnings("unchecked")
            List<String> worlds = (List<String>) device.computeIfAbsent("worlds", k -> Collections.synchronizedList(new ArrayList<>()));
            if ("U".equals(op)) {
                device.putAll(toMap(info));
                if (world != null && !worlds.contains(world)) worlds.add(world);
            } else if ("D".equals(op)) {
                if (world != null) worlds.remove(world);
                else devices.remove(key);
            } else {
                return error(r, 400, "operateType must be U or D");
            }
            r.note("device", deviceKey);
            r.note("operateType", op);
            r.note("pushAllowFlag", info.opt("pushAllowFlag"));
            if (world != null) r.note("world", world);
            return Backend.Response.json(Backend.result(0, "", null));
        });

        // legacy: allow flags of a registration and player
        b.route("GET", ALLOW, r -> {
            String key = r.query("serviceCode") + "/" + r.query("registrationId") + "/" + r.query("userKey");
            Map<String, Object> allow = allows.get(key);
            if (allow == null) allow = fromCode(registeredFlag(r.query("serviceCode"), r.query("registrationId")));
            if (allow == null) return fail(r, 3001, "not registered");
            r.note("allow", allow);
            return Backend.Response.json(success(allow));
        });
        b.route("POST", ALLOW, r -> {
            JSONObject body = new JSONObject(r.text());
            String serviceCode = body.optString("serviceCode"), registrationId = body.optString("registrationId");
            String userKey = body.optString("userKey");
            if (serviceCode.isEmpty() || registrationId.isEmpty() || userKey.isEmpty()) {
                return fail(r, 3002, "serviceCode, registrationId and userKey are required");
            }
            if (!validToken(userKey, r.header("gameToken"))) return fail(r, 3003, "invalid gameToken");
            Map<String, Object> allow = allows.computeIfAbsent(serviceCode + "/" + registrationId + "/" + userKey, k -> {
                Map<String, Object> start = fromCode(registeredFlag(serviceCode, registrationId));
                return new ConcurrentHashMap<>(start != null ? start : fromCode(1000111));
            });
            for (String flag : new String[] {"allowNoticePush", "allowGamePush", "allowNightNoticePush"}) {
                if (body.has(flag)) allow.put(flag, body.getBoolean(flag));
            }
            r.note("allow", allow);
            return Backend.Response.json(success(null));
        });

        // columbus: allow codes per world of a registration
        b.route("GET", WORLD_ALLOW, r -> {
            String registrationId = r.query("registrationId");
            if (registrationId == null || registrationId.isEmpty()) return fail(r, 4001, "registrationId is required");
            Map<String, Object> worlds = worldAllows.getOrDefault(r.param("gameCode") + "/" + registrationId, Map.of());
            r.note("worlds", worlds);
            return Backend.Response.json(success(new LinkedHashMap<>(worlds)));
        });
        b.route("POST", WORLD_ALLOW, r -> {
            String registrationId = r.query("registrationId");
            if (registrationId == null || registrationId.isEmpty()) return fail(r, 4001, "registrationId is required");
            JSONObject body = new JSONObject(r.text());
            if (body.length() == 0) return fail(r, 4002, "no world allow codes");
            Map<String, Object> worlds = worldAllows.computeIfAbsent(r.param("gameCode") + "/" + registrationId, k -> new ConcurrentHashMap<>());
            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                String worldId = it.next();
                int code = body.getInt(worldId);
                if (code < 0) worlds.remove(worldId);
                else worlds.put(worldId, code);
            }
            r.note("worlds", worlds);
            return Backend.Response.json(success(null));
        });

        // legacy: push a message to players
        b.route("POST", INGAME, r -> {
            JSONObject body = new JSONObject(r.text());
            String userKey = body.optString("userKey");
            JSONArray targets = body.optJSONArray("targetUserList");
            JSONObject payload = body.optJSONObject("payload");
            if (!validToken(userKey, r.header("gameToken"))) return error(r, 401, "invalid gameToken");
            if (targets == null || targets.length() == 0 || payload == null || payload.optString("alert").isEmpty()) {
                return Backend.Response.json(Backend.result(3101, "targetUserList and payload.alert are required", null));
            }
            Map<String, Object> message = toMap(body);
            message.put("messageId", messages.size() + 1);
            messages.add(message);
            r.note("message", message.get("messageId"));
            r.note("to", targets);
            r.note("payload", payload);
            return Backend.Response.json(Backend.result(0, "", Map.of("messageId", message.get("messageId"))));
        });

        // kit: register / update a device with its agreements (allow code)
        b.route("POST", KIT_DEVICES, r -> {
            JSONObject body = new JSONObject(r.text());
            String gameCode = r.header("GameCode"), deviceKey = body.optString("deviceKey"), playerId = body.optString("playerId");
            if (gameCode == null || gameCode.isEmpty() || deviceKey.isEmpty() || body.optString("registrationId").isEmpty()) {
                return error(r, 400, "GameCode, deviceKey and registrationId are required");
            }
            if (!validToken(playerId, r.header("AccessToken"))) return error(r, 401, "invalid AccessToken");
            String key = gameCode + "/" + deviceKey;
            if ("D".equals(body.optString("operateType"))) {
                kitDevices.remove(key);
            } else {
                Map<String, Object> device = kitDevices.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
                device.putAll(toMap(body));
            }
            r.note("device", deviceKey);
            r.note("operateType", body.optString("operateType"));
            r.note("agreements", body.opt("agreements"));
            return Backend.Response.json(Backend.result(0, "", toMap(body)));
        });
    }

    /** The token must be one that the auth stand-in issued to this player. */
    private static boolean validToken(String playerId, String token) {
        AuthApi.Player player = playerId == null ? null : AuthApi.find(playerId);
        return player != null && token != null && player.tokens.containsValue(token);
    }

    /** pushAllowFlag of a device registered with this registration id, or -1. */
    private static int registeredFlag(String serviceCode, String registrationId) {
        for (Map.Entry<String, Map<String, Object>> e : devices.entrySet()) {
            if (e.getKey().startsWith(serviceCode + "/") && String.valueOf(registrationId).equals(e.getValue().get("pushRegistrationID"))) {
                Object flag = e.getValue().get("pushAllowFlag");
                return flag instanceof Number ? ((Number) flag).intValue() : -1;
            }
        }
        return -1;
    }

    /** Allow flags of an allow code 100NGN (N notice, G game, N night notice; 1 on). */
    private static Map<String, Object> fromCode(int code) {
        if (code < 0) return null;
        Map<String, Object> allow = new LinkedHashMap<>();
        allow.put("allowNoticePush", code % 1000 / 100 == 1);
        allow.put("allowGamePush", code % 100 / 10 == 1);
        allow.put("allowNightNoticePush", code % 10 == 1);
        return allow;
    }

    private static Map<String, Object> success(Object resultData) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", true);
        if (resultData != null) map.put("resultData", resultData);
        return map;
    }

    /** The legacy servers' failure: {success:false, errorCode, resultData: message}. */
    private static Backend.Response fail(Backend.Request r, int errorCode, String message) {
        r.note("error", errorCode);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", false);
        map.put("errorCode", errorCode);
        map.put("resultData", message);
        return Backend.Response.json(map);
    }

    private static Backend.Response error(Backend.Request r, int status, String message) {
        r.note("error", status);
        return Backend.Response.json(status, Backend.result(status, message, null));
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = json.opt(k);
            map.put(k, v instanceof JSONObject ? toMap((JSONObject) v) : v instanceof JSONArray ? v.toString() : v);
        }
        return map;
    }
}
