// Stand-in for the NMSS anti-cheat SDK (app.advertising.NmssSa, a binary SDK that is not served), with only the members MkActivity calls.
// It protects nothing: it remembers the server token and answers a cert value computed from the value asked for.
package app.advertising;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class NmssSa {
    private static final NmssSa instance = new NmssSa();
    private Activity activity;
    private String serverToken;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Object listener) {
        this.activity = activity;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void run(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getCertValue(String value) {
        try {
            String seed = (activity == null ? "" : activity.getPackageName()) + ":" + serverToken + ":" + value;
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void detectApkIntgError(boolean a, boolean b) {
    }
}
