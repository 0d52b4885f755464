package com.zalvovan.mk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.zalvovan.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** FB_ShareLink and FB_ShareMessenger open Facebook's dialogs; the share dialog's answer reaches OnFBShareCallBack.
 *  Facebook's dialog can't run here: its answer is made with the SDK's own result intent, as its activity makes it. */
@RunWith(RobolectricTestRunner.class)
public class MkActivityShareTest {

    @Test
    public void shareLinkAndMessenger() throws Exception {
        Player player = Player.launch();
        Activity activity = player.activity();

        player.play("MkActivity.FB_ShareLink https://example.com/game");
        assertEquals("true", player.lastReturn);
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());

        // the user posts: Facebook's dialog finishes with the post id
        Bundle results = new Bundle();
        results.putString("postId", "1_2");
        Intent answer = NativeProtocol.createProtocolResultIntent(share.intent, results, null);
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, answer);
        player.idle();
        boolean answered = false;
        for (String[] m : player.newMessages()) answered |= m[0].equals("NMGameObject") && m[1].equals("OnFBShareCallBack");
        assertTrue(answered);

        player.play("MkActivity.FB_ShareLink \"\"");
        assertEquals("false", player.lastReturn);

        player.play("MkActivity.FB_ShareMessenger https://example.com/game");
        assertEquals("true", player.lastReturn);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
