package com.zalvovan.unity;

import static com.zalvovan.unity.NMGGoogleSignInUnityTest.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.start.Player;

import org.json.JSONObject;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.EmailAuthApi;

/** E-mail auth: 21 opens the sign-in page, whose result deep link stores the token (getToken, getValues);
 *  22 and 23 open the account page and the recovery e-mail dialog, closed by the user. An expired token: the
 *  channel's auto sign-in fails and the token is dropped. */
@RunWith(RobolectricTestRunner.class)
public class NMGEmailAuthUnityTest {

    private static JSONObject response(List<String[]> messages) throws Exception {
        return new JSONObject(messages.get(messages.size() - 1)[2]).getJSONObject("response");
    }

    @Test
    public void authenticateSettingRecoveryExpired() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");

        String report = player.play("NMGEmailAuthUnity.nmg_emailauth_execute 21 {} 3");
        assertEquals(1, player.lastReturn);
        assertTrue(report, report.contains("/emailauth/authenticate?clientId=mkglobal&gameCode=mkglobal"));
        player.play("follow ${backend}/emailauth/signin?gameCode=mkglobal&email=c@example.com");
        JSONObject response = response(player.lastMessages);
        assertEquals(0, response.getInt("resultCode"));
        EmailAuthApi.Account account = EmailAuthApi.accounts.get("c@example.com");
        JSONObject token = new JSONObject(NMGEmailAuthUnity.nmg_emailauth_getToken());
        assertEquals(account.accessToken, token.getString("accessToken"));
        assertEquals(account.userKey, token.getString("userKey"));
        assertTrue(token.getLong("expiresIn") > System.currentTimeMillis());
        assertEquals("c@example.com", new JSONObject(NMGEmailAuthUnity.nmg_emailauth_getValues("[\"emailAddress\"]")).getString("emailAddress"));

        // 22: the account page with the token; closed by the user
        report = player.play("NMGEmailAuthUnity.nmg_emailauth_execute 22 {} 4");
        assertTrue(report, report.contains("/emailauth/accountSetting") && report.contains(account.accessToken));
        player.play("NMGWebViewUnity.nmg_webView_close");
        assertEquals(-2022004, response(player.lastMessages).getInt("resultCode"));

        // 23: the recovery e-mail dialog; closed
        player.play("NMGEmailAuthUnity.nmg_emailauth_execute 23 {} 5");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RecoveryEmailDialog);
        View close = dialog.findViewById(dialog.getContext().getResources().getIdentifier("nm_email_auth_recovery_close", "id", dialog.getContext().getPackageName()));
        close.performClick();
        player.idle();
        assertEquals(-2023004, response(player.newMessages()).getInt("resultCode"));

        // the key linked as channel; the e-mail auth server no longer takes the token: auto sign-in fails, token dropped
        player.play("NMGSessionUnity.nmg_session_connectToChannel 20 6");
        player.play("follow ${backend}/emailauth/signin?gameCode=mkglobal&email=c@example.com");
        assertEquals(0, callback(player, 6).getInt("code"));
        player.play("NMGSessionUnity.nmg_session_setChannelSignIn 7");
        player.backend.settings.put("errorCode POST " + EmailAuthApi.TOKEN, "4001");
        player.play("NMGSessionUnity.nmg_session_signIn 8");
        JSONObject failed = callback(player, 7);
        assertEquals(65538, failed.getInt("code"));
        assertEquals(4001, failed.getInt("detailCode"));
        assertEquals("", new JSONObject(NMGEmailAuthUnity.nmg_emailauth_getToken()).getString("accessToken"));
    }
}
