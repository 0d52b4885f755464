package com.zalvovan

import android.os.Handler
import android.os.Looper
import com.zalvovan.signinwithapple.SignInWithAppleImpl

/**
 * The SignInWithApple class provides access to Apple Sign In services.
 */
object SignInWithApple {
    /**
     * SignInWithApple method callback interface.
     */
    interface AuthenticateListener {
        /**
         * Called on the main thread with the result of the SignInWithApple.authenticate method.
         */
        fun onAuthenticated(result: Result)
    }

    /**
     * The name of SignInWithApple
     */
    const val CHANNEL_NAME = "SignInWithApple"

    /**
     * The user ID of the signed-in Apple account.
     */
    @JvmStatic
    val userID: String?
        get() = SignInWithAppleImpl.instance.getUserID()

    /**
     * A method to authenticate for Apple Sign In.
     */
    @JvmStatic
    fun authenticate(listener: AuthenticateListener?) {
        Log.APICalled("void SignInWithApple.authenticate()", "Parameters\nlistener : $listener")
        // The implementation always gets a non-null wrapper, so authentication and the callback
        // log still happen when the caller passes a null listener.
        SignInWithAppleImpl.instance.authenticate(object : AuthenticateListener {
            override fun onAuthenticated(result: Result) {
                val handler = Handler(Looper.getMainLooper())
                // Posting to the main looper gives the documented main-thread delivery. The
                // callback log here also runs on the main thread, just before the listener.
                handler.post {
                    Log.APICallback("void SignInWithApple.authenticate()", result.toString())
                    listener?.onAuthenticated(result)
                }
            }
        })
    }
}
