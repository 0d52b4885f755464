/*
 * Shows the game-review reward message as a dialog built from the "nm_gamereview_view" layout.
 * onCreate inflates the layout, then fills the background image, title, description and confirm
 * button from the ReviewInformation given to the constructor. Each step looks up its view by
 * resource name; if the view is absent it logs a warning and skips, and if its text is empty it
 * returns early, leaving the layout's own content. The three text steps share one sizing scheme:
 * split into lines, measure the widest line with the view's current paint, then pick a fixed size
 * or shrink to fit.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.util.Utils;

public class RewardReviewDialog extends GameReviewBaseDialog {
    private static final String TAG = RewardReviewDialog.class.getName();
    /**
     * Used for every resource lookup in onCreate and cleared in dismiss, so onCreate must run
     * before the dialog is dismissed.
     */
    private Activity activity;
    GameReview.ReviewInformation reviewInfo;

    public RewardReviewDialog(Activity activity, int theme, GameReview.ReviewInformation reviewInfo) {
        super(activity, theme);
        this.activity = activity;
        this.reviewInfo = reviewInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));

        initRoundLayout();
        initImageView();
        initTitleView();
        initDescriptionView();
        initButtons();
    }

    /**
     * Only checks that the rounded container exists; nothing on it is changed.
     */
    private void initRoundLayout() {
        View roundLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if (roundLayout == null)
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
    }

    private void initImageView() {
        ImageView imageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
        if (imageView == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // A null bitmap leaves whatever image the layout declares.
        if (reviewInfo.bgImgBitmap != null) {
            imageView.setImageBitmap(reviewInfo.bgImgBitmap);
        }
    }

    private void initTitleView() {
        Context context = activity.getApplicationContext();
        TextView titleView = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if (titleView == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (TextUtils.isEmpty(reviewInfo.rewardTitle)) {
            Log.d(TAG, "rewardTitle is null");
            return;
        }
        
        // The regex "\\\\n" matches a backslash followed by 'n' as two characters, not a real line
        // break, so text holding that marker twice gives three lines.
        String[] lines = reviewInfo.rewardTitle.split("\\\\n");
        TextPaint paint = titleView.getPaint();
        // Widths are measured at the layout's current text size. Because width scales linearly
        // with text size, maxWidth / saveMaxWidth is the factor that makes the widest line fit
        // exactly.
        float maxWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_width"));
        float saveMaxWidth = 0.0f;
        float tempWidth = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            tempWidth = paint.measureText(lines[i]);
            if (saveMaxWidth < tempWidth) {
                saveMaxWidth = tempWidth;
            }
        }

        float textSize = 0.0f;
        // When every line fits, one or two lines get 28dp and three or more get 18dp.
        if (saveMaxWidth <= maxWidth) {
            if (lines.length < 3)
                textSize = Utils.dpToPixel(28, context);
            else
                textSize = Utils.dpToPixel(18, context);
        } else {
            // Example: a 60px current size, a 300px limit and a 400px widest line give 45px. With
            // exactly three lines the result is further capped at 18dp.
            textSize = titleView.getTextSize() * maxWidth / saveMaxWidth;

            if (lines.length == 3) {
                float calcTextSize = Utils.dpToPixel(18, context);
                if (calcTextSize < textSize) {
                    textSize = calcTextSize;
                }
            }
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Only the language part counts, so "ar_SA" and "ar-SA" both reduce to "ar". That moves
        // the title to the bottom right, using the right margin from resources in place of the
        // left margin. The cast assumes the title's parent is a RelativeLayout.
        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.replace("_", "-");
            String[] split = locale.split("-");    // lang
            if (!TextUtils.isEmpty(split[0])) {
                if (split[0].equalsIgnoreCase("ar")) {
                    float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
                    lp.leftMargin = 0;
                    lp.rightMargin = (int)marginRight;

                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    titleView.setLayoutParams(lp);
                    
                    titleView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                }
            }
        }

        // Turns the same two-character markers into real line separators. trim then drops leading
        // or trailing breaks.
        String title = reviewInfo.rewardTitle.replace("\\n", System.getProperty("line.separator"));
        titleView.setText(title.trim());
    }

    private void initDescriptionView() {
        Context context = activity.getApplicationContext();
        TextView descriptionView = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if (descriptionView == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (TextUtils.isEmpty(reviewInfo.rewardDesc)) {
            Log.d(TAG, "rewardDesc is null");
            return;
        }

        String[] lines = reviewInfo.rewardDesc.split("\\\\n");
        TextPaint paint = descriptionView.getPaint();
        float maxWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_width"));
        float saveMaxWidth = 0.0f;
        float tempWidth = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            tempWidth = paint.measureText(lines[i]);
            if (saveMaxWidth < tempWidth) {
                saveMaxWidth = tempWidth;
            }
        }

        float textSize = 0.0f;
        // Same scheme as the title, with other limits: up to three fitting lines get 18dp, four or
        // more get 12dp, and the 12dp cap on overflow applies only with exactly four lines.
        if (saveMaxWidth <= maxWidth) {
            if (lines.length < 4)
                textSize = Utils.dpToPixel(18, context);
            else
                textSize = Utils.dpToPixel(12, context);
        } else {
            textSize = descriptionView.getTextSize() * maxWidth / saveMaxWidth;

            if (lines.length == 4) {
                float calcTextSize = Utils.dpToPixel(12, context);
                if (calcTextSize < textSize) {
                    textSize = calcTextSize;
                }
            }
        }

        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.replace("_", "-");
            String[] split = locale.split("-");
            if (!TextUtils.isEmpty(split[0])) {
                // For "ar" the description is aligned right, but unlike the title it gets no
                // bottom rule.
                if (split[0].equalsIgnoreCase("ar")) {
                    float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)descriptionView.getLayoutParams();
                    lp.leftMargin = 0;
                    lp.rightMargin = (int)marginRight;
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    descriptionView.setLayoutParams(lp);
                    
                    descriptionView.setGravity(Gravity.RIGHT);
                }
            }
        }

        String description = reviewInfo.rewardDesc.replace("\\n", System.getProperty("line.separator"));
        descriptionView.setText(description.trim());
    }

    private void initButtons() {
        Context context = activity.getApplicationContext();
        LinearLayout askButtons = (LinearLayout)findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        if (askButtons == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        // The ask-button row is hidden, so only the single confirm button shows in this reward
        // view.
        askButtons.setVisibility(View.GONE);

        Button confirm = (Button)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        
        if (confirm == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
        } else {
            confirm.setVisibility(View.VISIBLE);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A cancel listener on the dialog is notified through cancel, and dismiss also
                    // clears the activity reference.
                    RewardReviewDialog.this.cancel();
                    RewardReviewDialog.this.dismiss();
                }
            });

            // With no label, the button keeps the layout's text and default size, because the
            // return skips the sizing below.
            if (TextUtils.isEmpty(reviewInfo.buttonClose)) {
                Log.d(TAG, "buttonClose is null");
                return;
            }

            // This pattern is an escaped real newline, so it splits on actual line-break
            // characters. The replace below handles the two-character backslash-n marker
            // separately.
            String[] lines = reviewInfo.buttonClose.split("\\\n");
            TextPaint paint = confirm.getPaint();
            float maxWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width"));
            float saveMaxWidth = 0.0f;
            float tempWidth = 0.0f;
            for (int i = 0; i < lines.length; i++) {
                tempWidth = paint.measureText(lines[i]);
                if (saveMaxWidth < tempWidth) {
                    saveMaxWidth = tempWidth;
                }
            }

            float textSize = 0.0f;
            if (saveMaxWidth <= maxWidth) {
                if (lines.length < 2)
                    textSize = Utils.dpToPixel(21, context);
                else
                    textSize = Utils.dpToPixel(18, context);
            } else {
                textSize = confirm.getTextSize() * maxWidth / saveMaxWidth;

                if (lines.length == 4) {
                    float calcTextSize = Utils.dpToPixel(18, context);
                    if (calcTextSize < textSize) {
                        textSize = calcTextSize;
                    }
                }
            }

            String buttonClose = reviewInfo.buttonClose.replace("\\n", System.getProperty("line.separator")).trim();
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            confirm.setText(buttonClose);
        }
    }

    @Override
    public void dismiss() {
        // Dropping the reference lets the activity be released while this object lives on. Every
        // init method dereferences this field, so none may run after this.
        activity = null;
        super.dismiss();
    }
}
