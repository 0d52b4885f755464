/*
 * Builds the JSON payload sent back to the Unity side. Every message carries "handlerNum"; a
 * non-null Result adds a "result" object with domain, code, detailCode and message. put then adds
 * extra keys, recursively converting maps to JSON objects and iterables to JSON arrays, and
 * toString yields the JSON text.
 */
package com.zalvovan.unity;

import com.zalvovan.Result;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGMessage {
    /**
     * Package-visible. Every constructor sets it, so it is never null once the object is built.
     */
    JSONObject message = null;

    public NMGMessage(int handler) {
        message = new JSONObject();
        putHandler(handler);
    }

    public NMGMessage(int handler, Result result) {
        message = new JSONObject();
        putHandler(handler);
        putResult(result);
    }

    private void putHandler(int handler) {
        try {
            message.put("handlerNum", handler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putResult(Result result) {
        if (null != result) {
            JSONObject json = new JSONObject();
            try {
                json.put("domain", result.getDomain());
                json.put("code", result.getCode());
                json.put("detailCode", result.getDetailCode());
                json.put("message", result.getMessage());
                message.put("result", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void put(String key, Object value) {
        // Null values are skipped, so the key is left out, not stored as null.
        if (null != value) {
            try {
                message.put(key, toJSON(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Conversion rules: a Map becomes a JSONObject whose keys are the map keys' toString values,
     * and any Iterable becomes a JSONArray, both converted recursively. Any other value is
     * returned as is, so strings, numbers and JSON objects pass through. For example, a list of
     * two maps becomes an array of two objects.
     */
    private Object toJSON(Object object) {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                try {
                    json.put(key.toString(), toJSON(map.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            Iterable value = (Iterable) object;
            for (Object obj : value) {
                json.put(toJSON(obj));
            }
            return json;
        }
        return object;
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
