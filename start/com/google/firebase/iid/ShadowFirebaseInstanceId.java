// Robolectric has no Google Play services and no FCM registration server: the program's
// FirebaseInstanceId.getInstance().getInstanceId() gives this install's instance id and token, issued here once and kept
// in the app's private storage, instead of asking Google's servers. Registered for the tests and the start in
// robolectric.properties.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.FirebaseApp;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static FirebaseInstanceId instance;

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = Shadow.newInstance(FirebaseInstanceId.class,
                    new Class<?>[] {FirebaseApp.class, Metadata.class, Executor.class, Executor.class, Provider.class, Provider.class,
                            FirebaseInstallationsApi.class},
                    new Object[] {null, null, null, null, null, null, null});
        }
        return instance;
    }

    /** The real one is built from a configured FirebaseApp, which needs Google Play services. */
    @Implementation
    protected void __constructor__(FirebaseApp app, Metadata metadata, Executor taskExecutor, Executor fileExecutor,
                                   Provider<UserAgentPublisher> userAgent, Provider<HeartBeatInfo> heartBeat,
                                   FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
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
