package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google sign-in: authenticate and the GoogleSignIn channel run to the sign-in intent; Google's sign-in activity,
 *  run by the host without Google Play services, answers SIGN_IN_FAILED, which reaches Unity as a failed sign-in. */
@RunWith(RobolectricTestRunner.class)
public class NMGGoogleSignInUnityTest {

    /** The result of the Callback message with this handler number among the last played line's messages. */
    public static JSONObject callback(Player player, int handlerNum) throws Exception {
        for (String[] m : player.lastMessages) {
            JSONObject json = m[1].equals("Callback") ? new JSONObject(m[2]) : null;
            if (json != null && json.getInt("handlerNum") == handlerNum) return json.getJSONObject("result");
        }
        return null;
    }

    @Test
    public void authenticateAndChannel() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");

        String report = player.play("NMGGoogleSignInUnity.nmg_googleSignIn_authenticate 3");
        assertEquals(report, true, report.contains("SignInHubActivity"));
        JSONObject result = callback(player, 3);
        assertNotNull(report, result);
        assertEquals("GOOGLE_DOMAIN", result.getString("domain"));
        assertEquals(12500, result.getInt("code"));
        assertEquals(-1405103, result.getInt("detailCode"));

        // the same through the session's channel (code 29): the connect fails, nothing is linked
        player.play("NMGSessionUnity.nmg_session_connectToChannel 29 4");
        result = callback(player, 4);
        assertEquals(12500, result.getInt("code"));
        assertEquals(-1402103, result.getInt("detailCode"));
        assertEquals(null, NMGSessionUnity.nmg_session_getChannelId(29));
    }
}
