// Stand-in for the game's IAP servers as the ONE store purchases (com.zalvovan.onestore) reach them:
// the GMC2 constants they read (the ONE store public key, the ONE store gateway). The product list, the billing
// proxy (regist/verify) and the anti-fraud page are the same servers as for Google Play (IapApi); their verify
// checks a ONE store purchase with the ONE store stand-in's record (com.onestore.iap.api.PurchaseClient).
package backend;

import com.onestore.iap.api.PurchaseClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class OnestoreApi {
    public static final String STORE_TYPE = "onestore";

    private OnestoreApi() {
    }

    static void register(Backend b) {
        // the app's license key in the ONE store developer console (Base64); the store stand-in checks no signature
        b.constants.put("onestorePublicKey", Base64.getEncoder().encodeToString("mk-onestore-license-key".getBytes(StandardCharsets.UTF_8)));
        // the ONE store products are listed by the same product server (IapApi.PRODUCT_LIST)
        b.constants.put("gatewayUrl_onestore", b.url());
    }

    /** The purchase id of a ONE store purchase as the SDK sends it (inside purchaseData), or null. */
    static String purchaseId(JSONObject purchase) {
        try {
            String id = new JSONObject(purchase.optString("purchaseData")).optString("purchaseId");
            return id.isEmpty() ? null : id;
        } catch (Exception e) {
            return null;
        }
    }

    /** The product of a purchase id that the ONE store stand-in issued, or null. */
    static String productOf(String purchaseId) {
        return PurchaseClient.productOf(purchaseId);
    }
}
