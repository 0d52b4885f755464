package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.zalvovan.start.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import com.zalvovan.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NMGSessionUnityOtpTest {
    private Player player;
    private String ownerID;

    @Before
    public void setUp() throws Exception {
        player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        player.play("NMGSessionUnity.nmg_session_getPlayerId");
        ownerID = (String) player.lastReturn;
    }

    @After
    public void tearDown() {
        Session.OTP_LENGTH = 8;
        Session.OTP_LIFE_CYCLE = 180;
    }

    /** Plays a call and gives its one Unity answer. */
    private JSONObject answer(String line) throws Exception {
        player.play(line);
        assertEquals(line, 1, player.lastMessages.size());
        return new JSONObject(player.lastMessages.get(0)[2]);
    }

    /** Makes this device a new player (the OTP's owner stays on the stand-in). */
    private void becomeAnotherPlayer() {
        player.play("NMGSessionUnity.nmg_session_resetSession");
        player.play("NMGSessionUnity.nmg_session_signIn 3");
    }

    /** An OTP of the configured length. */
    @Test
    public void issueOTP() throws Exception {
        player.play("NMGConfigurationUnity.nmg_configuration_setOTPLength 6");
        JSONObject issued = answer("NMGSessionUnity.nmg_session_issueOTP 10");
        assertEquals(0, issued.getJSONObject("result").getInt("code"));
        assertEquals(6, issued.getString("otp").length());
    }

    /** Another player reads who the OTP belongs to. */
    @Test
    public void requestOTPInfo() throws Exception {
        String otp = answer("NMGSessionUnity.nmg_session_issueOTP 10").getString("otp");
        becomeAnotherPlayer();
        JSONObject info = answer("NMGSessionUnity.nmg_session_requestOTPInfo " + otp + " 11");
        assertEquals(0, info.getJSONObject("result").getInt("code"));
        assertEquals(ownerID, info.getJSONObject("otpInfo").getString("playerId"));
        assertEquals(otp, info.getJSONObject("otpInfo").getString("otp"));
        assertEquals(0, info.getJSONObject("restrictOTPInput").getInt("failCount"));
    }

    /** Copying signs this device in as the OTP's player; the owner then sees the use in its history. */
    @Test
    public void copyPlayerIdWithOTP() throws Exception {
        String otp = answer("NMGSessionUnity.nmg_session_issueOTP 10").getString("otp");
        becomeAnotherPlayer();
        player.play("NMGSessionUnity.nmg_session_getPlayerId");
        String copierID = (String) player.lastReturn;
        assertNotEquals(ownerID, copierID);

        JSONObject copied = answer("NMGSessionUnity.nmg_session_copyPlayerIdWithOTP " + otp + " 12");
        assertEquals(0, copied.getJSONObject("result").getInt("code"));
        player.play("NMGSessionUnity.nmg_session_getPlayerId");
        assertEquals(ownerID, player.lastReturn);
        player.play("NMGSessionUnity.nmg_session_getGameToken");
        assertFalse(((String) player.lastReturn).isEmpty());

        JSONArray histories = answer("NMGSessionUnity.nmg_session_issueOTP 13").getJSONArray("otpAuthenticationHistoryList");
        assertEquals(1, histories.length());
        assertEquals(copierID, histories.getJSONObject(0).getString("playerId"));
        assertEquals("mkglobal", histories.getJSONObject(0).getString("gameCode"));
    }

    /** A wrong or expired OTP is an error, counted towards the restriction; the fifth failure sets the retry time. */
    @Test
    public void wrongAndExpiredOTPAreCountedFailures() throws Exception {
        player.play("NMGConfigurationUnity.nmg_configuration_setOTPLifeCycle 1");
        String otp = answer("NMGSessionUnity.nmg_session_issueOTP 10").getString("otp");
        Thread.sleep(1100);
        JSONObject expired = answer("NMGSessionUnity.nmg_session_copyPlayerIdWithOTP " + otp + " 11");
        assertNotEquals(0, expired.getJSONObject("result").getInt("code"));
        assertEquals(1, expired.getJSONObject("restrictOTPInput").getInt("failCount"));

        JSONObject wrong = null;
        for (int i = 2; i <= 5; i++) {
            wrong = answer("NMGSessionUnity.nmg_session_requestOTPInfo 00000000 1" + i);
            assertNotEquals(0, wrong.getJSONObject("result").getInt("code"));
            assertEquals(i, wrong.getJSONObject("restrictOTPInput").getInt("failCount"));
        }
        assertFalse(wrong.getJSONObject("restrictOTPInput").getString("retryDateTime").isEmpty());
        player.play("NMGSessionUnity.nmg_session_getPlayerId");
        assertEquals(ownerID, player.lastReturn);
    }
}
