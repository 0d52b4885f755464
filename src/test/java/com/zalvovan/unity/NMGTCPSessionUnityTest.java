package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.TcpSessionApi;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NMGTCPSessionUnityTest {
    private Player player;

    @Before
    public void setUp() throws Exception {
        player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        player.play("NMGTCPSessionUnity.nmg_tcpsession_setTCPSessionListener 3");
        player.play("NMGTCPSessionUnity.nmg_tcpsession_setTCPSessionExecuteListener 4");
    }

    @After
    public void tearDown() {
        TcpSessionApi.start();
        player.play("NMGTCPSessionUnity.nmg_tcpsession_disconnect");
    }

    /** Connect, execute a command and get its response, disconnect. */
    @Test
    public void connectExecuteDisconnect() throws Exception {
        player.play("NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData {\"world\":\"w1\"}");
        assertEquals(0, player.lastReturn);
        JSONObject connected = answers().get(0);
        assertEquals("onConnected", connected.getString("ResponseType"));
        assertFalse(connected.getString("sessionID").isEmpty());
        player.play("NMGTCPSessionUnity.nmg_tcpsession_isConnected");
        assertEquals(true, player.lastReturn);

        player.play("NMGTCPSessionUnity.nmg_tcpsession_execute 7 {\"propertyList\":[{\"key\":\"gold\",\"value\":100}],\"note\":\"hi\"}");
        assertEquals(0, player.lastReturn);
        JSONObject response = answers().get(0);
        assertEquals(7, response.getInt("responseType"));
        JSONObject dic = response.getJSONObject("responseDictionary");
        assertEquals(0, dic.getJSONObject("result").getInt("code"));
        assertEquals("hi", dic.getString("note"));
        assertEquals(100, dic.getJSONArray("propertyList").getJSONObject(0).getInt("value"));

        player.play("NMGTCPSessionUnity.nmg_tcpsession_disconnect");
        assertEquals(true, player.lastReturn);
        assertEquals("onDisconnected", answers().get(0).getString("ResponseType"));
        player.play("NMGTCPSessionUnity.nmg_tcpsession_isConnected");
        assertEquals(false, player.lastReturn);
    }

    /** A dropped connection is reconnected to the same session. */
    @Test
    public void reconnectOnDrop() throws Exception {
        player.play("NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData {}");
        String sessionID = answers().get(0).getString("sessionID");
        TcpSessionApi.drop();
        player.collect();
        List<JSONObject> answers = answers();
        assertEquals("onReconnect", answers.get(0).getString("ResponseType"));
        assertEquals(1, answers.get(0).getInt("cause"));
        assertEquals("onConnected", answers.get(1).getString("ResponseType"));
        assertEquals(sessionID, answers.get(1).getString("sessionID"));
        player.play("NMGTCPSessionUnity.nmg_tcpsession_isConnected");
        assertEquals(true, player.lastReturn);
    }

    @Test
    public void errors() throws Exception {
        // execute before connect
        player.play("NMGTCPSessionUnity.nmg_tcpsession_execute 7 {}");
        assertEquals(65539, player.lastReturn);
        assertTrue(answers().isEmpty());

        // the session server cannot be reached
        TcpSessionApi.stop();
        player.play("NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData {}");
        assertEquals(0, player.lastReturn);
        assertEquals("onDisconnected", answers().get(0).getString("ResponseType"));
        player.play("NMGTCPSessionUnity.nmg_tcpsession_isConnected");
        assertEquals(false, player.lastReturn);

        // connect before sign-in
        player.play("NMGSessionUnity.nmg_session_resetSession");
        player.play("NMGTCPSessionUnity.nmg_tcpsession_connectWithUserData {}");
        assertEquals(196609, player.lastReturn);
    }

    /** The Callback answers of the last played line, as JSON. */
    private List<JSONObject> answers() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String[] m : player.lastMessages) {
            if (m[1].equals("Callback")) list.add(new JSONObject(m[2]));
        }
        return list;
    }
}
