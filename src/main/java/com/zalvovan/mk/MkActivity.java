/*
 * Hosts the Unity player and exposes static entry points for the NmssSa SDK, Facebook sharing,
 * install-referrer data, the deep link, the app name and gallery permissions. onCreate has to run
 * first, because it stores the activity and the application context in static fields that the
 * static methods read. Results come back either as return values or later through
 * UnityPlayer.UnitySendMessage, mostly to the object named by unityTargetObjectName. Referrer
 * values persist in SharedPreferences. A single background worker shares serverToken with callers
 * under certThreadLock.
 */
package com.zalvovan.mk;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.yasirkula.unity.NativeGallery;
import com.yasirkula.unity.NativeGalleryPermissionFragment;
import com.yasirkula.unity.NativeGalleryPermissionReceiver;

import java.util.concurrent.locks.ReentrantLock;

import app.advertising.NmssSa;

public class MkActivity extends NMGUnityPlayerActivity {
    public final static String TAG = "MK";
    private static final boolean EnableDebug = false;			//로그
    private static final boolean EnableNMSS = true;				//보안

    //NMSS
    static String serverToken = "";
    /**
     * Static, so the layout listener is attached at most once while the class stays loaded, even
     * across activity instances.
     */
    static boolean resizedcallbackadded = false;
    /**
     * Created by the first Nmss_GetCertValueThread call and then reused.
     */
    static Thread certCalcThread = null;

    private static MkActivity activity;
    /**
     * Taken from the data of the intent that created the activity; stays null when that intent had
     * none.
     */
    private static Uri deepLinkUri = null;
    private static Context context = null;

    //unity
    public static String unityTargetObjectName = "PlatformManager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so that static methods reading context or activity work as
        // soon as the player starts; NmssSa is also initialised before the base class.
        context = getApplicationContext();
        activity = this;
        Intent intent = getIntent();
        if(intent != null && intent.getData() != null) {
            deepLinkUri = intent.getData();
        }

        if(EnableNMSS)
        {
            NmssSa.getInstObj().init(this,null);
        }
        super.onCreate(savedInstanceState);

