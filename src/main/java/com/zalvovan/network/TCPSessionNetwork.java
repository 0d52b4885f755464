/*
 * Requests the session list for one game over GET, sending the player ID and game token as
 * headers, and starts the task so its result reaches the given listener.
 */
package com.zalvovan.network;

import com.zalvovan.Log;

import java.util.Locale;

public class TCPSessionNetwork {

    private static final String TAG = TCPSessionNetwork.class.getCanonicalName();

    public static void sessions(String url, String playerId, String token, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // Locale.US keeps the formatting independent of the device locale.
        String fullUrl = String.format(Locale.US, "%s/sessions?gameCode=%s&tls=true", url, gameCode);
        HttpAsyncTask task = new HttpAsyncTask(fullUrl, "GET");
        task.addHeader("NMPlayerID", playerId);
        task.addHeader("gameToken", token);
        task.execute(listener);
        Log.v(TAG, "sessions");
    }
}
