package com.zalvovan.facebook;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Each method sends one platform log as a category constant, a detail number and a map of fields.
 */
public class FacebookLog {

    /**
     * The constant SDK version.
     */
    public static final int SDK_VERSION = 6;
    /**
     * Detail numbers used with COMMUNITY: 1 friends, 3 status update, 6 invite, 7 profile, 8
     * inviters, 9 delete inviter. Reusing one would mix two kinds of event.
     */
    public static final int COMMUNITY = 101;
    public static final int FACEBOOK_DEEP_LINK = 7777;

    /**
     * Send new version log.
     *
     * @param kitName The kit name
     * @param version The version
     * @param gameCode The game code
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {

        Map<String, Object> logDes = new HashMap<>();
        // Map keys are case-sensitive and differ between methods: "gameCode" here, "GameCode" in
        // the community logs.
        logDes.put("kitName" , kitName);
        logDes.put("version", version);
        logDes.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION,1,logDes);
    }

    /**
     * Request my profile.
     * @param gameCode The game code
     * @param channelCode The channel code
     */
    public static void requestMyProfile( String gameCode, String channelCode) {
        Map<String, Object> logDes = new HashMap<>();
        logDes.put("GameCode", gameCode);
        logDes.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7,logDes);
    }

    /**
     * Request friends.
     */
    public static void requestFriends(int playBuddyCount, int unplayBuddyCount, String gameCode, String channelCode) {
        
        Map<String, Object> logDes = new HashMap<>();
        logDes.put("PlayBuddy_CNT", playBuddyCount);
        logDes.put("UnplayBuddy_CNT", unplayBuddyCount);
        logDes.put("GameCode" , gameCode);
        logDes.put("ChannelCode" , channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY,1,logDes);
    }

    /**
     * Invite friends.
     *
     * @param inviteCount The invite number.
     * @param gameCode The game code.
     * @param channelCode The channel code.
     */
    public static void inviteFriends(int inviteCount, String gameCode, String channelCode) {
        Map<String, Object> logDes = new HashMap<>();
        logDes.put("Invite_CNT", inviteCount);
        logDes.put("GameCode" , Configuration.getGameCode());
        logDes.put("ChannelCode" , channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY,6,logDes);
    }

    /**
     * Request inviters.
     */
    public static void requestInviters(String gameCode, String channelCode) {
        Map<String, Object> logDes = new HashMap<>();
        logDes.put("GameCode" , gameCode);
        logDes.put("ChannelCode" , channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY,8,logDes);
    }

    /**
     * Delete inviter.
     *
     * @param gameCode The game code.
     * @param channelCode The channel code.
     */
    public static void deleteInviters(String gameCode, String channelCode) {
        Map<String, Object> logDes = new HashMap<>();
        logDes.put("GameCode" , gameCode);
        logDes.put("ChannelCode" , channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY,9,logDes);
    }

    /**
     * Post status update.
     *
     * @param gameCode The game code.
     * @param channelCode The channel code.
     */
    public static void postStatusUpdate(String gameCode, String channelCode) {
        Map<String, Object> logDes = new HashMap<>();
        logDes.put("GameCode" , gameCode);
        logDes.put("ChannelCode" , channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY,3,logDes);
    }

    /**
     * Send FacebookDeepLink log.
     *
     * @param logDes The log description.
     */
    public static void sendFacebookDeepLinkLog(Map<String, Object> logDes) {
        // The caller's map is passed straight through, so the caller decides every field.
        LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, logDes);
    }

}
