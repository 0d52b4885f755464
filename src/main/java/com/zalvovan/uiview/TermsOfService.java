package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.tos.CrashReporter;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.uiview.tos.buylimit.BuyLimitContents;
import com.zalvovan.uiview.tos.coppa.AgeDialog;
import com.zalvovan.uiview.tos.coppa.CoppaManager;
import com.zalvovan.uiview.tos.terms.MultipleTermsManager;
import com.zalvovan.uiview.tos.terms.SingleTermsManager;
import com.zalvovan.uiview.tos.terms.TermsDataManager;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;
import com.zalvovan.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface to use Zalvovan Platform.
 */
public class TermsOfService implements IUIView, IDeepLink {
	/**
	 * The fully qualified class name, used as the tag for every log line in this class.
	 */
	private static final String TAG = TermsOfService.class.getName();
    public static final String VERSION = "4.8.1.0.4";

	/**
	 * These location ids are static and stay 0 until setLocation assigns them. Until then COPPA
	 * and BUY_LIMIT are both 0, so show(0, ...) takes the COPPA branch because that branch is
	 * tested first.
	 */
	@Deprecated
	public static int TERMS_OF_SERVICE;
	@Deprecated
	public static int LOCATION_INFO;
	public static int COPPA;
	public static int BUY_LIMIT;
	
	/**
	 * Bound to the main looper. The buy-limit web view, single-terms results, execute responses
	 * and buy-limit level requests are all posted through it, so that work runs on the UI thread.
	 */
	private final Handler handler;

	/**
	 * Shows terms through MultipleTermsManager without a terms code. Here it only logs the call.
	 */
	public static void show(TermsListener listener) {
		Log.APICalled("void TermsOfService.show()", null);

		MultipleTermsManager.show(listener);
	}



    /**
     * Sets the four location ids as consecutive values counted from termOfService. For example, 10
     * gives TERMS_OF_SERVICE 10, LOCATION_INFO 11, COPPA 12 and BUY_LIMIT 13. Writing through this
     * still reaches the static fields, so the static show(int, ...) sees these values for every
     * caller.
     */
    @Override
    public void setLocation(int termOfService, int locationIcon) {
        this.TERMS_OF_SERVICE = termOfService;
        this.LOCATION_INFO = termOfService + 1;
        this.COPPA = termOfService + 2;
        this.BUY_LIMIT = termOfService + 3;
    }
    
	
	/**
	 * Shows the one terms document named by termsCode through SingleTermsManager.
	 */
	public static void show(String termsCode, TermsListener listener) {
		String parameters = "Parameters\ntermsCode : " + termsCode;

		Log.APICalled("void TermsOfService.show()", parameters);
		Log.d(TAG, parameters);

		SingleTermsManager.show(termsCode, listener);
	}

	/**
	 * Only the COPPA and BUY_LIMIT ids are handled. Any other id, TERMS_OF_SERVICE and
	 * LOCATION_INFO included, reports FAILED. The activity check runs first, so nothing is shown
	 * without a foreground activity. A null listener is allowed on every path.
	 */
	public static void show(int location, TermsOfServiceEventListener listener) {
		String parameters = "Parameters\nlocation : " + location;

		Log.APICalled("void TermsOfService.show()", parameters);
		Log.d(TAG, parameters);

		if(ActivityManager.getInstance().getActivity() == null) {
			Log.e(TAG, "Activity is null");

			if(listener != null) {
				listener.onEvent(TermsOfServiceState.FAILED);
			}

			return;
		}

		// The instance is fetched because showBuyLimit is an instance method that needs the shared
		// handler.
		TermsOfService termsOfService = TermsOfService.getInstance();

		if (location == COPPA) {
			CoppaManager.INSTANCE.showCoppa(listener);
		} else if (location == BUY_LIMIT) {
			termsOfService.showBuyLimit(listener);
		} else {
			Log.e(TAG, "Location is not defined.");

			if(listener != null) {
				listener.onEvent(TermsOfServiceState.FAILED);
			}
		}
	}

	/**
	 * Adapts a UIView listener by mapping OPENED, CLOSED and FAILED to onOpened, onClosed and
	 * onFailed. A null listener makes every event a no-op, but the show itself still runs.
	 */
	@Override
	public void show(int location, final UIView.UIViewListener listener) {
		this.show(location, new TermsOfServiceEventListener() {
			@Override
			public void onEvent(TermsOfServiceState state) {
				if(listener == null) {
					return;
				}

				switch (state) {
					case OPENED:
						listener.onOpened();
						break;
					case CLOSED:
						listener.onClosed();
						break;
					case FAILED:
						listener.onFailed();
						break;
				}

			}
		});
	}

