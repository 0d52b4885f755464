package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.start.Player;

import backend.LogApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ONE store purchases through NMGOnestoreUnity: version log, createIAP by store type, login flow, update/install flow. */
@RunWith(RobolectricTestRunner.class)
public class NMGOnestoreUnityTest {

    /** MkActivity with a session and a signed-in player; the ONE store account holds nothing. */
    static Player signedIn() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        return player;
    }

    /** Plays the line and gives the Unity message of this handler number. */
    static JSONObject answer(Player player, String line, int handler) throws Exception {
        player.play(line);
        for (String[] m : player.lastMessages) {
            JSONObject message = new JSONObject(m[2]);
            if (message.optInt("handlerNum") == handler) return message;
        }
        throw new AssertionError("no answer for " + handler + " to " + line);
    }

    static int code(JSONObject answer) throws Exception {
        return answer.getJSONObject("result").getInt("code");
    }

    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) return list.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void createLoginAndUpdate() throws Exception {
        Player player = signedIn();

        // The plugin's version log at the session's creation
        boolean versionLog = false;
        for (LogApi.Received r : LogApi.received) {
            versionLog |= r.id() == 6 && r.detailId() == 1 && "IAP_onestore".equals(((JSONObject) r.field("I_LogDes")).optString("kitName"));
        }
        assertTrue(versionLog);

        // Only the ONE store type
        assertEquals(1, code(answer(player, "NMGOnestoreUnity.nmg_iap_createIAP googleplay 3", 3)));
        assertEquals(1, code(answer(player, "NMGOnestoreUnity.nmg_iap_getRemainTransactions 4", 4)));   // not created
        assertEquals(0, code(answer(player, "NMGOnestoreUnity.nmg_iap_createIAP onestore 5", 5)));

        // The store account signs in; the ONE store app's page opens
        assertEquals(0, code(answer(player, "NMGOnestoreUnity.nmg_iap_launchLoginFlowAsync 6", 6)));
        assertTrue(player.play("NMGOnestoreUnity.nmg_iap_launchUpdateOrInstallFlow").contains("act=android.intent.action.VIEW dat=onestore:"));
    }
}
