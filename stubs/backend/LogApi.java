// Stand-in for the game's backend servers: the log collector ({secureLogUrl}/ and the app-start log URL,
// log/impl/LogManager.java, LogReprocessingThread.java, AppOpenLogManager.kt) and the log-context server
// ({logContextUrl}/logcontext and /logcontextOne, log/impl/LogContextSender.java).
// It keeps every log it received, and the log contexts by key; the keys go back AES-encrypted with the KEY_n/IV_n
// constants it serves through GMC2.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LogApi {
    /** {secureLogUrl}/ */
    public static final String LOG = "/log";
    /** The app-start log URL (manifest meta-data com.zalvovan.log.AppStartLogUrl) plus "/". */
    public static final String APP_START_LOG = "/appstartlog";
    public static final String LOG_CONTEXT = "/logcontext-api/logcontext";
    public static final String LOG_CONTEXT_ONE = "/logcontext-api/logcontextOne";
    /** Setting: the text the log endpoints answer ("OK" when unset; "RETRY" asks the client to send again later). */
    public static final String ANSWER = "log answer";
    /** Number of KEY_n/IV_n pairs served; n runs from 1. */
    static final int KEYS = 3;

    /**
     * One log the stand-in received: the path it came to, the request's envelope and the log (an I_LogDes entry).
     * A diet log carries only its own fields; the rest are in the log context its envelope names.
     */
    public static final class Received {
        public final String path;
        public final JSONObject envelope;
        public final JSONObject log;
        /** The log context of a diet log, else null. */
        public final JSONObject context;

        Received(String path, JSONObject envelope, JSONObject log, JSONObject context) {
            this.path = path;
            this.envelope = envelope;
            this.log = log;
            this.context = context;
        }

        public int id() { return log.optInt("I_LogId"); }

        public int detailId() { return log.optInt("I_LogDetailId"); }

        /** A field of the log, or of its log context for a diet log. */
        public Object field(String name) {
            Object value = log.opt(name);
            return value == null && context != null ? context.opt(name) : value;
        }

        /** Platform logs carry the game code "netmarbles"; game logs the game's own. */
        public boolean platform() { return "netmarbles".equals(field("I_GameCode")); }

        @Override
        public String toString() { return (platform() ? "platform " : "game ") + id() + "-" + detailId() + (context != null ? " diet" : ""); }
    }

    /** Every log received, in order. */
    public static final List<Received> received = new CopyOnWriteArrayList<>();
    /** Log context key → the context registered under it. */
    public static final Map<String, JSONObject> contexts = new ConcurrentHashMap<>();

    private static final AtomicInteger answers = new AtomicInteger();

    private LogApi() {
    }

    static void register(Backend b) {
        SecureRandom random = new SecureRandom();
        for (int n = 1; n <= KEYS; n++) {
            b.constants.put("KEY_" + n, base64(bytes(random, 16)));
            b.constants.put("IV_" + n, base64(bytes(random, 16)));
        }

        Backend.Handler log = r -> {
            String text = r.text();
            if (!text.startsWith("body=")) return Backend.Response.text(400, "no body=");
            JSONObject envelope = new JSONObject(text.substring("body=".length()));
            JSONArray logs = envelope.getJSONArray("I_LogDes");
            String contextKey = envelope.optString("I_NMLogContextKey", null);
            JSONObject context = contextKey == null ? null : contexts.get(contextKey);
            if (contextKey != null && context == null) {
                r.note("logContextKey", "unknown");
                return Backend.Response.text(400, "unknown log context key");
            }
            List<Received> list = new ArrayList<>();
            for (int i = 0; i < logs.length(); i++) list.add(new Received(r.path, envelope, logs.getJSONObject(i), context));
            String answer = b.settings.getOrDefault(ANSWER, "OK");
            r.note("logs", list);
            r.note("answer", answer);
            if (answer.equals("OK")) received.addAll(list);
            return Backend.Response.text(200, answer);
        };
        b.route("POST", LOG, log);
        b.route("POST", APP_START_LOG, log);

        // both contexts at once: 1 both kept, -1 only the game one, -2 only the platform one, -3 neither
        b.route("POST", LOG_CONTEXT, r -> {
            JSONObject body = new JSONObject(r.text());
            boolean game = keep(body, "logContextGameKey", "logContextGameValue");
            boolean platform = keep(body, "logContextPlatformKey", "logContextPlatformValue");
            int n = answers.incrementAndGet() % KEYS + 1;
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("resultCode", game && platform ? 1 : game ? -1 : platform ? -2 : -3);
            answer.put("postfix", n);
            if (game) answer.put("logContextGameKey", encrypt(b, n, body.getString("logContextGameKey")));
            if (platform) answer.put("logContextPlatformKey", encrypt(b, n, body.getString("logContextPlatformKey")));
            r.note("resultCode", answer.get("resultCode"));
            return Backend.Response.json(answer);
        });
        // one context: 1 kept, -4 not
        b.route("POST", LOG_CONTEXT_ONE, r -> {
            JSONObject body = new JSONObject(r.text());
            boolean kept = keep(body, "logContextKey", "logContextValue");
            int n = answers.incrementAndGet() % KEYS + 1;
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("resultCode", kept ? 1 : -4);
            answer.put("postfix", n);
            if (kept) answer.put("logContextKey", encrypt(b, n, body.getString("logContextKey")));
            r.note("resultCode", answer.get("resultCode"));
            return Backend.Response.json(answer);
        });
    }

    /** Keeps the context under its key when both are there. */
    private static boolean keep(JSONObject body, String keyName, String valueName) {
        String key = body.optString(keyName, "");
        JSONObject value = body.optJSONObject(valueName);
        if (key.isEmpty() || value == null) return false;
        contexts.put(key, value);
        return true;
    }

    private static String encrypt(Backend b, int n, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Base64.getDecoder().decode(b.constants.get("KEY_" + n)), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(b.constants.get("IV_" + n))));
        return base64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] bytes(SecureRandom random, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
