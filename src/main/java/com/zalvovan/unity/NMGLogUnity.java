/*
 * Forwards a game log event, turning the optional JSON text into a map first. When the text is
 * null or empty, or fails to parse, the event is still sent with a null map.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGLogUnity {
    private static final String TAG = NMGLogUnity.class.getSimpleName();

    public static void nmg_log_sendGameLog(int logType, int logSubType, String pcSeq, String jsonStr) {
        Log.i(TAG, "nmg_log_sendGameLog (logId: "+logType+", detailId: "+logSubType+", pcSeq: "+pcSeq+", logDataJson: "+jsonStr+")");

        Map<String, Object> map = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // Utils.toMap converts the parsed object into the map form that Log.sendGameLog
                // takes.
                map = Utils.toMap(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.sendGameLog(logType, logSubType, pcSeq, map);
    }
}
