package com.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import backend.PushApi;

import com.zalvovan.Push;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.start.Player;
import com.zalvovan.start.PushDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.Map;

/**
 * Legacy push (NMGPushUnity → Push → PushImpl) and the push notification kit (NMGPushNotificationUnity →
 * PushNotification / LocalPushNotification, the game's FCM service and worker) against the push stand-in.
 * One launch runs every job in turn: the session core keeps static state across launches in one JVM,
 * and the kit, once used, turns the legacy device registration off (as in the game).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTest {
    private Player player;
    private String token;

    @Test
    public void legacyThenKitJobs() throws Throwable {
        signIn();
        registrationOnSignInAndAllowFlagsReadBack();
        sendPushAndLocalNotificationFiredByItsJob();
        fcmMessageShowsNotificationUnlessSwitchedOffOrIgnoredAndClickRunsPopupService();
        kitRegisterAndAllowFlags();
        kitPermission();
        kitLocalNotificationsIdsAndGroups();
        kitFcmMessageForegroundFlagsClickAndDismissLogs();
    }

    private void signIn() throws Throwable {
        player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        token = PushDevice.token("FcmListenerService");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
    }

    private JSONObject answer(String line) throws Exception {
        player.play(line);
        assertTrue(line, !player.lastMessages.isEmpty());
        return new JSONObject(player.lastMessages.get(player.lastMessages.size() - 1)[2]);
    }

    private static Notification posted(int id) {
        for (StatusBarNotification sbn : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == id) return sbn.getNotification();
        }
        return null;
    }

    private void registrationOnSignInAndAllowFlagsReadBack() throws Throwable {
        boolean registered = false;
        for (Map<String, Object> device : PushApi.devices.values()) registered |= token.equals(device.get("pushRegistrationID"));
        assertTrue("device registered on sign-in", registered);

        assertEquals(0, answer("NMGPushUnity.nmg_push_setAllowPushNotification 1 2 1 3").getJSONObject("result").getInt("code"));
        JSONObject allow = answer("NMGPushUnity.nmg_push_getAllowPushNotification 4");
        assertEquals("1 2 1", allow.getInt("notice") + " " + allow.getInt("game") + " " + allow.getInt("nightNotice"));
        // allow code 100NGN: NONE keeps the saved digit
        assertEquals(1000111, PushImpl.getInstance().generateAllowCode(
                Push.AllowPushNotification.NONE, Push.AllowPushNotification.ON, Push.AllowPushNotification.NONE));

        answer("NMGPushUnity.nmg_push_setWorldsAllowPushNotification [{\"WorldID\":\"w1\",\"Notice\":1,\"Game\":2,\"NightNotice\":1}] 5");
        JSONObject world = answer("NMGPushUnity.nmg_push_getWorldsAllowPushNotification 6")
                .getJSONArray("worldAllowPushNotificationList").getJSONObject(0);
        assertEquals("w1 1 2 1", world.getString("worldId") + " " + world.getInt("notice") + " " + world.getInt("game") + " " + world.getInt("nightNotice"));
    }

    private void sendPushAndLocalNotificationFiredByItsJob() throws Throwable {
        int before = PushApi.messages.size();
        assertEquals(0, answer("NMGPushUnity.nmg_push_sendPushNotificationWithNotificationId \"Hi\" 7 [\"P2\"] 3").getJSONObject("result").getInt("code"));
        assertEquals("{alert=Hi, notificationID=7}", String.valueOf(PushApi.messages.get(before).get("payload")));
        // no target: the client refuses before sending
        assertEquals(-109101, answer("NMGPushUnity.nmg_push_sendPushNotification \"Hi\" [] 4").getJSONObject("result").getInt("detailCode"));

        player.play("NMGPushUnity.nmg_push_setLocalNotification 60 \"Energy is full\" 1 null null");
        int cancelled = (Integer) player.lastReturn;
        player.play("NMGPushUnity.nmg_push_setLocalNotification 60 \"Energy is full\" 2 null null");
        int kept = (Integer) player.lastReturn;
        player.play("NMGPushUnity.nmg_push_cancelLocalNotification " + cancelled);
        player.play("wait 30");
        assertEquals(null, posted(kept));
        player.play("wait 31");
        assertEquals("Energy is full", posted(kept).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(null, posted(cancelled));
    }

    private void fcmMessageShowsNotificationUnlessSwitchedOffOrIgnoredAndClickRunsPopupService() throws Throwable {
        player.play("push FcmListenerService {\"pushId\":\"501\",\"title\":\"Event\",\"alert\":\"Double%20gold\"}");
        Notification shown = posted(0);
        assertNotNull(shown);
        assertEquals("Double gold", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        player.play("click 0");
        // the popup service keeps the "push executed" log for the next platform log
        assertTrue(player.activity().getApplicationContext().getSharedPreferences("ZalvovanS.Log", 0)
                .getString("ZalvovanS.SavedPlatformLog", "").contains("501"));
        assertEquals(null, posted(0));

        // every category switched off: nothing shown
        answer("NMGPushUnity.nmg_push_setAllowPushNotification 2 2 2 8");
        player.play("push FcmListenerService {\"alert\":\"all off\",\"notificationID\":\"16\"}");
        answer("NMGPushUnity.nmg_push_setAllowPushNotification 1 2 1 9");
        assertEquals(null, posted(16));

        // notification-id switch: id 12 switched off is not shown, id 13 is
        player.play("NMGPushUnity.nmg_push_setUseLocalPushNotification false 12 3");
        player.play("push FcmListenerService {\"alert\":\"off\",\"notificationID\":\"12\"}");
        assertEquals(null, posted(12));
        player.play("push FcmListenerService {\"alert\":\"on\",\"notificationID\":\"13\"}");
        assertNotNull(posted(13));

        // ignore hours 24..23 cover every hour: nothing shown
        PushImpl.getInstance().setIgnoreTime(24, 23);
        player.play("push FcmListenerService {\"alert\":\"night\",\"notificationID\":\"14\"}");
        PushImpl.getInstance().setIgnoreTime(0, 0);
        assertEquals(null, posted(14));

        // ignore hours within one day that leave out this hour: shown
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        if (hour >= 2) PushImpl.getInstance().setIgnoreTime(1, hour - 1); else PushImpl.getInstance().setIgnoreTime(hour + 1, 23);
        player.play("push FcmListenerService {\"alert\":\"day\",\"notificationID\":\"15\"}");
        PushImpl.getInstance().setIgnoreTime(0, 0);
        assertNotNull(posted(15));
    }

    private void kitRegisterAndAllowFlags() throws Throwable {
        assertEquals(0, answer("NMGPushNotificationUnity.nmg_pushnotification_registerForRemoteNotification 11").getJSONObject("result").getInt("code"));
        assertTrue((Boolean) player.run("NMGPushNotificationUnity.nmg_pushnotification_isRegistered")[0]);
        boolean registered = false;
        for (Map<String, Object> device : PushApi.kitDevices.values()) registered |= token.equals(device.get("registrationId"));
        assertTrue("kit device registered", registered);

        // Notice ON, Game OFF, NightNotice NONE keeps the saved night digit (1 from the legacy flags above)
        answer("NMGPushNotificationUnity.nmg_pushnotification_setAllowPushNotification {\"Notice\":1,\"Game\":2,\"NightNotice\":0} 12");
        boolean posted = false;
        for (Map<String, Object> device : PushApi.kitDevices.values()) posted |= Integer.valueOf(1000101).equals(device.get("agreements"));
        assertTrue("agreements 1000101 posted", posted);
        JSONObject allow = answer("NMGPushNotificationUnity.nmg_pushnotification_getAllowPushNotification 13").getJSONObject("AllowTypes");
        assertEquals("1 2 1", allow.getInt("Notice") + " " + allow.getInt("Game") + " " + allow.getInt("NightNotice"));
    }

    private void kitPermission() throws Throwable {
        assertEquals(0, player.run("NMGPushNotificationUnity.nmg_pushnotification_getCurrentNotificationPermissionCode")[0]);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        org.robolectric.Shadows.shadowOf(player.activity().getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(1, player.run("NMGPushNotificationUnity.nmg_pushnotification_getCurrentNotificationPermissionCode")[0]);
        player.play("NMGPushNotificationUnity.nmg_pushnotification_requestNotificationPermission 14");
        assertTrue("asked, no answer yet", player.lastMessages.isEmpty());
        // the user allows: the activity's result reaches the listener through the session core
        player.activity().onRequestPermissionsResult(7301, new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        player.idle();
        assertEquals(0, new JSONObject(player.newMessages().get(0)[2]).getInt("permissionResultCode"));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(new com.zalvovan.mkglobal.notification.NotificationStatusChecker().areNotificationsEnabled());
    }

    private void kitLocalNotificationsIdsAndGroups() throws Throwable {
        player.play("NMGPushNotificationUnity.nmg_localpushnotification_setEnabledForegroundLocalNotification true");
        assertEquals(-1, player.run("NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification 0 3 {\"Message\":\"m\"}")[0]);
        assertEquals(-4, player.run("NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification 5 3 {\"Title\":\"t\"}")[0]);
        int first = (Integer) player.run("NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification 30 3 {\"Title\":\"Raid\",\"Message\":\"soon\"}")[0];
        int second = (Integer) player.run("NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification 30 3 {\"Title\":\"Raid\",\"Message\":\"later\"}")[0];
        assertEquals(first + 1, second);
        player.run("NMGPushNotificationUnity.nmg_localpushnotification_cancelLocalNotification " + second);
        player.play("wait 31");
        assertEquals("soon", posted(first).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("NSP-Local-300000003", posted(first).getGroup());
        assertNotNull("group summary", posted(300000003));
        assertTrue("cancelled one not posted", posted(second) == null
                || !"later".equals(String.valueOf(posted(second).extras.getCharSequence(Notification.EXTRA_TEXT))));

        int third = (Integer) player.run("NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification 10 4 {\"Message\":\"x\"}")[0];
        assertTrue((Boolean) player.run("NMGPushNotificationUnity.nmg_localpushnotification_cancelAllLocalNotifications")[0]);
        player.play("wait 11");
        assertTrue("cancelled by cancel all", posted(third) == null
                || !"x".equals(String.valueOf(posted(third).extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    private void kitFcmMessageForegroundFlagsClickAndDismissLogs() throws Throwable {
        player.play("NMGPushNotificationUnity.nmg_pushnotification_setEnabledForegroundNoticeNotification false");
        player.play("push {\"pushId\":\"776\",\"alert\":\"hidden\"}");
        assertTrue(player.lastReturn.toString(), !player.lastReturn.toString().contains("notification:"));
        player.play("push {\"alert\":\"in-game, hidden\"}");
        assertTrue(player.lastReturn.toString(), !player.lastReturn.toString().contains("notification:"));

        player.play("NMGPushNotificationUnity.nmg_pushnotification_setEnabledForegroundNoticeNotification true");
        player.play("push {\"pushId\":\"777\",\"abTest\":\"2\",\"title\":\"Notice\",\"alert\":\"Maintenance%20at%2010\"}");
        String report = player.lastReturn.toString();
        assertTrue(report, report.contains("Notice / Maintenance at 10") && report.contains("eventType=RECEIVED,"));
        int id = Integer.parseInt(report.replaceAll("(?s).*notification: #(\\d+) \\[default\\] Notice.*", "$1"));
        player.play("click " + id);
        assertTrue(player.lastReturn.toString(), player.lastReturn.toString().contains("instanceId=777") && player.lastReturn.toString().contains("eventType=CLICK"));

        player.play("push {\"pushId\":\"778\",\"alert\":\"Second\"}");
        id = Integer.parseInt(player.lastReturn.toString().replaceAll("(?s).*notification: #(\\d+) \\[default\\] MK / Second.*", "$1"));
        player.play("dismiss " + id);
        assertTrue(player.lastReturn.toString(), player.lastReturn.toString().contains("eventType=DISMISS"));
    }
}
