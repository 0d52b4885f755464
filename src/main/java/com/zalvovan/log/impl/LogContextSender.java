/*
 * Sends game and platform log-context values to a server endpoint and reports the outcome for each
 * kind through OnSendListener. Each send queues a Runnable on LogThread. When the Runnable runs,
 * it posts a JSON body to the configured context URL plus a path. The response callback reads
 * resultCode, decrypts the returned values with AES/CBC using the IV and key looked up from the
 * response's postfix, and fires success or failure callbacks. Some result codes resend one or both
 * contexts, but only while the keys passed in still equal those CommonLogManager currently caches.
 * One attempt counter per instance limits all attempts, including resends.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class LogContextSender {
    private static final String TAG = LogContextSender.class.getSimpleName();
    /**
     * Every callback is null-checked at the point it fires, so results are dropped while no
     * listener is set.
     */
    private OnSendListener onSendListener;
    /**
     * Counts run attempts across both send overloads and all resends on this instance and is never
     * reset. Runs with count 0, 1 and 2 proceed, so an instance makes at most
     * LOG_MAX_RETRIES_DEFAULT + 1 = 3 attempts, and the fourth run only reports failure.
     */
    private int count = 0;

    /**
     * Game and platform outcomes are reported through separate methods, so one kind can succeed
     * while the other fails or is resent.
     */
    public interface OnSendListener
    {
        void onSuccessGame(String logContext);
        void onSuccessPlatform(String logContext);
        void onFailureGame();
        void onFailurePlatform();
    }


    public void setOnSendListener(OnSendListener listener)
    {
        onSendListener = listener;
    }


    /**
     * The keys and contexts are captured as finals, so the response handling compares these exact
     * keys against CommonLogManager's cached ones to decide whether a resend is still wanted.
     */
    public void send(final String gameLogContextKey , final String platformLogContextKey
            , final JSONObject gameLogContext , final JSONObject platformLogContext)
    {
        Runnable logContextSendTask = new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "retry count : " + count);

                // The limit is checked when the task runs on LogThread, not when send is called,
                // so queued resends are also counted.
                if (count > LogConfiguration.LOG_MAX_RETRIES_DEFAULT) {
                    if (onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }

                ++count;


                // When no valid context URL is configured, the path is not appended and an empty
                // string is passed to NetworkHelper, so the request is still attempted.
                String logContextUrl = LogConfiguration.getLogContextUrl();
                if (!TextUtils.isEmpty(logContextUrl)) {
                    logContextUrl += "/logcontext";
                }

                if (logContextUrl == null) logContextUrl = "";

                // A JSONException while building the body fails both kinds without any network
                // call.
                JSONObject body = new JSONObject();
                try {
                    body.put("sdkVersion", Configuration.getMajorVersion());
                    body.put("logContextGameKey", gameLogContextKey);
                    body.put("logContextGameValue", gameLogContext);
                    body.put("logContextPlatformKey", platformLogContextKey);
                    body.put("logContextPlatformValue", platformLogContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }

                // NetworkHelper's own retry count, multiplier and 5-second timeout apply within
                // each request and are separate from the count field.
                NetworkHelper conn = new NetworkHelper<String>(logContextUrl, "POST", NetworkHelper.Companion.getCONVERTER_STRING());
                conn.setRequestQueueTag(LogConfiguration.REQUEST_QUEUE_TAG);
                conn.setRetryCount(LogConfiguration.LOG_MAX_RETRIES_DEFAULT);
                conn.setRetryMultiplier(LogConfiguration.LOG_MAX_MULTI_DEFAULT);
                conn.setTimeoutSecond(5);
                conn.addHeader("Content-type", "application/json");
                conn.execute(body, new Function2<Result, String , Void>() {
                    @Override
                    public Void invoke(Result result, String val) {
                        if (result.isSuccess()){
                            Log.d(TAG, "response: " + val);
                            try {
                                JSONObject response = new JSONObject(val);
                                int resultCode = response.getInt("resultCode");
                                // Code 1 means both contexts were handled. The response carries
                                // encrypted values for both under the same key names as the
                                // request, decrypted with the IV and key chosen by postfix.
                                if (resultCode == 1) {
                                    int postfix = response.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    // A missing IV or key for the returned postfix fails both
                                    // kinds, and nothing is decrypted.
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String valueGame = response.getString("logContextGameKey");
                                    String valuePlatform = response.getString("logContextPlatformKey");

                                    // decrypt returns an empty string on any failure, so a success
                                    // callback can receive "".
                                    String logContextGame = decrypt(iv, key, valueGame);
                                    String logContextPlatform = decrypt(iv, key, valuePlatform);

                                    if (onSendListener != null) {
                                        onSendListener.onSuccessGame(logContextGame);
                                        onSendListener.onSuccessPlatform(logContextPlatform);
                                    }
                                }
                                else if (resultCode == -1) {
                                    int postfix = response.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String value = response.getString("logContextGameKey");

                                    String logContext = decrypt(iv, key, value);
                                    if (onSendListener != null) {
                                        onSendListener.onSuccessGame(logContext);
                                    }

                                    String platformLogContextCached = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    // A changed cached platform key means this request's platform
                                    // value is out of date, so platform is failed instead of
                                    // resent.
                                    if (!platformLogContextKey.equals(platformLogContextCached)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailurePlatform();
                                        }
                                    } else {
                                        // The single-kind overload queues a new task that shares
                                        // count with this one, so the resend can be refused once
                                        // the limit is reached.
                                        send(false, platformLogContextCached, platformLogContext);
                                    }
                                }
                                else if (resultCode == -2) {
                                    int postfix = response.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String value = response.getString("logContextPlatformKey");

                                    String logContext = decrypt(iv, key, value);
                                    if (onSendListener != null) {
                                        onSendListener.onSuccessPlatform(logContext);
                                    }

                                    String gameLogContextCached = CommonLogManager.getInstance().getGameLogContextKey();
                                    if (!gameLogContextKey.equals(gameLogContextCached)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                        }
                                    } else {
                                        send(true, gameLogContextCached, gameLogContext);
                                    }
                                }
                                else if (resultCode == -3 || resultCode == -5) {
                                    String gameLogContextCached = CommonLogManager.getInstance().getGameLogContextKey();
                                    if (!gameLogContextKey.equals(gameLogContextCached)) {
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                        }

                                        String platformLogContextCached = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (!platformLogContextKey.equals(platformLogContextCached)) {
                                            if (onSendListener != null) {
                                                onSendListener.onFailurePlatform();
                                            }
                                        } else {
                                            send(false, platformLogContextCached, platformLogContext);
                                        }
                                    } else {
                                        String platformLogContextCached = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (!platformLogContextKey.equals(platformLogContextCached)) {
                                            if (onSendListener != null) {
                                                onSendListener.onFailurePlatform();
                                            }

                                            send(true, gameLogContextCached, gameLogContext);
                                        } else {
                                            // Both keys are current, so the whole two-kind request
                                            // is queued again through this method, which counts as
                                            // another attempt.
                                            send(gameLogContextCached, platformLogContextCached, gameLogContext, platformLogContext);
                                        }
                                    }
                                }
                                else {
                                    if (onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (onSendListener != null) {
                                    onSendListener.onFailureGame();
                                    onSendListener.onFailurePlatform();
                                }
                            }
                        } else {
                            if (onSendListener != null) {
                                onSendListener.onFailureGame();
                                onSendListener.onFailurePlatform();
                            }
                        }

                        return null;
                    }
                });
            }
        };

        // Queues the task; the whole send, including the limit check and URL lookup, happens later
        // on LogThread.
        LogThread.getInstance().put(logContextSendTask);
    }


    /**
     * Single-kind variant of the two-kind send. isGame selects which callback fires, which cached
     * key is compared, and which context is resent.
     */
    public void send(final boolean isGame, final String logContextKey, final JSONObject logContext)
    {
        Runnable logContextSendTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);

                if (count > LogConfiguration.LOG_MAX_RETRIES_DEFAULT) {
                    if (onSendListener != null) {
                        if (isGame) onSendListener.onFailureGame();
                        else onSendListener.onFailurePlatform();
                    }
                    return;
                }

                ++count;


                String logContextUrl = LogConfiguration.getLogContextUrl();
                if (!TextUtils.isEmpty(logContextUrl)) {
                    // Single-kind requests use the "/logcontextOne" path and the unprefixed body
                    // fields logContextKey and logContextValue.
                    logContextUrl += "/logcontextOne";
                }

                if (logContextUrl == null) logContextUrl = "";

                JSONObject body = new JSONObject();
                try {
                    body.put("sdkVersion", Configuration.getMajorVersion());
                    body.put("logContextKey", logContextKey);
                    body.put("logContextValue", logContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onSendListener != null) {
                        if (isGame) onSendListener.onFailureGame();
                        else onSendListener.onFailurePlatform();
                    }
                    return;
                }

                NetworkHelper conn = new NetworkHelper<String>(logContextUrl, "POST", NetworkHelper.Companion.getCONVERTER_STRING());
                conn.setRequestQueueTag(LogConfiguration.REQUEST_QUEUE_TAG);
                conn.setRetryCount(LogConfiguration.LOG_MAX_RETRIES_DEFAULT);
                conn.setRetryMultiplier(LogConfiguration.LOG_MAX_MULTI_DEFAULT);
                conn.setTimeoutSecond(5);
                conn.addHeader("Content-type", "application/json");
                conn.execute(body, new Function2<Result, String , Void>() {
                    @Override
                    public Void invoke(Result result, String val) {
                        if (result.isSuccess()){
                            Log.d(TAG, "response: " + val);
                            try {
                                JSONObject response = new JSONObject(val);
                                int resultCode = response.getInt("resultCode");
                                // Code 1 decrypts the value returned under "logContextKey" and
                                // reports it for the selected kind.
                                if (resultCode == 1) {
                                    int postfix = response.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (onSendListener != null) {
                                            if (isGame) onSendListener.onFailureGame();
                                            else onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (onSendListener != null) {
                                            if (isGame) onSendListener.onFailureGame();
                                            else onSendListener.onFailurePlatform();
                                        }

                                        return null;
                                    }
                                    String value = response.getString("logContextKey");

                                    String logContext = decrypt(iv, key, value);
                                    if (onSendListener != null) {
                                        if (isGame) onSendListener.onSuccessGame(logContext);
                                        else onSendListener.onSuccessPlatform(logContext);
                                    }
                                }
                                else if (resultCode == -4 || resultCode == -5) {
                                    if (isGame) {
                                        String logContextCached = CommonLogManager.getInstance().getGameLogContextKey();
                                        if (!logContextKey.equals(logContextCached)) {
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                            }
                                        } else {
                                            // logContext here is the method's JSONObject
                                            // parameter, because the decrypted String of the same
                                            // name exists only inside the code 1 branch.
                                            send(true, logContextCached, logContext);
                                        }
                                    } else {
                                        String logContextCached = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (!logContextKey.equals(logContextCached)) {
                                            if (onSendListener != null) {
                                                onSendListener.onFailurePlatform();
                                            }
                                        } else {
                                            send(false, logContextCached, logContext);
                                        }
                                    }
                                }
                                else {
                                    // Any other result code fails only the selected kind.
                                    if (onSendListener != null) {
                                        if (isGame) onSendListener.onFailureGame();
                                        else onSendListener.onFailurePlatform();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (onSendListener != null) {
                                    if (isGame) onSendListener.onFailureGame();
                                    else onSendListener.onFailurePlatform();
                                }
                            }
                        } else {
                            if (onSendListener != null) {
                                if (isGame) onSendListener.onFailureGame();
                                else onSendListener.onFailurePlatform();
                            }
                        }

                        return null;
                    }
                });
            }
        };

        LogThread.getInstance().put(logContextSendTask);
    }


    /**
     * Base64-decodes the ciphertext, key and IV, decrypts with AES/CBC/PKCS5Padding and returns
     * the plaintext. An empty src returns "" without a warning. Bad Base64, a key that is not 16,
     * 24 or 32 bytes, an IV that is not 16 bytes, or bad padding lands in a catch and also yields
     * "".
     */
    private String decrypt(String iv , String key , String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }

        try {
            byte[] data = Base64.decode(src, Base64.DEFAULT);
            byte[] ukey = Base64.decode(key, Base64.DEFAULT);
            byte[] uiv = Base64.decode(iv, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            Key keySpec = new SecretKeySpec(ukey, "AES");

            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(uiv));
            byte[] decrypted = cipher.doFinal(data);
            // new String(byte[]) uses the platform default charset to turn the decrypted bytes
            // into text.
            return new String(decrypted);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, so the warning marks a failed
        // decryption rather than empty input.
        Log.w(TAG, "decrypt failure.");
        return "";
    }
}
