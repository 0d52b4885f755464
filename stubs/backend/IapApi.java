// Stand-in for the game's IAP servers (Google Play purchases, net.zalvovan.m.billing.raven):
// the product list server, the billing proxy (/v1/regist, /v1/verify), the subscription servers and the
// anti-fraud front page. Answers are computed from its state: products kept per game with a revision,
// transactions it registered, purchase tokens checked against what the store stand-in issued
// (com.android.vending.billing.PlayStore), subscriptions of each player. Field names follow
// raven/sku/SkuManager.java, refer/PurchaseData.java, refer/ConsumeData.java, impl/google/GooglePlayIAPImpl.java.
package backend;

import com.android.vending.billing.PlayStore;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IapApi {
    public static final String PRODUCT_LIST = "/iap/product/v1/product_list_select";
    public static final String REGIST = "/billing/v1/regist";
    public static final String VERIFY = "/billing/v1/verify";
    public static final String SUBSCRIPTION_STATUS = "/iap/subscription/v1/status";
    public static final String SUBSCRIPTION_VERIFY = "/iap/subscription/v1/googleplay/verify";
    public static final String FRAUD_FRONT = "/billing/fraud";
    /** The app the game's products belong to. */
    public static final String APPLICATION_ID = "com.zalvovan.mkglobal";

    /** product_list_select RESULTCODEs besides 0: no product for the game, the client's revision is current. */
    public static final int NO_DATA = 1000, NOT_MODIFIED = 304;
    /** regist resCodes: unknown item, no user. */
    public static final int UNKNOWN_ITEM = 201, NO_USER = 202;
    /** verify results: 0 provided, 2 provided before (consumable), 1 refused (token not issued by the store for the
     *  registered product, or transaction not registered). resCode is 1 when any purchase is refused. */
    public static final int PROVIDED = 0, REFUSED = 1, PROVIDED_BEFORE = 2;

    /** A product of a game, as the product list gives it. */
    public static final class Product {
        final Map<String, Object> fields = new LinkedHashMap<>();

        Product(String itemId, String productId, String name, int amount, String kindType) {
            fields.put("PRODUCT_NO", itemId);
            fields.put("STORE_PRODUCT_NO", productId);
            fields.put("PRODUCT_NAME", name);
            fields.put("PRODUCT_NOTE", name);
            fields.put("AMOUNT", Integer.toString(amount));
            fields.put("CURRENCY_CD", "KRW");
            fields.put("CURRENCY_SYMBOL", "₩");
            fields.put("DISCOUNT_RATE", "0");
            fields.put("IMG_URL", "");
            fields.put("REWARD_ITEM", List.of(Map.of("ITEMID", itemId + "-reward", "ITEMNAME", name)));
            fields.put("PRODUCT_TYPE_CD", kindType.equals("P") ? "SSP" : "CSP");
            fields.put("KIND_TYPE", kindType);
        }

        Product group(String groupId, String groupName, int level) {
            fields.put("SUBSCRIPTION_GROUP_ID", groupId);
            fields.put("SUBSCRIPTION_GROUP_NAME", groupName);
            fields.put("SUBSCRIPTION_GROUP_LEVEL", level);
            fields.put("UPGRADE_TYPE", "IMMEDIATE");
            fields.put("DOWNGRADE_TYPE", "DEFERRED");
            return this;
        }

        String get(String key) { return String.valueOf(fields.get(key)); }

        boolean subs() { return "P".equals(fields.get("KIND_TYPE")); }
    }

    private static final class Catalogue {
        final List<Product> products = new CopyOnWriteArrayList<>();
        volatile long revision = System.currentTimeMillis() / 1000;
    }

    private static final Map<String, Catalogue> games = new ConcurrentHashMap<>();
    /** transactionId → the regist request that issued it. */
    private static final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    /** purchaseToken → transactionId it was provided for. */
    private static final Map<String, String> provided = new ConcurrentHashMap<>();
    /** playerId → subscriptions (subscription status entries). */
    private static final Map<String, List<Map<String, Object>>> subscriptions = new ConcurrentHashMap<>();
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() * 1000);

    static {
        Catalogue mk = new Catalogue();
        mk.products.add(new Product("1001", "mk.gem.100", "Gem 100", 1200, "D"));
        mk.products.add(new Product("1002", "mk.gem.500", "Gem 500", 5900, "D"));
        mk.products.add(new Product("2001", "mk.vip.basic", "VIP Basic", 4900, "P").group("vip", "VIP", 1));
        mk.products.add(new Product("2002", "mk.vip.premium", "VIP Premium", 9900, "P").group("vip", "VIP", 2));
        games.put("mkglobal", mk);
    }

    private IapApi() {
    }

    /** The billing proxy host that the app's manifest meta-data net.zalvovan.m.billing.raven.proxy.host names. */
    public static String proxyHost(Backend b) {
        return b.url() + "/billing";
    }

    /** Adds a product to a game's list (a new revision). */
    public static void addProduct(String gameCode, String itemId, String productId, String name, int amount) {
        Catalogue catalogue = games.computeIfAbsent(gameCode, g -> new Catalogue());
        catalogue.products.add(new Product(itemId, productId, name, amount, "D"));
        catalogue.revision++;
    }

    public static long revision(String gameCode) {
        Catalogue catalogue = games.get(gameCode);
        return catalogue == null ? 0 : catalogue.revision;
    }

    /** What the Play Console holds for a store product id (read by the store stand-in), or null. */
    public static Map<String, Object> storeProduct(String productId) {
        Product product = product("STORE_PRODUCT_NO", productId);
        if (product == null) return null;
        long amount = Long.parseLong(product.get("AMOUNT"));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", product.subs() ? "subs" : "inapp");
        map.put("name", product.get("PRODUCT_NAME"));
        map.put("priceMicros", amount * 1000000L);
        map.put("currency", product.get("CURRENCY_CD"));
        map.put("formattedPrice", String.format("₩%,d", amount));
        map.put("period", "P1M");
        return map;
    }

    /** The subscriptions the server holds for a player. */
    public static List<Map<String, Object>> subscriptions(String playerId) {
        return subscriptions.computeIfAbsent(playerId, p -> new CopyOnWriteArrayList<>());
    }

    static void register(Backend b) {
        b.constants.put("fraudFrontUrl", b.url() + FRAUD_FRONT);
        // AES-128 key and IV for the obfuscated account id sent to the store
        b.constants.put("iapKey", Base64.getEncoder().encodeToString("mk-iap-key-16byt".getBytes(StandardCharsets.UTF_8)));
        b.constants.put("iapIv", Base64.getEncoder().encodeToString("mk-iap-iv-16byte".getBytes(StandardCharsets.UTF_8)));

        // product list: the game's products; the client's revision, when current, is answered NOT_MODIFIED
        b.route("POST", PRODUCT_LIST, r -> {
            JSONObject param = new JSONObject(form(r).get("param"));
            Catalogue catalogue = games.get(param.optString("gameCode"));
            r.note("gameCode", param.optString("gameCode"));
            r.note("revision", param.optLong("revision"));
            Map<String, Object> answer = new LinkedHashMap<>();
            if (catalogue == null || catalogue.products.isEmpty()) {
                answer.put("RESULTCODE", NO_DATA);
                answer.put("RESULTMESSAGE", "no product");
            } else if (param.optLong("revision") == catalogue.revision) {
                answer.put("RESULTCODE", NOT_MODIFIED);
                answer.put("RESULTMESSAGE", "not modified");
            } else {
                List<Object> data = new ArrayList<>();
                for (Product p : catalogue.products) data.add(p.fields);
                answer.put("RESULTCODE", 0);
                answer.put("RESULTMESSAGE", "success");
                answer.put("REVISION", catalogue.revision);
                answer.put("DATA", Backend.json(data));
            }
            r.note("RESULTCODE", answer.get("RESULTCODE"));
            return Backend.Response.json(answer);
        });

        // regist: a transaction for the user and item; its id's first digit is the mode's (FR 5, DL 6, else 1)
        b.route("POST", REGIST, r -> {
            Map<String, String> f = form(r);
            Catalogue catalogue = games.get(f.get("gameCode"));
            Product product = catalogue == null ? null : find(catalogue, "PRODUCT_NO", f.get("itemId"));
            Map<String, Object> answer = new LinkedHashMap<>();
            if (isEmpty(f.get("userKey"))) {
                answer.put("resCode", NO_USER);
            } else if (product == null) {
                answer.put("resCode", UNKNOWN_ITEM);
            } else {
                String mode = f.getOrDefault("modeFlag", "NM");
                long prefix = mode.equals("FR") ? 5 : mode.equals("DL") ? 6 : 1;
                String transactionId = Long.toString(prefix * 1000000000000000000L + sequence.incrementAndGet() % 1000000000000000000L);
                f.put("productId", product.get("STORE_PRODUCT_NO"));
                transactions.put(transactionId, f);
                answer.put("resCode", 0);
                answer.put("transactionId", transactionId);
                answer.put("applicationId", APPLICATION_ID);
                answer.put("productId", product.get("STORE_PRODUCT_NO"));
                answer.put("itemId", product.get("PRODUCT_NO"));
                answer.put("amount", Integer.parseInt(product.get("AMOUNT")));
                answer.put("currencyUnit", product.get("CURRENCY_CD"));
                answer.put("productTypeCd", product.get("PRODUCT_TYPE_CD"));
                answer.put("provideTypeCd", "D");
                answer.put("kindType", product.get("KIND_TYPE"));
                if (product.subs()) {
                    answer.put("subscriptionGroupId", product.get("SUBSCRIPTION_GROUP_ID"));
                    answer.put("subscriptionGroupLevel", product.fields.get("SUBSCRIPTION_GROUP_LEVEL"));
                }
                r.note("transactionId", transactionId);
            }
            r.note("itemId", f.get("itemId"));
            r.note("resCode", answer.get("resCode"));
            return Backend.Response.json(answer);
        });

        // verify: each purchase's token must be one the store issued for the product of a registered transaction
        b.route("POST", VERIFY, r -> {
            JSONArray purchases = new JSONArray(form(r).getOrDefault("purchases", "[]"));
            List<Object> results = new ArrayList<>();
            int resCode = 0;
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.getJSONObject(i);
                String transactionId = purchase.optString("transactionId");
                String token = token(purchase);
                Map<String, String> registered = transactions.get(transactionId);
                int result;
                if (registered == null || token == null || !registered.get("productId").equals(PlayStore.productOf(token))) {
                    result = REFUSED;
                    resCode = REFUSED;
                } else if (provided.putIfAbsent(token, transactionId) != null) {
                    result = PROVIDED_BEFORE;
                } else {
                    result = PROVIDED;
                    Product product = product("STORE_PRODUCT_NO", registered.get("productId"));
                    if (product.subs()) subscriptions(registered.get("userKey")).add(subscription(product, registered, token));
                }
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("transactionId", transactionId);
                entry.put("originalTransactionId", transactionId);
                entry.put("result", result);
                entry.put("paymentState", 1);
                entry.put("expiryTimeMillis", "0");
                results.add(entry);
                r.note("transactionId", transactionId);
                r.note("result", result);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("resCode", resCode);
            answer.put("results", results);
            return Backend.Response.json(answer);
        });

        // subscription status: the player's subscriptions, for a valid game token
        b.route("GET", SUBSCRIPTION_STATUS, r -> {
            String playerId = r.query("playerId");
            r.note("playerId", playerId);
            if (!signedIn(playerId, r.query("gameToken"))) {
                return Backend.Response.json(Backend.result(401, "invalid game token", null));
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : subscriptions(playerId)) {
                if (isEmpty(r.query("groupId")) || r.query("groupId").equals(s.get("groupId"))) list.add(s);
            }
            r.note("subscriptions", list.size());
            return Backend.Response.json(Backend.result(0, "", Map.of("subscriptions", list)));
        });

        // subscription verify: the subscriptions of the store's purchase tokens (unknown tokens are left out)
        b.route("POST", SUBSCRIPTION_VERIFY, r -> {
            JSONObject body = new JSONObject(r.text());
            String playerId = body.optString("playerId");
            r.note("playerId", playerId);
            if (!signedIn(playerId, body.optString("gameToken"))) {
                return Backend.Response.json(Backend.result(401, "invalid game token", null));
            }
            JSONArray tokens = body.optJSONArray("purchaseTokens");
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; tokens != null && i < tokens.length(); i++) {
                String token = tokens.getJSONObject(i).optString("purchaseToken");
                Product product = product("STORE_PRODUCT_NO", PlayStore.productOf(token));
                if (product == null || !product.subs()) continue;
                Map<String, Object> owner = null;
                for (List<Map<String, Object>> subs : subscriptions.values()) {
                    for (Map<String, Object> s : subs) if (token.equals(s.get("purchaseToken"))) owner = s;
                }
                Map<String, String> who = Map.of("userKey", owner == null ? playerId : String.valueOf(owner.get("playerId")));
                Map<String, Object> entry = subscription(product, who, token);
                entry.put("startDate", System.currentTimeMillis());
                entry.put("expiresDate", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
                list.add(entry);
            }
            r.note("subscriptions", list.size());
            return Backend.Response.json(Backend.result(0, "", Map.of("subscriptions", list)));
        });

        // the anti-fraud front page: its buttons call the app's IAP bridge (requestPay, closeView)
        b.route("GET", FRAUD_FRONT, r -> new Backend.Response(200, "text/html; charset=utf-8", (
                "<html><body><h3>Payment check (" + r.query("gameCd") + ", " + r.query("userAccount") + ")</h3>"
                + "<button onclick=\"IAP.requestPay('1001','fraud-' + Date.now())\">Gem 100</button>"
                + "<button onclick=\"IAP.closeView()\">Close</button>"
                + "<script>function responsePay(status, fraudTid) { document.body.append(status + ' ' + fraudTid); }</script>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, Object> subscription(Product product, Map<String, String> registered, String token) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("groupId", product.get("SUBSCRIPTION_GROUP_ID"));
        s.put("groupLevel", product.fields.get("SUBSCRIPTION_GROUP_LEVEL"));
        s.put("itemId", product.get("PRODUCT_NO"));
        s.put("storeType", "googleplay");
        s.put("productId", product.get("STORE_PRODUCT_NO"));
        s.put("originalPurchaseToken", token);
        s.put("purchaseToken", token);
        s.put("gameCode", "mkglobal");
        s.put("playerId", registered.get("userKey"));
        s.put("subscriptionState", "active");
        s.put("autoRenew", true);
        return s;
    }

    /** The purchase token of a purchase as the SDK sends it: "token", else inside the Base64 purchaseData. */
    private static String token(JSONObject purchase) {
        String token = purchase.optString("token");
        if (!token.isEmpty()) return token;
        try {
            String json = new String(Base64.getDecoder().decode(purchase.optString("purchaseData")), StandardCharsets.UTF_8);
            String t = new JSONObject(json).optString("purchaseToken");
            return t.isEmpty() ? null : t;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean signedIn(String playerId, String gameToken) {
        AuthApi.Player player = playerId == null ? null : AuthApi.find(playerId);
        return player != null && gameToken != null && player.tokens.containsValue(gameToken);
    }

    private static Product product(String key, String value) {
        for (Catalogue catalogue : games.values()) {
            Product p = find(catalogue, key, value);
            if (p != null) return p;
        }
        return null;
    }

    private static Product find(Catalogue catalogue, String key, String value) {
        for (Product p : catalogue.products) if (p.get(key).equals(value)) return p;
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The form fields of a POST body (application/x-www-form-urlencoded). */
    private static Map<String, String> form(Backend.Request r) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : r.text().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
