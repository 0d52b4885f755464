package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.uiview.ReviewUtil;

import kotlin.Pair;

/**
 * GameReview 팝업의 공통 처리: 시스템 바 (몰입 모드) 와 display cutout 을 activity 에 맞춘다.
 */
public class GameReviewBaseDialog extends Dialog {
    private final GameReviewViewConfiguration viewConfiguration;
    private final Pair<Boolean, Boolean> activitySystemBarsVisibility;

    public GameReviewBaseDialog(Activity activity, int theme) {
        this(activity, theme, null);
    }

    public GameReviewBaseDialog(Activity activity, int theme, GameReviewViewConfiguration viewConfiguration) {
        super(activity, theme);
        this.viewConfiguration = viewConfiguration;

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        activitySystemBarsVisibility = ReviewUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow());
        ReviewUtil.INSTANCE.setSystemBarsVisibility(window, getSystemBarsVisibility());

        // Match the activity's display cutout mode.
        if (Build.VERSION.SDK_INT >= 28 && window != null && activity.getWindow() != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
            window.setAttributes(lp);
        }
    }

    /**
     * 몰입 모드 설정: USE 이면 시스템 바를 숨기고 NOT_USE 이면 보이며, NONE 이면 activity 와 같게 한다.
     */
    private Pair<Boolean, Boolean> getSystemBarsVisibility() {
        if (viewConfiguration != null) {
            switch (viewConfiguration.getUseImmersiveSticky()) {
                case USE:
                    return new Pair<>(false, false);
                case NOT_USE:
                    return new Pair<>(true, true);
                default:
                    break;
            }
        }
        return activitySystemBarsVisibility;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ReviewUtil.INSTANCE.setSystemBarsVisibility(getWindow(), getSystemBarsVisibility());
        }
    }
}
