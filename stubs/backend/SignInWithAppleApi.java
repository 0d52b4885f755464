// Stand-in for the Sign in with Apple web page (GMC2 constant signInWithAppleViewUrl, signinwithapple/SiwaContents.kt):
// the page at {url}/{gameCode} signs a user in with Apple and ends on its result link
// nm<gameCode>://nmwebview/authenticate?resultCode=200&user=&authorizationCode=&identityToken=, which the web view's client parses.
// Apple's side is not rebuilt: /signin gives each name a stable user id and fresh codes.
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SignInWithAppleApi {
    public static final String PAGE = "/siwa/{gameCode}";
    public static final String SIGN_IN = "/siwa/signin";

    /** name → Apple user id */
    public static final Map<String, String> users = new ConcurrentHashMap<>();

    private SignInWithAppleApi() {
    }

    static void register(Backend b) {
        // /siwa/signin first: the page's pattern /siwa/{gameCode} matches it too
        b.route("GET", SIGN_IN, r -> {
            String gameCode = r.query("gameCode"), name = r.query("name");
            if (name == null || name.isEmpty()) {
                return EmailAuthApi.redirect("nm" + gameCode + "://nmwebview/authenticate?resultCode=400&resultMessage=no%20user");
            }
            String user = users.computeIfAbsent(name, n -> "001" + UUID.randomUUID().toString().replace("-", "") + ".0001");
            r.note("user", user);
            return EmailAuthApi.redirect("nm" + gameCode + "://nmwebview/authenticate?resultCode=200&resultMessage=success"
                    + "&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                    + "&authorizationCode=" + UUID.randomUUID().toString().replace("-", "")
                    + "&identityToken=" + UUID.randomUUID().toString().replace("-", ""));
        });
        b.route("GET", PAGE, r -> EmailAuthApi.html("Sign in with Apple",
                "<form action=\"signin\"><input type=\"hidden\" name=\"gameCode\" value=\"" + r.param("gameCode")
                        + "\"><input name=\"name\"><button>Sign in with Apple</button></form>"));
    }
}
