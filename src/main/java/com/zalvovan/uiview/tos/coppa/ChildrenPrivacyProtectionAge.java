/*
 * A full-screen age-gate dialog asks for a birth date through the platform date picker, works out
 * the completed years of age, and tells a listener whether that age reaches a given adult
 * threshold. onCreate builds the views and may preset a birth date from the session. Tapping the
 * date text opens a DatePickerDialog whose result updates selectedAge and selectedDate and
 * refreshes the views through selectAfter. Tapping the button, once a date exists, reports the
 * result and dismisses. Both dialogs copy the host activity's system bar visibility, and callers
 * drive rebuild, hide and reshow through onConfigurationChanged, onBackground and onForeground.
 */
package com.zalvovan.uiview.tos.coppa;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.tos.TosUtil;
import com.zalvovan.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Pair;

public class ChildrenPrivacyProtectionAge extends Dialog {
    static private final String TAG = ChildrenPrivacyProtectionAge.class.getName();

    private Activity activity;
    private int adultAge = 0;   // 성인 기준 나이
    private Listener listener;  // 성인 여부에 대한 결과를 전달한다.
    /**
     * -1 means no date has been picked or preset yet, and the button's click handler ignores taps
     * while it holds that value; dismiss sets it to 0.
     */
    private int selectedAge = -1;   // 선택한 사용자의 나이
    private Date selectedDate = null;   // 선택한 날짜
    /**
     * Holds the picker from just before it is shown until its dismiss listener clears it, so
     * onBackground and onForeground can hide and reshow a picker that is still open.
     */
    private DatePickerDialog dateDialog = null;
    /**
     * Read once from the activity window in the constructor, then reapplied when this dialog
     * regains focus and when the picker is shown.
     */
    private final Pair<Boolean, Boolean> activitySystemBarsVisibility;
    /**
     * Bound to the main looper so the delayed reshow in onForeground runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onClosed(boolean adult);   // 결과 반환
    }

    public ChildrenPrivacyProtectionAge(Activity activity, int adultAge, int theme, Listener listener) {
        super(activity, theme);

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before any content is set, and setContentView only runs
            // later in onCreate through initViews.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Activity 의 SystemBar(Status/Navigation) 를 확인하여 Dialog 에도 동일하게 적용한다.
        activitySystemBarsVisibility = TosUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow());
        if (window != null) {
            TosUtil.INSTANCE.setSystemBarsVisibility(window, activitySystemBarsVisibility);
        }

        // Android P 버전 이상인 경우에는 DisplayCutout 설정을 적용한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (layoutParams != null) {
                    // Activity 의 layoutInDisplayCutoutMode 값과 동일하게 설정한다.
                    Window activityWindow = activity.getWindow();
                    if (activityWindow != null) {
                        // Copies the activity's cutout mode so the dialog lays out around a
                        // display cutout the same way the activity does.
                        layoutParams.layoutInDisplayCutoutMode = activityWindow.getAttributes().layoutInDisplayCutoutMode;
                    }
                }
                // Edits to the LayoutParams object only take effect once they are set back on the
                // window.
                window.setAttributes(layoutParams);
            }
        }

        this.activity = activity;
        this.adultAge = adultAge;
        this.listener = listener;
    }

    /**
     * Dialog has no such callback, so the owner must call this. initViews calls setContentView
     * again, which brings back the disabled button, so any earlier selection is applied again
     * afterwards.
     */
    public void onConfigurationChanged() {
        initViews();

        // 이미 날짜를 선택한 후에 화면 방향이 바뀌었다면 다시 적용한다.
        selectAfter();
    }

