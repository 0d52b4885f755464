package com.zalvovan.unity;

import static com.zalvovan.unity.NMGGoogleSignInUnityTest.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.zalvovan.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.SignInWithAppleApi;

/** Sign in with Apple: authenticate opens the page from its GMC2 constant; the result deep link stores the user;
 *  as channel 26 the user is linked. A server error on the page (500) answers a failure with the retry dialog. */
@RunWith(RobolectricTestRunner.class)
public class NMGSignInWithAppleUnityTest {

    @Test
    public void authenticateChannelServerError() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");

        String report = player.play("NMGSignInWithAppleUnity.nmg_signinwithapple_authenticate 3");
        assertTrue(report, report.contains("/siwa/mkglobal"));
        player.play("follow ${backend}/siwa/signin?gameCode=mkglobal&name=anne");
        assertEquals(0, callback(player, 3).getInt("code"));
        String user = SignInWithAppleApi.users.get("anne");
        assertEquals(user, NMGSignInWithAppleUnity.nmg_signinwithapple_getUserID());

        player.play("NMGSessionUnity.nmg_session_connectToChannel 26 4");
        player.play("follow ${backend}/siwa/signin?gameCode=mkglobal&name=anne");
        assertEquals(0, callback(player, 4).getInt("code"));
        assertEquals(user, NMGSessionUnity.nmg_session_getChannelId(26));

        player.play("NMGSignInWithAppleUnity.nmg_signinwithapple_authenticate 5");
        player.play("page nmmkglobal://nmwebview/authenticate?resultCode=500&resultMessage=server%20error");
        assertEquals(-9001004, callback(player, 5).getInt("detailCode"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
