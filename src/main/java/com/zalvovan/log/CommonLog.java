package com.zalvovan.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.impl.CommonLogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The type CommonLog.
 */
public class CommonLog {
    /**
     * CommonLog tag.
     */
    private static final String TAG = "CommonLog";

    /**
     * Send game log.
     *
     * @param logId      the log id
     * @param logDetail  the log detail
     * @param pcSequence the pc sequence
     * @param logDesc    the log desc
     */
    public static void sendGameLog(int logId, int logDetail, String pcSequence, Map<String, Object> logDesc) {
        // This string is only used for the API-call and debug output, not for the queued log.
        String logStr = "Parameters\nlogID : " + logId + "\nlogDetailID : " + logDetail + "\npcSeq : " + pcSequence
                + "\nlogDes : " + logDesc;
        Log.APICalled("void CommonLog.sendGameLog()", logStr);
        Log.d(TAG, logStr);

        // A null or empty pcSequence is sent as "0" and a null logDesc as an empty map, so the
        // queue never receives null for either.
        com.zalvovan.log.impl.LogManager.getInstance().enqueueGameLog(
                logId, logDetail, TextUtils.isEmpty(pcSequence) ? "0" : pcSequence,
                logDesc == null ? new HashMap<>() : logDesc
        );
    }

    /**
     * Get elements.
     *
     * @param listener The element listener
     */
    public static void getElements(ElementListener listener) {
        Log.APICalled("void CommonLog.getElements()", "Parameters\nelementListener : " + listener);
        // The result is not returned but delivered through listener.onGetElements.
        CommonLogManager.getInstance().getElements(listener);
    }

    /**
     * Set common log event listener
     *
     * @param listener The Common log event listener.
     */
    public static void setCommonLogEventListener(CommonLogEventListener listener) {
        Log.APICalled("void CommonLog.setCommonLogEventListener()", "Parameters\ncommonLogEventListener : " + listener);
        CommonLogManager.getInstance().setCommonLogEventListener(listener);
    }

    /**
     * Element listener.
     */
    public interface ElementListener {
        void onGetElements(String elements);
    }

    /**
     * Common log event listener.
     */
    public interface CommonLogEventListener {
        void onUpdated();
    }
}
