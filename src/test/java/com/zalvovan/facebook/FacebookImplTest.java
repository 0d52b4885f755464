package com.zalvovan.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookActivity;
import com.zalvovan.Facebook;
import com.zalvovan.Result;
import com.zalvovan.start.Player;
import com.zalvovan.unity.NMGGoogleSignInUnityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.AuthApi;

/** Facebook: the session's "Facebook" channel opens Facebook's login (answered cancelled, as Facebook can't be had
 *  here) and signs out; the facade's and the Unity bridge's requestProfiles find the players linked to Facebook keys. */
@RunWith(RobolectricTestRunner.class)
public class FacebookImplTest {

    @Test
    public void channelAndProfiles() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");

        String report = player.play("NMGSessionUnity.nmg_session_connectToChannel 1 3");
        assertTrue(report, report.contains(FacebookActivity.class.getName()));
        player.play("result CANCELED");
        JSONObject cancelled = NMGGoogleSignInUnityTest.callback(player, 3);
        assertEquals(131073, cancelled.getInt("code"));

        // another player is linked to the Facebook key "fb-1"
        AuthApi.player("FBPLAYER").channels.put("facebookKey", "fb-1");
        final List<Object> answer = new ArrayList<>();
        Facebook.requestProfiles(List.of("fb-1", "fb-2"), new Facebook.RequestProfilesListener() {
            @Override
            public void onReceived(Result result, Map<String, String> profiles) {
                answer.add(result);
                answer.add(profiles);
            }
        });
        player.idle();
        assertEquals(0, ((Result) answer.get(0)).getCode());
        assertEquals(Map.of("fb-1", "FBPLAYER"), answer.get(1));

        com.zalvovan.unity.facebook.FacebookImpl.getInstance().requestProfiles("[\"fb-1\"]", 4);
        player.idle();
        String[] message = player.newMessages().get(0);
        assertEquals("FBPLAYER", new JSONObject(message[2]).getJSONObject("profiles").getString("fb-1"));

        player.play("NMGSessionUnity.nmg_session_disconnectFromChannel 1 5");
        assertEquals(0, NMGGoogleSignInUnityTest.callback(player, 5).getInt("code"));
    }
}
