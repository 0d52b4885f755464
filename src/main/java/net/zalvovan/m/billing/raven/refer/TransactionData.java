/*
 * Holds one purchase transaction's store, game, player, item, world and mode, plus key-value
 * params, and converts it to and from JSON text. Every constructor takes game code and player ID
 * from the current configuration and session, fixes the platform code and sets mode NM, and
 * setters change the rest. toJSONString nests params in a payload string. getObject copies mode,
 * item, world and array-form payload params onto a fresh default object.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionData {

    private String storeType = "";
    private String gameCode  = "";
    private String platformId  = "";
    private String platformCode    = "";
    private String itemId   = "";
    private String worldId   = "";
    private String modeFlag  = "";

    private Map<String,String> params = new HashMap<String,String>();


    /* Default */

    public TransactionData(){
        storeType       = "googleplay";
        gameCode        = ConfigurationImpl.getInstance().getGameCode();
        platformId      = SessionImpl.getInstance().getPlayerID();
        platformCode    = "zalvovan";
        modeFlag        = "NM";

    }


    public TransactionData(String storeType) {
        this.storeType     = storeType;
        this.gameCode      = ConfigurationImpl.getInstance().getGameCode();
        this.platformId    = SessionImpl.getInstance().getPlayerID();
        this.platformCode  = "zalvovan";
        this.modeFlag      = "NM";
    }


    /**
     * code is not read, so the result matches the one-argument constructor.
     */
    @Deprecated
    public TransactionData(String storeType, String code) {
        this.storeType     = storeType;
        this.gameCode      = ConfigurationImpl.getInstance().getGameCode();
        this.platformId    = SessionImpl.getInstance().getPlayerID();
        this.platformCode  = "zalvovan";
        this.modeFlag      = "NM";
    }


    /**
     * code and itemId are not read, so itemId stays empty until setItemId is called.
     */
    @Deprecated
    public TransactionData(String storeType, String code, String itemId) {
        this.storeType     = storeType;
        this.gameCode      = ConfigurationImpl.getInstance().getGameCode();
        this.platformId    = SessionImpl.getInstance().getPlayerID();
        this.platformCode  = "zalvovan";
        this.modeFlag      = "NM";

    }


    /**
     * None of code, itemId or modeFlag is read, and mode is still NM.
     */
    @Deprecated
    public TransactionData(String storeType, String code, String itemId, String modeFlag) {
        this.storeType    = storeType;
        this.gameCode     = ConfigurationImpl.getInstance().getGameCode();
        this.platformId   = SessionImpl.getInstance().getPlayerID();
        this.platformCode  = "zalvovan";
        this.modeFlag      = "NM";

    }


    /* Get */
    public String getStoreType() { return this.storeType; }

    public String getGameCode()  { return this.gameCode; }

    public String getPlatformId()  { return this.platformId; }

    public String getPlatformCode() { return this.platformCode; }

    public String getItemId() { return this.itemId; }

    public String getWorldId() { return this.worldId; }

    public String getModeFlag() { return this.modeFlag; }


    /* Set */
    public void setStoreType(String storeCode) { this.storeType = storeCode; }

    public void setPlatformId(String id) { this.platformId = id; }

    public void setItemId(String itemId) { this.itemId = itemId; }

    public void setWorldId(String worldId) { this.worldId = worldId; }

    public void setModeFlag(String mode) { this.modeFlag = mode; }

    public void addParam(String key, String value) { params.put(key, value); }


    /**
     * Merges into the existing map, and a key already present takes the new value.
     */
    public void addParams(Map<String,String> params) {
        this.params.putAll(params);
    }


    public String getParam(String key) { return params.get(key); }


    /**
     * Returns the live map, so changes made through it affect later JSON output.
     */
    public Map<String,String> getParams() { return params; }


    public String toJSONString() {
        JSONObject jsonObj = new JSONObject();

        try {
            // Each of these seven keys is always written, empty strings included.
            jsonObj.put("StoreCD", storeType);
            jsonObj.put("gameCode", gameCode);
            jsonObj.put("platformId", platformId);
            jsonObj.put("platformCode", platformCode);
            jsonObj.put("itemId", itemId);
            jsonObj.put("worldId", worldId);
            jsonObj.put("modeFlag", modeFlag);

            // Each param becomes its own one-key object in an array, and the array is stored as
            // text: params a=1 and b=2 give payload the string [{"a":"1"},{"b":"2"}], ordered as
            // the HashMap iterates.
            if (this.params.size() > 0) {
                JSONArray array = new JSONArray();

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put(entry.getKey(), entry.getValue());
                    array.put(item);

                }

                if (array.length() > 0) {
                    jsonObj.put("payload", array.toString());
                }
            }

            return jsonObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }



    static public TransactionData getObject(String strJSON) throws JSONException {
        JSONObject jsonObj = new JSONObject(strJSON);
        String store = jsonObj.optString("StoreCD");
        String game = jsonObj.optString("gameCode");
        String platID = jsonObj.optString("platformId");
        String platCode = jsonObj.optString("platformCode");
        String itemID = jsonObj.optString("itemId");
        String worldID = jsonObj.optString("worldId");

        if (TextUtils.isEmpty(platID)) {
            platID = SessionImpl.getInstance().getPlayerID();
        }

        // The result starts from the default constructor's values, and only the fields set below
        // come from the JSON.
        TransactionData object = new TransactionData();
        // Mode is copied even when absent, so a missing modeFlag gives an empty mode, not NM.
        object.setModeFlag(jsonObj.optString("modeFlag"));

        // An empty item or world value leaves the default, which is also empty.
        if (!TextUtils.isEmpty(itemID)) {
            object.setItemId(itemID);
        }

        if (!TextUtils.isEmpty(worldID)) {
            object.setWorldId(worldID);
        }

        // payload must be a JSON array of objects; every key of every object becomes a param, and
        // a key repeated in a later object overwrites the earlier value.
        if (jsonObj.has("payload")) {
            JSONArray array = jsonObj.optJSONArray("payload");
            // A missing or empty array adds no params.
            if (null != array && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject param = array.optJSONObject(i);
                    Iterator<String> iterator = param.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        object.addParam(key, param.optString(key));
                    }
                }
            }
        }

        return object;

    }
}