    /**
     * Does nothing until a date exists. Otherwise it turns the line and the button to the
     * highlight colour, shows the date in the locale's short format and reveals the small text
     * view.
     */
    private void selectAfter() {
        if (selectedDate == null)
            return;

        // 완료 버튼을 활성화한다.
        int color = Color.parseColor("#fd5338");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(color);
        ((TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text")))
                .setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate));
        ((Button)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"))).setBackgroundColor(color);
        ((TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text_small"))).setVisibility(View.VISIBLE);
    }

    private void initViews() {
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_age"));

        // 완료 버튼을 비활성화 한다.
        int color = Color.parseColor("#d7d6d6");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(color);
        Button button = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"));
        button.setBackgroundColor(color);


        // 완료 이벤트를 설정한다.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 날짜를 선택하지 않았다면 닫지 않는다.
                if (selectedAge == -1)
                    return;

                boolean isAdult = false;
                // The threshold is inclusive: with adultAge 14, a selectedAge of 14 gives true and
                // 13 gives false.
                if (selectedAge >= adultAge)
                    isAdult = true;

                Log.v(TAG, String.format(Locale.US, "selectedAge(%d) adultAge(%d), adult(%b)", selectedAge, adultAge, isAdult));
                // The listener has to be called before dismiss, because dismiss sets listener to
                // null.
                listener.onClosed(isAdult);
                dismiss();
            }
        });

        // 날짜 선택에 관련된 이벤트를 설정한다.
        TextView selectDate = ((TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text")));
        selectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 날짜 선택 Popup 및 날짜 선택에 따른 이벤트를 설정한다.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                final DatePickerDialog dialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // 선택한 날짜를 통해 기준 연령과 비교한다.
                                selectedAge = getAge(year, monthOfYear, dayOfMonth);
                                Log.v(TAG, "selectedAge : " + selectedAge);

                                Calendar selection = Calendar.getInstance();
                                // The month is zero-based in both the picker callback and
                                // Calendar, so it passes through unchanged. The time-of-day fields
                                // keep the current time, which is harmless because selectedDate is
                                // only formatted as a date.
                                selection.set(year, monthOfYear, dayOfMonth);
                                selectedDate = selection.getTime();
                                Log.v(TAG, "selectedDate : " + selectedDate);
                                selectAfter();

                                // 포커스 관련 Flag 를 해제한다.
                                if (getWindow() != null) {
                                    // getWindow here resolves to the enclosing age dialog, not the
                                    // picker.
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                }
                            }
                        }, year, month, day
                );

