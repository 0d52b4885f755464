package com.zalvovan.uiview;

import static com.zalvovan.unity.NMGReviewUnityTest.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zalvovan.start.Player;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.unity.NMGSessionUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.ReviewApi;

/** The rules of GameReview.show: sign-in, "later" (button or back key) counting, the count between asks, errors. */
@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {

    @Test
    public void gatingAndErrors() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGReviewUnity.nmg_review_show 2");
        assertEquals("not signed in", List.of(2), states(player));
        player.play("NMGSessionUnity.nmg_session_signIn 3");

        // the review server fails: FAILED and the error dialog, which its button closes
        player.backend.settings.put("errorCode GET " + ReviewApi.GOOD_REVIEW, "503 503");
        player.play("NMGReviewUnity.nmg_review_show 4");
        assertEquals(List.of(2), states(player));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof ErrorReviewDialog);
        player.play("tap nm_gamereview_error_confirm");
        assertFalse(error.isShowing());
        player.backend.settings.clear();

        // "later" once: the next show is skipped, the one after asks again
        player.play("NMGReviewUnity.nmg_review_show 5");
        assertEquals(List.of(0), states(player));
        player.play("tap nm_gamereview_later");
        assertEquals(List.of(1), states(player));
        player.play("NMGReviewUnity.nmg_review_show 6");
        assertEquals(List.of(1), states(player));
        player.play("NMGReviewUnity.nmg_review_show 7");
        assertEquals(List.of(0), states(player));

        // the back key counts as "later"; twice: never asked again
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof AskReviewDialog);
        ask.onBackPressed();
        player.collect();
        assertEquals(List.of(1), states(player));
        player.play("NMGReviewUnity.nmg_review_show 8");
        assertEquals(List.of(1), states(player));
        player.play("NMGReviewUnity.nmg_review_show 9");
        assertEquals(List.of(1), states(player));
        assertEquals(ask, ShadowDialog.getLatestDialog());

        // another player goes to the store but was rewarded meanwhile (another device):
        // the reward request is refused, FAILED and the error dialog
        player.play("NMGSessionUnity.nmg_session_resetSession");
        player.play("NMGSessionUnity.nmg_session_signIn 10");
        player.play("NMGReviewUnity.nmg_review_show 11");
        player.play("tap nm_gamereview_market");
        ReviewApi.rewards.put(NMGSessionUnity.nmg_session_getPlayerId(), "GR-other");
        player.play("result CANCELED");
        assertEquals(List.of(2), states(player));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ErrorReviewDialog);
    }
}
