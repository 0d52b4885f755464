package com.zalvovan.core;

import com.zalvovan.plugin.IUIView;

import java.util.ArrayList;
import java.util.List;

/**
 * location 범위(lower ~ upper)별 UIView plugin.
 */
public class UIViewManager {
    private static final UIViewManager instance = new UIViewManager();

    private final List<int[]> ranges = new ArrayList<>();
    private final List<IUIView> uiViews = new ArrayList<>();

    public static UIViewManager getInstance() {
        return instance;
    }

    public synchronized void addUIView(int lower, int upper, IUIView uiView) {
        ranges.add(new int[] {lower, upper});
        uiViews.add(uiView);
    }

    public synchronized IUIView getUIView(int location) {
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.get(i)[0] <= location && location <= ranges.get(i)[1]) {
                return uiViews.get(i);
            }
        }
        return null;
    }
}
