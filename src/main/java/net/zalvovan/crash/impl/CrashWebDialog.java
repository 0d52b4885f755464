/*
 * Shows a web page inside a borderless, transparent-backed dialog with a title bar, a close button
 * and an error panel. onCreate inflates the layout, builds the WebView and a black container, then
 * ViewBinder finds the layout's views by resource name, wires their click listeners and moves both
 * views into layout frames. PageLoadClient reads those views from the binder and switches between
 * page and error panel using a pageError flag. That flag is set by load errors or by a 10-second
 * timer and cleared when the error panel is tapped. Back steps through page history before
 * cancelling the dialog.
 */
package net.zalvovan.crash.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

class CrashWebDialog extends Dialog {
    private Context context;
    private String  url;
    private WebView webView;
    private FrameLayout webContainer;
    /**
     * Kept as a field so the error panel's click listener in ViewBinder can clear its pageError
     * flag before reloading.
     */
    private PageLoadClient webViewClient;
    private ViewBinder viewBinder;

    /**
     * Window features are set here because requestFeature must run before setContentView, which
     * happens only later in onCreate.
     */
    CrashWebDialog(final Context context, int themeId, final String url)
    {
        super(context, themeId);

        Window window = getWindow();

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);

            // A transparent window background means only the inflated layout's own drawing is
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.context = context;
        this.url = url;

    }

    /**
     * Called once from onCreate. setContentView runs first because ViewBinder's findViewById
     * lookups need the inflated layout. The WebView and container must exist before ViewBinder,
     * which attaches them. ViewBinder must exist before PageLoadClient, whose constructor copies
     * the views the binder found.
     */
    private void initWebView() {

        // setContentView
        setContentView(ResourceLookup.getLayoutId(context, "nm_crash_webview_dimmed"));

        webView = new WebView(context);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(layoutParams);

        final WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Multiple-window support is enabled only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Fixing text zoom at 100 keeps page text from scaling with the system font size.
        webSettings.setTextZoom(100);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        applyLocale();

        webContainer = new FrameLayout(context);

        FrameLayout.LayoutParams containerParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

        webContainer.setLayoutParams(containerParams);
        webContainer.setBackgroundColor(Color.BLACK);
        // The container starts hidden, and no code in this class makes it visible again.
        webContainer.setVisibility(View.GONE);

        viewBinder = new ViewBinder(context, this, webView, webContainer);
        webViewClient = new PageLoadClient(viewBinder);
        webView.setWebViewClient(webViewClient);

    }

    /**
     * Makes the context's resources use the JVM default locale. On N and later it compares against
     * the first entry of the configured LocaleList, and on older versions against resConf.locale.
     * An empty list or null locale compares as "". For example, a default of "de_DE" against a
     * configured "en_US" differs, so the configuration is rewritten. The update applies to the
     * Resources object of the passed context, so other lookups through it also see the new locale.
     */
    private void applyLocale() {
        Locale    deviceLocale = Locale.getDefault();
        if (deviceLocale == null)
            return;

        Configuration resConf = context.getResources().getConfiguration();

        if (resConf == null)
            return;

        Locale configLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = resConf.getLocales();
            if (list.size() > 0) {
                configLocale = list.get(0);
            }
        } else {
            configLocale = resConf.locale;
        }

        String conf = configLocale == null ? "" : configLocale.toString();
        if (!deviceLocale.toString().equals(conf)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                resConf.setLocales(new LocaleList(deviceLocale));
            else
                resConf.locale = deviceLocale;
            context.getResources().updateConfiguration(resConf, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Clearing these references makes a later onBackPressed skip history and go straight to
     * closeDialog.
     */
    @Override
    public void dismiss() {
        webView = null;
        webContainer = null;

        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Walks back through the WebView's history first and cancels the dialog only when there is no
     * earlier page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            closeDialog();
    }

    /**
     * The URL is loaded only after initWebView has bound the views and installed the client, so
     * the first callbacks find their views.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        initWebView();

        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Dialog.cancel notifies any cancel listener and then dismisses. The back key, the close
     * button and taps on the outer frame all end here.
     */
    private void closeDialog() {
        cancel();
    }

    /**
     * pageError is written both by the Timer thread and by WebView callbacks on the UI thread.
     * pageFinished and timerStarted are set once and never reset.
     */
    private class PageLoadClient extends WebViewClient {
        private FrameLayout container;
        private WebView webView;
        private TextView titleView;
        private View errorView;

        private boolean pageError = false;
        private AtomicBoolean pageFinished = new AtomicBoolean(false);
        /**
         * Guards the single schedule call, since a TimerTask that has already been scheduled
         * cannot be scheduled again.
         */
        private AtomicBoolean timerStarted = new AtomicBoolean(false);
        private Timer timer = new Timer();

        /**
         * Runs on the Timer's own thread. If no page has finished within the delay, it marks an
         * error and passes updateVisibility to ViewUtils.runOnMainThread, but only while the error
         * panel is still GONE.
         */
        private TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (!pageFinished.get()) {
                    pageError = true;

                    if (errorView != null && errorView.getVisibility() == View.GONE) {
                        ViewUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateVisibility();
                            }
                        });
                    }
                }
            }
        };

        /**
         * pageFinished becomes true on the first finish, which disarms the timeout.
         * updateVisibility then shows either the page or the error panel according to pageError.
         * For example, after onReceivedError this call shows the error panel.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            titleView.setText(view.getTitle());

            pageFinished.compareAndSet(false, true);

            updateVisibility();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            titleView.setText(view.getTitle());

            // Only the first page start schedules the 10000 ms timeout. Later navigations and
            // reloads get no timeout.
            if (timerStarted.compareAndSet(false, true)) {
                timer.schedule(timeoutTask, 10000);
            }
        }

        /**
         * Only records the failure. The views change later, in onPageFinished or in the timeout
         * task.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            pageError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Remembers the view that is navigating. Returning the superclass result lets the WebView
         * load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView = view;
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * With a null binder all four views stay null, so updateVisibility returns without doing
         * anything.
         */
        private PageLoadClient(ViewBinder viewBinder) {
            super();

            if (viewBinder != null) {
                titleView = viewBinder.getTitleText();
                webView = viewBinder.getWebView();
                container = viewBinder.getWebContainer();
                errorView = viewBinder.getErrorLayout();
            }
        }

        /**
         * Does nothing unless all four views were found. On error it hides the web frame, the
         * WebView and the title, shows the error panel and stops loading. Otherwise it does the
         * reverse.
         */
        private void updateVisibility()
        {
            if (container == null)
                return;

            if (webView == null)
                return;

            if (errorView == null)
                return;

            if (titleView == null)
                return;

            if (pageError) {
                container.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);

                titleView.setVisibility(View.GONE);

                errorView.setVisibility(View.VISIBLE);

                webView.stopLoading();
            } else {
                container.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Looks up the layout's views through ResourceLookup by name and wires their listeners. It
     * must be built after setContentView.
     */
    private class ViewBinder {
        private CrashWebDialog dialog;
        private WebView webView;
        private FrameLayout webFrame;
        private FrameLayout dimmedLayer;
        private LinearLayout titleBar;
        private TextView titleText;
        private Button closeButton;
        private View errorLayout;
        private Context context;

        private ViewBinder(Context context, CrashWebDialog dialog, WebView webView, FrameLayout dimmedLayer)
        {
            this.context = context;
            this.dialog = dialog;
            this.webView = webView;
            this.dimmedLayer = dimmedLayer;

            if (this.dialog != null) {

                setupViews();

            }
        }


        private View getErrorLayout() {
            return errorLayout;
        }

        private TextView getTitleText() {
            return titleText;
        }

        private WebView getWebView() {
            return webView;
        }

        /**
         * Returns the layout frame found in setupWebContainer, not the dimmed layer passed to the
         * constructor.
         */
        private FrameLayout getWebContainer() {
            return webFrame;
        }

        /**
         * Each step returns early when one of its own views is missing, which skips only that
         * step's remaining work.
         */
        private void setupViews()
        {
            setupCloseButton();
            setupTitleBar();
            applyStrokeColor();
            setupErrorLayout();
            setupWebContainer();
        }

        /**
         * Both stroke views must exist. The dimmed stroke view's background is cast to
         * GradientDrawable to give it a 6 dp stroke.
         */
        private void applyStrokeColor() {
            View strokeView = dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_title_stroke_view"));
            if (strokeView == null) {
                return;
            }

            View dimmedStrokeView = dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                return;
            }

            // The fallback is the same colour that parseColor yields, so the result is identical
            // whether or not parsing succeeds.
            int strokeColor = 0xFFFFCC00;

            try {
                strokeColor = Color.parseColor("#FFCC00");
            } catch (IllegalArgumentException e) {
                // ignore
            }

            strokeView.setBackgroundColor(strokeColor);

            int strokeWidthPx = ViewUtils.dpToPx(context, 6.0f);
            ((GradientDrawable)dimmedStrokeView.getBackground()).setStroke(strokeWidthPx, strokeColor);
        }

        private void setupTitleBar() {
            titleBar = (LinearLayout) dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_titlebar"));
            if (titleBar == null) {
                return;
            }

            // The empty listener makes the title bar clickable, so it consumes its own taps
            // instead of leaving them to views beneath it.
            titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            titleText = (TextView) dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_title"));
            if (titleText == null) {
                return;
            }

            // The title bar is shown only when the title text view was also found.
            titleBar.setVisibility(View.VISIBLE);
        }

        /**
         * Puts the WebView into the layout frame and the dimmed layer into the outer frame. A tap
         * on the outer frame closes the dialog.
         */
        private void setupWebContainer() {
            webFrame = (FrameLayout) dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_webview"));
            if (webFrame == null) {
                return;
            }

            if (webView != null) {
                // A view that already has a parent cannot be added to another, so it is detached
                // first.
                if (webView.getParent() != null) {
                    ((FrameLayout)webView.getParent()).removeView(webView);
                }

                // Index 0 places the WebView beneath any other children of the frame.
                webFrame.addView(webView, 0);
            }

            FrameLayout webLayer = (FrameLayout) dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_frame"));

            webLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.closeDialog();
                }
            });

            if (webLayer == null) {
                return;
            }

            if (dimmedLayer != null) {
                if (dimmedLayer.getParent() != null) {
                    ((FrameLayout)dimmedLayer.getParent()).removeView(dimmedLayer);
                }

                // Added last, so the dimmed layer draws above the outer frame's existing children.
                webLayer.addView(dimmedLayer);
            }
        }

        private void setupCloseButton() {
            closeButton = (Button) dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_close"));
            if (closeButton == null) {
                return;
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.closeDialog();
                }
            });
        }

        /**
         * When the panel has at least two children and the second is a TextView, that text is
         * replaced with the localized network-error string if one is found and non-empty.
         */
        private void setupErrorLayout() {
            errorLayout = dialog.findViewById(ResourceLookup.getViewId(context.getApplicationContext(),
                    "nm_crash_webview_error_layout"));

            if (errorLayout == null)
                return;

            ViewGroup errorLayoutVS = (ViewGroup)errorLayout;

            if (errorLayoutVS.getChildCount() >= 2) {
                View text = errorLayoutVS.getChildAt(1);

                if (text != null && text instanceof TextView) {

                    if (context != null) {
                        try {
                            String errorText =
                                    context.getString(ResourceLookup.getStringId(context, "crash_popup_network_error"));

                            if (!TextUtils.isEmpty(errorText))
                                ((TextView) text).setText(errorText);
                        } catch (Resources.NotFoundException e) {
                            // ignore
                        }
                    }
                }
            }

            // Clearing pageError before reload means the next onPageFinished shows the page again
            // unless onReceivedError fires first.
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webViewClient != null)
                        webViewClient.pageError = false;
                    if (webView != null)
                        webView.reload();
                }
            });
        }
    }



}
