/*
 * Runs the crash-report consent flow: once start() has run with the agreement popup enabled,
 * showAgreementDialog builds a send or don't-send dialog, and its privacy line can open a
 * CrashWebDialog with more information. The agreementDismissed and infoDismissed flags record
 * whether a shown dialog still awaits an answer. Activity creation and portrait/landscape
 * switches, seen through a configuration-change receiver, rebuild each unanswered dialog on the
 * current host. The user's choice goes to the AgreementCallback, and a ticked checkbox also
 * reports consent through CrashReportNetwork; answers given while no callback is set reach no
 * listener.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

class CrashMonitor extends CrashModule implements Application.ActivityLifecycleCallbacks {
    /**
     * noAgreement is true when the user taps don't-send or cancels the dialog, and false when the
     * user taps send.
     */
    interface AgreementCallback{
        void onAgreementResult(boolean noAgreement);
    }

    private enum Orientation {
        PORTRAIT, LANDSCAPE
    }
    /**
     * Context used by the dialogs, the inflater and the rotation receiver; onActivityCreated
     * replaces it with the new activity when it is not an Activity or its activity is destroyed.
     */
    private Context hostContext;

    private BroadcastReceiver rotationReceiver;
    /**
     * Matches configuration-change broadcasts, which the rotation receiver uses to notice device
     * rotation.
     */
    private IntentFilter configFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    private AlertDialog agreementDialog;
    private CrashWebDialog infoDialog;

    /**
     * Both start true so nothing is rebuilt before a dialog is first shown; showing a dialog sets
     * its flag false, and an answer or cancel sets it true again.
     */
    private AtomicBoolean agreementDismissed = new AtomicBoolean(true);
    private AtomicBoolean infoDismissed = new AtomicBoolean(true);

    // options
    private int themeId = 0;
    /**
     * Holds the full info-page URL from buildLocaleUrl, not a bare locale tag, and is passed to
     * CrashWebDialog.
     */
    private String locale = "";
    private CoreComponent config;
    /**
     * Last orientation seen; the receiver compares each broadcast against it so dialogs are
     * rebuilt only on a real portrait/landscape switch.
     */
    private Orientation orientation;

    private AgreementCallback callback;

    /**
     * Throws a plain Exception when context is null or ReflectionUtils.isComponentEnabled rejects
     * config, so a built monitor has a non-null context and starts enabled.
     */
    CrashMonitor(Context context, CoreComponent config) throws Exception {
        if ( null == context || !ReflectionUtils.isComponentEnabled(config) ) {
            throw new Exception("Invalid construct arguments.");
        }
        this.hostContext = context;
        this.config = config;
        this.enabled.set(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Moves the host to the new activity when the stored one is not an Activity, such as the
        // Application, or has been destroyed, since dialogs need a live activity window.
        if (!(hostContext instanceof Activity) || ((Activity) hostContext).isDestroyed()) {
            this.hostContext = activity;
        }
        // Registers on the possibly new host; onActivityDestroyed unregisters from the old one.
        this.registerRotationReceiver();
        // Only dialogs that still exist and are unanswered come back; after an answer,
        // dismissDialogs has nulled the reference, so that dialog stays closed.
        if (agreementDialog != null && !agreementDismissed.get()) {
            showAgreementDialog();
        }

        if (infoDialog != null && !infoDismissed.get()) {
            showInfoDialog();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Dismisses without clearing the references or flags, so the next onActivityCreated can
        // rebuild any unanswered dialog on the new activity.
        this.unregisterRotationReceiver();
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (agreementDialog != null) {
            agreementDialog.dismiss();
        }
    }

    /**
     * Called after any answer: dismisses both dialogs, drops the references so lifecycle callbacks
     * stop rebuilding them, and stops watching rotation.
     */
    private void dismissDialogs() {
        if (agreementDialog != null) {
            if (agreementDialog.isShowing()) {
                agreementDialog.dismiss();
            }
            agreementDialog = null;
        }

        if (infoDialog != null) {
            if (infoDialog.isShowing()) {
                infoDialog.dismiss();
            }

            infoDialog = null;
        }

        this.unregisterRotationReceiver();
    }

    /**
     * Rebuilds each unanswered dialog after a rotation; each show method dismisses its old
     * instance first, so no duplicate stays on screen.
     */
    private void reshowDialogs() {
        if (!agreementDismissed.get()) {
            showAgreementDialog();
        }

        if (!infoDismissed.get()) {
            showInfoDialog();
        }
    }

    /**
     * Creates the receiver once and reuses it, then registers it with the current host on each
     * call; the work is handed to ViewUtils.runOnMainThread.
     */
    private void registerRotationReceiver() {
        ViewUtils.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (rotationReceiver == null) {
                    rotationReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            final WindowManager main_manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                            int rotation = main_manager.getDefaultDisplay().getRotation();
                            // Example: ROTATION_0 to ROTATION_180 stays PORTRAIT and does nothing,
                            // while ROTATION_0 to ROTATION_90 switches to LANDSCAPE and rebuilds
                            // unanswered dialogs.
                            Orientation newOrientation = orientationFor(rotation);

                            if (orientation != newOrientation) {
                                orientation = newOrientation;
                                reshowDialogs();
                            }
                        }
                    };
                }

                hostContext.registerReceiver(rotationReceiver, configFilter);
            }
        });
    }

    private Orientation currentOrientation() {
        int rotation =
                ((WindowManager) hostContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        return orientationFor(rotation);
    }

    /**
     * Maps display rotation to two orientations; any value not listed also falls to LANDSCAPE.
     */
    private Orientation orientationFor(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return Orientation.PORTRAIT;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
            default:
                return Orientation.LANDSCAPE;
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver not registered
     * there, so repeated unregister calls, such as a destroy followed by an answer, are ignored.
     */
    private void unregisterRotationReceiver() {
        ViewUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    hostContext.unregisterReceiver(rotationReceiver);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Picks a no-title theme, using the fullscreen variant only when the host activity's window
     * has FLAG_FULLSCREEN set; a non-activity host gets the plain no-title theme.
     */
    private int getThemeId() {
        int fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (!(hostContext instanceof Activity)) {
            return android.R.style.Theme_NoTitleBar;
        }
        Window attrs = ((Activity)hostContext).getWindow();
        WindowManager.LayoutParams params = attrs.getAttributes();
        int styleId;

        if ( (params.flags & fullscreenFlag) == fullscreenFlag )
            styleId = android.R.style.Theme_NoTitleBar_Fullscreen;
        else
            styleId = android.R.style.Theme_NoTitleBar;

        return styleId;
    }

    /**
     * Appends the device language as lcLocale to the send-info URL. Examples: zh_CN gives "zh-cn",
     * zh_TW or zh_HK gives "zh-tw", in_ID gives "id", fr_FR gives "fr"; the value is URI-encoded
     * and joined to the configured URL with "?".
     */
    private String buildLocaleUrl() {
        Locale loc = Locale.getDefault();
        StringBuilder sb = new StringBuilder();
        String url = config.getSendInfoUrl();
        String str = loc.getLanguage();

        // Matching is by substring of the language code, and Chinese with any country other than
        // CN, including none, becomes "tw".
        if (str.contains("zh")) {
            if (loc.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
                str += "-" + loc.getCountry().toLowerCase();
            } else {
                str += "-" + "tw";
            }
        }
        else if (str.contains("in")) {
            str = "id";
        }

        sb.append(str);
        url += "?lcLocale=" + Uri.encode(sb.toString());
        return url;
    }

    /**
     * Rebuilds the info dialog on the current host; only a cancel marks it dismissed, and the flag
     * is cleared after show so rebuilds happen only for a dialog that actually appeared.
     */
    private void showInfoDialog() {
        ViewUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (infoDialog != null && infoDialog.isShowing()) {
                    infoDialog.dismiss();
                }

                infoDialog = new CrashWebDialog(hostContext, themeId, locale);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        infoDismissed.set(true);
                    }
                });
                infoDialog.show();
                infoDismissed.set(false);
            }
        });
    }

    /**
     * Does nothing unless config enables the agreement popup; it prepares state for
     * showAgreementDialog but does not show the dialog itself.
     */
    public void start() {
        if (config.isAgreementPopup()) {
            // Lifecycle callbacks exist from API 14; on older versions, or for other context
            // types, dialogs are not moved between activities.
            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT) {
                if (hostContext instanceof Activity) {
                    Application application = ((Activity) hostContext).getApplication();
                    application.registerActivityLifecycleCallbacks(this);
                } else if (hostContext instanceof Application) {
                    ((Application) hostContext).registerActivityLifecycleCallbacks(this);
                } else {
                    CrashLog.logDebug("context is not instance of Activity(Application). System Monitoring is not supported.");
                }
            }

            // Theme, URL and orientation are captured from the current host before the receiver
            // starts, so the first broadcast is compared with the real orientation.
            this.themeId = getThemeId();
            this.locale = buildLocaleUrl();
            this.orientation = currentOrientation();
            registerRotationReceiver();
        }
    }

    /**
     * Builds the consent dialog from the nm_crash_agreement_dialog layout looked up by name. Send,
     * don't-send and cancel each set agreementDismissed and call dismissDialogs; only send with
     * the checkbox ticked also reports consent to the server and sets always-agreement locally.
     */
    void showAgreementDialog() {
        ViewUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Read once per build, so a config change takes effect on the next rebuild.
                final boolean showMoreInfo = config.isAgreementMoreInfo();
                if (agreementDialog != null && agreementDialog.isShowing()) {
                    agreementDialog.dismiss();
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(hostContext);
                LayoutInflater inflater = (LayoutInflater) hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialogView = inflater.inflate(ResourceLookup.getLayoutId(hostContext, "nm_crash_agreement_dialog"), null);
                alert.setView(dialogView);

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onAgreementResult(true);
                        }
                        agreementDismissed.set(true);
                        dismissDialogs();
                    }
                });

                alert.setPositiveButton(ResourceLookup.getStringId(hostContext, "crash_popup_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // The checkbox is read at click time; a missing checkbox counts as
                        // unticked.
                        CheckBox chk = (CheckBox) dialogView.findViewById(ResourceLookup.getViewId(hostContext, "nm_crash_alert_checkbox"));
                        if (chk != null && chk.isChecked()) {
                            updateAgreementStatus(true);
                            // Set locally right away; updateAgreementStatus sets it again only if
                            // the server answers errorCode 0.
                            config.setAlwaysAgreement(true);
                        }

                        if (callback != null) {
                            callback.onAgreementResult(false);
                        }

                        agreementDismissed.set(true);
                        dismissDialogs();
                    }
                });

                alert.setNegativeButton(ResourceLookup.getStringId(hostContext, "crash_popup_do_not_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        if (callback != null) {
                            callback.onAgreementResult(true);
                        }
                        agreementDismissed.set(true);
                        dismissDialogs();
                    }
                });

                agreementDialog = alert.create();
                // Views are looked up in the show listener, once the dialog's content is
                // installed; each view the layout lacks is skipped.
                agreementDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        TextView tv = (TextView) agreementDialog.findViewById(ResourceLookup.getViewId(hostContext, "nm_crash_alert_title"));
                        if (tv != null) {
                            tv.setText(ResourceLookup.getStringId(hostContext, "crash_popup_title"));
                        }
                        tv = (TextView) agreementDialog.findViewById(ResourceLookup.getViewId(hostContext, "nm_crash_alert_content"));
                        if (tv != null) {
                            tv.setText(ResourceLookup.getStringId(hostContext, "crash_popup_message"));
                        }

                        tv = (TextView) agreementDialog.findViewById(ResourceLookup.getViewId(hostContext, "nm_crash_alert_privacy"));
                        if (tv != null) {
                            tv.setText(ResourceLookup.getStringId(hostContext, "crash_popup_privacy"));
                            // With more-info enabled, the privacy line opens the info dialog over
                            // this one; otherwise the line is hidden.
                            if (showMoreInfo) {
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        CrashLog.logError("show more clicked");
                                        showInfoDialog();
                                    }
                                });
                            } else {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        CheckBox chk = (CheckBox)agreementDialog.findViewById(ResourceLookup.getViewId(hostContext, "nm_crash_alert_checkbox"));
                        if ( null != chk ) {
                            chk.setText(ResourceLookup.getStringId(hostContext, "crash_popup_checkbox"));
                        }
                    }
                });

                // Cancelable, so a back press reaches the cancel listener and counts as a refusal.
                agreementDialog.setCancelable(true);
                agreementDialog.show();
                // Cleared only after show, so lifecycle and rotation rebuilds apply only to a
                // dialog that was displayed.
                agreementDismissed.set(false);
            }
        });
    }

    /**
     * A null callback is ignored and the earlier one kept.
     */
    void setCallback(AgreementCallback callback) {
        if (null != callback) {
            this.callback = callback;
        }
    }

    /**
     * Sends agree to the agreement URL with the user name and app id. The local always-agreement
     * flag follows agree only if the reply parses and errorCode is 0; a missing errorCode defaults
     * to -1 and is logged as a server error, and unparsable JSON is ignored.
     */
    void updateAgreementStatus(boolean agree) {
        if (ReflectionUtils.isComponentEnabled(config)) {
            String url = "";
            String auth = "";
            String appId = "";

            if (ReflectionUtils.isComponentEnabled(config)) {
                url = config.getAgreementUrl();
                auth = config.getUserName();
                appId = config.getAppId();
            }

            final boolean value = agree;
            HttpTask.ResponseCallback task = new HttpTask.ResponseCallback() {

                @Override
                public void onResponse(OperationResult result, Map<String,List<String>> headers, String response) {
                    CrashLog.logInfo("updateAgreementStatus onReceive, header : " + headers + ", response : " + response);

                    if (result.isSuccess()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int err = jsonObject.optInt("errorCode", -1);
                            if (err != 0) {
                                CrashLog.logWarn("Server error(" + err + ") : " + jsonObject.optString("errorMessage"));
                            } else {
                                config.setAlwaysAgreement(value);
                            }
                        } catch (JSONException ignored) {}
                    }
                }
            };

            CrashReportNetwork.updateAgreementStatus(url, auth, appId, agree, task);
        }
    }

    /**
     * Reports (requestResult, agreement) to listener: a failed request gives (false, false),
     * errorCode 0 gives (true, true), and any other code or bad JSON gives (true, false). listener
     * must be non-null, as it is called without a check.
     */
    void checkAgreement(final CrashReporter.OnGetListener listener) {

        HttpTask.ResponseCallback task = new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(OperationResult result, Map<String,List<String>> headers, String response) {

                boolean requestResult = true;
                boolean agreement = false;

                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int err = jsonObject.optInt("errorCode", -1);
                        if (err == 0) {
                            agreement = true;
                        }
                    } catch (JSONException ignored) {}
                } else {
                    requestResult = false;
                }

                listener.onGet(requestResult, agreement);
            }
        };

        CrashReportNetwork.getAgreementStatus(config.getAgreementUrl(), config.getUserName(), config.getAppId(), task);

    }

    /**
     * Sends the same request as checkAgreement but leaves the raw result to the caller's callback.
     */
    void requestAgreement(HttpTask.ResponseCallback task) {
        CrashReportNetwork.getAgreementStatus(config.getAgreementUrl(), config.getUserName(), config.getAppId(), task);
    }
}