        // Do not show the app over the lock screen
        Window window = getWindow();
        // Clearing both flags, and on API 28 and above calling setShowWhenLocked(false), keeps the
        // window from appearing over the lock screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShowWhenLocked( false );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        if(EnableNMSS)
        {
            NmssSa.getInstObj().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(EnableNMSS)
        {
            NmssSa.getInstObj().onResume();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share dialog's FacebookCallback fires only if results are forwarded here; the
        // manager exists only after InitShareDialog has run.
        if (shareCallbackManager != null) {
            shareCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Request code 10001 signs the default Google account out. Every other code, successful
        // ones included, goes to Unity as text such as "onActivityResult requestCode = 5
        // resultCode = -1".
        if(requestCode == 10001)	//RC_SIGN_OUT
        {
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());

            if(googleSignInClient != null){
                googleSignInClient.signOut();
            }
        }
        else
        {
            String log = "onActivityResult requestCode = " + String.valueOf(requestCode) + " resultCode = " + String.valueOf(resultCode);
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", log);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && resizedcallbackadded == false)
        {
            View view = getWindow().getDecorView();
            if(view != null)
            {
                resizedcallbackadded = true;
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        // Reports only real bound changes; for example, left 0, right 1080, top 0,
                        // bottom 2340 sends "1080;2340".
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            int width = (right-left);
                            int height = (bottom-top);
                            Log.d(TAG,"  onWindowFocusChanged   width : " + width + ",  height : " + height);
                            String message = width + ";" + height;
                            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveDeviceResolutionChange", message);
                        }
                    }
                });
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////NMSS//////////////////////////////////////////////////////////////////
    public static int Nmss_Run(String serverToken)
    {
        // Returns 1 whatever the run does; no result is reported.
        if(EnableNMSS)
        {
            NmssSa.getInstObj().run(serverToken);
        }
        return 1;
    }

    public static String Nmss_GetCertValue(String encValue)
    {
        // Computes the cert value on the calling thread and returns it directly, unlike
        // Nmss_GetCertValueThread.
        return NmssSa.getInstObj().getCertValue(encValue);
    }

    /**
     * Guards serverToken between callers of Nmss_GetCertValueThread and the worker thread.
     */
    private static final ReentrantLock certThreadLock = new ReentrantLock();
    public static String Nmss_GetCertValueThread(String recieveServerToken)
    {
        // Returned unchanged; the cert value arrives later as the ReceiveCertValue message.
        String returnValue 	= "";
        try
        {
            serverToken 	= "";
            // Only the first call starts the worker, which loops forever; later calls just hand it
            // a new token.
            if(certCalcThread == null)
            {
                // Worker that polls for a pending token and reports its cert value to Unity
                certCalcThread = new Thread(new Runnable() {
                    public void run() {
                        String recieveCertvalue = "";
                        while(true)
                        {
                            certThreadLock.lock();
                            try
                            {
                                // The worker checks under the lock every 300 ms. When a token
                                // other than the reset value is pending, it computes the cert
                                // value, sends it to Unity and resets the token, so each
                                // handed-over token is processed once. A token set before the
                                // worker picks up the previous one replaces it.
                                if(serverToken != "")
                                {
                                    recieveCertvalue = NmssSa.getInstObj().getCertValue(serverToken);
                                    String message = recieveCertvalue;
                                    UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveCertValue", message);
                                    serverToken = "";
                                }
                            }
                            finally
                            {
                                certThreadLock.unlock();
                            }
                            try
                            {
                                // An interrupt only prints the trace; polling goes on.
                                Thread.sleep(300);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                // Priority 1 is Thread.MIN_PRIORITY.
                certCalcThread.setPriority(1);
                certCalcThread.start();

            }

            certThreadLock.lock();
            try
            {
                // Setting the token under the lock keeps the worker from reading or resetting it
                // in the middle of a handover.
                serverToken 	= recieveServerToken;
            }
            finally
            {
                certThreadLock.unlock();
            }
        }
        catch(Exception e)
        {
            // Reached only if creating or starting the worker, or locking, throws; Unity then gets
            // "FailCertValue" instead of a cert value.
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveCertValue", "FailCertValue");
        }
        return returnValue;
    }

    public static void Nmss_Detect()
    {
        NmssSa.getInstObj().detectApkIntgError(true, true);
    }
    //////////////////////////////////////////////////////////////////////////NMSS//////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////Facebook//////////////////////////////////////////////////////////////////
    private static ShareDialog shareDialog;
    private static CallbackManager shareCallbackManager;

    // FB.ShareLink 호출 이전에 Init
    private static void InitShareDialog()
    {
        // The callback manager is created once and reused; onActivityResult forwards activity
        // results to it.
        if(shareCallbackManager == null) {
            shareCallbackManager = CallbackManager.Factory.create();
        }

        Log.d(TAG, " ===> FB.InitShareDialog().Start");
        // The dialog is bound to whichever activity is current at the first share call.
        shareDialog = new ShareDialog(activity);
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "FB.ShareDialog<onSuccess> : " + result.toString());
                // Success goes to the object "NMGameObject", not to unityTargetObjectName; cancel
                // and error are only logged.
                UnityPlayer.UnitySendMessage("NMGameObject", "OnFBShareCallBack", result.toString());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "FB.ShareDialog<onCancel>");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG, "FB.ShareDialog<onError> : " + e);
            }
        };
        shareDialog.registerCallback(shareCallbackManager, shareCallback);
        Log.d(TAG, " <=== FB.InitShareDialog().End");
    }

    public static String FB_ShareLink(final String url)
    {
        // Returns the string "true" or "false"; "true" means the dialog was shown, not that the
        // share completed.
        String ret = "false";
        if( url == null || url.equals("") ) return ret;

        if(shareDialog == null){
            InitShareDialog();
        }

        // If the dialog cannot show link content, nothing appears and the method returns "false".
        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(linkContent);
            ret = "true";
        }
        return ret;
    }

