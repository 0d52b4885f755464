/*
 * Starts Google sign-in and, when it completes, reports the Result in an NMGMessage for the given
 * handler number.
 */
package com.zalvovan.unity;

import com.zalvovan.GoogleSignIn;
import com.zalvovan.Log;
import com.zalvovan.Result;

public class NMGGoogleSignInUnity {

    public static final String VERSION = "4.8.0.1.1";

    private static final String TAG = NMGGoogleSignInUnity.class.getSimpleName();

    public static void nmg_googleSignIn_authenticate(final int handlerNum) {
        Log.i(TAG, "nmg_googleSignIn_authenticate");

        GoogleSignIn.INSTANCE.authenticate(new GoogleSignIn.AuthenticateListener() {
            @Override
            public void onAuthenticated(Result result) {
                // When handlerNum is 0 the result is dropped and no message is sent. Sign-in
                // itself still runs.
                if (handlerNum != 0) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            }
        });
    }
}
