package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewDeepLinkManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 게임 리뷰 (좋은 리뷰 보상) 화면.
 * 리뷰 정보를 받아 리뷰 요청 팝업을 띄우고, 마켓에서 돌아오면 보상을 요청해 보상 팝업을 띄운다.
 */
public class GameReview implements IUIView, IDeepLink {
    private static final String TAG = GameReview.class.getName();
    public static final String VERSION = "4.8.0.1.1";

    public static int GAME_REVIEW;

    /** AskReviewDialog 가 마켓을 여는 requestCode */
    private static final int REQUEST_CODE_MARKET = 40407;
    /** nmplugin.xml DeepLink host (appendClose 의 close=review) */
    private static final String HOST = "review";
    /** 리뷰 상태: 0 처음, 1 나중에 한 번, 2 이상 다시 묻지 않음 (마켓 리뷰, 나중에 두 번) */
    private static final int REVIEW_STATUS_DONE = 2;
    /** 나중에 한 번 이후에는 show 를 이만큼 부를 때마다 다시 묻는다 (reviewCount) */
    private static final int REVIEW_LATER_INTERVAL = 2;
    /** 서버: 이미 보상 받은 플레이어 */
    private static final int ERROR_CODE_ALREADY_REWARDED = 1002;

    private static GameReviewViewConfiguration viewConfiguration = new GameReviewViewConfiguration.Builder().build();

    /** 마켓 / 의견 보내기 후 결과를 기다리는 show */
    private GameReviewEventListener pendingListener;
    private ReviewInformation pendingReviewInfo;
    private Dialog showingDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 서버의 좋은 리뷰 정보 (GET /v2/goodReview 의 resultData)
     */
    public static class ReviewInformation {
        public String bgImgUrl;
        public Bitmap bgImgBitmap;
        public String title;
        public String description;
        public String locale;
        public String marketUrl;
        public long version;
        public String buttonMarket;
        public String buttonOpinion;
        public String buttonLater1;
        public String rewardTitle;
        public String rewardDesc;
        public String buttonClose;

        ReviewInformation(JSONObject data) {
            bgImgUrl = data.optString("bgImgUrl");
            title = data.optString("title");
            description = data.optString("description");
            locale = data.optString("locale");
            marketUrl = data.optString("marketUrl");
            version = data.optLong("version");
            buttonMarket = data.optString("buttonMarket");
            buttonOpinion = data.optString("buttonOpinion");
            buttonLater1 = data.optString("buttonLater1");
            rewardTitle = data.optString("rewardTitle");
            rewardDesc = data.optString("rewardDesc");
            buttonClose = data.optString("buttonClose");
        }
    }

    private static class GameReviewHolder {
        static final GameReview instance = new GameReview();
    }

    public static GameReview getInstance() {
        return GameReviewHolder.instance;
    }

    private GameReview() {
        android.util.Log.i(TAG, "[Plug-in Version] GameReview : " + VERSION);
    }

    @Override
    public void setLocation(int gameReview, int upper) {
        GAME_REVIEW = gameReview;
    }

    public static void setViewConfiguration(GameReviewViewConfiguration configuration) {
        Log.APICalled("void GameReview.setViewConfiguration()", "Parameters\nconfiguration : " + configuration.toJSONObject());
        viewConfiguration = configuration;
    }

