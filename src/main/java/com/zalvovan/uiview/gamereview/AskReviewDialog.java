/*
 * Shows a dialog asking the player to rate the game, filling a layout looked up by resource name
 * with the text and background held in a GameReview.ReviewInformation. The caller sets the review
 * information and pin ID before the dialog is created, since onCreate reads them once to build the
 * background, title, description and three buttons. Text sizes come from a shared routine that
 * measures each line with the view's paint and shrinks toward a small size when text is too wide
 * or has too many lines. The first click on market, opinion or later sets a flag the caller can
 * read, and later or back press raises the stored review status up to 2.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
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
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AskReviewDialog extends GameReviewBaseDialog {

    private static final String TAG = AskReviewDialog.class.getName();

    /**
     * Game key used with reviewInfo.version to read and write the review status on a later press
     * or back press.
     */
    private String				pinId;
    /**
     * Click flags: at most one is set per dialog, because each click handler does nothing once any
     * of them is true. The market flag stays false if no app can open the market URL, even though
     * the dialog still closes.
     */
    private boolean				isUserClickMarket	= false;
    private boolean				isUserClickReview	= false;
    private boolean				isUserClickLater	= false;
    /**
     * Held for resources and for starting the market screen; cleared in dismiss.
     */
    private Activity 			activity;
    /**
     * Supplies all texts, the locale, the market URL and the version. It is read in onCreate,
     * which runs when the dialog is first shown, so it must be set before then; if it is null, the
     * layout defaults stay in place.
     */
    private GameReview.ReviewInformation reviewInfo;

    /**
     * Constructor
     *
     * @param activity : current Activity
     * @param theme : style
     * @param oriConfig : GameReviewViewConfiguration
     */
    public AskReviewDialog(Activity activity, int theme, GameReviewViewConfiguration oriConfig) {
        super(activity, theme, oriConfig);
        this.activity = activity;
    }

	/**
	 * Get result for that user select Market Button.
	 * @return result for that user select Market Button.
	 */
	public boolean getIsUserClickMarket() {
		return isUserClickMarket;
	}

	/**
	 * Get result for that user select Later Button.
	 * @return result for that user select Later Button.
	 */
	public boolean getIsUserClickLater() {
		return isUserClickLater;
	}

	/**
	 * Get result for that user select Feedback Button.
	 * @return result for that user select Feedback Button.
	 */
	public boolean getIsUserClickReview() {
		return isUserClickReview;
	}


    /**
     * Set review information
     *
     * @param reviewInfo : review information
     */
    public void setReviewInformation(GameReview.ReviewInformation reviewInfo) {
        this.reviewInfo = reviewInfo;
    }

    /**
     * Set pin ID for control show
     *
     * @param pinId : unique id per game
     */
    public void setPinId(String pinId) {
        this.pinId = pinId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is found by name at runtime, so each init method checks its view for null and
        // only logs when the layout lacks it.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));

        // Each init step is independent: a missing view or field stops only that step.
        this.initRoundLayout();
        this.initImageView();
        this.initTitleView();
        this.initDescriptionView();
        this.initButtons();
    }

    /**
     * Initialize round layout
     */
    private void initRoundLayout() {
        View roundLayoutView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if(roundLayoutView == null) {
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
        }
    }

    /**
     * Initialize background image
     */
    private void initImageView() {

        ImageView bgImg = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
        if(bgImg == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.bgImgUrl)) {
            Log.d(TAG, "reviewInfo or bgImgUrl is null.");
            return;
        }

        // The bitmap must already be loaded into reviewInfo. Only the URL's presence is checked
        // here, and nothing is fetched.
        if (reviewInfo.bgImgBitmap != null) {
            bgImg.setImageBitmap(reviewInfo.bgImgBitmap);
        }
    }

    /**
     * Initialize title
     */
    private void initTitleView() {
        final Context context = activity.getApplicationContext();

        TextView textTitleView = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if(textTitleView == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.title)) {
            Log.d(TAG, "reviewInfo or title is null");
            return;
        }

        // -1 means no size could be computed, and the view then keeps its layout size.
        float properTextSize = getProperTitleTextSize(textTitleView, reviewInfo.title);
        if (properTextSize != -1f) {
            textTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, properTextSize);
        }

        // Only the segment before the first _ or - is compared, so ar_SA, ar-EG and ar all match.
        // On a match the title sticks to the bottom right, using the right margin from resources
        // in place of a left margin.
        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            String replaceLocale = locale.replace("_", "-");
            String[] splitLocale = replaceLocale.split("-");
            String country = splitLocale[0];

            if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ar")) {
                float marginRightPx = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) textTitleView.getLayoutParams();
                param.leftMargin = 0;
                param.rightMargin = (int) marginRightPx;
                param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                textTitleView.setLayoutParams(param);
                textTitleView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }
        }

        // Titles carry line breaks as the two characters backslash and n. These become real line
        // separators, matching the split that the sizing step used.
        String title = reviewInfo.title.replace("\\n", System.getProperty("line.separator"));
        title = title.trim();
        textTitleView.setText(title);
    }

    protected float getProperTitleTextSize(TextView textView, String text) {
        Context context = activity.getApplicationContext();
        Resources res = context.getResources();

        // Limits come from the title width resource and the default and small size resources, plus
        // 3 lines; at or beyond 3 lines the small size is used.
        float widthPx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_title_width);
        float defaultTextSizePx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_title_size_default);
        float smallTextSizePx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_title_size_small);
        int lineLimit = 3;
        return getProperTextSize(textView, text, widthPx, defaultTextSizePx, smallTextSizePx, lineLimit);
    }

    /**
     * Initialize description
     */
    private void initDescriptionView() {
        final Context context = activity.getApplicationContext();

        TextView descriptionView = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if(descriptionView == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.description)) {
            Log.d(TAG, "reviewInfo or description is null");
            return;
        }

        float properTextSize = getProperDescriptionTextSize(descriptionView, reviewInfo.description);
        if (properTextSize != -1f) {
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, properTextSize);
        }

        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            String replaceLocale = locale.replace("_", "-");
            String[] splitLocale = replaceLocale.split("-");
            String country = splitLocale[0];

            // Same locale rule as the title, but only right alignment is added, with no bottom
            // rule.
            if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ar")) {
                float marginRightPx = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
                param.leftMargin = 0;
                param.rightMargin = (int) marginRightPx;
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                descriptionView.setLayoutParams(param);
                descriptionView.setGravity(Gravity.RIGHT);
            }
        }

        String description = reviewInfo.description.replace("\\n", System.getProperty("line.separator"));
        description = description.trim();
        descriptionView.setText(description);
    }

    protected float getProperDescriptionTextSize(TextView textView, String text) {
        Context context = activity.getApplicationContext();
        Resources res = context.getResources();

        float widthPx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_description_width);
        float defaultTextSizePx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_description_size_default);
        float smallTextSizePx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_description_size_small);
        // Descriptions switch to the small size at 4 lines.
        int lineLimit = 4;
        return getProperTextSize(textView, text, widthPx, defaultTextSizePx, smallTextSizePx, lineLimit);
    }

    /**
     * Initialize buttons
     */
    private void initButtons() {
        final Context context = activity.getApplicationContext();

        LinearLayout askViewGroup = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));

        if(askViewGroup == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        askViewGroup.setVisibility(View.VISIBLE);

        // find confirm button and hide it
        Button confirmButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if(confirmButton == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        // This dialog shows the ask buttons, so the shared layout's single confirm button is
        // hidden.
        confirmButton.setVisibility(View.GONE);

        // find market button and set click callback function
        Button marketButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_market"));
        // A missing button returns early, so any buttons after it get neither a listener nor text.
        if(marketButton == null) {
            Log.w(TAG, "nm_gamereview_market is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "User Clicked : market Button");
                // only the first click on any button is handled
                if(!isUserClickMarket && !isUserClickReview && !isUserClickLater) {
                    // When no activity can handle the market URL, the flag stays false, but
                    // clickReviewButton(1) is still called and the dialog still dismisses.
                    if (Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl));
                        // Started through the host activity, so that activity, not the dialog,
                        // receives the result.
                        activity.startActivityForResult(intent, 40407);
                        isUserClickMarket = true;
                    } else {
                        Log.i(TAG, "Market url not supported : " + reviewInfo.marketUrl);
                    }

                    GameReviewLog.clickReviewButton(1);
                    dismiss();
                } else {
                    Log.i(TAG, "Processing now... You already touch the button.");
                }
            }
        });

        // find review button and set click callback function
        Button reviewButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_opinion"));
        if(reviewButton == null) {
            Log.w(TAG, "nm_gamereview_opinion is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "User clicked : opinion Button");
                // only the first click on any button is handled
                if(!isUserClickMarket && !isUserClickReview && !isUserClickLater) {

                    // Opinion only sets its flag; what follows is up to the caller reading
                    // getIsUserClickReview.
                    isUserClickReview = true;
                    GameReviewLog.clickReviewButton(2);
                    dismiss();
                } else {
                    Log.i(TAG, "Processing now... You already touch the button.");
                }
            }
        });

        // find later button and set click callback function
        Button lateButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_later"));
        if(lateButton == null) {
            Log.w(TAG, "nm_gamereview_later is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        lateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "User Clicked : later Button");
                // only the first click on any button is handled
                if(isUserClickMarket || isUserClickReview || isUserClickLater) {
                    Log.i(TAG, "Processing now... You already touch the button.");
                    return;
                }

                if (activity == null) {
                    Log.e(TAG, "activity is null");
                } else {
                    // Each later press moves the stored status one step, capped at 2: 0 becomes 1,
                    // 1 becomes 2, and 2 stays 2. The key includes reviewInfo.version, so a
                    // version of 0 shares the unversioned key.
                    int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
                    if (reviewStatus < 2) {
                        reviewStatus++;
                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, reviewStatus);
                    }
                }

                isUserClickLater = true;
                GameReviewLog.clickReviewButton(3);
                dismiss();
            }
        });

		// The listeners are already set; without review information, only the button texts and
		// sizes are left as in the layout.
		if (reviewInfo == null) {
			Log.d(TAG, "reviewInfo is null");
			return;
		}

        /////////////////////////// Set ask button text size ///////////////////////////
        List<Button> buttons = new ArrayList<>();
        buttons.add(marketButton);
        buttons.add(reviewButton);
        buttons.add(lateButton);

        // Missing texts become empty strings, which count as zero lines and add no width.
        String buttonMarket = TextUtils.isEmpty(reviewInfo.buttonMarket) ? "" : reviewInfo.buttonMarket;
        String buttonOpinion = TextUtils.isEmpty(reviewInfo.buttonOpinion) ? "" : reviewInfo.buttonOpinion;
        String buttonLater = TextUtils.isEmpty(reviewInfo.buttonLater1) ? "" : reviewInfo.buttonLater1;
        List<String> buttonTexts = new ArrayList<>();
        buttonTexts.add(buttonMarket);
        buttonTexts.add(buttonOpinion);
        buttonTexts.add(buttonLater);
        float properButtonTextSize = getProperButtonTextSize(buttons, buttonTexts);
        /////////////////////////// Set ask button text size ///////////////////////////

		/////////////////////////// Set market ///////////////////////////
		String market = buttonMarket.replace("\\n", System.getProperty("line.separator"));
		market = market.trim();
		if (properButtonTextSize != -1f) {
			marketButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, properButtonTextSize);
		}
		marketButton.setText(market);
		/////////////////////////// Set market ///////////////////////////

		/////////////////////////// Set opinion ///////////////////////////
		String opinion = buttonOpinion.replace("\\n", System.getProperty("line.separator"));
		opinion = opinion.trim();
		if (properButtonTextSize != -1f) {
			reviewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, properButtonTextSize);
		}
		reviewButton.setText(opinion);
		/////////////////////////// Set opinion ///////////////////////////

		/////////////////////////// Set later ///////////////////////////
		String later = buttonLater.replace("\\n", System.getProperty("line.separator"));
		later = later.trim();
		if (properButtonTextSize != -1f) {
			lateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, properButtonTextSize);
		}
		lateButton.setText(later);
		/////////////////////////// Set later ///////////////////////////

	}

    protected float getProperButtonTextSize(List<Button> buttons, List<String> buttonTexts) {
        Context context = activity.getApplicationContext();
        Resources res = context.getResources();

        // Each button gets a third of the dialog width minus padding on both sides. For example, a
        // 900 px dialog with 20 px padding leaves 300 - 40 = 260 px per button.
        float actionViewWidthPx = res.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width")) / 3f;
        float actionViewPaddingPx = res.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_ask_button_padding"));
        float widthLimitPx = actionViewWidthPx - (actionViewPaddingPx * 2f);
        float maxTextWidthPx = 0f;
        int maxLineCount = 0;

        // The widest line and the largest line count across all buttons drive one size. If every
        // text is empty, the width stays 0 and the line count 0, which yields the default size.
        for (int index = 0; index < buttons.size(); index++) {
            String[] lineSplitText = splitLine(buttonTexts.get(index));
            maxTextWidthPx = Math.max(maxTextWidthPx, getTextMaxWidthPx(buttons.get(index), lineSplitText));
            maxLineCount = Math.max(maxLineCount, lineSplitText.length);
        }

        float defaultTextSizePx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_ask_size_default);
        float smallTextSizePx = res.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_ask_size_small);
        // Button text switches to the small size at 2 lines.
        int lineLimit = 2;
        return getProperTextSizePx(widthLimitPx, maxTextWidthPx, maxLineCount, defaultTextSizePx, smallTextSizePx, lineLimit);
    }

    /**
     * Returns -1 for a null view or empty text. Otherwise it measures the widest line and hands
     * off to getProperTextSizePx.
     */
    private float getProperTextSize(TextView textView, String text, float widthLimitPx,
            float defaultTextSizePx, float smallTextSizePx, int lineLimit) {
        if (textView == null || TextUtils.isEmpty(text)) {
            Log.d(TAG, "textView is null or text is empty\ntextView : " + textView + ", text : " + text);
            return -1f;
        }

        String[] lineSplitText = splitLine(text);
        float textMaxWidthPx = getTextMaxWidthPx(textView, lineSplitText);
        if (textMaxWidthPx == -1f) {
            return -1f;
        }

        return getProperTextSizePx(widthLimitPx, textMaxWidthPx, lineSplitText.length,
                defaultTextSizePx, smallTextSizePx, lineLimit);
    }

    /**
     * Picks a size from the text width and line count. Text that fits keeps the default size
     * unless it reaches lineLimit lines, in which case it gets the small size. Text that overflows
     * is scaled by widthLimit/textWidth, treating measured width as proportional to size. Example
     * with limit 300, default 40 and small 30: a width of 400 gives 300*40/400 = 30, and a width
     * of 500 gives 24. When lineLimit is reached, a ratio above 30, such as 34 from a width of
     * 350, is cut to 30.
     */
    private float getProperTextSizePx(float widthLimitPx, float textWidthPx, int textLineCount,
            float defaultTextSizePx, float smallTextSizePx, int lineLimit) {
        Log.v(TAG, "widthLimitPx : " + widthLimitPx
                + ", textWidth : " + textWidthPx
                + ", textLineCount : " + textLineCount
                + ", defaultTextSizePx : " + defaultTextSizePx
                + ", smallTextSizePx : " + smallTextSizePx
                + ", lineLimit : " + lineLimit);
        float resultPx = defaultTextSizePx; // default text size

        if (textWidthPx <= widthLimitPx) { // textWidth <= widthLimitPx
            if (textLineCount >= lineLimit) {
                Log.v(TAG, "textWidth <= widthLimitPx && textLineCount >= lineLimit");
                resultPx = smallTextSizePx;
            } else {
                Log.v(TAG, "textWidth <= widthLimitPx && textLineCount < lineLimit");
            }
        } else { // textWidth > widthLimitPx
            float ratioTextSizePx = widthLimitPx * defaultTextSizePx / textWidthPx;
            Log.v(TAG, "ratioSize : " + ratioTextSizePx);
            if (textLineCount >= lineLimit) {
                if (ratioTextSizePx > smallTextSizePx) {
                    Log.v(TAG, "ratioTextSizePx > smallTextSizePx");
                    resultPx = smallTextSizePx;
                } else {
                    resultPx = ratioTextSizePx;
                }
            } else {
                if (ratioTextSizePx > defaultTextSizePx) {
                    Log.v(TAG, "ratioTextSizePx > defaultTextSizePx");
                    resultPx = smallTextSizePx;
                } else {
                    resultPx = ratioTextSizePx;
                }
            }
        }
        Log.v(TAG, "resultPx : " + resultPx);
        return resultPx;
    }

    /**
     * Splits on the two characters backslash and n, the same marker the init methods later turn
     * into line breaks; empty or null text gives an empty array.
     */
    private String[] splitLine(String text) {
        String[] result;
        if (TextUtils.isEmpty(text)) {
            result = new String[0];
        } else {
            result = text.split("\\\\n");
        }
        return result;
    }

    /**
     * Measures each line with the view's current paint, so the result depends on the view's text
     * size at that moment. Returns -1 when there is nothing to measure.
     */
    private float getTextMaxWidthPx(TextView textView, String[] lineSplitText) {
        if (textView == null || lineSplitText == null || lineSplitText.length == 0) {
            Log.d(TAG, "textView is null or lineSplitText is empty\ntextView : " + textView + ", lineSplitText : " + lineSplitText);
            return -1f;
        }

        float result = 0;
        TextPaint paint = textView.getPaint();
        for (String line : lineSplitText) {
            result = Math.max(result, paint.measureText(line));
        }
        return result;
    }

    @Override
    public void dismiss() {
        // Drops the activity reference when the dialog closes.
        this.activity = null;
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // A back press counts like later, raising the stored status by one up to 2. It sets no
        // click flag, so all three getters stay false.
        int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
        if (reviewStatus < 2) {
            reviewStatus++;
            GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, reviewStatus);
        }
        super.onBackPressed();
    }
}
