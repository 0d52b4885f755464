/*
 * Holds the name of the Unity game object and sends text to its "Callback" method through
 * UnityPlayer.UnitySendMessage; setGameObject has to be called before any message can reach a
 * receiver.
 */
package com.zalvovan.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NMGUnityPlayer {

    private static String gameObject;

    private static String TAG = NMGUnityPlayer.class.getName();

    public static void setGameObject(String gb) {
        Log.i(TAG, "setGameObject: " + gb);
        gameObject = gb;
    }

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void sendMessage(String message) {
        // This overload drops the message silently when either the game object name or the message
        // is null or empty.
        if (!TextUtils.isEmpty(gameObject) && !TextUtils.isEmpty(message)) {
            com.zalvovan.Log.d(TAG, message);
            UnityPlayer.UnitySendMessage(gameObject, "Callback", message);
        }
    }

    public static void sendMessage(NMGMessage message) {
        // This overload checks only for a null message; it sends even when no game object has been
        // set.
        if (message == null) {
            com.zalvovan.Log.w(TAG, "message is null");
            return;
        }

        com.zalvovan.Log.d(TAG, message.toString());
        UnityPlayer.UnitySendMessage(gameObject, "Callback", message.toString());
    }

    /**
     * Returns true when the class can be loaded by name from the app's class path, and false
     * otherwise.
     */
    public static boolean containsKit(String kitMainClass) {
        try {
            Class.forName(kitMainClass);
            return true;
        } catch (ClassNotFoundException e) {
            return false; // no connector class in kit
        }
    }
}
