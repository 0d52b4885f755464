// The user's side of the SDK's native dialogs for the start and the tests (Robolectric shows them, nobody touches them):
//   tap <id> [n]        taps the (n-th, from 0) view with that resource id (name of the app's R.id, or android:<name>)
//                       in the top dialog that has it; a disabled view cannot be tapped ("disabled")
//   date <yyyy-mm-dd>   picks that date in the showing date picker dialog and confirms it
package com.zalvovan.start;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public final class DialogInput {
    static {
        Player.verbs.putIfAbsent("tap", (player, rest) -> {
            String[] words = rest.trim().split("\\s+");
            return tap(player, words[0], words.length > 1 ? Integer.parseInt(words[1]) : 0);
        });
        Player.verbs.putIfAbsent("date", (player, rest) -> date(rest.trim()));
    }

    private DialogInput() {
    }

    /** Registers the verbs; Player.launch calls it. */
    public static void install() {
    }

    /** Taps the n-th view named id in the topmost showing dialog that has it; gives the view's class name. */
    public static String tap(Player player, String id, int n) {
        String pkg = id.startsWith("android:") ? "android" : player.activity().getPackageName();
        String name = id.startsWith("android:") ? id.substring("android:".length()) : id;
        int resId = player.activity().getResources().getIdentifier(name, "id", pkg);
        if (resId == 0) throw new IllegalArgumentException("no id " + id);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (!dialog.isShowing() || dialog.getWindow() == null) continue;
            List<View> views = new ArrayList<>();
            find(dialog.getWindow().getDecorView(), resId, views);
            if (views.size() > n) {
                View view = views.get(n);
                if (!view.isEnabled()) return "disabled";
                view.performClick();
                return view.getClass().getSimpleName();
            }
        }
        throw new IllegalStateException("no showing dialog has " + id);
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** Picks the date in the top showing date picker dialog and presses its OK button. */
    public static String date(String date) {
        String[] ymd = date.split("-");
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof DatePickerDialog && dialogs.get(i).isShowing()) {
                DatePickerDialog picker = (DatePickerDialog) dialogs.get(i);
                picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return date;
            }
        }
        throw new IllegalStateException("no date picker is showing");
    }
}
