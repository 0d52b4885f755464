/*
 * Acts as the deep-link handler that ClassLoader registers with DeepLinkDispatcher under host
 * app.event.manager, turning purchase results into a reward callback or an error dialog. Links
 * with path /purchase and resultCode 0 call the reward listener, any other purchase result shows
 * an alert on the UI thread, and every other path is handed to the deep-link listener.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.util.Utils;

public class AppEventManager implements IDeepLink {

    private static final String TAG = AppEventManager.class.getName();

    /**
     * Either listener may be null; events for it are then dropped, while failed purchases still
     * show the dialog.
     */
    private AppEvents.RewardListener rewardListener = null;
    private AppEvents.DeepLinkListener deepLinkListener = null;

    @Override
    public void onDeepLink(Uri uri) {
        Log.i(TAG, "deeplink received: " + uri);
        String path = uri.getPath();
        // TextUtils.isEmpty covers a null path. Example: .../purchase?resultCode=0 calls
        // onRewarded, resultCode=3 shows the dialog ending in (3), and a missing resultCode also
        // shows it, ending in (null).
        if (TextUtils.isEmpty(path) == false && path.equals("/purchase")) {
            // reward
            String deepLinkResultCode = uri.getQueryParameter("resultCode");
            if (TextUtils.isEmpty(deepLinkResultCode) == false && deepLinkResultCode.equals("0")) {
                if (rewardListener != null) {
                    rewardListener.onRewarded();
                }
            }
            else {
                showAlertDialog(deepLinkResultCode);
            }
        }
        else {
            if (deepLinkListener != null) {
                deepLinkListener.onDeepLink(uri);
            }
        }
    }

    public void setRewardListener(AppEvents.RewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    public void setDeepLinkListener(AppEvents.DeepLinkListener deepLinkListener) {
        this.deepLinkListener = deepLinkListener;
    }

    private void showAlertDialog(final String resultCode)
    {
        // Without a current activity no dialog can be built, so the failure is dropped.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        // Builds and shows the dialog on the UI thread whatever thread onDeepLink ran on.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String message = activity.getString(Utils.getStringId(activity, "nm_failed_to_purchase"));
                String button = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity);

                alert_confirm.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                });

                // The result code is appended in parentheses to the localized failure message.
                alert_confirm.setMessage(message + "(" + resultCode + ")");
                alert_confirm.show();
            }
        });
    }

    private AppEventManager() {}

    private static class AppEventManagerHolder {
        static final AppEventManager instance = new AppEventManager();
    }

    public static AppEventManager getInstance() {
        return AppEventManagerHolder.instance;
    }
}
