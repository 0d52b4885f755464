/*
 * Shows an error dialog from the nm_gamereview_error layout, with a single button that closes it.
 * onCreate sets the layout, checks that the round layout exists and wires the close button;
 * dismiss clears the activity reference.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

/**
 * This dialog is system error dialog for GameReview data.
 */
public class ErrorReviewDialog extends GameReviewBaseDialog {
    private static final String TAG = ErrorReviewDialog.class.getName();

    private Activity activity;

    public ErrorReviewDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_error"));

        this.initRoundLayout();
        this.initCloseButton();
    }

    /**
     * Initialize round layout
     */
    private void initRoundLayout() {
        View roundLayoutView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_error_round_layout"));
        if(roundLayoutView == null) {
            Log.w(TAG, "nm_gamereview_error_round_layout is not found. nm_gamereview_error.xml is modified?");
        }
    }

    /**
     * Initialize close button
     */
    private void initCloseButton() {
        Button closeButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_error_confirm"));
        if(closeButton == null) {
            Log.w(TAG, "nm_gamereview_error_confirm is not found. nm_gamereview_error.xml is modified?");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel triggers any cancel listener set on the dialog; the following dismiss
                // also clears the activity reference.
                cancel();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        this.activity = null;
        super.dismiss();
    }
}
