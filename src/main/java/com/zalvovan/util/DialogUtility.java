/*
 * Shows a two-button confirm dialog built from a layout resource, and uses it to offer launching
 * an installed game or to open the game's store page. The static volatile isShowPopup flag keeps
 * to one popup at a time. Each public entry point returns early while the flag is set and sets it
 * before starting. It is cleared after a store launch, after an error toast, or when the dialog is
 * dismissed. isPositive carries which button was pressed from the click handler to the dismiss
 * listener. That listener calls the matching callback and resets both flags.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class DialogUtility {
    private static final String TAG = DialogUtility.class.getName();

    private static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";

    public static volatile boolean isShowPopup = false;
    public static volatile boolean isPositive = false;

    /**
     * Posts to the UI thread so that callers on any thread can show the toast. The message text is
     * the string resource looked up by name.
     */
    private static void showErrorToast(final Activity activity) {
        final Activity runActivity = activity;
        runActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int layoutId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_network_error");
                final String message = activity.getApplicationContext().getResources().getString(layoutId);

                Toast.makeText(runActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same dialog as showAlertDialog but without the isShowPopup guard, so showStartGameDialog can
     * open it while the flag is already set.
     */
    private static void showAskDialog(final Activity activity ,
                                     final String message,
                                     final String rightButton,
                                     final String leftButton,
                                     final DialogInterface.OnClickListener positiveListener,
                                     final DialogInterface.OnClickListener negativeListener) {
        // create custom dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutId = Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar");
        dialog.setContentView(layoutId);

        // custom dialog setting
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

        // dialog content setting
        TextView messageV = (TextView)dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
        messageV.setText(message);

        ////// right button setting

        Button rightButtonT = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
        rightButtonT.setText(rightButton);
        rightButtonT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before cancel, because cancel leads to the dismiss listener that
                // reads it.
                isPositive = true;
                dialog.cancel();
            }
        });

        ////// left button setting

        Button leftButtonT = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
        leftButtonT.setText(leftButton);
        leftButtonT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = false;
                dialog.cancel();
            }
        });

        // The dismiss listener is the one place that chooses a callback, and both buttons reach it
        // through cancel. Closing by back key or touching outside leaves isPositive false and
        // picks the negative listener. Both listeners must be non-null because neither is checked
        // before being called.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(isPositive == true)
                    positiveListener.onClick(dialog,0);
                else
                    negativeListener.onClick(dialog,0);

                // Resetting here means the next dialog starts as negative even if this one was
                // closed with the right button.
                isPositive = false;
                isShowPopup = false;
            }
        });

        dialog.show();
    }

    private static void showStartGameDialog(final Activity activity,
                                            final String packageName,
                                            final Runnable cancelTask) {
        // A null launch intent, as for a package with no launcher activity, means nothing starts,
        // but the flag is still cleared.
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent launchGame = null;
                launchGame = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if( launchGame != null ) {
                    activity.startActivity(launchGame);
                }

                isShowPopup = false;
            }
        };


        // cancelTask is optional. showRunOrInstallGame passes null, so there the left button only
        // closes the dialog.
        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();

                if(cancelTask != null) {
                    cancelTask.run();
                }

                isShowPopup = false;
            }
        };

        // Strings are loaded and the dialog is built on the UI thread. The flag is set again after
        // showing so it stays set while the dialog is open.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int layoutId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_desc");
                String message = activity.getApplicationContext().getResources().getString(layoutId);

                layoutId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_confirm");
                String rightbutton = activity.getApplicationContext().getResources().getString(layoutId);

                layoutId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_cancle");
                String leftbutton = activity.getApplicationContext().getResources().getString(layoutId);

                showAskDialog(   activity, message , rightbutton , leftbutton,positiveListener,negativeListener);

                isShowPopup = true;
            }
        });
    }

    /**
     * show Run or Install Game Dialog
     * @param activity activity object for getting context
     * @param packageName package name of application
     */
    @Deprecated
    public static void showRunOrInstallGame(final Activity activity, final String packageName, final int referrerKey) {


        // A second call while a popup is up is logged and dropped.
        if(isShowPopup) {
            Log.d(TAG, "Already popup is showing");
            return;
        }

        isShowPopup = true;

        // check application installed
        boolean isInstalled = Utils.isInstalledPackage(activity.getApplicationContext(), packageName);

        // If the game is installed, the flag stays set until the dialog is dismissed. Otherwise
        // the store opens directly with no dialog and the flag is cleared at once, even if
        // startActivity threw.
        if(isInstalled) {

            showStartGameDialog(activity, packageName, null);
        } else {
            // install application
            Intent marketIntent = null;
            try {
                String base = GOOGLE_MARKET_BASE_URL + packageName;
                // ReferralReceiver attaches the referral key to the market URL before the store is
                // opened.
                String referrer = ReferralReceiver.makeReferralUrl(base, referrerKey);
                marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(referrer));
                activity.startActivity(marketIntent);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            isShowPopup = false;
        }
    }

    public static void showRunorInstallGame(final Activity activity,
                                            final String appstoreUrl,
                                            final String gameCode,
                                            final int referralKey,
                                            final Runnable cancelTask) {
        // The flag stays set for the whole network request, so repeated calls during it are
        // ignored.
        if(isShowPopup) {
            Log.d(TAG, "Already popup is showing");
            return;
        }

        isShowPopup = true;

        // A failed Result shows the network-error toast. Otherwise plainText is parsed as the game
        // info JSON.
        requestGameInfo(appstoreUrl, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String plainText) {
                if(result.isSuccess() == false) {
                    showErrorToast(activity);
                    isShowPopup = false;
                }
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(plainText);
                        JSONArray jsonArray = jsonObject.getJSONArray( "games" );
                        // Only the first element of games is used. An empty array throws
                        // JSONException, which ends in the error toast.
                        JSONObject game_info = jsonArray.getJSONObject(0);

                        JSONObject package_info = game_info.getJSONObject("packageName");
                        String market = Configuration.getMarket();
                        String packageName = null;

                        // The key is the market name plus Package, so market tStore reads
                        // tStorePackage. If that key is missing or empty, googlePackage is used,
                        // and a missing googlePackage throws into the catch below.
                        String targetKey = market + "Package";

                        if(package_info.has(targetKey)) {
                            packageName = package_info.getString(targetKey);
                        }
                        if(TextUtils.isEmpty(packageName)) {
                            packageName = package_info.getString("googlePackage");
                        }

                        boolean isInstalled = Utils.isInstalledPackage(activity.getApplicationContext(), packageName);
                        String appstoreUrl = null;
                        JSONArray storeInfos = game_info.getJSONArray("appStores");

                        // Update market -> tstore
                        String appStoreType = market;
                        // Market tStore is lower-cased to tstore to match store types. The first
                        // appStores entry whose type contains both that name and Mobile supplies
                        // the URL. An empty market matches any type containing Mobile, since every
                        // string contains the empty string.
                        if( false == TextUtils.isEmpty(appStoreType)
                                && true == appStoreType.equals("tStore")) {
                            appStoreType = "tstore";
                        }

                        for(int i = 0; i < storeInfos.length(); i++) {
                            JSONObject storeInfo = storeInfos.getJSONObject(i);

                            String storeType = storeInfo.getString("appStoreType");
                            String url = storeInfo.getString("appStoreUrl");

                            if(storeType.contains(appStoreType) && storeType.contains("Mobile")) {
                                appstoreUrl = url;
                                break;
                            }
                        }

                        // This check runs after the install lookup and store scan, so an empty
                        // name still ends in the error toast with the flag cleared.
                        if(TextUtils.isEmpty(packageName)) {
                            showErrorToast(activity);
                            isShowPopup = false;
                            return;
                        }

                        if(isInstalled == true) {
                            showStartGameDialog(activity, packageName, cancelTask);
                        }
                        else {
                            // Without a matching store entry, the generic market URL for the
                            // package is used.
                            if(TextUtils.isEmpty(appstoreUrl)) {
                                appstoreUrl = GOOGLE_MARKET_BASE_URL + packageName;
                            }
                            try {
                                String referrer = ReferralReceiver.makeReferralUrl(appstoreUrl, referralKey);
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(referrer));
                                activity.startActivity(marketIntent);
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                            isShowPopup = false;
                        }
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                        showErrorToast(activity);
                        isShowPopup = false;
                    }
                }
            }
        });
    }

    /**
     * Builds a GET to appstoreUrl/extend?gameCode=code; for example, base B with code ABC gives
     * B/extend?gameCode=ABC. gameCode is appended as is, without URL encoding, and the header map
     * sent is empty.
     */
    private static void requestGameInfo(final String appstoreUrl,
                                        final String gameCode,
                                        final HttpAsyncTask.HttpAsyncTaskListener listener
                                        ) {
        StringBuffer sbUrl = new StringBuffer();
        sbUrl.append(appstoreUrl).append( "/extend?gameCode=" ).append(gameCode);

        Map<String, String> header = new HashMap<String, String>();
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sbUrl.toString(), "GET");
        Log.d(TAG,"requestGameInfo");

        httpAsyncTask.execute(header,listener);
    }

    /**
     * show alert dialog
     * @param activity activity object for getting context
     * @param message  alert message
     * @param rightButton  positive button text message
     * @param leftButton   negative button text message
     * @param positiveListener   positive listener
     * @param negativeListener  negative listener
     */
    public static void showAlertDialog(final Activity activity ,
                                       final String message,
                                       final String rightButton,
                                       final String leftButton,
                                       final DialogInterface.OnClickListener positiveListener,
                                       final DialogInterface.OnClickListener negativeListener) {

        // The public entry point for the dialog, guarded so only one popup shows at a time. The
        // flag is cleared only by the dismiss listener, so it stays set for as long as the dialog
        // is open.
        if(isShowPopup) {
            Log.d(TAG,"Already popup is showing");
            return;
        }

        isShowPopup = true;

        // create custom dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutId = Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar");
        dialog.setContentView(layoutId);

        // custom dialog setting
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

        // dialog content setting
        TextView messageV = (TextView)dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
        messageV.setText(message);

        ////// right button setting

        Button rightButtonT = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
        rightButtonT.setText(rightButton);
        rightButtonT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = true;
                dialog.cancel();
            }
        });

        ////// left button setting

        Button leftButtonT = (Button)dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
        leftButtonT.setText(leftButton);
        leftButtonT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = false;
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(isPositive == true)
                    positiveListener.onClick(dialog,0);
                else
                    negativeListener.onClick(dialog,0);

                isPositive = false;
                isShowPopup = false;
            }
        });

        dialog.show();
    }
}
