/*
 * Describes a request for store item data: which store, game, player, world, character and kind,
 * plus free-form extra params, and turns it into JSON text. Game code and player ID are taken from
 * the current configuration and session at construction, and setters change the rest. getObject
 * rebuilds only part of an object from such JSON.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData {

    private String storeType = "";
    private String gameCode  = "";
    private String platformId = "";
    private String worldId = "";
    /**
     * kindType and source start at D and store and are always written, unlike worldId, characterId
     * and revision, which are left out while empty or zero.
     */
    private String kindType = "D";
    private String source = "store";
    private String characterId = "";

    private long revision  = 0;

    private Map<String,String> params = new HashMap<String,String>();


    /* Default */

    public SkuData(){
        storeType = "googleplay";
        gameCode = ConfigurationImpl.getInstance().getGameCode();
        platformId = SessionImpl.getInstance().getPlayerID();
    }


    public SkuData(String storeType) {
        this.storeType = storeType;
        gameCode  = ConfigurationImpl.getInstance().getGameCode();
        platformId = SessionImpl.getInstance().getPlayerID();
    }


    /**
     * code and baseURL are not read, so this acts like the one-argument constructor.
     */
    @Deprecated
    public SkuData(String storeType, String code, String baseURL) {
        this.storeType = storeType;
        gameCode  = ConfigurationImpl.getInstance().getGameCode();
        platformId = SessionImpl.getInstance().getPlayerID();
    }


    /* Set */

    @Deprecated
    public void setStoreType(StoreType type) {
        storeType = type.getType();
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setPlatformId(String strId) {
        this.platformId = strId;
    }

    public void setWorldId(String strId) {
        this.worldId = strId;
    }

    public void setKindType(String type) { this.kindType = type; }

    public void setSource(String type) { this.source = type; }

    public void setCharacterId(String id) { this.characterId = id; }

    public void setRevision(long rev) { this.revision = rev; }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    /**
     * Replaces the map rather than copying it, so later changes to the caller's map show up here,
     * and a null map drops all params from the JSON.
     */
    public void setParam(Map<String,String> params) {
        this.params = params;
    }


    /* Get */
    public String getStoreType() {
        return this.storeType;
    }


    public String getGameCode() {
        return this.gameCode;
    }


    public String getKindType() { return this.kindType; }

    public String getParam(String key) {
        return params.get(key);
    }


    public Map<String,String> getParams() {
        return params;
    }



    public String toJSONString() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("gameCode",    gameCode);
            jsonObj.put("source",   source);
            jsonObj.put("kindType",    kindType);
            jsonObj.put("storeCd",     storeType);

            if (!TextUtils.isEmpty(platformId)) {
                jsonObj.put("userKey", platformId);
            }

            if (!TextUtils.isEmpty(worldId)) {
                jsonObj.put("worldId",     worldId);
            }

            if (!TextUtils.isEmpty(characterId)) {
                jsonObj.put("characterId", characterId);
            }

            if (revision != 0) {
                jsonObj.put("revision",    revision);
            }

            // Params are written last, so one whose key matches a fixed field wins:
            // addParam("source", "web") sends source web.
            if (null != this.params && this.params.size() > 0) {
                if (null != this.params) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        jsonObj.put(entry.getKey(), entry.getValue());
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObj.toString();
    }



    /**
     * Only storeCd, kindType, source and worldId are read back, and game code and player ID come
     * from the current configuration and session. optString turns a missing key into an empty
     * string, so JSON without kindType yields an empty kindType instead of D.
     */
    static public SkuData getObject(String strJSON) throws JSONException {
        JSONObject jsonObj = new JSONObject(strJSON);

        SkuData data    = new SkuData();

        data.setStoreType(jsonObj.optString("storeCd"));
        data.setKindType(jsonObj.optString("kindType"));
        data.setSource(jsonObj.optString("source"));

        if (jsonObj.has("worldId")) {
            data.setWorldId(jsonObj.optString("worldId"));
        }

        return data;
    }


}
