/*
 * Sends game-review analytics events through the platform logger. Each method builds a small map,
 * mostly the configured game code plus at most one event value, and sends it under a category
 * constant with a fixed event number.
 */
package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class GameReviewLog {
    /**
     * Category for every review event here. The event numbers separate the methods: 19
     * showReviewView, 20 clickReviewButton, 21 showGoodReviewViewSuccess, 22 rewardSuccess and 23
     * rewardFail.
     */
    public static final int GAMEREVIEW = 102;
    public static final int SDK_VERSION = 6;

    public static void clickReviewButton(int click) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", Configuration.getGameCode());
        map.put("ClickButton", click);
        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 20, map);
    }
    
    public static void showGoodReviewViewSuccess() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 21, map);
    }
    
    public static void showReviewView() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 19, map);
    }

    public static void rewardSuccess(String rewardCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", Configuration.getGameCode());
        map.put("RewardCode", rewardCode);
        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 22, map);
    }

    public static void rewardFail() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(GAMEREVIEW, 23, map);
    }

    /**
     * Unlike the review events, this one goes under SDK_VERSION, uses lower-case keys and takes
     * the game code from the caller instead of Configuration.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map);
    }
}