    public static void show(final GameReviewEventListener listener) {
        Log.APICalled("void GameReview.show()", null);
        GameReviewLog.showReviewView();

        final Activity activity = ActivityManager.getInstance().getActivity();
        SessionImpl session = SessionImpl.getInstance();
        if (activity == null || session == null || TextUtils.isEmpty(session.getGameToken())) {
            Log.e(TAG, "Activity is null or not signed in");
            sendEvent(listener, GameReviewState.FAILED);
            return;
        }

        String reviewUrl = session.getUrl("reviewUrl");
        if (TextUtils.isEmpty(reviewUrl)) {
            Log.e(TAG, "reviewUrl is null or empty");
            sendEvent(listener, GameReviewState.FAILED);
            return;
        }

        final String playerId = session.getPlayerID();
        GameReviewNetwork.requestGoodReview(reviewUrl, playerId, session.getGameToken(), VERSION, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject json = parse("requestGoodReview", result, response);
                if (json == null) {
                    getInstance().showError(activity, listener);
                    return;
                }

                int errorCode = json.optInt("errorCode");
                if (errorCode == ERROR_CODE_ALREADY_REWARDED) {
                    Log.d(TAG, "Already rewarded");
                    sendEvent(listener, GameReviewState.CLOSED);
                    return;
                }
                JSONObject resultData = json.optJSONObject("resultData");
                if (errorCode != 0 || resultData == null) {
                    getInstance().showError(activity, listener);
                    return;
                }

                final ReviewInformation reviewInfo = new ReviewInformation(resultData);
                if (!canShow(activity.getApplicationContext(), playerId, reviewInfo.version)) {
                    sendEvent(listener, GameReviewState.CLOSED);
                    return;
                }

                if (TextUtils.isEmpty(reviewInfo.bgImgUrl)) {
                    getInstance().showAskReview(activity, playerId, reviewInfo, listener);
                    return;
                }
                GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                    @Override
                    public void onGet(int result, Bitmap data) {
                        Log.d(TAG, "getBitmap result : " + result);
                        reviewInfo.bgImgBitmap = data;
                        getInstance().handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().showAskReview(activity, playerId, reviewInfo, listener);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void show(int location, final UIView.UIViewListener listener) {
        show(new GameReviewEventListener() {
            @Override
            public void onEvent(GameReviewState state) {
                if (listener == null) {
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
                    case REWARDED:
                        listener.onRewarded();
                        break;
                }
            }
        });
    }

    /**
     * 저장된 리뷰 상태와 횟수로 리뷰 요청 팝업을 띄울지 정한다.
     */
    private static boolean canShow(Context context, String pinId, long version) {
        int status = GameReviewDataManager.loadReviewStatus(context, pinId, version);
        Log.d(TAG, "reviewStatus : " + status);
        if (status >= REVIEW_STATUS_DONE) {
            return false;
        }
        if (status == 0) {
            return true;
        }

        int count = GameReviewDataManager.loadReviewCount(context, pinId, version) + 1;
        Log.d(TAG, "reviewCount : " + count);
        if (count < REVIEW_LATER_INTERVAL) {
            GameReviewDataManager.saveReviewCount(context, pinId, version, count);
            return false;
        }
        GameReviewDataManager.saveReviewCount(context, pinId, version, 0);
        return true;
    }

    private void showAskReview(final Activity activity, final String pinId, final ReviewInformation reviewInfo,
                               final GameReviewEventListener listener) {
        if (activity.isFinishing()) {
            Log.w(TAG, "activity is finishing");
            sendEvent(listener, GameReviewState.FAILED);
            return;
        }
        final AskReviewDialog dialog = new AskReviewDialog(activity, Configuration.UIVIEW_DEFAULT_THEME, viewConfiguration);
        dialog.setReviewInformation(reviewInfo);
        dialog.setPinId(pinId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showingDialog = null;
                if (dialog.getIsUserClickMarket()) {
                    // 마켓에서 돌아오면 (onActivityResult) 보상을 요청한다.
                    GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, REVIEW_STATUS_DONE);
                    pendingReviewInfo = reviewInfo;
                    pendingListener = listener;
                } else if (dialog.getIsUserClickReview()) {
                    // 의견 보내기: 고객센터 문의 화면, 닫히면 review/callback 딥링크
                    pendingListener = listener;
                    Uri uri = Uri.parse(GameReviewDeepLinkManager.getScheme() + "://customersupport/show?location=12003");
                    uri = GameReviewDeepLinkManager.appendClose(uri.toString());
                    uri = GameReviewDeepLinkManager.appendCallback(uri.toString(), HOST);
                    GameReviewDeepLinkManager.startDeepLink(uri);
                } else {
                    sendEvent(listener, GameReviewState.CLOSED);
                }
            }
        });
        showingDialog = dialog;
        dialog.show();

        GameReviewLog.showGoodReviewViewSuccess();
        sendEvent(listener, GameReviewState.OPENED);
    }

