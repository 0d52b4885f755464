// What a person does with the native dialogs, for the start and the tests (Robolectric draws nothing to tap):
//   tap <id name> [n]        taps the (n-th, from 0) view with this id (android:<name> for the framework's ids) in the top
//                            showing dialog that has it; a disabled view cannot be tapped ("disabled")
//   date <yyyy-mm-dd>        picks that date in the showing date picker dialog and confirms it
//   result OK|CANCELED|n     the activity last started for a result (e.g. the store) returns with this code
// install() also puts a store app on the device that opens market:// links, as the Play Store does.
package com.zalvovan.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public final class DialogTaps {
    private static Intent startedForResult;

    static {
        Player.verbs.put("tap", (player, rest) -> {
            String[] words = rest.trim().split("\\s+");
            return tap(player, words[0], words.length > 1 ? Integer.parseInt(words[1]) : 0);
        });
        Player.verbs.putIfAbsent("date", (player, rest) -> date(rest.trim()));
        Player.verbs.putIfAbsent("result", (player, rest) -> result(player, rest.trim()));
    }

    private DialogTaps() {
    }

    /** Registers the verbs and the store app; Player.launch calls it. */
    public static void install() throws Exception {
        startedForResult = null;
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /** Taps the n-th view with this id name in the last showing dialog that has it; gives the id name. */
    public static String tap(Player player, String idName, int n) {
        Activity activity = player.activity();
        boolean framework = idName.startsWith("android:");
        int id = activity.getResources().getIdentifier(framework ? idName.substring(8) : idName, "id", framework ? "android" : activity.getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            List<View> views = new ArrayList<>();
            if (dialog.isShowing() && dialog.getWindow() != null) find(dialog.getWindow().getDecorView(), id, views);
            if (views.size() > n) {
                View view = views.get(n);
                if (!view.isEnabled()) return "disabled";
                view.performClick();
                ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
                if (started != null) startedForResult = started.intent;
                return idName;
            }
        }
        throw new IllegalStateException("no showing dialog has " + idName);
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** Picks the date in the top showing date picker dialog and presses its OK button. */
    static String date(String date) {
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

    /** The activity last started for a result finishes with this result code and no data. */
    static Object result(Player player, String code) {
        int resultCode = code.equals("OK") ? Activity.RESULT_OK : code.equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
        if (startedForResult == null) throw new IllegalStateException("no activity was started for a result");
        shadowOf(player.activity()).receiveResult(startedForResult, resultCode, null);
        startedForResult = null;
        return resultCode;
    }
}
