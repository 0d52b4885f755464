package com.zalvovan.mk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MkActivityStaticsTest {
    private MkActivity activity;

    @Before
    public void setUp() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkglobal://invite?code=F1"));
        activity = Robolectric.buildActivity(MkActivity.class, intent).setup().get();
    }

    /** The statics C# calls. */
    @Test
    public void statics() throws Exception {
        assertEquals(1, MkActivity.Nmss_Run("server-token"));
        String cert = MkActivity.Nmss_GetCertValue("t1");
        assertFalse(cert.isEmpty());
        MkActivity.Nmss_GetCertValueThread("t1");
        assertEquals(cert, waitForMessage("ReceiveCertValue"));
        MkActivity.Nmss_Detect();

        assertEquals("KR", MkActivity.SetReferrerData("friendCode=F1&country=KR|1700000000|1700000100", "country"));
        assertEquals("F1", MkActivity.GetInstallReferrer("friendCode"));
        MkActivity.SetFriendCode("F2");
        assertEquals("F2", MkActivity.GetInstallReferrer("friendCode"));

        assertEquals("mkglobal://invite?code=F1", MkActivity.GetDeepLinkUri("uri"));
        assertEquals("MK", MkActivity.getApplicationName("name"));
    }

    @Test
    public void malformedReferrer() {
        // fewer than the three parts referrer|clickTime|installTime: nothing is parsed or stored
        assertEquals("", MkActivity.SetReferrerData("friendCode=F1|1700000000", "friendCode"));
        assertNull(MkActivity.GetInstallReferrer("friendCode"));
        // pairs without a value or a key and blank times are skipped
        assertEquals("v", MkActivity.SetReferrerData("noValue&=x&k=v| | ", "k"));
        assertNull(MkActivity.GetInstallReferrer("noValue"));
        assertEquals("v", MkActivity.GetInstallReferrer("k"));
    }

    /** RequestPermission: no permission and no code answers 0; else NativeGallery asks and the answer comes back. */
    @Test
    public void requestPermission() {
        int[] answer = {-1};
        MkActivity.RequestPermission(result -> answer[0] = result, false, 0, "storage");
        assertEquals(0, answer[0]);

        MkActivity.RequestPermission(result -> answer[0] = result, false, 1, "storage");
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(request);
        // the system's permission dialog grants it
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        String who = "@android:requestPermissions:" + ReflectionHelpers.getField(fragments.get(0), "mWho");
        shadowOf(activity).internalCallDispatchActivityResult(who, 123655, Activity.RESULT_OK, data);
        assertEquals(1, answer[0]);
    }

    private static String waitForMessage(String method) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (UnityPlayer.messages) {
                for (String[] m : UnityPlayer.messages) {
                    if (m[1].equals(method)) return m[2];
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
