// Stand-in for the CrashReport SDK's servers (net.zalvovan.crash.impl): the crash constants in the legacy
// GMC format (GET .../v2/commonCs/getKey), the report endpoints (gzip bodies, kept so tests can read them)
// and the crash report agreement (GET/POST .../agreement). Every URL constant points back at the stand-in;
// the GMC2 constant crashReportUrl tells the game where the constants server is (core/SessionImpl.java).
package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CrashApi {
    public static final String CONSTANTS = "/crash/v2/commonCs/getKey";
    public static final String REPORT = "/crash/report/{kind}";
    public static final String AGREEMENT = "/crash/agreement";
    /** resCode of the constants answer: new constants, unchanged since the client's checksum, failure. */
    public static final int CHANGED = 0, UNCHANGED = 2, FAILED = 1;
    /** errorCode of an agreement GET for a player who has not agreed. */
    public static final int NOT_AGREED = 30001;

    /** One report received: its kind (the last path segment), headers and un-gzipped body. */
    public static final class Report {
        public final String kind;
        public final Map<String, String> headers;
        public final String body;

        Report(String kind, Map<String, String> headers, String body) {
            this.kind = kind;
            this.headers = headers;
            this.body = body;
        }

        /** The body as JSON (crash, exception, platform, custom, anr and appload reports are objects). */
        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** The crash constants (sorted, so the checksum is stable); tests may change them before the client asks. */
    public static final Map<String, String> constants = new ConcurrentHashMap<>();
    /** Reports received, oldest first. */
    public static final List<Report> reports = new CopyOnWriteArrayList<>();
    /** "playerId gameCode" → agreement flag "Y" or "N". */
    public static final Map<String, String> agreements = new ConcurrentHashMap<>();

    private CrashApi() {
    }

    /** Reports of this kind received so far. */
    public static List<Report> reports(String kind) {
        List<Report> list = new ArrayList<>();
        for (Report r : reports) if (r.kind.equals(kind)) list.add(r);
        return list;
    }

    static void register(Backend b) {
        String url = b.url() + "/crash";
        b.constants.put("crashReportUrl", url);
        Map<String, String> c = constants;
        c.put("API", "1");
        for (String kind : new String[] {"crash", "exception", "anr", "platform", "custom", "metainfo", "ping", "httpstat", "latency", "appload"}) {
            c.put(kind + "_url", url + "/report/" + kind);
        }
        c.put("minimal_report_url", url + "/report/minimal");
        c.put("minimal_info_send_use", "1");
        c.put("agreement_url", url);
        c.put("agreement_api", "1");
        c.put("agreement_popup", "1");
        c.put("agreement_more_info", "1");
        c.put("send_info_url", url + "/terms");
        c.put("networklog_count", "1");
        c.put("breadcrumb_limit", "100");
        c.put("use_anr", "y");
        c.put("use_anr_limit", "1");

        // constants: legacy GMC format; "result" comes last, the client keeps the text after it as its checksum source
        b.route("GET", CONSTANTS, r -> {
            if (!"crashReport".equals(r.query("serviceCode")) || isEmpty(r.query("gameCode"))) {
                r.note("resCode", FAILED);
                return Backend.Response.json(Map.of("resCode", FAILED));
            }
            List<Map<String, String>> result = new ArrayList<>();
            new TreeMap<>(constants).forEach((k, v) -> result.add(Map.of("key", k, "value", v)));
            String resultText = Backend.json(result);
            boolean same = checksum(resultText).equals(r.query("checksum"));
            r.note("resCode", same ? UNCHANGED : CHANGED);
            return new Backend.Response(200, "application/json; charset=utf-8",
                    ("{\"resCode\":" + (same ? UNCHANGED : CHANGED) + ",\"geoLocation\":\"KR\",\"clientIp\":\"" + r.clientIp
                            + "\",\"geoIPs\":[{\"isoCity\":\"Seoul\"}],\"result\":" + resultText + "}").getBytes(StandardCharsets.UTF_8));
        });

        // reports: gzip bodies with the report headers
        b.route("POST", REPORT, r -> {
            String kind = r.param("kind");
            if (!"gzip".equalsIgnoreCase(r.header("Content-Encoding")) || isEmpty(r.header("Game-Code"))) {
                r.note("refused", "no gzip or no Game-Code");
                return Backend.Response.json(400, Backend.result(400, "gzip body and Game-Code header expected", null));
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h : new String[] {"Game-Code", "App-Version", "Session-Key", "Crash-Type", "Report-Datetime", "Content-Type"}) {
                if (r.header(h) != null) headers.put(h, r.header(h));
            }
            Report report = new Report(kind, headers, r.text());
            reports.add(report);
            r.note("kind", kind);
            if (headers.containsKey("Crash-Type")) r.note("type", headers.get("Crash-Type"));
            if (report.body.startsWith("{")) {
                JSONObject json = report.json();
                if (json.has("exceptionName")) r.note("exception", "\"" + json.optString("exceptionName").split("\n")[0] + "\"");
                if (!json.optString("platformErrorApiName").isEmpty()) r.note("api", json.optString("platformErrorApiName"));
            }
            return Backend.Response.json(Map.of());
        });

        // agreement: GET answers errorCode 0 for a player who agreed, 30001 otherwise; POST records the flag
        b.route("GET", AGREEMENT, r -> {
            String player = r.query("playerId"), game = r.query("gameCode");
            if (isEmpty(player) || isEmpty(game) || !"crashreport".equals(r.query("type"))) {
                return Backend.Response.json(400, Backend.result(400, "playerId, gameCode and type=crashreport expected", null));
            }
            boolean agreed = "Y".equals(agreements.get(player + " " + game));
            r.note("agreed", agreed);
            return Backend.Response.json(Backend.result(agreed ? 0 : NOT_AGREED, agreed ? "" : "not agreed", null));
        });
        b.route("POST", AGREEMENT, r -> {
            JSONObject body = new JSONObject(r.text());
            String player = body.optString("playerId"), game = body.optString("gameCode"), flag = body.optString("agreementFlag");
            if (isEmpty(player) || isEmpty(game) || !"crashreport".equals(body.optString("type")) || !flag.matches("[YN]")) {
                return Backend.Response.json(Backend.result(400, "playerId, gameCode, type=crashreport and agreementFlag Y|N expected", null));
            }
            agreements.put(player + " " + game, flag);
            r.note("agreementFlag", flag);
            return Backend.Response.json(Backend.result(0, "", null));
        });
    }

    /** The client's checksum of the kept constants text: hex SHA-256 of text + "CheckSumGenerate". */
    static String checksum(String text) throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-256").digest((text + "CheckSumGenerate").getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : sha) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
