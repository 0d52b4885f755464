/*
 * Carries an item ID and a reserved JSON string, and is built either by parsing JSON text or from
 * a TransactionData. toJSONString writes the object back out as JSON.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PurchaseStartData {

    private String itemId = "";
    private String reserved = "";



    /* Json String -> Object */
    public PurchaseStartData(String strJson) {
        try {
            if (!TextUtils.isEmpty(strJson)) {
                JSONObject jsonObj = new JSONObject(strJson);

                // getString throws when a key is missing, and the catch keeps whatever was already
                // set, so text with itemId but no reserved keeps the item and leaves reserved
                // empty.
                itemId  = jsonObj.getString("itemId");
                reserved = jsonObj.getString("reserved");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public PurchaseStartData(TransactionData param) {
        try {
            if (null != param) {
                itemId = param.getItemId();
                // The reserved param must be JSON object text; it is reparsed and reserialized,
                // and if that fails itemId stays set while reserved stays empty.
                reserved = new JSONObject(param.getParam("reserved")).toString();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    public String getItemId() { return itemId; }
    public String getReserved() { return reserved; }


    public String toJSONString() {
        JSONObject jsonObj  = new JSONObject();
        Log.d("PurchaseStartData", "toJSONString");
        try {
            jsonObj.put("itemId",    itemId);
            jsonObj.put("reserved",  reserved);

            return jsonObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

}
