/*
 * Unity player activity that forwards Android lifecycle, permission and activity-result callbacks
 * to Session. onCreate passes the activity to Session.onCreated. Each other callback fetches
 * Session.getInstance(), notifies it only when it is not null, and then calls the superclass
 * method.
 */
package com.zalvovan.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.zalvovan.Session;
import com.unity3d.player.UnityPlayerActivity;

public class NMGUnityPlayerActivity extends UnityPlayerActivity {

    private final static String NMUnityPlayerActivity_VERSION = "1.0.0";
    private static final String TAG = NMGUnityPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Here super runs before Session is told; in every other callback Session is notified
        // first and super runs afterwards.
        super.onCreate(savedInstanceState);

        Log.i(TAG, "NMUnityPlayerActivity Version : " + NMUnityPlayerActivity_VERSION);

        // Call Session's onCreated method
        Session.onCreated(this);
        // Clears the window's background drawable.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
        // This static call takes the activity and intent, so it does not depend on a Session
        // instance existing.
        Session.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        Session session = Session.getInstance();
        // The null check lets the lifecycle event still reach Unity's superclass when no Session
        // instance exists; the same pattern is used in each callback below.
        if (session != null)
            session.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        Session session = Session.getInstance();
        if (session != null)
            session.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        Session session = Session.getInstance();
        if (session != null)
            session.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        Session session = Session.getInstance();
        if (session != null)
            session.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        Session session = Session.getInstance();
        if (session != null)
            session.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unlike the other callbacks, this one writes no log line.
        Session session = Session.getInstance();
        if (session != null) {
            session.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        Session session = Session.getInstance();
        if (session != null)
            session.onActivityResult(requestCode, responseCode, data);
        super.onActivityResult(requestCode, responseCode, data);
    }
}