                // DatePicker Dialog 의 Dismiss 가 발생하면, 내부 참조를 null 처리한다.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing this stops onForeground from showing a picker that has already
                        // been closed.
                        dateDialog = null;
                    }
                });

                // Looks up the platform's internal year header view by name, and the name differs
                // by API level. Clicking it opens the year list first. If the lookup or
                // findViewById finds nothing, view is null and this step is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int viewId = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        viewId = Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android");
                    } else {
                        viewId = Resources.getSystem().getIdentifier("date_picker_year", "id", "android");
                    }

                    View view = dialog.getDatePicker().findViewById(viewId);
                    if (view != null)
                        view.performClick();
                }

                DatePicker datePicker = dialog.getDatePicker();
                // Capping the range at today rules out future birth dates, so a date picked here
                // never gives a negative age.
                datePicker.setMaxDate(calendar.getTimeInMillis()); // 선택할 수 있는 날짜 범위를 설정한다. ~ 오늘까지 선택할 수 있다.

                // Showing a dialog on a finishing activity can fail because its window token is
                // going away, so the picker is simply not shown then.
                if (!activity.isFinishing()) {
                    // Dialog 를 표시할 Window 를 가져온다.
                    final Window dialogWindow = dialog.getWindow();
                    if (dialogWindow == null) {
                        Log.e(TAG, "dialogWindow is null");
                        return;
                    }

                    // Dialog 가 포커스를 받지 않도록 한다.
                    // 팝업 표시 후 clearFlags 를 통해 본 설정을 해제한다.
                    dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    // Dialog 가 표시되면, Activity 의 SystemBar 를 적용하고, Focus 관련 LayoutParams 설정을 해제한다.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // DatePicker Dialog 의 Navigation Bar 를 Activity 의 SystemBar 설정과 같게 설정하기 위해서 적용한다.
                            TosUtil.INSTANCE.setSystemBarsVisibility(dialogWindow, activitySystemBarsVisibility);

                            // addFlags 를 통해 LayoutParams 에 적용되었던 Flag 를 해제한다.
                            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        }
                    });

                    // DatePicker Dialog 에 대한 참조를 저장한다.(Show)
                    dateDialog = dialog;
                    dialog.show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // initViews has to run before initDefaultDate, because selectAfter looks up views that
        // only exist after setContentView.
        initViews();
        initDefaultDate();
    }

    private void initDefaultDate() {
        // An empty or null value leaves the dialog without a preset, so the button stays inactive
        // until the user picks a date.
        String defaultDate = SessionImpl.getInstance().getUrl("coppaDefaultDate");

        Log.d(TAG, "coppaDefaultDate : " + defaultDate);
        if (TextUtils.isEmpty(defaultDate)) {
            Log.d(TAG, "coppaDefaultDate is empty");
            return;
        }

        Calendar defaultCalendar = null;
        try {
            // Expects the yyyy/MM/dd form. A string that cannot be parsed is logged, and the
            // method returns with nothing changed.
            Date date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).parse(defaultDate);
            if (date != null) {
                defaultCalendar = Calendar.getInstance();
                defaultCalendar.setTime(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (defaultCalendar == null) {
            Log.d(TAG, "Date parsing failed");
            return;
        }

        selectedDate = defaultCalendar.getTime();
        selectedAge = getAge(defaultCalendar.get(Calendar.YEAR),
                defaultCalendar.get(Calendar.MONTH),
                defaultCalendar.get(Calendar.DAY_OF_MONTH)
        );

        selectAfter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs, for example, once the picker closes and focus returns, which puts the activity's
        // bar visibility back on this dialog.
        if (hasFocus) {
            TosUtil.INSTANCE.setSystemBarsVisibility(getWindow(), activitySystemBarsVisibility);
        }
    }

    /**
     * 선택한 날짜를 통해 만 나이를 계산한다.
     */
    private int getAge(int birthYear, int birthMonth, int dayOfMonth) {
        // Subtracts one year when this year's birthday has not come yet. Month and day are packed
        // as month*100+day, and day never exceeds 31, so the numbers sort in calendar order.
        // Example: today is month index 5, day 10, giving 510, and the birthday is month index 5,
        // day 20, giving 520. A year difference of 14 drops to 13.
        int age = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // 1) 나이 계산
        age = year - birthYear;

        // 2) 월에 100을 곱해 일보다 높게 만든 값으로 오늘 날짜를 표현한다.
        int todayMonthDay = (month * 100) + day;

        // 생일도 같은 방식으로 표현한다.
        int birthMonthDay = (birthMonth * 100) + dayOfMonth;

        // 3) 올해 생일이 아직 지나지 않았다면 한 살을 뺀다.
        if(todayMonthDay < birthMonthDay) {
            // For a birthday on Feb 29 the key is 129. In a non-leap year, Feb 28 gives 128, which
            // is less, so the age is not counted yet; Mar 1 gives 201, so it is counted.
            age--;
        }

        return age;
    }

    /**
     * Drops the references to the activity and the listener. After this, methods that touch
     * activity, such as onConfigurationChanged, must not be called.
     */
    @Override
    public void dismiss() {
        // 불필요한 항목을 초기화 하고, Dismiss 처리한다.
        activity = null;
        listener = null;
        adultAge = 0;
        selectedAge = 0;

        super.dismiss();
    }

    /**
     * Handler 에 등록되어 있는 Message 를 제거하고, Dialog 를 다시 표시한다.
     */
    public void onForeground() {
        // Removing pending posts first means repeated calls within the 300 ms delay lead to a
        // single reshow.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show();

                // Shown after this dialog so the picker ends up on top of it.
                if (dateDialog != null) {
                    dateDialog.show();
                }
            }
        }, 300);
    }

    /**
     * 표시중이던 Dialog 를 숨긴다.
     */
    public void onBackground() {
        // hide keeps both dialogs alive instead of dismissing them, so dateDialog stays set and
        // onForeground can show them again.
        if (dateDialog != null) {
            dateDialog.hide();
        }
        hide();
    }
}
