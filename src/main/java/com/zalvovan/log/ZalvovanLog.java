/*
 * Static helpers that turn platform events into log records: sign-in, channel link changes, app
 * start, background and foreground switches, SDK version, community calls, push events, latency
 * and world selection. Each method fills a HashMap with its fields and passes it, along with a
 * category constant and a detail code, to LogImpl. Every method except receivedPushExecute hands
 * the map to sendPlatformLog, while receivedPushExecute uses savePlatformLog with a context. Most
 * methods add the game code from Configuration.getGameCode; signIn reads it through
 * ConfigurationImpl, sendNewVersion and receivedPushExecute take it as an argument, and
 * sendLatency and sendFacebookDeepLinkLog forward a caller-built map.
 */
package com.zalvovan.log;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ZalvovanLog {
	
	public static final String TAG = "ZalvovanLog";
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/***********************************계정 관련 상수****************/
	public static final int ACCOUNT = 0x1;
	
	/**
	 * Category codes passed as the first argument to sendPlatformLog or savePlatformLog; the
	 * second argument is a detail code chosen per method, so the pair identifies the event.
	 */
	public static final int GAME_START = 0x3;
	
	public static final int APP_STATUS = 0x4;
	
	public static final int SDK_VERSION = 0x6;
	
	public static final int FACEBOOK_DEEP_LINK = 0x1E61;
	/***********************************커뮤니티 관련 상수****************/
	public static final int COMMUNITY = 0x65;
	
	/**
	 * 푸시 로그 상수
	 */
	public static final int PUSH = 0x67;

	public static final int Latency = 0xC9;
	
	
	/**
     * 계정 로그
     */
    public static void signIn(Context context) {
    	
    	// ChannelCode is the fixed integer 100 here, while the community methods pass the caller's
    	// channel code string.
    	Map<String, Object> map = new HashMap<String, Object>();

    	map.put("ChannelCode", 100);
    	// The game code comes from ConfigurationImpl's instance rather than the static
    	// Configuration accessor used by the other methods.
    	map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
    	
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 0x002, map);
	}

    public static void connectToChannel(String channelType, String channelId) {

        Map<String, Object> map = new HashMap<String, Object>();
        // connectToChannel and disconnecToChannel send identical fields and differ only in detail
        // code, 8 versus 9.
        map.put("ActionChannelType", channelType);
        map.put("ActionChannelUserId", channelId);
        map.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 8, map);
    }

    public static void disconnecToChannel(String channelType, String channelId) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ActionChannelType", channelType);
        map.put("ActionChannelUserId", channelId);
        map.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 9, map);
    }

	
	/**
     * 게임 실행
     */
    public static void gameStart()
    {
    	Map<String, Object> map = new HashMap<String, Object>();
    	
    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ChannelCode", 100);

    	LogImpl.getInstance().sendPlatformLog(GAME_START, 0x001, map);
    }
    
    /**
     * 백그라운드
     */
    public static void backGround() {

    	Map<String, Object> map = new HashMap<>();
    	map.put("GameCode", Configuration.getGameCode());

    	LogImpl.getInstance().sendPlatformLog(APP_STATUS, 0x001, map);
    }
    
    /**
     * 포그라운드
     */
    public static void foreGround() {
    	
    	Map<String, Object> map = new HashMap<>();
    	map.put("GameCode", Configuration.getGameCode());
    	LogImpl.getInstance().sendPlatformLog(APP_STATUS, 0x002, map);
    }
    /**
     * SDK 버전 정보 전송
     */
    public static void sendNewVersion (String kitName, String version, String gameCode) {

        Map<String, Object> map = new HashMap<String, Object>();

        // These keys are lowercase, unlike the capitalized GameCode used elsewhere, and the game
        // code is the caller's argument.
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 0x001, map);
    }

	
    /**
     * 지인(Buddy) 친구 목록 가져오기
     */
    public static void getBuddyList(int buddyNumber, int notBuddyNumber, String channelCode) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	
    	// The counts are stored as ints and the channel code as the caller's string.
    	map.put("PlayBuddy_CNT", buddyNumber);
    	map.put("UnplayBuddy_CNT", notBuddyNumber);
    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ChannelCode", channelCode);
    	
    	LogImpl.getInstance().sendPlatformLog(COMMUNITY, 0x001, map);
    }
    
    /**
     * 지인에게 메시지 보내기
     */
    public static void postStory(String channelCode) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();

    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ChannelCode", channelCode);
    	
    	LogImpl.getInstance().sendPlatformLog(COMMUNITY, 0x003, map);
    }
    
    /**
     * 지인에게 초대기능 호출 시점 
     */
    public static void getInviteList(String channelCode, int regCount) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	
    	map.put("Invite_CNT", regCount);
    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ChannelCode", channelCode);
    	
    	LogImpl.getInstance().sendPlatformLog(COMMUNITY, 0x006, map);
    }
    
    /**
     * 내 프로필 가져오기
     */
    public static void getMyProfile(String channelCode) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	
    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ChannelCode", channelCode);
    	
    	LogImpl.getInstance().sendPlatformLog(COMMUNITY, 0x007, map);
    }
    
    /**
     * 나에게 초대한 유저 API 호출한다
     */
    public static void getInviterList(String channelCode) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	
    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ChannelCode", channelCode);
    	
    	LogImpl.getInstance().sendPlatformLog(COMMUNITY, 0x008, map);
    }
    
    /**
     * 초대 유저 정보를 삭제함.
     */
    public static void deleteInviters(String channelCode) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	
    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ChannelCode", channelCode);
    	
    	LogImpl.getInstance().sendPlatformLog(COMMUNITY, 0x009, map);
    }
    
    /**
     * 디바이스의 푸쉬 등록 정보를 서버에 업데이트한다.
     */
    public static void updatePush() {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("GameCode", Configuration.getGameCode());
    	
    	LogImpl.getInstance().sendPlatformLog(PUSH, 0x001, map);
    }
    
    /**
     * 게임서버에서 유저가 요청하는 상태
     * @param pId : 특정 유저의 playerid
     */
    public static void sendPush(String pId) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("GameCode", Configuration.getGameCode());
    	map.put("ReceiverId", pId);
    	
    	LogImpl.getInstance().sendPlatformLog(PUSH, 0x002, map);
    }
    
    /**
     * (Receive 전송 로그)
     */
    public static void receivePush(String SenderId, int pushType) {
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("GameCode", Configuration.getGameCode());

        // A non-empty, all-digit sender ID is stored as a Long so it serializes as a JSON number;
        // anything else, including null or empty, is stored as given. Example: 12345 becomes the
        // number 12345, while ab12 stays a string. A digit string beyond the long range makes
        // Long.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(SenderId) && TextUtils.isDigitsOnly(SenderId)) {
            map.put("SenderId", Long.valueOf(SenderId)); // 숫자로만 된 ID
        } else {
            map.put("SenderId", SenderId);
        }

    	map.put("PushType", pushType); 
    	// The segment and history fields are always -1 in this record.
    	map.put("CrossSegmentId", -1);
    	map.put("HistoryId", -1);
    	map.put("SegmentId", -1);
    	
    	LogImpl.getInstance().sendPlatformLog(PUSH, 0x003, map);
    }
    
    /**
     * ReceivedPushExecute 로그 저장
     * @param context
     * @param gameCode : 게임코드 
     * @param senderId : 유저이나 그룹
     */
    public static void receivedPushExecute(Context context ,String gameCode , String senderId) {
    	
    	// The game code is the caller's argument rather than Configuration's, and SenderId follows
    	// the same digit-to-Long rule as receivePush.
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("GameCode", gameCode);
        if (!TextUtils.isEmpty(senderId) && TextUtils.isDigitsOnly(senderId)) {
            map.put("SenderId", Long.valueOf(senderId)); // 숫자로만 된 ID
        } else {
            map.put("SenderId", senderId);
        }
    	map.put("CrossSegmentId", -1);
    	map.put("HistoryId", -1);
    	map.put("SegmentId", -1);

    	LogImpl.getInstance().savePlatformLog(context, PUSH, 0x004, map);
    }
    
    /**
     * 인게임 레이턴시값 로그 전송
     */
    public static void sendLatency(int age, Map<String, Object> map) {
    	
    	// Removes Type from the caller's own map, so the key is gone for the caller afterwards;
    	// the age argument is used as the detail code, and a null map throws NullPointerException
    	// here.
    	if (map.containsKey("Type")) {
    		map.remove("Type");
    	}
    	
    	LogImpl.getInstance().sendPlatformLog(Latency, age, map);
    	
		
	}

	public static void sendFacebookDeepLinkLog(Map<String, Object> map){
		// The caller's map is forwarded unchanged, with no game code added.
		LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 0x001, map);
	}

    /**
     * 접속 서버 확인 로그
     * @param worldId
     */
    public static void sendSetWorldLog(String worldId) {

        Map<String, Object> map = new HashMap<String, Object>();
        // sendSetWorldLog and sendRemoveWorldLog send the same fields under the account category
        // and differ only in detail code.
        map.put("GameCode", Configuration.getGameCode());
        map.put("WorldId", worldId);

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 0x014, map);
    }


    /**
     * 접속 서버 제거 로그
     * @param worldId
     */
    public static void sendRemoveWorldLog(String worldId) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", Configuration.getGameCode());
        map.put("WorldId", worldId);

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 0x015, map);
    }
}
