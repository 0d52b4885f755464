/*
 * Holds one store product's catalogue data as strings and converts it to and from JSON keyed by
 * the upper-case constants. The JSON constructor reads each key only if it is present, then
 * derives the display amount from the currency symbol and the amount. The two getJSONObject
 * variants produce different shapes. The instance one URL-encodes the symbol and the display
 * amount and leaves out SOURCE. The static one writes every value unencoded and includes SOURCE.
 */
package com.zalvovan.onestore.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPSku {

    /**
     * Constants
     */
    public static final String PRODUCT_NOTE = "PRODUCT_NOTE";
    /**
     * Key names for the JSON form; the same constants are used for reading and for both writers.
     */
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String PRODUCT_NO = "PRODUCT_NO";
    public static final String IMG_URL = "IMG_URL";
    public static final String AMT = "AMOUNT";
    public static final String CURNCY_UNIT_CD = "CURRENCY_CD";
    public static final String CURNCY_SYMB = "CURRENCY_SYMBOL";
    public static final String DISP_AMT = "DISP_AMOUNT";
    public static final String DSNT_RATE = "DISCOUNT_RATE";
    public static final String SOURCE = "SOURCE";
    public static final String MARKET_PRODUCT_NO = "STORE_PRODUCT_NO";

    /**
     * Every field starts as an empty string except source, which has a fixed default and is never
     * read from JSON.
     */
    private String itemId = "";
    private String productId = "";
    private String amount = "";
    private String currencyCd = "";
    private String currencySymbol = "";
    private String dispAmount = "";
    private String dispName = "";
    private String dispNote = "";
    private String dsntRate = "";
    private String imgUrl = "";
    private String source = "examplestudio";

    public IAPSku(){}
    /**
     * Copies all eleven fields through the getters, including dispAmount and source, so nothing is
     * recomputed.
     */
    public IAPSku(IAPSku iapSku) {
        this.itemId = iapSku.getItemId();
        this.productId = iapSku.getProductId();
        this.amount = iapSku.getAmount();
        this.currencyCd = iapSku.getCurrencyCd();
        this.currencySymbol = iapSku.getCurrencySymbol();
        this.dispAmount = iapSku.getDispAmount();
        this.dispName = iapSku.getDispName();
        this.dispNote = iapSku.getDispNote();
        this.dsntRate = iapSku.getDsntRate();
        this.imgUrl = iapSku.getImgUrl();
        this.source = iapSku.getSource();
    }

    /**
     * DISP_AMOUNT and SOURCE are not read here: dispAmount is always rebuilt below and source
     * keeps its default. getString throws if a present key holds JSON null.
     */
    public IAPSku(JSONObject obj) throws JSONException {
        if( true == obj.has(PRODUCT_NO)) {
            this.itemId = obj.getString(PRODUCT_NO);
        }

        if( true == obj.has(MARKET_PRODUCT_NO)) {
            this.productId = obj.getString(MARKET_PRODUCT_NO);
        }

        if( true == obj.has(PRODUCT_NAME)) {
            this.dispName = obj.getString(PRODUCT_NAME);
        }

        if( true == obj.has(PRODUCT_NOTE)) {
            this.dispNote = obj.getString(PRODUCT_NOTE);
        }

        if( true == obj.has(AMT)) {
            this.amount = obj.getString(AMT);
        }

        if( true == obj.has(CURNCY_UNIT_CD)) {
            this.currencyCd = obj.getString(CURNCY_UNIT_CD);
        }

        if( true == obj.has(CURNCY_SYMB)) {
            this.currencySymbol = obj.getString(CURNCY_SYMB);
        }

        if( true == obj.has(DSNT_RATE)) {
            this.dsntRate = obj.getString(DSNT_RATE);
        }

        if( true == obj.has(IMG_URL)) {
            this.imgUrl = obj.getString(IMG_URL);
        }

        // "0.##" keeps at most two decimals with no grouping, e.g. symbol "$" and amount "1200.50"
        // give "$1200.5", and "3000" gives "$3000".
        try {
            DecimalFormat format = new DecimalFormat("0.##");
            this.dispAmount = this.currencySymbol + format.format(Float.parseFloat(this.amount));
        }catch (Exception e) {
            e.printStackTrace();
            this.dispAmount = this.currencySymbol + this.amount;
        }

    }

    public String getItemId() {return this.itemId; }
    public String getProductId() {return this.productId; }
    public String getAmount() {return this.amount; }
    public String getCurrencyCd() {return this.currencyCd; }
    public String getCurrencySymbol() {return this.currencySymbol; }
    public String getDispName() {return this.dispName; }
    public String getDispNote() {return this.dispNote; }
    public String getDsntRate() {return this.dsntRate; }
    public String getImgUrl() {return this.imgUrl; }
    public String getSource() {return this.source; }
    public String getDispAmount() {return this.dispAmount; }

    public void setItemId(String value) {
        this.itemId = value;
    }
    public void setProductId(String value) {
        this.productId = value;
    }
    public void setDispName(String value) { this.dispName = value; }
    public void setDispNote(String value) { this.dispNote = value; }
    public void setCurrencyCd(String value) { this.currencyCd = value; }
    public void setCurrencySymbol(String value) { this.currencySymbol = value; }
    public void setAmount(String value) { this.amount = value; }
    public void setDispAmount(String value) { this.dispAmount = value; }
    public void setDsntRate(String value) { this.dsntRate = value; }
    public void setImgUrl(String value) { this.imgUrl = value; }
    public void setSource(String value) { this.source = value; }

    /**
     * Form-encodes CURRENCY_SYMBOL and DISP_AMOUNT as UTF-8, so spaces become '+' and non-ASCII
     * symbols become %XX byte escapes; SOURCE is not written.
     */
    public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException{
        JSONObject object = new JSONObject();

        object.put(PRODUCT_NO, this.itemId);
        object.put(MARKET_PRODUCT_NO, this.productId);
        object.put(AMT, this.amount);
        object.put(CURNCY_UNIT_CD, this.currencyCd);
        object.put(CURNCY_SYMB, URLEncoder.encode(this.currencySymbol, "UTF-8"));
        object.put(DISP_AMT, URLEncoder.encode(this.dispAmount, "UTF-8"));
        object.put(PRODUCT_NAME, this.dispName);
        object.put(PRODUCT_NOTE, this.dispNote);
        object.put(DSNT_RATE, this.dsntRate);
        object.put(IMG_URL, this.imgUrl);

        return object;
    }

    /**
     * Unlike the instance method, values go in unencoded and SOURCE is included; reading the
     * result back through the JSON constructor drops DISP_AMOUNT and SOURCE.
     */
    public static JSONObject getJSONObject(IAPSku sku) throws JSONException{
        JSONObject object = new JSONObject();

        object.put(PRODUCT_NO, sku.getItemId());
        object.put(MARKET_PRODUCT_NO, sku.getProductId());
        object.put(AMT, sku.getAmount());
        object.put(CURNCY_UNIT_CD, sku.getCurrencyCd());
        object.put(CURNCY_SYMB, sku.getCurrencySymbol());
        object.put(DISP_AMT, sku.getDispAmount());
        object.put(PRODUCT_NAME, sku.getDispName());
        object.put(PRODUCT_NOTE, sku.getDispNote());
        object.put(IMG_URL, sku.getImgUrl());
        object.put(DSNT_RATE, sku.getDsntRate());
        object.put(SOURCE, sku.getSource());

        return object;
    }
}