    private void requestReward(final Activity activity, final ReviewInformation reviewInfo, final GameReviewEventListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        GameReviewNetwork.requestRewardGoodReview(session.getUrl("reviewUrl"), session.getPlayerID(), session.getGameToken(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject json = parse("requestRewardGoodReview", result, response);
                JSONObject resultData = json == null ? null : json.optJSONObject("resultData");
                if (json == null || json.optInt("errorCode") != 0 || resultData == null) {
                    GameReviewLog.rewardFail();
                    showError(activity, listener);
                    return;
                }

                GameReviewLog.rewardSuccess(resultData.optString("rewardCode"));
                GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getRewardedUri());
                sendEvent(listener, GameReviewState.REWARDED);

                RewardReviewDialog dialog = new RewardReviewDialog(activity, Configuration.UIVIEW_DEFAULT_THEME, reviewInfo);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        showingDialog = null;
                        sendEvent(listener, GameReviewState.CLOSED);
                    }
                });
                showingDialog = dialog;
                dialog.show();
            }
        });
    }

    private void showError(Activity activity, GameReviewEventListener listener) {
        if (activity.isFinishing()) {
            Log.w(TAG, "activity is finishing");
        } else {
            ErrorReviewDialog dialog = new ErrorReviewDialog(activity, Configuration.UIVIEW_DEFAULT_THEME);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingDialog = null;
                }
            });
            showingDialog = dialog;
            dialog.show();
        }
        sendEvent(listener, GameReviewState.FAILED);
    }

    private static JSONObject parse(String api, Result result, String response) {
        Log.d(TAG, api + " result : " + result + ", response : " + response);
        if (!result.isSuccess() || TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void sendEvent(GameReviewEventListener listener, GameReviewState state) {
        Log.APICallback("void GameReview.show()", state.name());
        if (listener != null) {
            listener.onEvent(state);
        }
    }

    @Override
    public void close() {
        if (showingDialog != null) {
            showingDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_MARKET || pendingReviewInfo == null) {
            return;
        }
        Activity activity = ActivityManager.getInstance().getActivity();
        ReviewInformation reviewInfo = pendingReviewInfo;
        GameReviewEventListener listener = pendingListener;
        pendingReviewInfo = null;
        pendingListener = null;
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            sendEvent(listener, GameReviewState.FAILED);
            return;
        }
        requestReward(activity, reviewInfo, listener);
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        String path = uri == null ? null : uri.getPath();
        if ("/close".equals(path)) {
            close();
        } else if ("/callback".equals(path)) {
            GameReviewEventListener listener = pendingListener;
            pendingListener = null;
            sendEvent(listener, GameReviewState.CLOSED);
        } else {
            Log.w(TAG, "undefined path : " + path);
        }
    }

    @Override
    public void onResume() {
        // Do Nothing
    }

    @Override
    public void onStop() {
        // Do Nothing
    }

    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Do Nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Do Nothing
    }

    @Override
    public void onCreatedSession() {
        // Do Nothing
    }

    @Override
    public void onInitializedSession() {
        // Do Nothing
    }

    @Override
    public void onSignedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (!VERSION.equals(GameReviewDataManager.getVersion(context))) {
            GameReviewDataManager.setVersion(context, VERSION);
            GameReviewLog.sendNewVersion("GameReview", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onUpdatedSession(int action) {
        // Do Nothing
    }
}
