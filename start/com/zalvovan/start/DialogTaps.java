// What a person does with the native dialogs, for the start and the tests (Robolectric draws nothing to tap):
//   tap <id name>            taps the view with this id in the top showing dialog
//   result OK|CANCELED|n     the activity last started for a result (e.g. the store) returns with this code
// install() also puts a store app on the device that opens market:// links, as the Play Store does.
package com.zalvovan.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public final class DialogTaps {
    private static Intent startedForResult;

    static {
        Player.verbs.put("tap", (player, rest) -> tap(player, rest.trim()));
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

    /** Taps the view with this id name in the last showing dialog; gives the id name. */
    public static String tap(Player player, String idName) {
        Activity activity = player.activity();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            View view = dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view != null) {
                view.performClick();
                ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
                if (started != null) startedForResult = started.intent;
                return idName;
            }
        }
        throw new IllegalStateException("no showing dialog has " + idName);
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
