package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.gamereview.R;
import com.zalvovan.start.Player;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.LogApi;
import backend.ReviewApi;

/** Game review: ask dialog → store → back → reward dialog; reviewed players are not asked again. */
@RunWith(RobolectricTestRunner.class)
public class NMGReviewUnityTest {

    @Test
    public void askMarketReward() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        String playerId = NMGSessionUnity.nmg_session_getPlayerId();

        // the review information and its background image from the review server
        player.play("NMGReviewUnity.nmg_review_show 3");
        assertEquals(List.of(0), states(player));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof AskReviewDialog);
        assertEquals("Enjoying mkglobal?", ((TextView) ask.findViewById(R.id.nm_gamereview_title)).getText().toString());
        assertNotNull(((ImageView) ask.findViewById(R.id.nm_gamereview_background)).getDrawable());

        // market opens the store; back from it the reward is given
        assertTrue(player.play("tap nm_gamereview_market").contains("dat=market://"));
        player.play("result CANCELED");
        assertEquals(List.of(3), states(player));
        assertTrue(ReviewApi.rewards.containsKey(playerId));
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward instanceof RewardReviewDialog);
        assertEquals("Thank you!", ((TextView) reward.findViewById(R.id.nm_gamereview_title)).getText().toString());
        player.play("tap nm_gamereview_confirm");
        assertEquals(List.of(1), states(player));

        // rewarded (the server says so), and reviewed (the stored status): not shown again
        int dialogs = ShadowDialog.getShownDialogs().size();
        player.play("NMGReviewUnity.nmg_review_show 4");
        assertEquals(List.of(1), states(player));
        ReviewApi.rewards.clear();
        player.play("NMGReviewUnity.nmg_review_show 5");
        assertEquals(List.of(1), states(player));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // review logs: show, shown, button, reward
        List<String> logs = new ArrayList<>();
        for (LogApi.Received log : LogApi.received) logs.add(log.id() + "-" + log.detailId());
        assertTrue(logs.toString(), logs.containsAll(List.of("102-19", "102-21", "102-20", "102-22")));
    }

    /** The review states Unity got for the last played line. */
    public static List<Integer> states(Player player) throws Exception {
        List<Integer> states = new ArrayList<>();
        for (String[] m : player.lastMessages) {
            if (m[1].equals("Callback") && new JSONObject(m[2]).has("state")) states.add(new JSONObject(m[2]).getInt("state"));
        }
        return states;
    }
}
