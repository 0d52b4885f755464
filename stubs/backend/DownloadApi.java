// Stand-in for the game's asset file server that com.n2.backgrounddownload downloads from (the URLs come from the game).
// GET /files/{name} answers the stored file, 404 for a name it does not hold.
// It holds two generated asset files; a test may add its own to `files`.
package backend;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadApi {
    public static final String FILE = "/files/{name}";

    /** name → content */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private DownloadApi() {
    }

    static void register(Backend b) {
        files.put("asset1.bundle", bytes(1, 48 * 1024));
        files.put("asset2.bundle", bytes(2, 200 * 1024));
        b.route("GET", FILE, r -> {
            byte[] content = files.get(r.param("name"));
            if (content == null) return Backend.Response.text(404, "no file " + r.param("name"));
            r.note("bytes", content.length);
            return new Backend.Response(200, "application/octet-stream", content);
        });
    }

    private static byte[] bytes(long seed, int size) {
        byte[] content = new byte[size];
        new Random(seed).nextBytes(content);
        return content;
    }
}