    public static String FB_ShareMessenger(final String url)
    {
        String ret = "false";
        if( url == null || url.equals("") ) return ret;

        boolean _canShow = MessageDialog.canShow(ShareLinkContent.class);
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        Log.d(TAG, " <=== _canShow : " + _canShow);
        Log.d(TAG, " <=== linkContent : " + linkContent);

        // On API 30 and above the dialog is shown without checking _canShow; below that, only when
        // _canShow is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            MessageDialog.show(activity, linkContent);
            ret = "true";
        }
        else if (_canShow)
        {   // 사용자 기기에 메신저 앱이 설치되어 있는 경우
            MessageDialog.show(activity, linkContent);
            ret = "true";
        }
        return ret;
    }
    //////////////////////////////////////////////////////////////////////////Facebook//////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////Singular//////////////////////////////////////////////////////////////////
    private static final String PREF_FIRST_INSTALL = "singular-first-install";
    private static final String PREF_INSTALL_REFERRER = "installReferrer";

    private static void SetFirstInstall(Context context) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the flag is stored before
        // isFirstInstall returns.
        final SharedPreferences sp = context.getSharedPreferences(PREF_FIRST_INSTALL, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("wasOpenedAfterInstall", true);
        editor.commit();
    }

    /**
     * Returns true only on the first call for the app's stored data and sets the flag at the same
     * time; every later call returns false.
     */
    private static boolean isFirstInstall(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(PREF_FIRST_INSTALL, 0);
        if (sp.getBoolean("wasOpenedAfterInstall", false)) {
            return false;
        }
        SetFirstInstall(context);
        return true;
    }

    public static boolean isEmptyOrNull(String str)
    {
        // Whitespace alone counts as empty, so "  " gives true.
        return null == str || 0 == str.trim().length();
    }

    // INSTALL_REFERRER Data 저장
    private static void SetInstallReferrer(Context context, String key, String value)
    {
        Log.i(TAG, "[InstallReferrer] SetInstallReferrer : " + value);
        // Writes to the same "installReferrer" preferences that GetInstallReferrer checks first,
        // so a key stored here is returned directly later.
        final SharedPreferences sp = context.getSharedPreferences(PREF_INSTALL_REFERRER, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static void SetReferrerData(SharedPreferences.Editor editor, String key, String Value)
    {
        if( null == editor )
            return;
        Log.i(TAG, "[InstallReferrer] SetReferrerData [" + key + "] : " + Value);

        // A pair with an empty key is dropped; its value is stored as it is, even when empty.
        if( true == isEmptyOrNull(key) )
            return;

        editor.putString(key, Value);
        editor.commit();
    }

    /**
     * Parses a referrer of the form "pairs|clickTime|installTime", stores every pair and both
     * times, and returns the value for key. For example, "code=X1&src=ad|1600|1700" with key
     * "code" stores code=X1, src=ad, linkClickTime 1600 and appInstallTime 1700, and returns "X1".
     */
    public static String SetReferrerData(String referrer, String key)
    {
        if( true == isEmptyOrNull(referrer) )
            return "";

        String[] tokens = referrer.split("\\|");
        // split drops trailing empty parts, so "a=1||" gives one token and the method returns ""
        // without storing anything.
        if(3 > tokens.length)
            return "";

        String result = "";
        SharedPreferences sp = context.getSharedPreferences(PREF_INSTALL_REFERRER, 0);
        SharedPreferences.Editor editor = sp.edit();

        if( false == isEmptyOrNull(tokens[0]))
        {
            String[] param = tokens[0].split("\\&");
            for (int i = 0; i < param.length; ++i)
            {
                if(true == isEmptyOrNull(param[i]))
                    continue;

                String[] data = param[i].split("\\=");
                // "k=v=w" stores k as v, while "k=" splits into one part and is skipped; a
                // repeated key ends with its last value stored and returned.
                if( 2 <= data.length)
                {
                    SetReferrerData(editor, data[0], data[1]);
                    if(true == key.equals(data[0]))
                        result = data[1];
                }
            }
        }
        if(false == isEmptyOrNull(tokens[1]))
        {
            // Parsed as an int and stored as a long; a non-numeric time throws
            // NumberFormatException out of this method after the pairs have already been
            // committed.
            editor.putLong("linkClickTime", Integer.parseInt(tokens[1]));
            editor.commit();
        }
        if(false == isEmptyOrNull(tokens[2]))
        {
            editor.putLong("appInstallTime", Integer.parseInt(tokens[2]));
            editor.commit();
        }
        return result;
    }

    /**
     * Looks the key up in three steps. First it tries a value stored directly under key. Next it
     * tries the raw "referrerValue", parsed by SetReferrerData, which also stores the pairs so the
     * next lookup finds them directly. Last it takes the "openUri" entry of the "install-openUri"
     * preferences, which ignores key and may be null.
     */
    public static String GetInstallReferrer(String key)
    {
        String value = null;

        // 데이터가 있는지 검색
        SharedPreferences sp = context.getSharedPreferences(PREF_INSTALL_REFERRER, 0);
        value = sp.getString(key, null);
        Log.i(TAG, "[InstallReferrer] GetInstallReferrer[installReferrer / " + key + "]: " + value);

        if(false == isEmptyOrNull(value))
        {
            return value;
        }
        else
        {
            String reffererValue = null;
            reffererValue = sp.getString("referrerValue", null);
            if( true == isEmptyOrNull(reffererValue) )
            {
                sp = context.getSharedPreferences("install-openUri", 0);
                value = sp.getString("openUri", null);
                Log.i(TAG, "[InstallReferrer] GetInstallReferrer(singular): " + value);
            }
            else
            {
                value = SetReferrerData(reffererValue, key);
            }
        }

        Log.i(TAG, "[InstallReferrer] GetInstallReferrer[" + key + "]: " + value);
        return value;
    }

    public static void SetFriendCode(String friendCode)
    {
        // Stored under "friendCode", so GetInstallReferrer("friendCode") returns it from its first
        // lookup.
        SetInstallReferrer(context, "friendCode", friendCode);
    }
    //////////////////////////////////////////////////////////////////////////Singular//////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////DeepLink//////////////////////////////////////////////////////////////////
    public static String GetDeepLinkUri(String key)
    {
        // key is ignored; the result is "" when the launching intent carried no data.
        return (MkActivity.deepLinkUri == null)? "" : MkActivity.deepLinkUri.toString();
    }
    //////////////////////////////////////////////////////////////////////////DeepLink//////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////Application  name //////////////////////////////////////////////////////////
    public static String getApplicationName(String key)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // key is ignored; a labelRes of 0 means the label is plain text, so nonLocalizedLabel is
        // used instead of a string resource.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    ///////////////////////////////////////////////////////////////////////Application  name //////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////Capture/////////////////////////////////////////////////////////////////////
    public static void RequestPermission( final NativeGalleryPermissionReceiver callback, boolean readOnly, int permissionCode, String permissionDesc )
    {
        // If permission is already granted, 1 is reported at once. If permissionCode is 0, 0 is
        // reported without asking. Otherwise the description is toasted, and a
        // NativeGalleryPermissionFragment holding the callback and the readOnly flag is added to
        // make the request.
        if( NativeGallery.CheckPermission( context, readOnly ) == 1 )
        {
            callback.OnPermissionResult( 1 );
            return;
        }

        if( permissionCode == 0 ){
            callback.OnPermissionResult( 0 );
            return;
        }

        // Store callback data as fragment's arguments
        Bundle b = new Bundle();
        b.putBoolean( "NG_ReadOnly", readOnly );

        Toast.makeText(context, permissionDesc, Toast.LENGTH_SHORT).show();

        Fragment frag = new NativeGalleryPermissionFragment( callback );
        frag.setArguments( b );
        // Container id 0 adds the fragment without attaching it to any view.
        activity.getFragmentManager().beginTransaction().add( 0, frag ).commit();
    }
    ///////////////////////////////////////////////////////////////////////Capture/////////////////////////////////////////////////////////////////////
}
