/*
 * Connects GameReview to flat static bridge methods. It shows the review page on the current
 * activity's UI thread and sends every reported review state back through NMGUnityPlayer, tagged
 * with the caller's handler number. View configuration goes in and comes out as JSON strings,
 * built and serialized with GameReviewViewConfiguration.Builder.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewEventListener;
import com.zalvovan.uiview.GameReviewState;
import com.zalvovan.uiview.GameReviewViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGReviewUnity {

    private static final String TAG = NMGReviewUnity.class.getSimpleName();

    public static final String VERSION = "4.8.0.1.1";

    /**
     * Returns the location of GameReview.
     *
     * @return {@link GameReview#GAME_REVIEW}
     */
    public static int nmg_review_getLocation() {
        return GameReview.GAME_REVIEW;
    }

    /**
     * It shows the review page.
     *
     * @param handlerNum Callback {@link GameReviewEventListener}.
     */
    public static void nmg_review_show(final int handlerNum) {
        Log.i(TAG, "nmg_review_show");

        // The work is posted to the current activity's UI thread, so GameReview.show runs there
        // whatever thread the bridge calls from; this method returns before the page is shown.
        NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameReview.show(new GameReviewEventListener() {
                    @Override
                    public void onEvent(GameReviewState gameReviewState) {
                        // Unlike the Push bridge, there is no check for handlerNum 0 here: one
                        // message is sent for each state event, with "state" set to the state's
                        // integer value.
                        NMGMessage message = new NMGMessage(handlerNum);
                        message.put("state", gameReviewState.getValue());
                        NMGUnityPlayer.sendMessage(message);
                    }
                });
            }
        });
    }

    /**
     * Set the ViewConfiguration for the review.
     *
     * @param configuration ViewConfiguration string of a JSONObject format.
     */
    public static void nmg_review_setViewConfiguration(String configuration) {
        Log.i(TAG, "nmg_review_setViewConfiguration  (configuration: " + configuration + ")");

        // If configuration does not parse as a JSON object, this stays null and null is what the
        // builder receives.
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(configuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GameReviewViewConfiguration gameReviewViewConfiguration =
                new GameReviewViewConfiguration.Builder().setJSONObject(jsonObject).build();


        // Takes effect for later review pages; a page already on screen is not touched by this
        // method.
        GameReview.setViewConfiguration(gameReviewViewConfiguration);
    }

    /**
     * Returns default ViewConfiguration as a JSONObject string.
     *
     * @return Returns default ViewConfiguration
     */
    public static String nmg_review_getDefaultValue() {
        // A builder with nothing set produces the default configuration, which is then serialized
        // to a JSON string for the caller.
        String defaultConfiguration = new GameReviewViewConfiguration.Builder()
                .build()
                .toJSONObject()
                .toString();
        Log.i(TAG, "nmg_review_getDefaultValue  (configuration: " + defaultConfiguration + ")");

        return defaultConfiguration;
    }

    /// Private Method
    private static GameReviewViewConfiguration.ImmersiveMode getImmersiveMode(int num) {
        // Maps 0 to NONE, 1 to USE and 2 to NOT_USE; any other value, e.g. 5, goes to the default
        // branch and keeps the initial NONE.
        GameReviewViewConfiguration.ImmersiveMode immersiveMode = GameReviewViewConfiguration.ImmersiveMode.NONE;
        switch (num) {
            case 0:
                immersiveMode = GameReviewViewConfiguration.ImmersiveMode.NONE;
                break;
            case 1:
                immersiveMode = GameReviewViewConfiguration.ImmersiveMode.USE;
                break;
            case 2:
                immersiveMode = GameReviewViewConfiguration.ImmersiveMode.NOT_USE;
                break;
            default:
                break;
        }
        return immersiveMode;
    }
}
