/*
 * Groups fixed strings for the popup and web view code: link constants, domain category codes,
 * lookup keys, result messages and notice path pieces.
 */
package com.zalvovan.uiview;

public class UIViewConstant
{
  public static final String EXIT_LINK_DEFAULT 			  = "http://m.store.example/smart?market=";
	public static final String WEBVIEW_LINK_CURRENT_WINDOW  = "http://[selfLink]";
	public static final String WEBVIEW_LINK_NEW_WINDOW      = "http://[blankLink]";
	public static final String WEBVIEW_LINK_NEED_USERID  	= "http://[userIdLink]";
	public static final String WEBVIEW_LINK_RUN             = "http://[run]";
    /**
     * Standard Android market URI prefix; an app's package name is appended after id=.
     */
    public static final String GOOGLE_MARKET_BASE_URL       = "market://details?id=";
    public static final String DomainCategoryPopup          = "2";	    //팝업 노출 지점
	public static final String DomainSubCategoryExit		= "exit";	// 종료 팝업
	public static final String DomainSubCategoryWebView     = "webview";// 웹뷰 팝업
	public static final String DomainSubCategoryNotice      = "notice"; // 공지사항
	public static final String LOGTYPE 				        = "cms";	//popup을 보여주는 로그 타입
	/**
	 * These keys' string values differ from the constant names, so stored data uses the values
	 * shown here.
	 */
	public static final String WEBVIEW_URL             		= "webview_url";
	public static final String URL_KEY             			= "marblepop_url";
	public static final String GAME_KEY             		= "game_info_url";
	public static final String NOTICE_KEY             		= "notice_url";
	public static final String WEBVIEW_FAIL 		  		= "There is no data to show WebView";
	public static final String WEBVIEW_SUCCESS 		  		= "WebView has been opened successfully";
	/**
	 * Both pieces start with a slash, so each joins onto what precedes it without an added
	 * separator.
	 */
	public static final String NOTICE_URL_FIRST  	  		= "/mobileNotice";
	public static final String NOTICE_URL_END 		  		= "/list";
}
