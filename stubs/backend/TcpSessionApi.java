// Stand-in for the game's backend servers: the TCP session lookup (GET /session/v2/sessionGroup, core/TCPSessionNetwork.kt)
// and the TCP session server it points at (the real one and its protobuf-nano packets are not in the code).
// The session server listens on 127.0.0.1. Each frame is a 4-byte big-endian length and that many bytes of UTF-8 JSON:
//   client {"op":"connect","playerID","gameToken","sessionID"?,"userData"}  -> {"op":"connected","sessionID"}
//                                                                          or {"op":"error","code","message"}, then close
//   client {"op":"execute","command":n,"param":{...}} -> {"op":"response","responseType":n,"result":{code,detailCode,message},...param}
//   client {"op":"packet","type":"..."}                -> no answer
// A session id is kept per player, so a reconnect with it resumes the same session.
package backend;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TcpSessionApi {
    public static final String SESSION_GROUP = "/session/v2/sessionGroup";

    /** sessionID → playerID */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final List<Socket> clients = new CopyOnWriteArrayList<>();
    private static ServerSocket server;
    private static int port;

    private TcpSessionApi() {
    }

    static void register(Backend b) {
        start();
        b.route("GET", SESSION_GROUP, r -> {
            if (!signedIn(r.header("PlayerID"), r.header("AccessToken"))) {
                return Backend.Response.json(401, Backend.result(401, "invalid PlayerID or AccessToken", null));
            }
            if (!"false".equals(r.query("tls"))) {
                return Backend.Response.json(Backend.result(404, "no TLS session group", null));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("host", "127.0.0.1");
            data.put("port", port);
            data.put("tls", false);
            r.note("port", port);
            return Backend.Response.json(Backend.result(0, "", data));
        });
    }

    private static boolean signedIn(String playerId, String token) {
        AuthApi.Player player = playerId == null ? null : AuthApi.find(playerId);
        return player != null && token != null && player.tokens.containsValue(token);
    }

    /** Starts the session server (again on its old port after stop()). */
    public static synchronized void start() {
        if (server != null) return;
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            port = s.getLocalPort();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("tcp session server: cannot start", e);
        }
        final ServerSocket s = server;
        Thread accept = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket client = s.accept();
                    clients.add(client);
                    Thread t = new Thread(() -> serve(client), "tcp-session-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tcp-session-server");
        accept.setDaemon(true);
        accept.start();
        System.out.println("tcp session: listening on 127.0.0.1:" + port);
    }

    /** Stops the session server: its host can no longer be reached. */
    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        drop();
    }

    /** Closes every client connection (a dropped connection for the clients). */
    public static void drop() {
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String playerId = null;
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                JSONObject frame = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                String op = frame.optString("op");
                System.out.println("tcp session: " + op + (op.equals("execute") ? " " + frame.opt("command") : ""));
                if (op.equals("connect")) {
                    String player = frame.optString("playerID", null);
                    if (!signedIn(player, frame.optString("gameToken", null))) {
                        write(out, new JSONObject().put("op", "error").put("code", 401).put("message", "invalid playerID or gameToken"));
                        return;
                    }
                    String sessionId = frame.optString("sessionID", "");
                    if (!player.equals(sessions.get(sessionId))) {
                        sessionId = UUID.randomUUID().toString();
                        sessions.put(sessionId, player);
                    }
                    playerId = player;
                    write(out, new JSONObject().put("op", "connected").put("sessionID", sessionId));
                } else if (playerId == null) {
                    write(out, new JSONObject().put("op", "error").put("code", 196609).put("message", "connect first"));
                    return;
                } else if (op.equals("execute")) {
                    write(out, response(frame));
                }
            }
        } catch (Exception e) {
            // the client closed the connection or sent a broken frame
        } finally {
            clients.remove(socket);
        }
    }

    /** The command's answer: its param echoed, result 0, or 196610 for a frame without an int command. */
    private static JSONObject response(JSONObject frame) throws Exception {
        JSONObject response = new JSONObject().put("op", "response");
        JSONObject result = new JSONObject();
        if (!(frame.opt("command") instanceof Integer)) {
            response.put("responseType", -1);
            response.put("result", result.put("code", 196610).put("detailCode", 196610).put("message", "command is not an int"));
            return response;
        }
        response.put("responseType", frame.getInt("command"));
        response.put("result", result.put("code", 0).put("detailCode", 0).put("message", "Success"));
        JSONObject param = frame.optJSONObject("param");
        if (param != null) {
            for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("result")) response.put(key, param.get(key));
            }
        }
        return response;
    }

    private static synchronized void write(DataOutputStream out, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
