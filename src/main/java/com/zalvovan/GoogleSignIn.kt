package com.zalvovan

import android.os.Handler
import android.os.Looper
import com.zalvovan.googlesignin.GoogleSignInImpl

/**
 * The GoogleSignIn class provides access to Google Sign In services.
 */
object GoogleSignIn {
    /**
     * GoogleSignIn method callback interface.
     */
    interface AuthenticateListener {
        /**
         * Called on the main thread with the result of the GoogleSignIn.authenticate method.
         */
        fun onAuthenticated(result: Result)
    }

    /**
     * The name of GoogleSignIn
     */
    const val CHANNEL_NAME = "GoogleSignIn"

    /**
     * The log tag reuses the channel name, so both always read "GoogleSignIn".
     */
    private const val TAG = CHANNEL_NAME

    /**
     * A method to authenticate to use the Google service.
     */
    fun authenticate(listener: AuthenticateListener) {
        Log.APICalled("GoogleSignIn.authenticate()",
                "Parameters (listener : $listener)")
        Log.d(TAG,"Parameters (listener : $listener)")
        GoogleSignInImpl.authenticate {
            Log.APICallback("GoogleSignIn.authenticate()", "$it")
            Log.d(TAG, "GoogleSignIn.authenticate()_callback $it")
            // Posting to the main looper keeps the documented main-thread delivery, whatever
            // thread the implementation calls back on. The logs above still run on that callback
            // thread.
            Handler(Looper.getMainLooper()).post { listener.onAuthenticated(it) }
        }
    }
}
