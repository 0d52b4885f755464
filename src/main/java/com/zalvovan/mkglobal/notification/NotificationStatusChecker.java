/*
 * Reports whether the user currently allows notifications for this app, using the Unity player's
 * current activity captured once when the checker is constructed.
 */
package com.zalvovan.mkglobal.notification;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class NotificationStatusChecker {
    private Context context;

    public NotificationStatusChecker() {
        context = UnityPlayer.currentActivity;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
