package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvovan.start.Player;
import com.zalvovan.termsofservice.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.TermsApi;

/** Multiple terms: the stand-in's terms listed, the required terms before agree, the agreement posted and carried
 *  to Unity; the terms server failing fails the call; a second show after agreeing does not show again. */
@RunWith(RobolectricTestRunner.class)
public class NMGTermsOfServiceUnityMultipleTest {

    public static JSONObject message(Player player) throws Exception {
        assertEquals(1, player.lastMessages.size());
        return new JSONObject(player.lastMessages.get(0)[2]);
    }

    @Test
    public void multipleTerms() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
        String playerId = NMGSessionUnity.nmg_session_getPlayerId();

        // The terms server failing: FAILED with the network error of the terms request
        player.backend.settings.put("errorCode GET " + TermsApi.TERMS, "500 1");
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 3");
        assertEquals(2, message(player).getInt("state"));
        assertEquals(-5101113, message(player).getInt("resultCode"));
        player.backend.settings.clear();

        // The dialog lists the stand-in's terms below the "select all" row
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 4");
        assertEquals(0, message(player).getInt("state"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.nm_tos_list);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Terms of Service (Required)", ((CheckBox) list.getChildAt(1).findViewById(R.id.nm_tos_item_checkbox)).getText().toString());
        assertEquals("Night-time push notifications (Optional)", ((CheckBox) list.getChildAt(3).findViewById(R.id.nm_tos_item_checkbox)).getText().toString());

        // Agree waits for both required terms; the optional one may stay unchecked
        player.play("tap nm_tos_agree_button");
        assertEquals("disabled", player.lastReturn);
        player.play("tap nm_tos_item_checkbox 0");
        player.play("tap nm_tos_agree_button");
        assertEquals("disabled", player.lastReturn);
        player.play("tap nm_tos_item_checkbox 1");
        player.play("tap nm_tos_agree_button");
        JSONObject closed = message(player);
        assertEquals(1, closed.getInt("state"));
        assertEquals(0, closed.getInt("resultCode"));
        assertEquals(Map.of("terms_of_service", true, "privacy_policy", true, "night_push", false),
                TermsApi.agreements.get("mkglobal/" + playerId));
        JSONObject agreementMap = closed.getJSONObject("agreementMap");
        assertEquals(3, agreementMap.length());
        assertEquals(false, agreementMap.getBoolean("night_push"));

        // Agreed once: the next show closes at once (1, already agreed) without a dialog
        int dialogs = ShadowDialog.getShownDialogs().size();
        player.play("NMGTermsOfServiceUnity.nmg_terms_of_service_show 5");
        assertEquals(1, message(player).getInt("state"));
        assertEquals(1, message(player).getInt("resultCode"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
