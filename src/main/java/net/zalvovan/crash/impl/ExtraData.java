/*
 * Process-wide singleton that gathers string key/value pairs into one JSON object and renders it
 * as text for a report.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraData {
    
    private static class SingletonHolder {
        private static final ExtraData instance = new ExtraData();
    }
    
    public static ExtraData getInstance() {
        return SingletonHolder.instance;
    }
    
    private JSONObject data = new JSONObject();
    
    private ExtraData() {
    }
    
    @Override
    public String toString() {
        String extraData = "";
        
        // No entries yields an empty string instead of "{}".
        if (0 < data.length()) {
            extraData = data.toString();
        }
        
        return extraData;
    }
    
    public void put(String key, String value) {
        // Pairs with a null or empty key or value are ignored; a repeated key replaces the earlier
        // value.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        
        try {
            data.put(key, value);
        } catch (JSONException e) {
        }
    }
    
}
