package com.zalvovan;

import com.zalvovan.core.UIViewManager;
import com.zalvovan.plugin.IUIView;

/**
 * location 에 등록된 UIView plugin 을 연다.
 */
public class UIView {
    private static final String TAG = "UIView";

    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }

    public static void show(int location, UIViewListener listener) {
        Log.APICalled("void UIView.show()", "Parameters\nlocation : " + location);
        IUIView uiView = UIViewManager.getInstance().getUIView(location);
        if (uiView == null) {
            Log.e(TAG, "No UIView for location " + location);
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        uiView.show(location, listener);
    }
}
