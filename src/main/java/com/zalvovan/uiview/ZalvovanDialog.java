/*
 * A Dialog with no title and a transparent background. When Configuration.IS_CLEAR_FULLSCREEN is
 * true, it switches its window between fullscreen mode and keyboard-resize mode. calculateSize
 * sets fullscreen and registers a layout listener; on each layout, that listener compares the
 * visible frame with the root height. calculateSize runs from onCreate and whenever the owner
 * calls onResume or onConfigurationChanged. Dialog has no such callbacks of its own, so the owner
 * must call them explicitly.
 */
package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

@SuppressWarnings("WeakerAccess")
public class ZalvovanDialog extends Dialog {

  private String TAG = ZalvovanDialog.class.getSimpleName();

  public ZalvovanDialog(Context context) {
    super(context);
  }

  public ZalvovanDialog(Context context, int theme) {
    super(context, Configuration.UIVIEW_DEFAULT_THEME);
  }

  // region - keyboard size
  private void keyboradOn() {
    Window window = this.getWindow();
    if (window == null) {
      Log.e(TAG, "window is null");
      return;
    }
    // FULLSCREEN is cleared first because a fullscreen window is not resized for the soft
    // keyboard, and adjust-resize would otherwise not shrink the dialog.
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  private void keyboardOff() {
    Window window = this.getWindow();
    if (window == null) {
      Log.e(TAG, "window is null");
      return;
    }
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  private void calculateSize() {
    // With the flag off, nothing is set up: the window keeps its current flags and no keyboard
    // tracking happens.
    if (!Configuration.IS_CLEAR_FULLSCREEN) {
      Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
      return;
    }
    Window window = this.getWindow();
    if (window == null) {
      Log.e(TAG, "window is null");
      return;
    }
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    final View decordView = window.getDecorView();
    if (decordView == null) {
      Log.e(TAG, "decordView is null");
      return;
    }
    ViewTreeObserver viewTreeObserver = decordView.getViewTreeObserver();
    if (viewTreeObserver == null) {
      Log.e(TAG, "decordView is null");
      return;
    }
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // 보이는 영역이 화면 높이의 15% 넘게 줄어들면 키보드가 열린 것으로 본다
        Rect r = new Rect();
        decordView.getWindowVisibleDisplayFrame(r);
        int screenHeight = decordView.getRootView().getHeight();
        // Example: a 2000 px root whose visible frame ends at 1400 gives 600, above 300, so
        // keyboradOn runs; a frame ending at 1950 gives 50, so keyboardOff runs.
        int heightDifference = screenHeight - r.bottom;
        if (heightDifference > screenHeight * 0.15) {
          keyboradOn();
        } else {
          keyboardOff();
        }
      }
    };
    try {
      // Throws IllegalStateException once the observer is no longer alive; that case is only
      // printed.
      viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
    } catch (IllegalStateException ex) {
      ex.printStackTrace();
    }

  }

  public void onResume() {
    calculateSize();
  }

  public void onConfigurationChanged() {
    calculateSize();
  }

  // endregion

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content view is set, so this follows
    // super.onCreate directly.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // 다이얼로그 배경을 투명하게 한다
    Window window = getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    calculateSize();
  }
}
