/*
 * Wraps a WebView in a rounded, bordered LinearLayout that runs a payment page and reports its
 * progress to a WvHelperListener. init has to come first: it stores the activity and listener,
 * builds the optional X button and the WebView, and clears the finished and inited flags.
 * purchaseWithGetData then loads the base URL with the map encoded as a query string. The nested
 * RollingWebViewClient shows a progress dialog while each page loads, and when a page finishes it
 * compares the URL prefix with the first base URL, the complete URL and the error URL to choose
 * which listener callback to fire. Load and SSL errors reach the listener only when init was given
 * isClosed true.
 */
package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvovan.Log;
import net.zalvovan.m.billing.raven.helper.WvHelperListener.WvHelperResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * @addtogroup fraud
 * @{
 */

/**
 * 결제 웹뷰 컨트롤 클래스
 */
public class WvHelper extends LinearLayout {
    private static final String TAG = WvHelper.class.getName();

    /**
     * Exit button size in pixels, given both to its layout params and to setWidth/setHeight.
     */
    private static final int BTN_WIDTH = 60;
    private static final int BTN_HEIGHT = 60;

    private Context mContext = null;
    private WebView mWebview = null;
    private Button mButton = null;
    private Activity mActivity = null;
    private WvHelperListener mListener = null;

    /**
     * Fill and stroke paints are created in viewCreate and used by dispatchDraw to draw the
     * rounded background.
     */
    private Paint mInner;
    private Paint mBorder;
    private ProgressDialog mLoading = null;
    private String mBaseUrl = null;
    /**
     * Starts empty, so the first purchaseWithGetData call records its base URL here. Later calls
     * keep that first value, and onPageFinished treats it as the prefix that signals
     * initialization.
     */
    private String mInitUrl = "";
    /**
     * URL prefixes checked in onPageFinished; while one is null its branch can never match.
     */
    private String mErrorUrl = null;
    private String mCompleteUrl = null;
    /**
     * When true, SSL errors, load errors and exceptions in page handling go to onPaymentError;
     * when false they are only logged.
     */
    private boolean mIsErrorClosed = false;

    /**
     * mFinished makes purchaseWithGetData answer INITIALIZE_FAIL and makes onPageFinished return
     * early. mInited turns true once the init-prefix page finishes, so onInitialize fires at most
     * once per init.
     */
    private boolean mFinished = false;
    private boolean mInited = false;


    /**
     * Constructor
     *
     * @param context View의 context
     */
    public WvHelper(Context context) {
        super(context);
        // Constructors only keep the context; the child views are built later by init.
        mContext = context;
    }

    /**
     * Constructor
     *
     * @param context View의 context
     * @param attrs   View의 attributeSet
     */
    public WvHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Constructor
     *
     * @param context  View의 context
     * @param attrs    View의 attributeSet
     * @param defStyle View의 defStyle
     */
    public WvHelper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * WvHelper를 초기화 한다.
     *
     * @param act       포인터 Activity
     * @param listener  결제를 처리할 listener
     * @param isBtnShow 타이틀 버튼 보임 여부
     * @param isClosed  에러 발생 시 종료 여부
     */
    public void init(Activity act, WvHelperListener listener, boolean isBtnShow, boolean isClosed) {

        // init must run before purchaseWithGetData, enableJavascriptInterface or execJavaScript,
        // because those use mWebview, which viewCreate creates.
        mActivity = act;
        mListener = listener;
        mIsErrorClosed = isClosed;

        // viewCreate calls requestWindowFeature on the activity, and Android accepts that only
        // before the activity's content is set.
        viewCreate(isBtnShow);

        // Clearing both flags means a later init lets onInitialize fire again, while mInitUrl
        // keeps its first value.
        setInited(false);
        setFinished(false);
    }

    /**
     * 결제 시 사용할 URL 설정
     *
     * @param baseUrl      결제 URL
     * @param dataEntities 결제 데이터
     */
    public void purchaseWithGetData(String baseUrl, Map<String, String> dataEntities) {
        // The finished state is checked before the parameters, so a finished helper reports
        // INITIALIZE_FAIL even for bad input.
        if (getFinished()) {
            if (null != mListener) {
                mListener.onPaymentError(WvHelperResponse.INITIALIZE_FAIL, null);
            } else {
                Log.d(TAG, "Listener is null - purchaseWithGetData");
            }
            return;
        }

        // An empty base URL or a null map gives PARAMETER_INVALIDATE. An empty map is accepted and
        // loads "base?".
        if (TextUtils.isEmpty(baseUrl) || null == dataEntities) {
            if (null != mListener) {
                mListener.onPaymentError(WvHelperResponse.PARAMETER_INVALIDATE, null);
            } else {
                Log.d(TAG, "Listener is null - purchaseWithGetData");
            }
            return;
        }

        mBaseUrl = baseUrl;

        if (mInitUrl.length() <= 0)
            mInitUrl = baseUrl;

        // Example: baseUrl "B" with {"id":"7","n":"a b"} loads "B?id=7&n=a+b&". Pairs follow the
        // map's iteration order and the string ends with an ampersand.
        String entityUrl = baseUrl + "?" + makeEntity(dataEntities);

        mWebview.loadUrl(entityUrl);
    }

    /**
     * 다이얼로그 닫기 위한 함수
     */
    public void dismissDialog() {
        // Lets the host close the progress dialog, for example while its activity is going away.
        if (mLoading != null && mLoading.isShowing()) {
            stopLoading();
        }
    }

    /**
     * JavascriptListener 등록
     *
     * @param interExt  js에서 사용할 java 객체
     * @param interName interExt 파라미터로 주어지는 java 객체에 접근하기 위한 이름값, 일반적으로 웹의 스크립트에서 사용할 이름과 동일하게 설정
     */
    public void enableJavascriptInterface(Object interExt, String interName) {
        mWebview.addJavascriptInterface(interExt, interName);
    }

    /**
     * 페이지의 JavaScript 함수 호출
     *
     * @param function 함수 이름
     * @param args     문자열 인자
     */
    public void execJavaScript(String function, String... args) {
        // Each argument is placed between single quotes and the arguments are joined by commas.
        // Example: execJavaScript("f","a","b") loads "javascript:f('a','b')".
        StringBuilder script = new StringBuilder("javascript:").append(function).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) script.append(",");
            script.append("'").append(args[i]).append("'");
        }
        script.append(")");
        mWebview.loadUrl(script.toString());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Fills and then strokes the same rectangle with corner radius 5 before the children draw,
        // so the gray background with its white border sits under the child views.
        RectF oval = new RectF();// set a new Rect object
        oval.set(0, 0, getMeasuredWidth(), getMeasuredHeight()); // create the rectangle
        canvas.drawRoundRect(oval, 5, 5, mInner);// draw the rectangle to set the background color
        canvas.drawRoundRect(oval, 5, 5, mBorder);
        super.dispatchDraw(canvas);// draw the children, ie the other views
    }

    /**
     * URL-encodes each key and value as UTF-8 and joins them as "key=value&". A pair whose
     * encoding throws is only printed and left out, and an empty map yields "".
     */
    private String makeEntity(Map<String, String> dataEntities) {
        if (dataEntities == null)
            return null;
        String reqData = "";
        Iterator<String> itr = dataEntities.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String data = dataEntities.get(key);
            try {
                reqData += String.format("%s=%s&", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return reqData;
    }

    /**
     * Builds an inner vertical layout holding the optional exit button above the WebView and adds
     * it to this view, whose gravity is bottom. The paints give a gray fill with a 2-pixel white
     * border.
     */
    private void viewCreate(boolean isBtnShow) {

        mActivity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        mInner = new Paint();
        mInner.setARGB(255, 75, 75, 75);
        mInner.setAntiAlias(true);

        mBorder = new Paint();
        mBorder.setARGB(255, 255, 255, 255);
        mBorder.setAntiAlias(true);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(2);

        setGravity(Gravity.BOTTOM);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lp);

        if (isBtnShow) {
            createExitButton(layout);
        }

        createWebView(layout);

        addView(layout);
    }

    private void createExitButton(LinearLayout layout) {
        mButton = new Button(mContext);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(BTN_WIDTH, BTN_HEIGHT);
        mButton.setLayoutParams(lp);

        mButton.setText("X");
        mButton.setTextSize(10);

        mButton.setWidth(BTN_WIDTH);
        mButton.setHeight(BTN_HEIGHT);
        mButton.setGravity(Gravity.CENTER);
        // Clicking stops the current load and reports PAYMENT_CANCEL. It does not set mFinished,
        // so pages that finish later still reach onPageFinished callbacks.
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebview.stopLoading();

                if (null != mListener) {
                    mListener.onPaymentError(WvHelperResponse.PAYMENT_CANCEL, null);
                } else {
                    Log.d(TAG, "Listener is null - createExitButton");
                }
            }
        });

        layout.addView(mButton);
    }

    private void createWebView(LinearLayout layout) {
        mWebview = new WebView(mContext);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mWebview.setLayoutParams(lp);
        // JavaScript is on so that page scripts can use the alert/confirm handlers and any
        // interface added through enableJavascriptInterface.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        // setAppCacheEnabled is called only below SDK level 30. The cache is then cleared, so each
        // helper starts with no cached pages.
        if (Build.VERSION.SDK_INT < 30)
            mWebview.getSettings().setAppCacheEnabled(false);
        mWebview.clearCache(true);
        mWebview.setVerticalScrollBarEnabled(true);
        mWebview.setVerticalScrollbarOverlay(true);
        // These clients route page start, finish and error events, plus JS dialogs, back into this
        // class.
        mWebview.setWebViewClient(new RollingWebViewClient());
        mWebview.setWebChromeClient(new RollingWebChromeClient());

        layout.addView(mWebview);
        mWebview.requestFocus();
    }

    private void startLoading() {
        // Skipped while the activity is finishing, because a dialog cannot be attached to a window
        // that is being torn down. The dialog is not cancelable, so only stopLoading closes it.
        if (!mActivity.isFinishing()) {
            mLoading = new ProgressDialog(mContext);
            mLoading.setTitle("");
            mLoading.setMessage("Loading...");
            mLoading.setIndeterminate(true);
            mLoading.setCancelable(false);
            mLoading.show();
        }
    }

    /**
     * Dismisses only the most recent dialog, and only if it is showing, so calling it repeatedly
     * or before any load does nothing.
     */
    private void stopLoading() {
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    /**
     * 결제 종료 확인 함수
     *
     * @return 종료 여부
     */
    private boolean getFinished() {
        return mFinished;
    }

    /**
     * 결제 종료 설정 함수
     *
     * @param finish 종료 여부
     */
    private void setFinished(boolean finish) {
        mFinished = finish;
    }

    /**
     * 초기화 성공 확인 함수
     *
     * @return 초기화 여부
     */
    private boolean getInited() {
        return mInited;
    }

    /**
     * 초기화 성공 설정 함수
     *
     * @param inited 초기화 여부
     */
    private void setInited(boolean inited) {
        mInited = inited;
    }

    /**
     * @class RollingWebChromeClient
     * WebView 의 ChromeClient 구현체
     * @extends WebChromeClient
     */
    public class RollingWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("").setMessage(message)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            // Cancel resolves the page's confirm() with false through result.cancel(), and OK
            // resolves it with true through result.confirm().
            new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("").setMessage(message)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).show();
            return true;
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * @class RollingWebViewClient
     * WebView의 Client 구현체
     * @extends WebViewClient
     */
    public class RollingWebViewClient extends WebViewClient {

        /**
         * Loads every navigated URL in this same WebView and returns true, so links never leave it
         * for an external browser.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // handler.cancel() aborts the load instead of proceeding past the certificate error.
            // With isClosed set, it reports EXCEPTION_OCCURE with an empty URL.
            stopLoading();
            handler.cancel();
            Log.d(TAG, "onReceivedSslError");
            if (mIsErrorClosed) {
                if (null != mListener) {
                    mListener.onPaymentError(WvHelperResponse.EXCEPTION_OCCURE, "");
                } else {
                    Log.d(TAG, "Listener is null - onReceivedSslError");
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The old dialog is dismissed before a new one is made, so a chain of redirects does
            // not stack progress dialogs.
            stopLoading();
            startLoading();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            stopLoading();
            // When not finished, every page first gets onPaymentFinish(NORMAL_OK). After that, at
            // most one of the init, complete or error branches runs, tested in that order.
            if (WvHelper.this.getFinished()) {
                return;
            }

            if (null != mListener) {
                mListener.onPaymentFinish(WvHelperResponse.NORMAL_OK, url);
            } else {
                Log.d(TAG, "Listener is null - onPageFinished");
            }
            try {
                if (!WvHelper.this.getInited()
                        && WvHelper.this.mInitUrl != null
                        && url.length() >= WvHelper.this.mInitUrl.length()
                        && url.substring(0, WvHelper.this.mInitUrl.length()).equalsIgnoreCase(
                        WvHelper.this.mInitUrl)) {
                    WvHelper.this.setInited(true);
                    stopLoading();

                    if (null != mListener) {
                        mListener.onInitialize(WvHelperResponse.RESPONSE_OK, url);
                    } else {
                        Log.d(TAG, "Listener is null - onPageFinished");
                    }
                } else if (mCompleteUrl != null && url.length() >= mCompleteUrl.length()
                        && url.substring(0, mCompleteUrl.length()).equalsIgnoreCase(mCompleteUrl)) {

                    if (null != mListener) {
                        mListener.onPaymentComplete(WvHelperResponse.RESPONSE_OK, url);
                    } else {
                        Log.d(TAG, "Listener is null - onPageFinished");
                    }
                } else if (mErrorUrl != null && url.length() >= mErrorUrl.length()
                        && url.substring(0, mErrorUrl.length()).equalsIgnoreCase(mErrorUrl)) {

                    if (null != mListener) {
                        mListener.onPaymentError(WvHelperResponse.PAYMENT_FAIL, url);
                    } else {
                        Log.d(TAG, "Listener is null - onPageFinished");
                    }
                }
            } catch (Exception e) {
                if (mIsErrorClosed) {
                    if (null != mListener) {
                        mListener.onPaymentError(WvHelperResponse.EXCEPTION_OCCURE, url);
                    } else {
                        Log.d(TAG, "Listener is null - onPageFinished");
                    }
                }
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            stopLoading();
            Log.d(TAG, "onReceivedError");
            if (!WvHelper.this.getFinished() && mIsErrorClosed) {

                if (null != mListener) {
                    mListener.onPaymentError(WvHelperResponse.PROTOCOL_ERROR, failingUrl);
                } else {
                    Log.d(TAG, "Listener is null - onReceivedError");
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This request-based overload reports EXCEPTION_OCCURE with an empty URL whatever
            // request failed, and it does not check the finished flag.
            stopLoading();
            Log.d(TAG, "onReceivedError");
            if (mIsErrorClosed) {
                if (null != mListener) {
                    mListener.onPaymentError(WvHelperResponse.EXCEPTION_OCCURE, "");
                } else {
                    Log.d(TAG, "Listener is null - onReceivedError");
                }
            }
        }
    }
}
/**
 * @}
 */
