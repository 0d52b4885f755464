package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.SignInWithApple;

/**
 * Unity bridge for Sign in with Apple. Replies go back as NMGMessage objects tagged with the
 * callback ID.
 */
public class NMGSignInWithAppleUnity {
    private static final String TAG = NMGSignInWithAppleUnity.class.getSimpleName();

    /**
     * SignInWithApple plugin version.
     */
    public static final String VERSION = "4.8.0.1.1";

    /**
     * Authenticate using the Apple ID.
     *
     * @param callbackId Handler to be in charge of callback.
     */
    public static void nmg_signinwithapple_authenticate(final int callbackId) {

        Log.i(TAG, "nmg_signinwithapple_authenticate");

        // Zero means no reply is wanted, so no listener is registered and the result is not
        // reported.
        if (callbackId == 0) {
            SignInWithApple.authenticate(null);
        } else {
            SignInWithApple.authenticate(new SignInWithApple.AuthenticateListener() {
                @Override
                public void onAuthenticated(Result result){

                    NMGUnityPlayer.sendMessage(new NMGMessage(callbackId, result));
                }
            });
        }
    }

    /**
     * Returns the ID of the authenticated Apple ID user.
     *
     * @return String UserID.
     */
    public static String nmg_signinwithapple_getUserID() {

        Log.i(TAG, "nmg_signinwithapple_getUserID");

        String userID = SignInWithApple.getUserID();

        Log.d(TAG, "userID : " + userID);

        return userID;
    }
}
