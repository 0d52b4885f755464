package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionCallback
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.Locale
import java.util.UUID
import kotlin.reflect.KClass

/**
 * 해당 클래스는 각각 다른 콘텐츠에 대한 기준을 제시합니다.<br>
 * {@link Contents} 를 상속받고 하기 메소드를 순서대로 작성해 주시면 됩니다.
 */
abstract class Contents {

    companion object {
        private val TAG = Contents::class.java.name

        /**
         * 등록된 [Contents] 클래스와 그에 대응되는 [Contents.Global] 을 연결하는 HashMap입니다.
         */
        internal val GLOBALS: HashMap<KClass<out Contents>, Global> by lazy(ContentsGlobalsLambda)

        fun registerContents(contentsCls: KClass<out Contents>, contentsGlobal: Global) {
            // Registering the same class again replaces the earlier global.
            GLOBALS[contentsCls] = contentsGlobal
        }

        /**
         * 리플렉션으로 "{컨텐츠 클래스 이름}Global" object 의 INSTANCE 를 찾아 [Pair] 로 반환합니다.
         */
        @PublishedApi
        internal fun getGlobalContentsPair(contentsCls: KClass<out Contents>): Pair<KClass<out Contents>, Global> {
            // The global is found by appending "Global" to the contents class name. For example,
            // com.a.FooContents becomes com.a.FooContentsGlobal.
            val globalClsStr = "${contentsCls.java.name}Global"
            val globalObject = try {
                // A Kotlin object exposes its single instance as a static INSTANCE field, so
                // get(null) returns it.
                Class.forName(globalClsStr).getField("INSTANCE").get(null)
            } catch (e: ClassNotFoundException) {
                throw ClassNotFoundException("${globalClsStr}를 구현해주세요. ex. object NewContentsObject: Contents.Global()")
            } catch (e: NoSuchFieldException) {
                throw NoSuchFieldException("${globalClsStr}는  object 클래스여야 합니다. ex. object NewContentsObject: Contents.Global()")
            }

            // A class that exists but does not extend Global is reported as NullPointerException.
            val global = globalObject as? Global
                ?: throw NullPointerException("${globalClsStr}는 Contents.Global을 상속받아야합니다. ex. object NewContentsObject: Contents.Global()")

            return Pair(contentsCls, global)
        }

        internal fun onDeepLink(activity: Activity?, uri: Uri?) {
            // Dispatch stops at the first global that returns true. HashMap iteration order is
            // unspecified, so which globals see the uri first is not fixed.
            for(global in GLOBALS) {
                if(global.value.onDeepLinkInternal(activity, uri)) {
                    break
                }
            }
        }

        internal fun onCreatedSession() {
            for(global in GLOBALS) {
                global.value.onCreatedSession()
            }
        }

        internal fun onInitializedSession() {
            for(global in GLOBALS) {
                global.value.onInitializedSession()
            }
        }

        internal fun onSignedSession() {
            for(global in GLOBALS) {
                global.value.onSignedSession()
            }
        }

        internal fun onUpdatedSession(actionCode: Int) {
            for(global in GLOBALS) {
                global.value.onUpdatedSession(actionCode)
            }
        }
    }

    /**
     * 생성된 웹뷰 콘텐츠 스레드가 url을 구성하는 데이터를 백그라운드에서 생성시키는 클래스입니다.
     *
     * @param doInBackgroundTask 스레드상에서 웹뷰 데이터를 생성하는 메소드 함수입니다.
     * @param onPostExecuteTask doInBackgroundTask 함수에서 생성된 메소드를 바탕으로 UI 스레드에서 작동되는 함수입니다.
     */
    protected class LoadUrlTask(private val doInBackgroundTask: () -> URLResult, private val onPostExecuteTask: (URLResult) -> Unit): Runnable {