	/**
	 * The boxed flags are forwarded as given, so a null value reaches TermsOfServiceManager
	 * unchanged.
	 */
	public static void setInitialPushAllow(Boolean isAllowNoticePush, Boolean isAllowGamePush, Boolean isAllowNightPush) {
		String parameters = "Parameters\nisAllowNoticePush : " + isAllowNoticePush +
				", isAllowGamePush : " + isAllowGamePush + ", isAllowNightPush : " + isAllowNightPush;

		Log.APICalled("void TermsOfService.setPushAllow()", parameters);
		Log.d(TAG, parameters);

		TermsOfServiceManager.Companion.setInitialPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush);
	}
	
	/**
	 * Reads the session's "useBuyLimit" value as a flag. Only a case-insensitive "true" enables
	 * buy-limit; empty, "false" and any other text give false.
	 */
	boolean buyLimitEnable() {
        String useBuyLimit = SessionImpl.getInstance().getUrl("useBuyLimit");
        Log.d(TAG, "useBuyLimit : " + useBuyLimit);

        if (TextUtils.isEmpty(useBuyLimit)) {
            return false;
        }

        if (useBuyLimit.equalsIgnoreCase("true")) {
            return true;
        }

        if (useBuyLimit.equalsIgnoreCase("false")) {
            return false;
        }

        return false;
    }
	
	private String getBuyLimitUrl() {
        return SessionImpl.getInstance().getUrl("buyLimitUrl");
    }

	/**
	 * Matches the joined country code exactly against each entry of the comma-separated
	 * "buyLimitCountries" value, with no trimming. For example, "KR,JP" contains "JP", while "KR,
	 * JP" splits into " JP", which does not equal "JP". An empty list gives false.
	 */
	boolean isBuyLimitTargetCountry() {
        String targetCountryStr = SessionImpl.getInstance().getUrl("buyLimitCountries");

        if (TextUtils.isEmpty(targetCountryStr)) {
            return false;
        }

        String countryCode = SessionImpl.getInstance().getJoinedCountryCode();
        List<String> targetCountries = Arrays.asList(targetCountryStr.split(","));

        return targetCountries.contains(countryCode);
    }
	
	/**
	 * Handles the server reply as follows. Code 200 stores userLevel and expiration for the player
	 * and reports userLevel. Code 1000 stores SHOW_BUY_LIMIT with expiry -1 and reports that. Any
	 * other code, a JSON error or a failed request falls through to the stored-value fallback at
	 * the end of the callback.
	 */
	private void requestBuyLimitLevelFormServer(final GetBuyLimitLevelListener listener) {
        // The context and player id are captured before the request starts. Results are therefore
        // stored under the player who asked, even if the session's player changes before the reply
        // arrives.
        final Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();

        TosNetwork.requestBuyLimitLevel(getBuyLimitUrl(), playerId, Configuration.getGameCode(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        int resultCode = responseJson.getInt("resultCode");

                        if (resultCode == 200) {
                            JSONObject resultData = responseJson.getJSONObject("resultData");
                            int userLevel = resultData.getInt("userLevel");
                            long expireTime = resultData.getLong("expiration");

                            TosDataManager.setBuyLimitLevel(applicationContext, playerId, userLevel);
                            TosDataManager.setBuyLimitExpire(applicationContext, playerId, expireTime);

                            listener.onGetBuyLimitLevel(userLevel);
                            // Returning here keeps the fallback below from overwriting the level
                            // that was just stored.
                            return;
                        } else if (resultCode == 1000) {
                            TosDataManager.setBuyLimitLevel(applicationContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                            TosDataManager.setBuyLimitExpire(applicationContext, playerId, -1);

                            listener.onGetBuyLimitLevel(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                            return;
                        } else {
                            String errorMessage = "[BUYLIMIT] Request level fail : " + resultCode;
                            Log.w(TAG, errorMessage);
                            CrashReporter.INSTANCE.reportPlatformLog(errorMessage, -5104008);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CrashReporter.INSTANCE.reportException(e);
                    }
                } else {
                    String errorMessage = "[BUYLIMIT] Request level fail : " + result;
                    Log.w(TAG, errorMessage);
                    CrashReporter.INSTANCE.reportPlatformLog(errorMessage, -5104008);
                }

                // Fallback when the server gave no usable level. A negative expiry, such as the -1
                // written after a 1000 reply or a reset, or one earlier than
                // Utils.getCurrentTimeMillis(), resets the stored level to SHOW_BUY_LIMIT and
                // reports it. A future expiry returns the cached level unchanged.
                long expireTime = TosDataManager.getBuyLimitExpire(applicationContext, playerId);
                if (expireTime < 0 || expireTime < Utils.getCurrentTimeMillis()) {
                    Log.d(TAG, "Expired : " + expireTime);

                    TosDataManager.setBuyLimitLevel(applicationContext, playerId, BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                    TosDataManager.setBuyLimitExpire(applicationContext, playerId, -1);

                    listener.onGetBuyLimitLevel(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                } else {
                    int savedLevel = TosDataManager.getBuyLimitLevel(applicationContext, playerId);
                    Log.d(TAG, "Not Expired : " + savedLevel);
                    listener.onGetBuyLimitLevel(savedLevel);
                }
            }
        });
    }


    /**
     * Resolves the level without the network when it can. If buy-limit is disabled or the country
     * is not targeted, it reports TWENTY_YEARS_OLD_OR_OLDER (0), which showBuyLimit treats as no
     * page to show.
     */
    private void requestBuyLimitLevel(final GetBuyLimitLevelListener listener) {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        if (!buyLimitEnable()) {
            Log.w(TAG, "[BUYLIMIT] Disabled");
            CrashReporter.INSTANCE.reportPlatformLog("[BUYLIMIT] Disabled", -5104002);

            listener.onGetBuyLimitLevel(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        if (!isBuyLimitTargetCountry()) {
            String errorMessage = "[BUYLIMIT] Not target country : " + SessionImpl.getInstance().getJoinedCountryCode();
            Log.w(TAG, errorMessage);
            CrashReporter.INSTANCE.reportPlatformLog(errorMessage, -5104003);

            listener.onGetBuyLimitLevel(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        // Dispatches on the stored level. -1 (below 0) gives SHOW_BUY_LIMIT and 0 gives 0.
        // Positive levels such as 1 or 2 ask the server again, which returns the cached level
        // while it is unexpired. The -10 test must come before the below-0 test, or -10 would be
        // read as SHOW_BUY_LIMIT.
        int savedLevel = TosDataManager.getBuyLimitLevel(applicationContext, playerId);
        Log.d(TAG, "saved BuyLimitLevel : " + savedLevel);
        // -10 marks a level that was reset and not yet fetched from the server
        if (savedLevel == -10) {
            requestBuyLimitLevelFormServer(listener);
        } else if (savedLevel < BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER) {
            listener.onGetBuyLimitLevel(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
        } else if(savedLevel == BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER) {
            listener.onGetBuyLimitLevel(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
        } else {
            requestBuyLimitLevelFormServer(listener);
        }
    }
    
	/**
	 * Requires a game token before anything else. It then resolves the level, and only
	 * SHOW_BUY_LIMIT leads to building the page URL and opening BuyLimitContents.
	 */
	private void showBuyLimit(final TermsOfServiceEventListener listener) {
		SessionImpl sessionImpl = SessionImpl.getInstance();
		final String accessToken = sessionImpl.getGameToken();

		if (TextUtils.isEmpty(accessToken)) {
            Log.w(TAG, "[BUYLIMIT] Not be signIn");
            CrashReporter.INSTANCE.reportPlatformLog("[BUYLIMIT] Not be signIn", -5104001);

            if (listener != null) {
				listener.onEvent(TermsOfServiceState.FAILED);
			}
			return;
        }

        requestBuyLimitLevel(new GetBuyLimitLevelListener() {
            @Override
            public void onGetBuyLimitLevel(int currentLevel) {
                if (currentLevel == BUY_LIMIT_STATUS.SHOW_BUY_LIMIT) {
                    String buyLimitUrl = getBuyLimitUrl();
                    
                    if (TextUtils.isEmpty(buyLimitUrl)) {
                        Log.e(TAG, "buyLimitUrl is null or empty");

                        if (listener != null) {
                            listener.onEvent(TermsOfServiceState.FAILED);
                        }
                        return;
                    }
                    String gameCode = Configuration.getGameCode();
        			String playerId = SessionImpl.getInstance().getPlayerID();
        			// Locale.toString gives the device locale in language_COUNTRY form, such as
        			// "en_US". Locale.US only fixes how String.format itself formats.
        			Locale locale = Locale.getDefault();
        			String language = locale.toString();

        			final String url = String.format(Locale.US, "%s/buylimit?gameCode=%s&playerId=%s&language=%s&gameToken=%s",
        					buyLimitUrl, gameCode, playerId, language, accessToken);

        			// The game token is masked before the URL is logged.
        			Log.v(TAG, " url : " + url.replace(accessToken, "***"));

        			// handler.post moves web view creation onto the main looper, whichever thread
        			// delivered the level.
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
                            // Stores the level and expiry that the page reports, under the player
                            // id current at that moment, so later requestBuyLimitLevel calls read
                            // them.
                            BuyLimitContents.Listener buyLimitContentsListener = new BuyLimitContents.Listener() {
                                @Override
                                public void onReceived(int userLevel, long expTime) {
                                    Context applicationContext = ActivityManager.getInstance().getApplicationContext();
                                    String playerId = SessionImpl.getInstance().getPlayerID();

                                    TosDataManager.setBuyLimitLevel(applicationContext, playerId, userLevel);
                                    TosDataManager.setBuyLimitExpire(applicationContext, playerId, expTime);
                                }

                                @Override
                                public void onReportPlatformLog(String logMessage, int errorCode) {
                                    CrashReporter.INSTANCE.reportPlatformLog(logMessage, errorCode);
                                }

                                @Override
                                public void onReportHandledException(Exception exception) {
                                    CrashReporter.INSTANCE.reportException(exception);
                                }
                            };
        				    WebView.contents(new BuyLimitContents(url, buyLimitContentsListener))
                                    .listener(new OnWebViewEventListener() {
                                        @Override
                                        public void onEvent(WebViewState state, WebViewResult result) {
                                            // The impression log comes before the null check, so
                                            // it is sent on every OPENED even when there is no
                                            // listener.
                                            if (state == WebViewState.OPENED) {
                                                TosLog.sendPlatformLog("BUYLIMIT", "IMPRESS_AGE_CONFIRM_DIALOG");
                                            }

                                            if (listener == null) {
                                                return;
                                            }

                                            switch (state) {
                                                case OPENED:
                                                    listener.onEvent(TermsOfServiceState.OPENED);
                                                    break;
                                                case FAILED:
                                                    listener.onEvent(TermsOfServiceState.FAILED);
                                                    break;
                                                case CLOSED:
                                                    // A close counts as success only when the web view
                                                    // result code is 1. Any other close is reported as
                                                    // FAILED.
                                                    if (result.getResultCode() == 1) {
                                                        listener.onEvent(TermsOfServiceState.CLOSED);
                                                    } else {
                                                        listener.onEvent(TermsOfServiceState.FAILED);
                                                    }
                                                    break;
                                            }
                                        }
                                    })
                                    .show();
        				}
        	        });
                } else {
                    // Any resolved level other than SHOW_BUY_LIMIT, including 0, 1 and 2, means no
                    // page is needed, and it is reported as CLOSED right away.
                    Log.d(TAG, "Level exist : " + currentLevel);
                    if (listener != null) {
                        listener.onEvent(TermsOfServiceState.CLOSED);
                    }
                }
            }
        });
	}

	@Override
	public void close() {
		// Asks open web views to close through WebViewBroadcast with a null argument. onDestroy
		// does the same.
		WebViewBroadcast.requestClose(null);
	}

	/**
	 * Resumes the terms manager and lets COPPA dialogs show again. onStop reverses both.
	 */
	@Override
	public void onResume() {
		MultipleTermsManager.onResume();
		CoppaManager.INSTANCE.setDialogVisible(true);
	}

	@Override
	public void onPause() {
		// Do Nothing
	}

	@Override
	public void onStop() {
		MultipleTermsManager.onStop();
		CoppaManager.INSTANCE.setDialogVisible(false);
	}

    @Override
    public void onDestroy() {
        WebViewBroadcast.requestClose(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Do Nothing
    }

	/**
	 * Forwards configuration changes to the terms manager and to the age dialog so they can update
	 * their layouts.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		MultipleTermsManager.onConfigurationChanged(newConfig);
		AgeDialog.Companion.onConfigurationChanged(newConfig);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Do Nothing
    }

    @Override
    public void onCreatedSession() {
        // Do Nothing
    }

	/**
	 * Always returns null.
	 */
	public String getCallback() {
		return null;
	}


	/**
	 * Passes the application context to TermsOfServiceManager.retryPostAgreementList once the
	 * session is initialized.
	 */
	@Override
	public void onInitializedSession() {
		Log.d(TAG, "TermsOfService onInitializedSession");
		TermsOfServiceManager.Companion.retryPostAgreementList(ActivityManager.getInstance().getApplicationContext());
	}

	/**
	 * Sends the new-version log only when isNewVersion finds a stored version different from
	 * VERSION.
	 */
	@Override
	public void onSignedSession() {
		Log.d(TAG, "TermsOfService onSignedSession");
		if(isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			TosLog.sendNewVersionLog("TermsOfService", VERSION, ConfigurationImpl.getInstance().getGameCode());
		}
	}

	/**
	 * Stores VERSION when it differs from the saved value, so it returns true once per version
	 * change and false on later calls.
	 */
	private boolean isNewVersion(Context context) {
		if (!TosDataManager.getVersion(context).equals(VERSION)) {
			TosDataManager.setVersion(context, VERSION);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only for state 4. It loads COPPA status, marks the stored level -10 with expiry -1, and
	 * then refreshes from the server. If the refresh fails, the -1 expiry makes the fallback store
	 * SHOW_BUY_LIMIT, so -10 lasts only while the request is in flight. Any requestBuyLimitLevel
	 * call in that window also goes to the server.
	 */
	@Override
	public void onUpdatedSession(final int state) {
		if (state == 4) {
			CoppaManager.INSTANCE.loadStatusWhenChannelLoaded(state);

			Context applicationContext = ActivityManager.getInstance().getApplicationContext();
			String playerId = SessionImpl.getInstance().getPlayerID();

			TosDataManager.setBuyLimitLevel(applicationContext, playerId, -10);
			TosDataManager.setBuyLimitExpire(applicationContext, playerId, -1);

			requestBuyLimitLevelFormServer(new GetBuyLimitLevelListener() {
				@Override
				public void onGetBuyLimitLevel(int level) {
					// Do Nothing : the request only refreshes the stored level
				}
			});
		}
	}

	/**
	 * Needs a foreground activity, since every error here is shown as a dialog on it. Each error
	 * is also reported to CrashReporter with a code specific to that check.
	 */
	@Override
	public void onDeepLink(Uri uri) {
		Log.d(TAG, "onDeepLink: " + uri);

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.w(TAG, "activity is null");
			return;
		}

		if (uri == null) {
			Log.w(TAG, "onDeepLink: uri is null");
			CrashReporter.INSTANCE.reportPlatformLog("[DeepLink] DeepLink URL is null or empty", -5110100);
			showUnexpectedErrorDialog(activity, -5110100);
			return;
		}

		String path = uri.getPath();
		if (TextUtils.isEmpty(path)) {
			Log.w(TAG, "path is null or empty.");
			CrashReporter.INSTANCE.reportPlatformLog("[DeepLink] Path is null or empty", -5110101);
			showUnexpectedErrorDialog(activity, -5110101);
			return;
		}

		switch (path) {
			case "/show": {
				// For /show, the location must equal BUY_LIMIT. Then the token, enabled and
				// country checks run in the same order as showBuyLimit and requestBuyLimitLevel.
				// Each failure shows a dialog and, if showResult is present, opens the result
				// callback with status "2" and an errorCode added to the forwarded query
				// parameters. Those parameters already include location and showResult.
				String locationParam = uri.getQueryParameter("location");
				final String showResult = uri.getQueryParameter("showResult");
				final Map<String, String> params = getQueryParameters(uri);

				Log.d(TAG, "/show location: " + locationParam + ", showResult: " + showResult + ", params : " + params);

				try {
					// Integer.parseInt throws NumberFormatException for a null or non-numeric
					// value, so a missing location is also handled by the catch below.
					int location = Integer.parseInt(locationParam);

					if (location != BUY_LIMIT) {
						String errorMessage = "NotSupported location : " + location;
						Log.w(TAG, errorMessage);
						CrashReporter.INSTANCE.reportPlatformLog(errorMessage, -5111102);
						showUnexpectedErrorDialog(activity, -5111102);
						return;
					}

					if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
						Log.w(TAG, "[DeepLink] Not Authenticated");
						CrashReporter.INSTANCE.reportPlatformLog("[DeepLink] Not Authenticated", -5111001);
						showUnexpectedErrorDialog(activity, -5111001);

						if (!TextUtils.isEmpty(showResult)) {
							Log.d(TAG, "start showResult deepLink.");
							params.put("errorCode", String.valueOf(-5111001));
							TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params));
						}
						return;
					}

					if (!buyLimitEnable()) {
						Log.w(TAG, "[BUYLIMIT] Disabled");
						CrashReporter.INSTANCE.reportPlatformLog("[BUYLIMIT] Disabled", -5104002);
						showUnexpectedErrorDialog(activity, -5104002);

						if (!TextUtils.isEmpty(showResult)) {
							Log.d(TAG, "start showResult deepLink.");
							params.put("errorCode", String.valueOf(-5104002));
							TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params));
						}
						return;
					}

					if (!isBuyLimitTargetCountry()) {
						String errorMessage = "[BUYLIMIT] Not target country : " + SessionImpl.getInstance().getJoinedCountryCode();
						Log.w(TAG, errorMessage);
						CrashReporter.INSTANCE.reportPlatformLog(errorMessage, -5104003);
						showUnexpectedErrorDialog(activity, -5104003);

						if (!TextUtils.isEmpty(showResult)) {
							Log.d(TAG, "start showResult deepLink.");
							params.put("errorCode", String.valueOf(-5104003));
							TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params));
						}
						return;
					}

					// OPENED only logs. CLOSED reports "1" with the stored level read at close
					// time, which BuyLimitContents' onReceived may have just updated. FAILED
					// reports "2" with no level.
					showBuyLimit(new TermsOfServiceEventListener() {
						@Override
						public void onEvent(TermsOfServiceState state) {
							switch (state) {
								case OPENED:
									Log.d(TAG, "onDeepLink BuyLimit Opened");
									break;
								case CLOSED:
									Log.d(TAG, "onDeepLink BuyLimit Closed");
									if (!TextUtils.isEmpty(showResult)) {
										Log.d(TAG, "start showResult deepLink.");
										int buyLimitLevel = TosDataManager.getBuyLimitLevel(ActivityManager.getInstance().getApplicationContext(),
												SessionImpl.getInstance().getPlayerID());
										TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "1",
												String.valueOf(buyLimitLevel), params));
									}
									break;
								case FAILED:
									Log.d(TAG, "onDeepLink BuyLimit Failed");
									if (!TextUtils.isEmpty(showResult)) {
										Log.d(TAG, "start showResult deepLink.");
										TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params));
									}
									break;
							}
						}
					});
				} catch (NumberFormatException e) {
					e.printStackTrace();
					String errorMessage = "Location is not number : " + locationParam;
					Log.w(TAG, errorMessage);
					CrashReporter.INSTANCE.reportPlatformLog(errorMessage, -5111101);
					showUnexpectedErrorDialog(activity, -5111101);
				}
				break;
			}
			// For /buylimit/level, a host is required. The level is resolved through
			// requestBuyLimitLevel directly, without the sign-in check or handler post that
			// getBuyLimitLevelInternal adds, and then sent back to the host URI.
			case "/buylimit/level": {
				final String host = uri.getQueryParameter("host");
				Log.d(TAG, "/buylimit/level host: " + host);

				if (TextUtils.isEmpty(host)) {
					Log.w(TAG, "host is null or empty.");
					CrashReporter.INSTANCE.reportPlatformLog("[DeepLink] Not Found Host", -5112101);
					showUnexpectedErrorDialog(activity, -5112101);
					return;
				}

				final Map<String, String> params = getQueryParameters(uri);

				requestBuyLimitLevel(new GetBuyLimitLevelListener() {
					@Override
					public void onGetBuyLimitLevel(int level) {
						TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getLimitLevelUri(host, level, params));
					}
				});
				break;
			}
			// Answers synchronously whether the buy-limit page can be shown. Because &&
			// short-circuits, the country is checked only when buy-limit is enabled.
			case "/buylimit/isshow": {
				String host = uri.getQueryParameter("host");
				Log.d(TAG, "/buylimit/isshow host: " + host);

				if (TextUtils.isEmpty(host)) {
					Log.w(TAG, "host is null or empty.");
					CrashReporter.INSTANCE.reportPlatformLog("[DeepLink] Not Found Host", -5113101);
					showUnexpectedErrorDialog(activity, -5113101);
					return;
				}

				Map<String, String> params = getQueryParameters(uri);

				TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getIsShowUri(host,
						buyLimitEnable() && isBuyLimitTargetCountry(), params));
				break;
			}
			default:
				Log.w(TAG, "undefined path.");
				CrashReporter.INSTANCE.reportPlatformLog("[DeepLink] Undefined path : " + path, -5110102);
				showUnexpectedErrorDialog(activity, -5110102);
				break;
		}
	}

	/**
	 * Copies each query parameter name with its first value, which is what getQueryParameter
	 * returns for repeated names. It returns a new, mutable map, empty when there is no query, so
	 * callers can add errorCode.
	 */
	private Map<String, String> getQueryParameters(Uri uri) {
		Set<String> names = uri.getQueryParameterNames();
		Map<String, String> params = new HashMap<>();

		if (names != null && names.size() > 0) {
			for (String name : names) {
				params.put(name, uri.getQueryParameter(name));
			}
		}

		return params;
	}

	/**
	 * Looks up the message and button text by resource name and appends the code in brackets, e.g.
	 * "... [-5110100]". The dialog is shown only while the activity is not finishing.
	 */
	private void showUnexpectedErrorDialog(Activity activity, int errorCode) {
		Context context = activity.getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String message = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
		String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));

		builder.setMessage(message + " [" + errorCode + "]");
		builder.setNegativeButton(confirm, null);

		if (!activity.isFinishing()) {
			builder.create().show();
		}
	}

	/**
	 * The JVM initializes the holder class once, on first access, so getInstance builds exactly
	 * one instance lazily without explicit locking.
	 */
	private static class TermsOfServiceHolder {
		static final TermsOfService instance = new TermsOfService();
	}
	
    public static TermsOfService getInstance() {
        return TermsOfService.TermsOfServiceHolder.instance;
    }

    /**
     * The single listener for the deprecated execute API. It is set and removed through the static
     * methods and read by responseExecute.
     */
    private TermsOfServiceListener termsOfServiceListener;

    /**
     * Creates the main-looper handler and subscribes to AuthDataManager changes. Whenever
     * "shownTermsOfService" is among the changed keys, the legacy terms agreement is removed; if
     * there is no application context yet, the change is skipped. Returning null satisfies the
     * Unit return type.
     */
    private TermsOfService() {
        handler = new Handler(Looper.getMainLooper());

        android.util.Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);

        AuthDataManager.INSTANCE.addListener(new Function3<Set<String>, java.util.Map<String,?>, java.util.Map<String,?>, Unit>() {
            @Override
            public Unit invoke(Set<String> changedKeys, java.util.Map<String, ?> newValues, java.util.Map<String, ?> oldValues) {
                Context context = ActivityManager.getInstance().getApplicationContext();
                if (context == null) {
                    return null;
                }

                if (changedKeys.contains("shownTermsOfService")) {
                    TermsDataManager.with(context).removeLegacyTermsAgreement();
                    Log.d(TAG, "legacy termsofservice agreement removed");
                }

                return null;
            }
        });
    }

	/**
	 * The action codes that executeInternal switches on. They have the same values as the
	 * constants in TermsOfServiceListener.
	 */
	@Deprecated
    public interface Action {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
        int GET_SINGLE_TERMS_STATUS = 3;
    }

    @Deprecated
    public interface TermsOfServiceListener {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
        int GET_SINGLE_TERMS_STATUS = 3;

        void onReceived(int serviceType, Map<String, Object> params);
    }

    /**
     * Receives a level from BUY_LIMIT_STATUS, or -999 from getBuyLimitLevelInternal when no one is
     * signed in.
     */
    public static interface GetBuyLimitLevelListener {
        void onGetBuyLimitLevel(int level);
    }

    /**
     * status is 1 for agreed, 0 for not agreed, 2 when no answer is known, and -999 when the
     * request failed.
     */
    public static interface GetSingleTermsStatusListener {
		void onGetSingleTermsStatus(int resultCode, String resultMessage, String termsCode, int status);
	}

    /**
     * The level values stored and reported for buy-limit. -10 (reset marker) and -999 (not signed
     * in) are used alongside them but are not listed here.
     */
    interface BUY_LIMIT_STATUS {
        int SHOW_BUY_LIMIT = -1;
        int UNDER_SIXTEEN_YEARS = 1;
        int TWENTY_YEARS_OLD_OR_OLDER = 0;
        int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2;
    }

    /**
     * Public entry point. It needs a game token, and the level then arrives asynchronously on the
     * main looper.
     */
    public static void getBuyLimitLevel(GetBuyLimitLevelListener listener) {
        Log.APICalled("void TermsOfService.getBuyLimitLevel()", null);

        TermsOfService.getInstance().getBuyLimitLevelInternal(listener);
    }

    /**
     * Returns CoppaManager's current status synchronously.
     */
    public static int getCoppaStatus() {
        Log.APICalled("void TermsOfService.getCoppaStatus()", null);

        return CoppaManager.INSTANCE.getCoppaStatus();
    }

	public static void getSingleTermsStatus(String termsCode, GetSingleTermsStatusListener listener) {
		String parameters = "Parameters\ntermsCode : " + termsCode;

		Log.APICalled("void TermsOfService.getSingleTermsStatus()", parameters);
		Log.d(TAG, parameters);

		TermsOfService.getInstance().getSingleTermsStatusInternal(termsCode, listener);
	}

	/**
	 * Returns -1 for an empty termsCode after calling the listener synchronously with the
	 * empty-code result code minus 5000 and status -999. Otherwise it returns 1 and delivers the
	 * result later on the main looper. With error code 0, isAgreed maps null to 2, true to 1 and
	 * false to 0; any non-zero code keeps -999.
	 */
	private int getSingleTermsStatusInternal(final String termsCode, final GetSingleTermsStatusListener listener) {
		if(TextUtils.isEmpty(termsCode)) {
			Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");

			if(listener != null) {
				Pair<Integer, String> RESULT_FAILED_TERMS_CODE_EMPTY = TermsListener.Companion.getRESULT_FAILED_TERMS_CODE_EMPTY();
				listener.onGetSingleTermsStatus(RESULT_FAILED_TERMS_CODE_EMPTY.getFirst() - 5000, RESULT_FAILED_TERMS_CODE_EMPTY.getSecond(), termsCode, -999);
			}
			return -1;
		}

		TermsOfServiceManager.Companion.getAgreement(termsCode, new Function2<Pair<Integer, String>, Boolean, Unit>() {
			@Override
			public Unit invoke(final Pair<Integer, String> result, final Boolean isAgreed) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int errorCode = result.getFirst();
						String errorMessage = result.getSecond();
						int isAgreeInteger = -999;

						if(errorCode == 0) {
							isAgreeInteger = isAgreed == null ? 2 : isAgreed ? 1 : 0;
						}

						if(listener != null) {
							listener.onGetSingleTermsStatus(errorCode, errorMessage, termsCode, isAgreeInteger);
						}
					}
				});
				return null;
			}
		});

		return 1;

	}

	/**
	 * A null listener returns false and leaves any stored listener in place;
	 * removeTermsOfServiceListener is the way to clear it.
	 */
	@Deprecated
	public static boolean setTermsOfServiceListener(TermsOfServiceListener termsOfServiceListener) {
		Log.APICalled("boolean TermsOfService.setTermsOfServiceListener()", "Parameters\nlistener : " + termsOfServiceListener);

		boolean result = TermsOfService.getInstance().setTermsOfServiceListenerInternal(termsOfServiceListener);

		String resultString = "result : " + result;

		Log.d(TAG, resultString);
		Log.APIReturn("boolean TermsOfService.setTermsOfServiceListener()", resultString);

		return result;
	}

	/**
	 * Returns false when no listener was set, true after clearing one.
	 */
	@Deprecated
	public static boolean removeTermsOfServiceListener() {
		Log.APICalled("boolean TermsOfService.removeTermsOfServiceListener()", null);

		boolean result = TermsOfService.getInstance().removeTermsOfServiceListenerInternal();

		String resultString = "result : " + result;

		Log.d(TAG, resultString);
		Log.APIReturn("boolean TermsOfService.removeTermsOfServiceListener()", resultString);

		return result;
	}

	/**
	 * Returns 1 when the action started, -1 when it was rejected, and -999 for an unknown action;
	 * any result comes later through the stored listener.
	 */
	@Deprecated
	public static int execute(int action, Map<String, Object> param) {
		String parameters = "Parameters\naction : " + action + ", map : " + param;
		Log.APICalled("int TermsOfService.execute", parameters);
		Log.d(TAG, parameters);

		int result = TermsOfService.getInstance().executeInternal(action, param);

		String resultString = "result : " + result;
		Log.d(TAG, resultString);
		Log.APIReturn("int TermsOfService.execute", resultString);

		return result;
	}

    private boolean setTermsOfServiceListenerInternal(TermsOfServiceListener termsOfServiceListener) {
        if (termsOfServiceListener == null) {
            return false;
        }

        this.termsOfServiceListener = termsOfServiceListener;
        Log.v(TAG, "TermsOfServiceListener was set : " + this.termsOfServiceListener);

        return true;
    }

    private boolean removeTermsOfServiceListenerInternal() {
        if (this.termsOfServiceListener == null) {
            return false;
        }

        this.termsOfServiceListener = null;
        Log.v(TAG, "TermsOfServiceListener removed");

        return true;
    }

    /**
     * A result is dropped if no listener is set when this is called. The listener is read again
     * inside the posted runnable, so one removed before the runnable runs is not called.
     */
    private void responseExecute(final int action, final Map<String,Object> map) {
        if (this.termsOfServiceListener == null) {
            Log.v(TAG, "'termsOfServiceListener' is null");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String mapString = "action : " + action + ", map " + String.valueOf(map);

                    Log.d(TAG, "onReceived_callback " + mapString);
                    Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", mapString);

                    TermsOfServiceListener listener = TermsOfService.this.termsOfServiceListener;
                    if (listener != null) {
                        listener.onReceived(action, map);
                    }
                }
            });
        }
    }

    /**
     * Each case returns directly, so none falls through to the next. For BUY_LIMIT_LEVEL, the -999
     * filter means a caller who is not signed in gets only the -1 return and no callback.
     */
    private int executeInternal(int action, Map<String, Object> map) {
		switch (action) {
			case Action.BUY_LIMIT_LEVEL:
				return getBuyLimitLevelInternal(new GetBuyLimitLevelListener() {
					@Override
					public void onGetBuyLimitLevel(int buyLimitLevel) {
						// buyLimitLevel 값이 정의된 값이 아니면 return
						if(buyLimitLevel == -999) return;

						Map<String, Object> params = new HashMap<>();
						params.put("buyLimitLevel", buyLimitLevel);
						responseExecute(Action.BUY_LIMIT_LEVEL, params);
					}
				});
			case Action.GET_COPPA_STATUS:
                // Reading COPPA status is posted, and responseExecute then posts once more, so the
                // callback comes two main-looper turns later.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int coppaStatus = CoppaManager.INSTANCE.getCoppaStatus();

                        Map<String, Object> params = new HashMap<>();
                        params.put("coppaStatus", Integer.valueOf(coppaStatus));
                        // 2 is the same value as Action.GET_COPPA_STATUS.
                        responseExecute(2, params);
                    }
                });
                return 1;
            case Action.GET_SINGLE_TERMS_STATUS: {
				// termsCode is required in the map. Any non-null value is turned into a string
				// with toString, and an empty result is rejected with -1 like a missing one.
				if(map == null || map.get("termsCode") == null) {
					Log.w(TAG, "[GET_SINGLE_TERMS_AGREEMENT] termsCode is null");
					return -1;
				}

				String termsCode = map.get("termsCode").toString();

				if(TextUtils.isEmpty(termsCode)) {
					Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty");
					return -1;
				}

				return TermsOfService.this.getSingleTermsStatusInternal(termsCode, new GetSingleTermsStatusListener() {
					@Override
					public void onGetSingleTermsStatus(int resultCode, String resultMessage, String termsCode, int status) {
						Map<String, Object> params = new HashMap<>();
						params.put("resultCode", resultCode);
						params.put("resultMessage", resultMessage);
						params.put("termsCode", termsCode);

						// The "status" key is left out when the request failed, so callers must
						// test for it.
						if(status != -999) {
							params.put("status", status);
						}

						responseExecute(Action.GET_SINGLE_TERMS_STATUS, params);
					}
				});
			}
            default:
                return -999;
        }
    }

    /**
     * Without a game token, it calls the listener synchronously with -999 and returns -1.
     * Otherwise it posts requestBuyLimitLevel to the main looper and returns 1 at once, before any
     * level is known.
     */
    private int getBuyLimitLevelInternal(final GetBuyLimitLevelListener getBuyLimitLevelListener) {
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Log.w(TAG, "[BUY_LIMIT_LEVEL] Not be signIn");
            getBuyLimitLevelListener.onGetBuyLimitLevel(-999);
            return -1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                TermsOfService.this.requestBuyLimitLevel(getBuyLimitLevelListener);
            }
        });
        return 1;
    }

}
