// Stand-in for the e-mail auth server (GMC2 constant emailAuthUrl): the pages the e-mail auth web view opens and the
// token refresh of the channel's auto sign-in (emailauth/Executor.java).
// Accounts are kept by e-mail address: each has a user key (the channel key of e-mail auth, code 20) and the tokens
// issued at its last sign-in. The sign-in page's form sends the address to /signin, which answers with the page's
// result: a page that goes on to the deep link the web view's client parses: nm<gameCode>://nmwebview/authenticate?resultCode=0&...
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class EmailAuthApi {
    public static final String AUTHENTICATE = "/emailauth/authenticate";
    public static final String SIGN_IN = "/emailauth/signin";
    public static final String ACCOUNT_SETTING = "/emailauth/accountSetting";
    public static final String RECOVERY_EMAIL = "/emailauth/recoveryEmail";
    public static final String TOKEN = "/emailauth/token";
    /** Seconds an access token lives. */
    public static final long EXPIRES_IN = 3600;

    /** An e-mail auth account. */
    public static final class Account {
        public final String emailAddress;
        public final String userKey = UUID.randomUUID().toString().replace("-", "");
        public volatile String accessToken;
        public volatile String refreshToken;

        Account(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        void issueTokens() {
            accessToken = UUID.randomUUID().toString().replace("-", "");
            refreshToken = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** e-mail address → account */
    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();

    private EmailAuthApi() {
    }

    static void register(Backend b) {
        // the sign-in page: a form that sends the e-mail address to /signin
        b.route("GET", AUTHENTICATE, r -> {
            r.note("trackingId", r.query("trackingId"));
            return html("Sign in", "<form action=\"signin\"><input type=\"hidden\" name=\"gameCode\" value=\"" + r.query("gameCode")
                    + "\"><input name=\"email\" type=\"email\"><button>Sign in</button></form>");
        });
        // sign-in: the account of this address (created on first sight) gets new tokens; the page ends on the result link
        b.route("GET", SIGN_IN, r -> {
            String email = r.query("email"), gameCode = r.query("gameCode");
            if (email == null || !email.contains("@") || gameCode == null) {
                return redirect("nm" + gameCode + "://nmwebview/authenticate?resultCode=3001&loginType=1&resultMessage=invalid%20e-mail");
            }
            Account account = accounts.computeIfAbsent(email, Account::new);
            account.issueTokens();
            r.note("userKey", account.userKey);
            Map<String, String> q = new LinkedHashMap<>();
            q.put("resultCode", "0");
            q.put("resultMessage", "success");
            q.put("loginType", "1");
            q.put("emailAddress", email);
            q.put("userKey", account.userKey);
            q.put("accessToken", account.accessToken);
            q.put("refreshToken", account.refreshToken);
            q.put("expiresIn", String.valueOf(EXPIRES_IN));
            StringBuilder link = new StringBuilder("nm" + gameCode + "://nmwebview/authenticate?");
            q.forEach((k, v) -> link.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'));
            return redirect(link.substring(0, link.length() - 1));
        });
        // the account pages need the account's access token
        b.route("GET", ACCOUNT_SETTING, r -> page(r, "Account setting"));
        b.route("GET", RECOVERY_EMAIL, r -> page(r, "Recovery e-mail"));
        // token refresh: the refresh token of the user's last sign-in gives a new access token
        b.route("POST", TOKEN, r -> {
            JSONObject body = new JSONObject(r.text());
            Account account = byUserKey(body.optString("userKey"));
            if (account == null) return error(r, 4003, "unknown user");
            if (!body.optString("refreshToken").equals(account.refreshToken)) return error(r, 4001, "invalid refresh token");
            account.issueTokens();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("accessToken", account.accessToken);
            data.put("refreshToken", account.refreshToken);
            data.put("expiresIn", EXPIRES_IN);
            return Backend.Response.json(Backend.result(0, "", data));
        });
    }

    static Account byUserKey(String userKey) {
        for (Account account : accounts.values()) {
            if (account.userKey.equals(userKey)) return account;
        }
        return null;
    }

    private static Backend.Response page(Backend.Request r, String title) {
        String token = r.query("accessToken");
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.accessToken)) return html(title, "<p>" + account.emailAddress + "</p>");
        }
        r.note("token", "invalid");
        return html(title, "<p>Please sign in again.</p><a href=\"nm" + r.query("gameCode") + "://emailauth/callback\">Close</a>");
    }

    private static Backend.Response error(Backend.Request r, int errorCode, String message) {
        r.note("errorCode", errorCode);
        return Backend.Response.json(Backend.result(errorCode, message, null));
    }

    static Backend.Response html(String title, String body) {
        return new Backend.Response(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A page that sends the browser on to location at once (meta refresh), as the real pages end on their result link. */
    static Backend.Response redirect(String location) {
        return new Backend.Response(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url="
                + location.replace("&", "&amp;").replace("\"", "&quot;") + "\"></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