        private val mResultHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // mResult is always set in run before the only message this handler receives is
                // sent, so it is non-null here.
                onPostExecuteTask(mResult!!)
            }
        }

        private var mResult: URLResult? = null

        fun execute() {
            // Every execute call starts a new thread. Calling it twice runs doInBackgroundTask
            // twice, and both runs share mResult.
            Thread(this).start()
        }

        override fun run() {
            mResult = doInBackgroundTask()
            // The result is handed to the main looper, so onPostExecuteTask always runs on the UI
            // thread, whichever thread calls execute.
            mResultHandler.sendEmptyMessage(0)
        }
    }

    /** 웹뷰가 출력되는 순간 할당되는 키값입니다. */
    internal val trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH)

    protected fun getTrackingId(): String = trackingId

    /**
     * [loadUrl] 에서 [onLoadUrl] 의 결과로 대입되는 값입니다.<br>
     * [loadUrl] 이후 [Contents]를 상속받는 개별 컨텐츠들에서 필요하다면 해당 값을 이용해 메소드를 작성할 수 있습니다.
     */
    internal var url = ""

    protected fun getUrl(): String = url

    /**
     * [loadUrl] 에서 [onLoadUrl] 의 결과로 대입되는 값입니다.<br>
     * [loadUrl] 이후 [Contents]를 상속받는 개별 컨텐츠들에서 필요하다면 해당 값을 이용해 메소드를 작성할 수 있습니다.
     */
    internal var postData: ByteArray? = null
        private set

    protected fun getPostData(): ByteArray? = postData

    /**
     * 이 값을 이용해 딥링크로 생성된 웹뷰 컨텐츠 구분 가능합니다.
     */
    internal var fromDeepLink = false

    protected fun setFromDeepLink(fromDeepLink: Boolean) {
        this.fromDeepLink = fromDeepLink
    }

    /**
     * [checkDoNotShowToday] 호출 시 할당되는 키값입니다.
     */
    internal var doNotShowTodayKey: String? = null
        private set

    /**
     * 딥링크로 웹뷰 컨텐츠가 생성될 때 callback 파라미터 값이 할당됩니다.
     */
    internal var callbackKitName: String? = null

    /**
     * 웹뷰 컨텐츠별 개별 config값을 지정한다. <br/>
     * 만일 null 이 아닌 값이 입력되는 경우 호출부에서 설정한 config값(ex. android:hardwareAccelerated, rotation 등)보다 해당 값이 최우선시 됩니다.
     */
    protected open val forcedConfig: WebViewConfig? = null

    internal fun getForcedConfig(): WebViewConfig? = forcedConfig

    /**
     * 웹뷰가 열릴 시 동시에 키패드가 열릴 때, 웹뷰 내 게임화면을 키보드 크기만큼 리사이즈할 건지를 나타냅니다.<br>
     * 만일 false 면 키보드 아래에 웹뷰 아랫부분이 가려질 수 있으므로 OnScrollListener등을 통해 자동으로 웹뷰 내부를 스크롤 시키는 등의 작업이 필요합니다.
     */
    @Deprecated("4.7.0.1", ReplaceWith("softInputMode"))
    protected open val adjustResize = true

    @Deprecated("4.7.0.1", ReplaceWith("getSoftInputMode()"))
    internal fun getAdjustResize(): Boolean = adjustResize

    /**
     * 웹뷰가 열릴 시 동시에 키패드가 열릴 때, 웹뷰 뷰 자체를 리사이즈할 건지 그대로 둘 건지 나타냅니다.
     */
    protected open val softInputMode: Int
        get() = if (adjustResize) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING

    internal fun getSoftInputMode(): Int = softInputMode

    /**
     * 웹뷰가 열릴 시 서페이스 뷰를 투명하게 만들 건지 알 수 있습니다. <br/>
     * 만일 ture 면 웹뷰가 열린 이후 [OnWebViewEventListener.onEvent] 에서 [WebViewState.OPENED] 값이 호출되기 전까지 웹뷰가 보이지 않습니다
     */
    protected open val isShowInvisibly = false

    internal fun isShowInvisibly(): Boolean = isShowInvisibly

    /**
     * config값을 통해 웹뷰가 열릴 때 하드웨어 가속/소프트웨어 가속을 직접 설정할 건지에 대한 여부입니다.
     */
    @Deprecated("4.8.0.1")
    protected open val hardwareAcceleration = true

    @Deprecated("4.8.0.1")
    internal fun isHardwareAcceleration(): Boolean = hardwareAcceleration

    protected abstract val defaultConfig: WebViewConfig

    internal fun getDefaultConfig(): WebViewConfig = defaultConfig

    protected abstract val global: Global

    internal fun getGlobal(): Global = global

    /**
     * {@link WebViewController} 에 대한 화면을 관리하게 될 ViewManager 를 반환합니다.
     *
     * @param controller 해당 매니저를 통해 조작 및 이벤트를 콜백받게 될 {@link WebViewController} 클래스입니다.
     * @param config 웹뷰 설정값
     * @return {@link BaseViewManager} 모든 웹뷰 매니저 클래스는 해당 베이스를 상속받아야 한다.
     */
    protected open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager
                = ViewManager(controller, config)
    internal fun getViewManagerInternal(controller: WebViewController, config: WebViewConfig.Value)
                = getViewManager(controller, config)

    /**
     * 웹뷰에 사용할 WebViewClient 를 반환합니다.
     * @see [BaseWebViewController]
     */
    protected open fun getWebViewClient(controller: BaseWebViewController) = NMWebViewClient(controller)
    internal fun getWebViewClientInternal(controller: BaseWebViewController) = getWebViewClient(controller)

    /**
     * 웹뷰에 사용할 WebChromeClient 를 반환합니다.
     * @see [BaseWebViewController]
     */
    protected open fun getWebChromeClient(controller: BaseWebViewController) = NMWebChromeClient(controller)
    internal fun getWebChromeClientInternal(controller: BaseWebViewController) = getWebChromeClient(controller)

    /**
     * 웹뷰가 열렸을 때 호출됩니다.
     */
    @Deprecated("4.7.0.1", ReplaceWith("onOpened(activity: Activity, controller: BaseWebViewController)"))
    protected open fun onOpened(activity: Activity) {}
    /**
     * Delegates to the deprecated overload, so subclasses that override only the old signature are
     * still called.
     */
    protected open fun onOpened(activity: Activity, controller: BaseWebViewController) = onOpened(activity)
    internal fun onOpenedInternal(activity: Activity, controller: BaseWebViewController) = onOpened(activity, controller)

    /**
     * 웹뷰가 닫힐 때 호출됩니다. 기본적으로 전달받은 eventResult 를 그대로 반환합니다.
     */
    @Deprecated("4.7.0.1", ReplaceWith("onClosed(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?)"))
    protected open fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? = eventResult
    /**
     * Delegates to the deprecated overload, so the default returns eventResult unchanged.
     */
    protected open fun onClosed(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?): WebViewResult? {
        return onClosed(activity, eventResult)
    }
    internal fun onClosedInternal(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?): WebViewResult? {
        return onClosed(activity, controller, eventResult)
    }

    /**
     * 콘텐츠뷰 액티비티의 브로드 캐스트 감지 시 해당 메소드를 이용해 콜백됩니다.
     *
     * @return [Boolean] 브로드캐스트 처리 여부입니다.
     */
    protected open fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean = false
    internal fun onReceivedBroadcastInternal(activity: Activity, action: String, extras: Bundle, controller: WebViewController)
                = onReceivedBroadcast(activity, action, extras, controller)

    /**
     * 컨텐츠별 URL 에 대한 정보를 담습니다.<br>
     * failedResult: 웹뷰를 출력함에 있어서 필수적으로 가지고 있어야하는 조건들에 관한 정보 및 에러 정보를 담습니다. null이면 정상입니다.<br>
     * url: 각 컨텐츠 별 출력되어야 할 URL 주소 값입니다.<br>
     * postData: Post Data 값입니다.<br>
     */
    data class URLResult(
            val failedResult: WebViewResult?,
            val url: String?,
            val postData: ByteArray?) {
        constructor(failedResult: WebViewResult): this(failedResult, null, null)
        constructor(url: String?, postData: ByteArray?): this(null, url, postData)
    }
    internal open fun loadUrl(context: Context, listener: OnWebViewEventListener?, onLoadedUrl: () -> Unit) {
        LoadUrlTask({
            onLoadUrl(context)
        }, {
            it.failedResult?.let { failedResult ->
                Log.w(TAG, failedResult.message)
                // If the subclass returns true, both the error dialog and the FAILED event are
                // skipped.
                if(!onLoadUrlFailed(context, it, listener)) {
                    if (fromDeepLink) {
                        // The error dialog is shown only for contents opened by deep link. A
                        // non-Activity context becomes null here.
                        DialogUtil.showErrorDialog(context as? Activity, failedResult.resultCode)
                    }
                    listener?.onEvent(WebViewState.FAILED, failedResult)
                }
            } ?: {
                // A null url from onLoadUrl is stored as an empty string. onLoadedUrl runs only
                // after url and postData are assigned.
                this.url = it.url ?: ""
                this.postData = it.postData

                onLoadedUrl()
            }()
        }).execute()
    }

    /**
     * 실제 로딩되는 url에 대한 데이터가 정의 및 생성되는 부분입니다. <br>
     * Background Thread 상에서 실행됩니다. <br>
     * [URLResult]를 반환해주면 됩니다.
     * @return [URLResult.failedResult] 가 null이 아니면 실패한 상태가 됩니다.
     *
     * ex) return URLResult("http://www.naver.com", null)
     */
    protected abstract fun onLoadUrl(context: Context): URLResult

    /**
     * [onLoadUrl] 실패하고 각 콘텐츠에서 별도의 처리를 하고 싶을 때 오버라이딩 합니다. <br/>
     *
     * @return true 경우 에러 다이얼로그와 실패 콜백이 나가지 않습니다.<br>
     *         false 경우 딥링크면 에러 다이얼로그를 출력하고 [WebViewState.FAILED] 로 콜백합니다.
     */
    protected open fun onLoadUrlFailed(context: Context, result: URLResult, listener: OnWebViewEventListener?) = false

    /**
     * 로그인(게임 토큰) 여부를 확인합니다.
     * @param prefix WebViewResult 생성 시 사용되는 prefix 입니다.
     * @return null:통과, 아닌 값:실패한 final 결과를 반환합니다.
     */
    protected fun checkSignIn(prefix: String = ""): URLResult? {
        val session = SessionImpl.getInstance()
        val token = session?.getGameToken()
        // A null session, null token or empty token fails with code 1.
        return if (token.isNullOrEmpty()) resultFactory.create(1, prefix = prefix).toUrlResult() else null
    }

    /**
     * 더이상 보이지 않기 기능 사용에 따른 차단이 있는지 확인합니다.
     * @param key 해당 웹뷰의 키가 될 이름을 지정해줍니다. 해당 키는 [Contents] 별 고유값으로 유니크하게 지정되어야 합니다.
     * @param prefix WebViewResult 생성 시 사용되는 prefix 입니다.
     * @return null:통과, 아닌 값:실패한 final 결과를 반환합니다.
     */
    protected fun checkDoNotShowToday(context: Context, key: String, prefix: String = ""): URLResult? {
        // The key is stored even when the check passes.
        doNotShowTodayKey = key
        WebViewPreference.with(context, global.getPreferenceConfig()).let { preference ->
            return if (preference.isNotShowToday(key)) resultFactory.create(5, prefix = prefix).toUrlResult() else null
        }
    }

    /**
     * 웹뷰 건너뛰기 횟수 제한을 검사합니다.<br/>
     * 저장된 건너뛰기 횟수가 [Global.gmc2SkipCount] 이하면 실패 결과를 반환합니다.
     * @param context 컨텍스트 정보입니다.
     * @param prefix WebViewResult 생성 시 사용되는 prefix 입니다.
     * @return null:통과, 아닌 값:실패한 final 결과를 반환합니다.
     */
    protected fun checkSkipCount(context: Context, prefix: String = ""): URLResult? {
        val skipCount = WebViewPreference.with(context, global.getPreferenceConfig()).let {
            it.getSkipCount(SessionImpl.getInstance().playerID)
        }
        // Fails when the stored count is at or below the threshold. For example, with
        // gmc2SkipCount 3, a stored count of 2 or 3 fails with code 6 and the count as the format
        // argument, while 4 passes.
        return if (skipCount <= Global.gmc2SkipCount) resultFactory.create(6, prefix = prefix, format = skipCount.toString()).toUrlResult()
        else null
    }

    /**
     * 컨텐츠에서 임의로 보여지고 있는 웹뷰를 닫고 싶을 때 빠른 구현 가능한 메소드입니다.
     * @see [WebViewResult] 기본 결과값으로 success를 반환합니다. 다른 결과가 필요할 경우 해당 인자값을 이용하시면 됩니다.
     */
    protected fun closeThisWebView(result: WebViewResult = WebViewResult.RESULT_OK) {
        // The close request is addressed by this contents' trackingId.
        WebViewBroadcast.requestClose(result, trackingId)
    }

    protected fun WebViewResult.toUrlResult(): URLResult = URLResult(this)

    /**
     * Lazy because global is an abstract property set by the subclass. Reading it during base
     * construction would happen before the subclass has initialized it.
     */
    protected val resultFactory by lazy { WebViewResult.Factory(global.getContentsCode()) }

    /**
     * 각각의 콘텐츠 별 글로벌 설정하는 부분입니다.
     */
    abstract class Global: SessionCallback {

        companion object {
            private val TAG = Global::class.java.name

            /**
             * 건너뛰기 turn 정보입니다. (0 이상 부터 유효하며, 없거나 잘못된 값이면 3입니다.)
             */
            val gmc2SkipCount: Int
                get() {
                    // Read fresh from the session on every access. A missing session, missing or
                    // empty value, non-numeric value, or negative value all give 3; for example
                    // "-1" gives 3 and "0" gives 0.
                    return SessionImpl.getInstance()?.getUrl("skipCount").let {
                        if(it.isNullOrEmpty()) {
                            3
                        }
                        else {
                            try {
                                it.toInt()
                            } catch (e: NumberFormatException) {
                                Log.w(TAG, "Invalid skipCount : $it")
                                3
                            }.let { value ->
                                if(value >= 0) {
                                    value
                                } else 3
                            }
                        }
                    }
                }
        }

        /**
         * Lazy for the same reason: contentsCode is supplied by the subclass after base
         * initialization.
         */
        protected val resultFactory by lazy { WebViewResult.Factory(contentsCode) }

        protected abstract val contentsCode: Int

        internal fun getContentsCode(): Int = contentsCode

        protected abstract val preferenceConfig: WebViewPreference.Config

        internal fun getPreferenceConfig(): WebViewPreference.Config = preferenceConfig

        protected open val disableSetConfig = false // config값을 안 물려주는 경우

        internal fun getDisableSetConfig(): Boolean = disableSetConfig

        abstract val contentsName: String

        protected open val waitForGMC2Loaded = false //GMC2 로케이션을 받아야하는 컨텐츠가 있으면 true 값을 받는다.

        internal fun getWaitForGMC2Loaded(): Boolean = waitForGMC2Loaded

        protected open fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController
                = WebViewController(activity, dialog, contents, listener, config)
        internal fun getWebViewControllerInternal(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value)
                = getWebViewController(activity, dialog, contents, listener, config)

        /**
         * deeplink 진입 시
         *
         * uri: "{scheme}://{contents name}/(show, callback, close, {custom})?"
         */
        protected open fun onDeepLink(activity: Activity?, uri: Uri?): Boolean {
            // Returning true for a null activity or uri ends dispatch in the companion loop, so no
            // later global is asked.
            if(activity == null) {
                Log.w(TAG, "activity is null")
                return true
            }

            if(uri == null) {
                Log.w(TAG, "onDeepLink: uri is null")
                return true
            }

            // Returning false lets the companion loop try the next registered global.
            if (uri.host != contentsName) { //자신한테 온게 아니다.
                return false
            }

            when (uri.path) {
                // A missing or empty path is reported as error 11. Unknown paths go to
                // onOtherDeepLink, and error 12 follows only if it returns false.
                null, "" -> {
                    val result = resultFactory.create(11, null, true)
                    Log.w(TAG, result.message)
                    DialogUtil.showErrorDialog(activity, result.resultCode)
                }

                "/show" -> onShowDeepLink(activity, uri) // 표시하는 형태의 딥링크

                "/callback" -> {
                    WebViewPlugin.onDeepLinkListener?.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                    // Cleared after one call, so a repeated callback deep link does not notify the
                    // same listener again.
                    WebViewPlugin.onDeepLinkListener = null
                }

                "/close" -> WebViewBroadcast.requestClose(null, uri.getQueryParameter("closeId"))

                else -> if (!onOtherDeepLink(activity, uri)) {
                    val result = resultFactory.create(12, null, true)
                    Log.w(TAG, result.message)
                    DialogUtil.showErrorDialog(activity, result.resultCode)
                }
            }
            return true
        }
        internal fun onDeepLinkInternal(activity: Activity?, uri: Uri?) = onDeepLink(activity, uri)

        protected open fun onShowDeepLink(activity: Activity, showPathUri: Uri) {
            val callbackKitName = showPathUri.getQueryParameter("callback")
            val closeKitName = showPathUri.getQueryParameter("close")
            val closeId = showPathUri.getQueryParameter("closeId")
            getContentsForShowDeepLink(activity, showPathUri)?.also { contents->
                contents.fromDeepLink = true
                contents.callbackKitName = callbackKitName
                WebView.contents(contents)
                        .listener(object : OnWebViewEventListener {
                            override fun onEvent(state: WebViewState, result: WebViewResult) {
                                when (state) {
                                    WebViewState.OPENED -> {
                                        Log.d(TAG, "onDeepLink $contentsName Opened")
                                        if (!closeKitName.isNullOrEmpty()) {
                                            Log.d(TAG, "start close $closeKitName deeplink.")
                                            // The close deep link starts only after this view has
                                            // opened, and only when the close query parameter is
                                            // non-empty.
                                            WebViewDeepLinkUtil.startDeepLink(activity.applicationContext, WebViewDeepLinkUtil.getCloseUri(closeKitName, closeId))
                                        }
                                    }
                                    WebViewState.FAILED -> {
                                        Log.d(TAG, "onDeepLink $contentsName Failed")
                                    }
                                    WebViewState.CLOSED -> {
                                        Log.d(TAG, "onDeepLink $contentsName Closed")
                                        if(!callbackKitName.isNullOrEmpty()) {
                                            Log.d(TAG, "start callback deeplink.")
                                            // The callback deep link starts on CLOSED only when
                                            // the callback query parameter is non-empty.
                                            WebViewDeepLinkUtil.startDeepLink(activity, WebViewDeepLinkUtil.getCallbackUri(callbackKitName))
                                        }
                                    }
                                    WebViewState.REWARDED -> {
                                        Log.d(TAG, "onDeepLink $contentsName Rewarded")
                                        WebViewDeepLinkUtil.startDeepLink(activity, WebViewDeepLinkUtil.getRewardedUri())
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }).show()
            }
        }

        override fun onSignedSession() {
            // Without a skipCountKey, skip counting is off and sign-in changes nothing.
            if (preferenceConfig.skipCountKey == null) return // skipCountKey가 없으면 기능 사용 안 함

            // 로그인 시 건너뛰기 횟수를 1 증가시킨다.
            val ctx = ActivityManager.getInstance().applicationContext
            WebViewPreference.with(ctx, preferenceConfig)
                    .apply {
                        // Each sign-in adds exactly one to the stored count for the current
                        // player.
                        setSkipCount(SessionImpl.getInstance()?.playerID, getSkipCount(SessionImpl.getInstance()?.playerID) + 1L)
                    }
        }

        override fun onUpdatedSession(actionCode: Int) {
            if (preferenceConfig.skipCountKey == null) return // skipCountKey가 없으면 기능 사용 안 함

            // Only action codes 3 and 4 move the count past the threshold; other codes leave it
            // unchanged.
            if (actionCode == 4 || actionCode == 3) {
                val ctx = ActivityManager.getInstance().applicationContext
                WebViewPreference.with(ctx, preferenceConfig).apply {
                    var count = getSkipCount(SessionImpl.getInstance().playerID)
                    // Raises a count at or below the threshold to the threshold, then adds one, so
                    // the next checkSkipCount passes. For example, with threshold 3, a count of 1
                    // becomes 4; a count of 7 becomes 8.
                    if (count <= gmc2SkipCount) count = gmc2SkipCount.toLong()
                    ++count
                    setSkipCount(SessionImpl.getInstance().playerID, count)
                }
            }
        }

        protected fun getLocation(uri: Uri): Int =
                try {
                    (uri.getQueryParameter("location") ?: "-9999").toInt()
                } catch (e: NumberFormatException) {
                    -9999
                }

        protected fun onInvalidLocation(activity: Activity, location: Int) {
            // Reports error 7 with the location as the format argument and shows the error dialog.
            resultFactory.create(7, null, true, format = location.toString())
                    .let {
                        Log.w(TAG, "[$contentsName] ${it.message}")
                        DialogUtil.showErrorDialog(activity, it.resultCode)
                    }
        }

        protected open fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? = null
        protected open fun onOtherDeepLink(activity: Activity, uri: Uri): Boolean = false

        override fun onCreatedSession() {
        }

        override fun onInitializedSession() {
        }
    }
}
