// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid 21.1.0). The real one needs a configured
// FirebaseApp and Google's registration servers, which can't be had here. This one issues the install's instance id
// and device token locally, once, and keeps them in the app's private storage (as the real one does).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Application app = ActivityThread.currentApplication();
        if (app == null) return Tasks.forException(new IllegalStateException("FirebaseInstanceId: no application"));
        SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String id = prefs.getString("|S|id", null);
        String token = prefs.getString("|T|token", null);
        if (id == null || token == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            token = id + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("|S|id", id).putString("|T|token", token).apply();
        }
        final String finalId = id, finalToken = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return finalId;
            }

            @Override
            public String getToken() {
                return finalToken;
            }
        });
    }
}
