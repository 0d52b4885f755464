/*
 * Shows a recovery email address in a dialog and reports the user's choice to an
 * `EmailAuthViewListener`. The constructor drops the title bar, sets the background and keyboard
 * mode, and copies the activity window's system-bar visibility and display-cutout mode so the
 * dialog matches the screen behind it. `onCreate` loads the layout by resource name, wires the
 * close and confirm buttons, and fills in the address. Close and back report result code -1 with
 * "user cancel"; confirm reports 0 with "show"; in each case the listener runs before the dialog
 * is dismissed.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthUtil;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import kotlin.Pair;

public class RecoveryEmailDialog extends Dialog {
    private static final String TAG = RecoveryEmailDialog.class.getName();
    private Activity activity;
    private String emailAddress;
    private Executor.EmailAuthViewListener listener;
    /**
     * Read once from the activity's window in the constructor, then applied again each time the
     * dialog gains focus.
     */
    private final Pair<Boolean, Boolean> activitySystemBarsVisibility;

    public RecoveryEmailDialog(Activity activity, int theme, String emailAddress, Executor.EmailAuthViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.emailAddress = emailAddress;
        this.listener = listener;

        // Remove dialog's title bar.
        Window window = getWindow();

        if ( window != null ) {
            // `requestFeature` has to come before any content is set; the constructor runs before
            // `onCreate` calls `setContentView`, which keeps that order.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(Utils.getDrawableId(activity.getApplicationContext(),
                    "nm_email_auth_background_color"));
            // The soft keyboard neither resizes nor pans this dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        activitySystemBarsVisibility = EmailAuthUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow());
        EmailAuthUtil.INSTANCE.setSystemBarsVisibility(window, activitySystemBarsVisibility);

        // Match the activity's display cutout mode.
        if ( Build.VERSION.SDK_INT >= 28 && window != null ) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if ( lp != null ) {
                Window activityWindow = activity.getWindow();
                if ( activityWindow != null ) {
                    // The `layoutInDisplayCutoutMode` field exists only from API 28, hence the
                    // version check. Copying it lays the dialog out around a cutout the same way
                    // the activity is.
                    lp.layoutInDisplayCutoutMode = activityWindow.getAttributes().layoutInDisplayCutoutMode;
                }
            }
            window.setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and the view IDs below are looked up by name at run time through `Utils`.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_recovery_view"));

        Button closeButton = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_close"));
        // A missing view is logged rather than thrown, so the dialog still shows; without a close
        // button the user can still cancel with back.
        if ( closeButton != null ) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    // A null listener only skips the report; the dialog is still dismissed.
                    if ( listener != null )
                        listener.onResult(response);
                    dismiss();
                }
            });
        } else {
            Log.w(TAG, "nm_email_auth_recovery_close is not found. nm_email_auth_recovery_view.xml is modified?");
        }

        Button confirmButton = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_confirm"));
        if ( confirmButton != null ) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    // 0 marks a confirm, as opposed to -1 for a cancel.
                    response.resultCode = 0;
                    response.resultMessage = "show";
                    if ( listener != null )
                        listener.onResult(response);
                    dismiss();
                }
            });
        } else {
            Log.w(TAG, "nm_email_auth_recovery_confirm is not found. nm_email_auth_recovery_view.xml is modified?");
        }

        TextView emailAddressTextView = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_email_address"));
        if ( emailAddressTextView != null ) {
            // A null or empty address leaves whatever text the layout already holds.
            if ( !TextUtils.isEmpty(emailAddress) )
                emailAddressTextView.setText(emailAddress);
        } else {
            Log.w(TAG, "nm_email_auth_recovery_email_address is not found. nm_email_auth_recovery_view.xml is modified?");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if ( hasFocus ) {
            // Focus gain is the point where the stored activity visibility is put back on this
            // dialog's window.
            EmailAuthUtil.INSTANCE.setSystemBarsVisibility(getWindow(), activitySystemBarsVisibility);
        }
    }

    @Override
    public void onBackPressed() {
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";
        if ( listener != null )
            listener.onResult(response);
        // The listener hears the cancel before `super.onBackPressed` closes the dialog.
        super.onBackPressed();
    }
}
