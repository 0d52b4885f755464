package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents

/**
 * WebViewClient, WebChromeClient, JavascriptInterface 가 웹뷰 화면을 조작하는 controller 입니다.
 */
interface BaseWebViewController {
    val activity: Activity
    val contents: Contents
    val contentsName: String
    val callbackKitName: String
    val trackingId: String
    val userData: HashMap<String, String>

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)

    fun onPageFinished(view: WebView?, url: String?, isError: Boolean)

    fun onReceivedTitle(view: WebView?, title: String?)

    fun onProgressChanged(view: WebView?, newProgress: Int)

    fun addFullScreenView(fullScreenView: View?, callback: WebChromeClient.CustomViewCallback?)

    /**
     * 웹뷰를 닫습니다. 기본 결과는 [WebViewResult.RESULT_OK] 이며, null 이면 CLOSED 콜백 없이 닫습니다.
     */
    fun close(onClosedResult: WebViewResult? = WebViewResult.RESULT_OK)

    /**
     * 오늘 하루 보지 않기를 저장하고 웹뷰를 닫습니다.
     */
    fun doNotShowToday()
}
