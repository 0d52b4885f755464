// Stand-in for the ONE store IAP SDK's ProductDetail (com.onestore.iap.api, v17 API), which no registry serves.
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {
    private final String productId;
    private final String price;
    private final String priceCurrencyCode;

    ProductDetail(String productId, String price, String priceCurrencyCode) {
        this.productId = productId;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("productId", productId).put("price", price).put("priceCurrencyCode", priceCurrencyCode).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
