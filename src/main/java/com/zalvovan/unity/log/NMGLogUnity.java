/*
 * Bridges a Unity caller to CommonLog. Each entry point takes an integer handler number and passes
 * CommonLog a listener. When that listener fires, the result is wrapped in an NMGMessage tagged
 * with the same number and sent through NMGUnityPlayer. A handler number of 0 means the caller
 * wants no callback, so null goes to CommonLog instead of a listener.
 */
package com.zalvovan.unity.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.CommonLog;
import com.zalvovan.unity.NMGMessage;
import com.zalvovan.unity.NMGUnityPlayer;
import com.zalvovan.util.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGLogUnity {
    public static final String VERSION = "4.8.0.1.1";
    private static final String TAG = NMGLogUnity.class.getSimpleName();

    /**
     * Calling this again replaces the listener, so passing 0 is how a caller unsubscribes. Any
     * other number makes every later update send an empty message carrying that number.
     */
    public static void nmg_commonLog_setCommonLogUpdateEventDelegate(final int handlerNum) {
        Log.i(TAG, "nmg_commonLog_setCommonLogUpdateEventDelegate");
        if (handlerNum == 0) {
            CommonLog.setCommonLogEventListener(null);
            return;
        }

        CommonLog.setCommonLogEventListener(new CommonLog.CommonLogEventListener() {
            @Override
            public void onUpdated() {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum));
            }
        });
    }

    /**
     * Each call hands CommonLog a new listener. The elements string comes back under the key
     * elements, tagged with the same handler number.
     */
    public static void nmg_commonLog_getElements(final int handlerNum) {
        Log.i(TAG, "nmg_commonLog_getElements");
        if (handlerNum == 0) {
            CommonLog.getElements(null);
            return;
        }

        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String value) {
                NMGMessage messager = new NMGMessage(handlerNum);
                messager.put("elements", value);
                NMGUnityPlayer.sendMessage(messager);
            }
        });
    }

    /**
     * Send game log
     * @param logId - (int) Game Log ID
     * @param detailId - (int) Game Log detail ID
     * @param pcSeq - (String) Character's sequence
     * @param strLogData - (String) Game log data as JSON
     */
    public static void nmg_commonLog_sendGameLog(int logId, int detailId, String pcSeq, String strLogData) {
        Log.i(TAG, "nmg_commonLog_sendGameLog (logId: " + logId + ", detailId: " + detailId + ", pcSeq: " + pcSeq + ", logDataJson: " + strLogData + ")");

        // logData stays null when the string is empty or is not valid JSON, so sendGameLog still
        // runs, only without data. A parse failure is printed and not reported to the caller.
        Map<String, Object> logData = null;
        if (!TextUtils.isEmpty(strLogData)) {
            try {
                JSONObject json = new JSONObject(strLogData);
                logData = Utils.toMap(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        CommonLog.sendGameLog(logId, detailId, pcSeq, logData);
    }
}
