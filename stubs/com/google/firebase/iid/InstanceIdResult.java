// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid): the instance id and FCM token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
