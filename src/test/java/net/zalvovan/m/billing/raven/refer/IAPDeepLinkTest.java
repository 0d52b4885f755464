package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.DeepLinkDispatcher;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.start.Player;
import com.zalvovan.unity.NMGIAPUnityTest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.internal.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IAP deep links: the purchase with its result link, the buy-limit round trip with the terms of service, a bad link. */
@RunWith(RobolectricTestRunner.class)
public class IAPDeepLinkTest {

    @Test
    public void purchaseDeepLinks() throws Exception {
        Player player = NMGIAPUnityTest.signedIn();
        List<Uri> links = new ArrayList<>();
        Method add = DeepLinkDispatcher.class.getDeclaredMethod("addDeepLink", String.class, IDeepLink.class);
        add.setAccessible(true);
        add.invoke(DeepLinkDispatcher.getInstance(), "shop", (IDeepLink) links::add);
        add.invoke(DeepLinkDispatcher.getInstance(), "termsofservice", (IDeepLink) links::add);

        // unpaid (terms of service before 2.x, no buy limit asked): the result link to the caller's host carries the store's cancel
        PreferencesManager.update(ActivityManager.getInstance().getApplicationContext(), "ZalvovanS.Tos", "ZalvovanS.TosVersion", "1.0.0");
        player.play("deeplink nmmkglobal://iap/purchase?productCode=1001&type=DL&purchaseResult=shop");
        Uri result = links.remove(0);
        assertEquals("nmmkglobal://shop/purchaseResult", result.buildUpon().clearQuery().build().toString());
        assertEquals("3", result.getQueryParameter("resultCode"));
        assertEquals("1001", result.getQueryParameter("productCode"));

        // terms of service 2.x: the buy limit is asked first, its answers come back to the iap host
        PreferencesManager.update(ActivityManager.getInstance().getApplicationContext(), "ZalvovanS.Tos", "ZalvovanS.TosVersion", "2.0.0");
        player.play("deeplink nmmkglobal://iap/purchase?productCode=1002&type=DL&purchaseResult=shop");
        Uri ask = links.remove(0);
        assertEquals("/buylimit/isshow", ask.getPath());
        assertEquals("iap", ask.getQueryParameter("host"));
        player.play("deeplink nmmkglobal://iap/buylimit/isshow?productCode=1002&type=DL&purchaseResult=shop&result=true");
        Uri level = links.remove(0);
        assertEquals("/buylimit/level", level.getPath());
        assertNull(level.getQueryParameter("result"));
        player.play("deeplink nmmkglobal://iap/buylimit/level?productCode=1002&type=DL&purchaseResult=shop&result=2");
        assertEquals("3", links.remove(0).getQueryParameter("resultCode"));

        // no product: PARAMETER_INVALIDATE
        player.play("deeplink nmmkglobal://iap/purchase?type=DL&purchaseResult=shop");
        assertEquals("2", links.remove(0).getQueryParameter("resultCode"));
    }
}
